package com.qihoo.gamecenter.sdk.common;

/**
 * Stand-in for the 360 game-center SDK, which no registry serves: the callback that a 360 screen
 * finishes with.
 */
public interface IDispatcherCallback {

    void onFinished(String data);
}
