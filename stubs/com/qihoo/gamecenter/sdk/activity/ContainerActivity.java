package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

/**
 * Stand-in for the 360 game-center SDK, which no registry serves: the activity that every 360
 * intent names. It shows nothing.
 */
public class ContainerActivity extends Activity {
}
