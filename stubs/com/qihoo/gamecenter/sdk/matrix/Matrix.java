package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the 360 game-center SDK (sign-in, billing, float window, anti-addiction, real-name,
 * quit dialog, score upload), which no registry serves. It shows no screen: it keeps every intent it
 * is handed, and finishes a call with the answer given for its function_code, as a player's choice
 * on that screen would. A call whose code has no answer is not finished. The pay screen (1025)
 * answers unpaid unless another answer is given.
 */
public class Matrix {

    public static Activity activity;
    public static List<Intent> intents = new ArrayList<Intent>();
    public static Map<Integer, String> answers = new HashMap<Integer, String>();

    private static final String UNPAID = "{\"error_code\":-1,\"error_msg\":\"(stand-in: not paid)\"}";

    public static void init(Activity activity) {
        Matrix.activity = activity;
    }

    public static void destroy(Context context) {
        activity = null;
    }

    public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
        intents.add(intent);
        int code = intent.getIntExtra("function_code", 0);
        String answer = answers.get(code);
        if (answer == null && code == 1025) {
            answer = UNPAID;
        }
        if (answer != null) {
            callback.onFinished(answer);
        }
    }

    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        execute(context, intent, callback);
    }
}
