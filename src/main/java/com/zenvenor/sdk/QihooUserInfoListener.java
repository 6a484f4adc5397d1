package com.zenvenor.sdk;

/**
 * Implementations receive the result of a user-info request.
 */
public interface QihooUserInfoListener {

    /**
     * 请求得到用户信息的时候调用
     *
     * @param userInfo 用户信息
     */
    void onGotUserInfo(QihooUserInfo userInfo);

}
