/*
 * Drives the bridge end to end on a Robolectric main looper and prints what happens, asserting
 * nothing. It starts a LoginServer that knows one token, initialises AFSDK with an activity and a
 * handler that prints each message code, sets the game values and queues a Matrix answer per
 * function_code. It then calls each function name in turn. After each call it idles the looper so
 * HTTP answers and delayed work run, and prints the intents that call added, any toast, the uid
 * and child values, whether Matrix holds an activity and whether the game activity is finishing.
 */
package com.zenvenor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.zenvenor.library.AFSDK;
import com.zenvenor.server.LoginServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The game's part, which Unity plays in the real app: it hands AFSDK an activity and a handler,
 * sets the values, gives the 360 answers a player would, calls every registered function once by
 * name and prints what came back. Kept out of the test run; start it with mvn test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        LoginServer server = new LoginServer();
        // Token-1 maps to uid 10001, so the login answers queued below carry a token the server
        // reports as valid.
        server.addToken("token-1", "10001");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AFSDK sdk = AFSDK.getInstance();
        // The handler is bound to the main looper, so its messages print only when that looper is
        // idled below.
        sdk.init(activity, new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("  message to the game: " + msg.what);
            }
        });
        // Flat key and value pairs, read two at a time by the loop that follows; Client_Url points
        // at the local server's free port.
        String[] values = {"Orientation", "landscape", "Client_Url", server.getUrl(),
                "Game_Charge_Money", "60", "Rate", "0.1", "Game_Money_Name", "钻石",
                "Pay_Callback_Url", "http://pay.example/notify", "App_Name", "example",
                "Game_Role_Name", "hero", "Game_Server_Id", "1", "Game_Charge_Cpid", "order-1",
                "Game_Role_Level", "12"};
        for (int i = 0; i < values.length; i += 2) {
            sdk.setValue(values[i], values[i + 1]);
        }
        // The same token answer serves code 257 and code 258; SDKTest expects 257 from Fun_Login
        // and 258 from Fun_SwitchAccount.
        String login = "{\"data\":{\"access_token\":\"token-1\"}}";
        Matrix.answers.put(257, login);
        Matrix.answers.put(258, login);
        // SDKTest expects status 1 to set Game_Role_Is_Child to "0" and to send a 260 intent.
        Matrix.answers.put(2052, "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":1}]}}");
        // With which 0 the quit dialog leaves the activity running, so the functions after
        // Fun_QuitDialog still act on a live activity.
        Matrix.answers.put(2050, "{\"which\":0}");

        for (String name : new String[] {"Fun_Init", "Fun_Login", "Fun_CheckSession", "Fun_SwitchAccount",
                "Fun_EnterUserCenter", "Fun_Charge", "Fun_OnEnterGame", "Fun_OnRoleLevelUp",
                "Fun_QuitDialog", "Fun_Android_On_Destroy"}) {
            System.out.println(name);
            // Marks where this call's intents begin, so the subList below prints only those.
            int seen = Matrix.intents.size();
            sdk.callFunction(name);
            // waits for the login server's answer, then for the adult check 3 s later
            for (int i = 0; i < 50; i++) {
                // Each idle runs whatever is posted, and the sleep gives the asynchronous HTTP
                // request time to answer: 50 rounds of 20 ms is about one second.
                shadowOf(getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Moves the looper clock forward 3 s, so work delayed that long after login runs now.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            for (Intent intent : Matrix.intents.subList(seen, Matrix.intents.size())) {
                System.out.println("  360 call: function_code " + intent.getIntExtra("function_code", 0));
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                // Reset so that the next function does not print this toast again.
                ShadowToast.reset();
            }
            System.out.println("  Game_Sdk_Uid=" + sdk.getValue("Game_Sdk_Uid") + " Game_Role_Is_Child="
                    + sdk.getValue("Game_Role_Is_Child") + " Matrix.activity set=" + (Matrix.activity != null)
                    + " game finishing=" + activity.isFinishing());
        }
        // Frees the port; an exception thrown earlier skips this line.
        server.stop();
    }
}
