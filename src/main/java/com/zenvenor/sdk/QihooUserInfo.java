package com.zenvenor.sdk;

/**
 * A 360 user's information, as QihooUserInfoListener receives it.
 */
public class QihooUserInfo {
}
