/*
 * Bridges game calls, registered by name with AFSDK, to the Matrix dispatcher of the game-center
 * library, with all state held in static fields. Login and account switch both end in
 * mLoginCallback, which stores the access token and asks the server configured as Client_Url to
 * check it. On a valid token it stores the user id, opens the floating setting screen, and three
 * seconds later runs an anti-addiction query through the main-looper handler, which can then open
 * real-name registration. Payment, quit, session check and score upload read their inputs from
 * AFSDK values at call time.
 */
package com.zenvenor.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDK {

    /**
     * Codes for this class's own handler only; the 1002, 1006 and 1007 sent through AFSDK go to a
     * different receiver, even though SHOW_FLOAT shares 1002.
     */
    private static final int CHECK_ADULT = 1000;
    private static final int REGISTER_REALNAME = 1001;
    private static final int SHOW_FLOAT = 1002;
    /**
     * Set from each login or switch-account result, and null when that result cannot be parsed;
     * reused by the session check and the anti-addiction query.
     */
    private static String mAccessToken;
    /**
     * Written only when the server reports the token as valid; payment, anti-addiction and
     * real-name registration all read it.
     */
    private static String m_sdk_uid;
    /**
     * Built in androidOnCreate and used by the handler without a null check, so androidOnCreate
     * has to run before any login.
     */
    private static ProgressDialog mProgress;
    /**
     * Cast to Activity in SDK_Init and in the quit callback, so the context from AFSDK has to be
     * an Activity.
     */
    private static Context mContext = null;
    /**
     * Bound to the main looper, so work queued from HTTP callbacks or with a delay runs on the UI
     * thread where dialogs and activities can be started.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_ADULT:
                    // The dialog was made non-cancelable, so this spinner stays until the
                    // anti-addiction callback dismisses it.
                    mProgress.setMessage("正在查询实名信息");
                    mProgress.show();
                    doCheckAdult();
                    break;

                case REGISTER_REALNAME:
                    doRegisterName();
                    break;
                case SHOW_FLOAT:
                    doShowFloat();
                    break;
            }
        }
    };

    /**
     * Fills mContext and mProgress, which nearly every other method here reads.
     */
    public static void androidOnCreate() {
        Log.d("Unity", "!!! androidOnCreate");
        mContext = AFSDK.getInstance().getContext();
        AFSDK.getInstance().registerFunction("Fun_Android_On_Destroy", "androidOnDestroy");

        mProgress = new ProgressDialog(mContext);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setIndeterminate(false);
        mProgress.setCancelable(false);
    }

    //SDK被销毁时
    public static void androidOnDestroy() {
        Matrix.destroy(mContext);
    }

    /**
     * Each second argument matches the name of a public static method in this class.
     */
    public static void globalInit() {
        Log.d("Unity", "!!! globalInit");

        AFSDK.getInstance().registerFunction("Fun_Init", "SDK_Init");
        AFSDK.getInstance().registerFunction("Fun_Login", "SDK_Login");
        AFSDK.getInstance().registerFunction("Fun_CheckSession", "SDK_CheckSession");
        AFSDK.getInstance().registerFunction("Fun_SwitchAccount", "SDK_SwitchAccount");
        AFSDK.getInstance().registerFunction("Fun_QuitDialog", "SDK_QuitDialog");
        AFSDK.getInstance().registerFunction("Fun_EnterUserCenter", "SDK_EnterUserCenter");
        AFSDK.getInstance().registerFunction("Fun_Charge", "SDK_ChargeCoin");
        AFSDK.getInstance().registerFunction("Fun_OnEnterGame", "SDK_OnEnterGame");
        AFSDK.getInstance().registerFunction("Fun_OnRoleLevelUp", "SDK_OnRoleLevelUp");
    }

    public static void SDK_Init() {
        Matrix.init((Activity) mContext);
    }

    //登录
    public static void SDK_Login() {
        Intent intent = getLoginIntent();

        // The login result is delivered to mLoginCallback, which continues with the server token
        // check.
        Matrix.execute(mContext, intent, mLoginCallback);
    }

    private static Intent getLoginIntent() {
        Intent intent = new Intent(mContext, ContainerActivity.class);

        boolean isLandScape = true;

        // Any Orientation value other than exactly "landscape" selects portrait; the other intent
        // builders repeat this test.
        if (AFSDK.getInstance().getValue("Orientation").equals("landscape")) {
            isLandScape = true;
        } else {
            isLandScape = false;
        }

        intent.putExtra("screen_orientation", isLandScape);
        intent.putExtra("function_code", 257);
        intent.putExtra("login_show_close_icon", false);
        intent.putExtra("show_autologin_switch", true);

        return intent;
    }

    /**
     * Shared by SDK_Login and SDK_SwitchAccount, so both flows store a new token and repeat the
     * same server check and follow-up steps.
     */
    private static IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            // the login result carries the access token, so it is not logged
            Log.d("Unity", "mLoginCallback finished");

            // A malformed result gives null here, and doTryLogin still sends the request with that
            // null token.
            mAccessToken = parseAccessTokenFromLoginResult(data);
            doTryLogin();
        }
    };

    /**
     * Expects the shape {"data":{"access_token":"..."}}; a missing object or key is caught and
     * null is returned.
     */
    private static String parseAccessTokenFromLoginResult(String loginRes) {

        String token = null;
        try {
            JSONObject resJSON = new JSONObject(loginRes);
            JSONObject data = resJSON.getJSONObject("data");
            token = data.getString("access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    private static void doTryLogin() {
        String url = AFSDK.getInstance().getValue("Client_Url");

        RequestParams reqParams = new RequestParams();
        reqParams.put("operation", "CHECK_TOKEN");
        reqParams.put("access_token", mAccessToken);

        // Only a response whose "valid" field reads "true" moves the login forward; any other
        // value sends nothing at all.
        HttpUtil.get(url, reqParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.d("Unity", "!!! onSuccess response = " + response);

                try {
                    // A missing "valid" or "user_id" key throws, which the catch below absorbs, so
                    // no message is sent and no uid is stored.
                    String result = response.getString("valid");

                    if (result.equals("true")) {
                        // Queued before m_sdk_uid is set; doShowFloat does not read the uid, while
                        // the delayed CHECK_ADULT does and finds it already stored.
                        handler.sendEmptyMessage(SHOW_FLOAT);

                        m_sdk_uid = response.getString("user_id");
                        AFSDK.getInstance().setValue("Game_Sdk_Uid", m_sdk_uid);

                        AFSDK.getInstance().sendEmptyMessage(1002);
                        // CHECK_ADULT runs 3000 ms later on the main looper.
                        handler.sendEmptyMessageDelayed(CHECK_ADULT, 3000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("Unity", "!!! onFailure response = " + errorResponse);
                // An HTTP failure stores no uid and sends 1007, as a failed session check does.
                AFSDK.getInstance().sendEmptyMessage(1007);
            }
        });
    }

    /**
     * The dispatcher result is ignored; this only opens the setting screen.
     */
    private static void doShowFloat() {
        Intent intent = getSettingIntent();
        Matrix.execute(mContext, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String s) {
            }
        });
    }

    private static Intent getSettingIntent() {
        Bundle bundle = new Bundle();

        boolean isLandScape = true;
        if (AFSDK.getInstance().getValue("Orientation").equals("landscape")) {
            isLandScape = true;
        } else {
            isLandScape = false;
        }
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putInt("function_code", 2053);

        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Uses the uid and token stored during login, so it is reached only after a successful token
     * check.
     */
    private static void doCheckAdult() {
        Intent intent = getAntAddictionIntent(m_sdk_uid, mAccessToken);

        Matrix.execute(mContext, intent, new IDispatcherCallback() {

            public void onFinished(String data) {
                // Dismissed first so the spinner closes whatever the result.
                mProgress.dismiss();

                // Defaults apply unless a status is parsed: for
                // {"error_code":0,"content":{"ret":[{"status":1}]}} a toast is shown, isChild
                // becomes "0", and real-name registration is opened.
                String isChild = "100";
                boolean canLogin = false;

                Log.d("Unity", "demo,anti-addiction query result = " + data);
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject resultJson = new JSONObject(data);
                        // optInt returns 0 for a missing key, so a result without error_code is
                        // handled as success.
                        int errorCode = resultJson.optInt("error_code");
                        if (errorCode == 0) {
                            JSONObject contentData = resultJson.getJSONObject("content");
                            if (contentData != null) {
                                // A missing content or ret throws JSONException, which is caught
                                // and leaves the defaults in place.
                                JSONArray retData = contentData.getJSONArray("ret");
                                if (retData != null && retData.length() > 0) {
                                    JSONObject obj = retData.getJSONObject(0);
                                    // A missing status also reads as 0 and sets isChild to "1".
                                    int status = obj.optInt("status");

                                    switch (status) {
                                        case 0:
                                            isChild = "1";
                                            break;
                                        case 1:
                                            AFSDK.getInstance().ToastMessage("查询结果:未成年");
                                            isChild = "0";
                                            break;
                                        case 2:
                                            AFSDK.getInstance().ToastMessage("查询结果:已成年");
                                            canLogin = true;
                                            isChild = "100";
                                            break;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Written on every callback, so an empty or unparsable result stores the default
                // "100".
                AFSDK.getInstance().setValue("Game_Role_Is_Child", isChild);
                // Only status 2 skips registration; empty data, a nonzero error_code, an empty ret
                // array, status 0 or 1, and parse failures all open the real-name screen.
                if (!canLogin) {
                    handler.sendEmptyMessage(REGISTER_REALNAME);
                }
            }
        });
    }

    private static Intent getAntAddictionIntent(String qid, String accessToken) {
        Bundle bundle = new Bundle();

        bundle.putString("access_token", accessToken);
        bundle.putString("qihoo_user_id", qid);
        bundle.putInt("function_code", 2052);

        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    private static void doRegisterName() {
        Intent intent = getRealNameRegisterIntent(m_sdk_uid);
        // The registration result is only logged.
        Matrix.invokeActivity(mContext, intent, new IDispatcherCallback() {

            public void onFinished(String data) {
                Log.d("Unity", "!!! doSdkRealNameRegister data = " + data);
            }
        });
    }

    private static Intent getRealNameRegisterIntent(String qihooUserId) {
        Bundle bundle = new Bundle();

        boolean isLandScape = true;
        if (AFSDK.getInstance().getValue("Orientation").equals("landscape")) {
            isLandScape = true;
        } else {
            isLandScape = false;
        }
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putString("qihoo_user_id", qihooUserId);
        bundle.putInt("function_code", 260);

        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);

        return intent;
    }

    //验证session
    public static void SDK_CheckSession() {
        // Sends the same request as doTryLogin but only reports: 1006 when valid is "true", 1007
        // on HTTP failure, and nothing when valid is anything else.
        String url = AFSDK.getInstance().getValue("Client_Url");

        RequestParams reqParams = new RequestParams();
        reqParams.put("operation", "CHECK_TOKEN");
        reqParams.put("access_token", mAccessToken);

        HttpUtil.get(url, reqParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.d("Unity", "!!! onSuccess response = " + response);

                try {
                    String result = response.getString("valid");
                    if (result.equals("true")) {
                        AFSDK.getInstance().sendEmptyMessage(1006);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("Unity", "!!! onFailure response = " + errorResponse);
                AFSDK.getInstance().sendEmptyMessage(1007);
            }
        });
    }

    //切换账户
    public static void SDK_SwitchAccount() {
        Intent intent = getSwitchAccountIntent();
        // Reuses mLoginCallback, so a successful switch repeats the token check, float, uid update
        // and anti-addiction steps.
        Matrix.invokeActivity(mContext, intent, mLoginCallback);
    }

    private static Intent getSwitchAccountIntent() {
        Intent intent = new Intent(mContext, ContainerActivity.class);

        boolean isLandScape = true;
        if (AFSDK.getInstance().getValue("Orientation").equals("landscape")) {
            isLandScape = true;
        } else {
            isLandScape = false;
        }

        intent.putExtra("screen_orientation", isLandScape);
        intent.putExtra("function_code", 258);
        intent.putExtra("login_show_close_icon", false);

        return intent;
    }

    //退出提示框
    public static void SDK_QuitDialog() {
        Bundle bundle = new Bundle();

        // Orientation is fixed to true here instead of being read from the Orientation value.
        bundle.putBoolean("screen_orientation", true);
        bundle.putInt("function_code", 2050);

        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);

        Matrix.invokeActivity(mContext, intent, mQuitCallback);
    }

    private static IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            Log.d("Unity", "mQuitCallback OnFinished data = " + data);

            try {
                JSONObject json = new JSONObject(data);
                // Only which == 0 keeps the game running; any other value, including a missing key
                // that reads as -1, finishes the activity, while unparsable data leaves it open.
                int which = json.optInt("which", -1);

                switch (which) {
                    case 0:
                        break;
                    default:
                        ((Activity) mContext).finish();
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public static void SDK_EnterUserCenter() {
        // Only a toast; no user-center screen is opened.
        AFSDK.getInstance().ToastMessage("请通过浮标进行操作");
    }

    public static void SDK_ChargeCoin() {
        Intent intent = getPayIntent();
        intent.putExtra("function_code", 1025);
        Matrix.invokeActivity(mContext, intent, mPayCallback);
    }

    //支付
    protected static IDispatcherCallback mPayCallback = new IDispatcherCallback() {

        @Override
        public void onFinished(String data) {
            Log.d("Unity", "mPayCallback OnFinished data = " + data);

            JSONObject jsonRes;
            try {
                jsonRes = new JSONObject(data);
                int error_code = jsonRes.getInt("error_code");

                // Codes 0, 1, -1 and -2 toast "充值" followed by error_msg; other codes are silent,
                // and a missing error_code throws and is caught.
                switch (error_code) {
                    case 0:
                    case 1:
                    case -2:
                    case -1:
                        String error_msg = jsonRes.getString("error_msg");
                        String message = "充值" + error_msg;
                        AFSDK.getInstance().ToastMessage(message);
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reads every value from AFSDK at call time, so the charge amount, rate and role values have
     * to be set before SDK_ChargeCoin runs.
     */
    protected static Intent getPayIntent() {
        Bundle bundle = new Bundle();

        boolean isLandScape = true;
        if (AFSDK.getInstance().getValue("Orientation").equals("landscape")) {
            isLandScape = true;
        } else {
            isLandScape = false;
        }
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putString("qihoo_user_id", m_sdk_uid);
        String charge_money_str = AFSDK.getInstance().getValue("Game_Charge_Money");
        bundle.putString("amount", charge_money_str);
        String rate_str = AFSDK.getInstance().getValue("Rate");
        float rate = Float.parseFloat(rate_str);
        // Rate is sent as the truncated inverse: Rate "0.5" gives "2", while any Rate above 1,
        // such as "10", truncates 0.1 to "0".
        bundle.putString("rate", String.valueOf((int) (1 / rate)));
        // The amount string must parse as an int; amount "6" at rate 0.5 gives 3 coins, so
        // product_name becomes "3" followed by Game_Money_Name.
        int coinNum = (int) (Integer.parseInt(charge_money_str) * rate);
        String gameMoneyName = AFSDK.getInstance().getValue("Game_Money_Name");
        bundle.putString("product_name", coinNum + gameMoneyName);
        // The product id repeats the amount string rather than naming a separate product.
        bundle.putString("product_id", charge_money_str);
        String ntfy_url = AFSDK.getInstance().getValue("Pay_Callback_Url");
        bundle.putString("notify_uri", ntfy_url);
        String app_name = AFSDK.getInstance().getValue("App_Name");
        bundle.putString("app_name", app_name);
        String username = AFSDK.getInstance().getValue("Game_Role_Name");
        bundle.putString("app_user_name", username);
        bundle.putString("app_user_id", m_sdk_uid);
        String zoneId = AFSDK.getInstance().getValue("Game_Server_Id");
        bundle.putString("app_ext_1", zoneId);
        String cpid = AFSDK.getInstance().getValue("Game_Charge_Cpid");
        bundle.putString("app_order_id", cpid);
        bundle.putInt("function_code", 1025);

        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    public static void SDK_OnEnterGame() {
        doPostData();
    }

    public static void SDK_OnRoleLevelUp() {
        doPostData();
    }

    private static void doPostData() {
        // The level is read when the event fires, so it reflects the value set most recently
        // before SDK_OnEnterGame or SDK_OnRoleLevelUp.
        String levelStr = AFSDK.getInstance().getValue("Game_Role_Level");

        Intent intent = getUploadScoreIntent(levelStr);
        Matrix.execute(mContext, intent, new IDispatcherCallback() {

            @Override
            public void onFinished(String data) {
                Log.d("Unity", "doPostData OnFinished data = " + data);
            }
        });
    }

    private static Intent getUploadScoreIntent(String level) {
        // Unlike the other builders, this intent names no component and carries only the function
        // code and the score.
        Intent intent = new Intent();

        intent.putExtra("function_code", 516);
        intent.putExtra("score", level);

        return intent;
    }
}
