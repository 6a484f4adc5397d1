/*
 * Runs each function the way the game does: AFSDK.init, then the values, then callFunction by
 * name. Matrix records every intent and finishes a call with the answer queued for its
 * function_code, so tests assert on the code sequence from codes(), on the extras of last(code),
 * on handler message codes, on toasts and on AFSDK values. Token checks answer asynchronously, and
 * awaitAnswer waits for them by counting the "!!! on" log lines SDK writes. The adult check is
 * reached by moving the looper clock 3 s past login. AFSDK and Matrix are static and shared
 * between tests, so setUp clears Matrix and overwrites every value.
 */
package com.zenvenor.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.zenvenor.library.AFSDK;
import com.zenvenor.server.LoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs each function as the game does: AFSDK.init, values, then callFunction by name. The 360
 * answers and the login server stand-in are the input.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKTest {

    /**
     * Carries the token "tok" that setUp registers with the server, so a login with it is checked
     * as valid for user u1.
     */
    private static final String LOGIN = "{\"data\":{\"access_token\":\"tok\"}}";
    /**
     * Handler message codes, in the order the main looper delivers them.
     */
    private final List<Integer> mMessages = new ArrayList<Integer>();
    /**
     * The singleton keeps its values from earlier tests, which is why setUp resets Game_Sdk_Uid
     * and Game_Role_Is_Child to null.
     */
    private final AFSDK mSdk = AFSDK.getInstance();
    private LoginServer mServer;
    private Activity mActivity;
    /**
     * Token-check answers this test expects to have seen so far; awaitAnswer raises it by one per
     * call.
     */
    private int mAnswers;

    @Before
    public void setUp() throws Exception {
        mServer = new LoginServer();
        mServer.addToken("tok", "u1");
        // Matrix's lists are static, so they are cleared here or intents and answers from the
        // previous test would remain.
        Matrix.intents.clear();
        Matrix.answers.clear();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mSdk.init(mActivity, new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mMessages.add(msg.what);
            }
        });
        // The last two pairs set null, so no uid or child flag from an earlier test reaches this
        // one.
        String[] values = {"Orientation", "portrait", "Client_Url", mServer.getUrl(),
                "Game_Charge_Money", "60", "Rate", "0.5", "Game_Money_Name", "钻石",
                "Pay_Callback_Url", "http://pay.example/notify", "App_Name", "app",
                "Game_Role_Name", "role", "Game_Server_Id", "s1", "Game_Charge_Cpid", "order1",
                "Game_Role_Level", "7", "Game_Sdk_Uid", null, "Game_Role_Is_Child", null};
        for (int i = 0; i < values.length; i += 2) {
            mSdk.setValue(values[i], values[i + 1]);
        }
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Idles the main looper until the next token-check answer (SDK logs each) has been handled.
     */
    private void awaitAnswer() throws InterruptedException {
        mAnswers++;
        // Polls for up to 1000 rounds of 10 ms, about 10 s, stopping as soon as the count of
        // answers catches up.
        for (int i = 0; i < 1000 && answers() < mAnswers; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle lets the handler finish the answer; an extra answer also fails the equality
        // check.
        shadowOf(getMainLooper()).idle();
        assertEquals(mAnswers, answers());
    }

    private static int answers() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Only log lines starting with "!!! on" count as answers.
            if (item.msg.startsWith("!!! on")) {
                count++;
            }
        }
        return count;
    }

    private void login(String loginCode) throws InterruptedException {
        Matrix.answers.put(257, LOGIN);
        Matrix.answers.put(258, LOGIN);
        mSdk.callFunction(loginCode);
        awaitAnswer();
    }

    private void loginAndCheckAdult(String adultAnswer) throws InterruptedException {
        Matrix.answers.put(2052, adultAnswer);
        login("Fun_Login");
        // The adult check runs 3 s after login, so the clock is advanced that far.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * For example, status(2) gives {"error_code":0,"content":{"ret":[{"status":2}]}}.
     */
    private static String status(int status) {
        return "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":" + status + "}]}}";
    }

    private static List<Integer> codes() {
        List<Integer> codes = new ArrayList<Integer>();
        for (Intent intent : Matrix.intents) {
            // An intent without function_code counts as 0.
            codes.add(intent.getIntExtra("function_code", 0));
        }
        return codes;
    }

    private static Intent last(int code) {
        // A code that never occurred gives index -1, and get(-1) throws, which fails the test.
        return Matrix.intents.get(codes().lastIndexOf(code));
    }

    @Test
    public void startRegistersEveryFunction() throws Exception {
        // setUp left no answers for login or the quit dialog, so only the pay call, with its
        // default unpaid answer, is finished.
        for (String name : new String[] {"Fun_Init", "Fun_Login", "Fun_CheckSession", "Fun_SwitchAccount",
                "Fun_QuitDialog", "Fun_EnterUserCenter", "Fun_Charge", "Fun_OnEnterGame",
                "Fun_OnRoleLevelUp", "Fun_Android_On_Destroy"}) {
            mSdk.callFunction(name);
        }
        awaitAnswer();
        // Fun_Init, Fun_CheckSession, Fun_EnterUserCenter and Fun_Android_On_Destroy add no intent
        // to this sequence.
        assertEquals(Arrays.asList(257, 258, 2050, 1025, 516, 516), codes());
        assertTrue(ShadowToast.showedToast("请通过浮标进行操作"));
    }

    @Test
    public void initHandsMatrixTheActivity() {
        mSdk.callFunction("Fun_Init");
        assertEquals(mActivity, Matrix.activity);
    }

    @Test
    public void loginChecksTokenAndShowsFloat() throws Exception {
        login("Fun_Login");
        // Orientation is "portrait", and the default of true makes a missing extra fail this
        // check.
        assertFalse(last(257).getBooleanExtra("screen_orientation", true));
        // The token check adds 2053; 2052 is absent because the adult check waits 3 s.
        assertEquals(Arrays.asList(257, 2053), codes());
        assertEquals("u1", mSdk.getValue("Game_Sdk_Uid"));
        assertEquals(Arrays.asList(1002), mMessages);
    }

    @Test
    public void adultCheckRunsThreeSecondsAfterLogin() throws Exception {
        Matrix.answers.put(2052, status(2));
        login("Fun_Login");
        // At 2999 ms nothing more has run; the next 1 ms reaches 3000 ms and fires the check.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(Arrays.asList(257, 2053), codes());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));

        // The progress dialog from the check is expected to be hidden again once Matrix's answer
        // has been handled.
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在查询实名信息", shadowOf(spinner).getMessage());
        assertFalse(spinner.isShowing());
        assertEquals("tok", last(2052).getStringExtra("access_token"));
        assertEquals("u1", last(2052).getStringExtra("qihoo_user_id"));
        // Status 2 gives "100" and a toast, with no 260 intent, unlike status 1 in the next test.
        assertEquals("100", mSdk.getValue("Game_Role_Is_Child"));
        assertEquals("查询结果:已成年", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(257, 2053, 2052), codes());
    }

    @Test
    public void minorIsSentToRealNameRegistration() throws Exception {
        loginAndCheckAdult(status(1));
        assertEquals("0", mSdk.getValue("Game_Role_Is_Child"));
        assertEquals("查询结果:未成年", ShadowToast.getTextOfLatestToast());
        assertEquals("u1", last(260).getStringExtra("qihoo_user_id"));
    }

    @Test
    public void checkSessionChecksTheLastToken() throws Exception {
        login("Fun_Login");
        // No new token is given, so the check reuses "tok" from the login, and its answer adds
        // message 1006 after 1002.
        mSdk.callFunction("Fun_CheckSession");
        awaitAnswer();
        assertEquals(Arrays.asList(1002, 1006), mMessages);
    }

    @Test
    public void switchAccountLogsInAgain() throws Exception {
        Matrix.answers.put(2052, status(1));
        // Switching accounts starts with 258 instead of 257, then follows the login path through
        // 2053, 2052 and, for status 1, 260.
        login("Fun_SwitchAccount");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(258, 2053, 2052, 260), codes());
        assertEquals("u1", mSdk.getValue("Game_Sdk_Uid"));
        assertEquals(Arrays.asList(1002), mMessages);
    }

    @Test
    public void quitDialogFinishesUnlessWhichIsZeroOrDataIsBad() {
        // Both "which":0 and data that is not JSON must leave the activity running; only the "{}"
        // answer below finishes it.
        for (String keeps : new String[] {"{\"which\":0}", "not json"}) {
            Matrix.answers.put(2050, keeps);
            mSdk.callFunction("Fun_QuitDialog");
            assertFalse(keeps, mActivity.isFinishing());
        }
        // The quit dialog carries screen_orientation true even in portrait; the default of false
        // makes a missing extra fail.
        assertTrue(last(2050).getBooleanExtra("screen_orientation", false));
        Matrix.answers.put(2050, "{}");
        mSdk.callFunction("Fun_QuitDialog");
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void userCentreShowsToast() {
        mSdk.callFunction("Fun_EnterUserCenter");
        assertEquals("请通过浮标进行操作", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chargeOpensPayScreen() throws Exception {
        login("Fun_Login");
        // Error code -2 is expected to give the fixed cancel toast rather than the error message.
        Matrix.answers.put(1025, "{\"error_code\":-2,\"error_msg\":\"取消\"}");
        mSdk.callFunction("Fun_Charge");
        Intent pay = last(1025);
        // Pairs of extra name and expected value; with Game_Charge_Money 60 and Rate 0.5,
        // product_name carries 30 coins, and both user ids are u1 from the login.
        String[] extras = {"amount", "60", "rate", "2", "product_name", "30钻石", "product_id", "60",
                "notify_uri", "http://pay.example/notify", "app_name", "app", "app_user_name", "role",
                "app_user_id", "u1", "qihoo_user_id", "u1", "app_ext_1", "s1", "app_order_id", "order1"};
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i], extras[i + 1], pay.getStringExtra(extras[i]));
        }
        assertEquals("充值取消", ShadowToast.getTextOfLatestToast());
        // Codes 0, 1 and -1 each toast the prefix followed by error_msg, here the code itself.
        for (int code : new int[] {0, 1, -1}) {
            Matrix.answers.put(1025, "{\"error_code\":" + code + ",\"error_msg\":\"" + code + "\"}");
            mSdk.callFunction("Fun_Charge");
            assertEquals("充值" + code, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void enterGameAndLevelUpUploadTheLevel() {
        // Each upload sends Game_Role_Level as it is at call time: "7" from setUp, then "8".
        mSdk.callFunction("Fun_OnEnterGame");
        mSdk.setValue("Game_Role_Level", "8");
        mSdk.callFunction("Fun_OnRoleLevelUp");
        assertEquals(Arrays.asList(516, 516), codes());
        assertEquals("7", Matrix.intents.get(0).getStringExtra("score"));
        assertEquals("8", Matrix.intents.get(1).getStringExtra("score"));
    }

    @Test
    public void destroyReleasesMatrix() {
        mSdk.callFunction("Fun_Init");
        mSdk.callFunction("Fun_Android_On_Destroy");
        assertNull(Matrix.activity);
    }

    @Test
    public void tokenCheckSendsNothingOnInvalidAndFailsWithoutUid() throws Exception {
        // The server does not know "other", so it reports the token invalid: no 2053, no message
        // and no uid.
        Matrix.answers.put(257, "{\"data\":{\"access_token\":\"other\"}}");
        mSdk.callFunction("Fun_Login");
        awaitAnswer();
        mSdk.callFunction("Fun_CheckSession");
        awaitAnswer();
        assertEquals(Arrays.asList(257), codes());
        assertTrue(mMessages.isEmpty());
        assertNull(mSdk.getValue("Game_Sdk_Uid"));

        // With the server stopped, the request fails and each call is expected to send message
        // 1007; tearDown stops it a second time.
        mServer.stop();
        mSdk.callFunction("Fun_Login");
        awaitAnswer();
        assertEquals(Arrays.asList(1007), mMessages);
        assertNull(mSdk.getValue("Game_Sdk_Uid"));
        mSdk.callFunction("Fun_CheckSession");
        awaitAnswer();
        assertEquals(Arrays.asList(1007, 1007), mMessages);
    }

    @Test
    public void adultCheckDefaultsToRegistration() throws Exception {
        // Each pair is a 2052 answer and the Game_Role_Is_Child value it should produce; all three
        // cases still send 260.
        String[][] cases = {{status(0), "1"}, {"{\"error_code\":1}", "100"}, {"", "100"}};
        for (String[] c : cases) {
            Matrix.intents.clear();
            mSdk.setValue("Game_Role_Is_Child", null);
            loginAndCheckAdult(c[0]);
            assertEquals(c[0], c[1], mSdk.getValue("Game_Role_Is_Child"));
            assertEquals(Arrays.asList(257, 2053, 2052, 260), codes());
        }
        // None of the three cases shows a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chargeTruncatesCoinsAndToastsOnlyKnownCodesWithMessage() {
        // 3 at Rate 0.5 is 1.5 coins, truncated to 1; error code 5 is not one of the codes that
        // toast.
        mSdk.setValue("Game_Charge_Money", "3");
        Matrix.answers.put(1025, "{\"error_code\":5,\"error_msg\":\"x\"}");
        mSdk.callFunction("Fun_Charge");
        assertEquals("1钻石", last(1025).getStringExtra("product_name"));
        // A success code without error_msg shows no toast either.
        Matrix.answers.put(1025, "{\"error_code\":0}");
        mSdk.callFunction("Fun_Charge");
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
