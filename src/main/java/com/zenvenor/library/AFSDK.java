package com.zenvenor.library;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.zenvenor.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

/**
 * The bridge between the game and SDK. The game hands it its activity and a Handler, sets string
 * values, and calls SDK's functions by the names that SDK registers.
 */
public class AFSDK {

    private static final AFSDK mInstance = new AFSDK();
    private final Map<String, String> mFunctions = new HashMap<String, String>();
    private final Map<String, String> mValues = new HashMap<String, String>();
    private Activity mActivity;
    private Handler mHandler;

    public static AFSDK getInstance() {
        return mInstance;
    }

    /**
     * Keeps the game's activity and handler, then lets SDK register its functions and set up.
     */
    public void init(Activity activity, Handler handler) {
        Log.d("Unity", "!!! AFSDK init");
        mActivity = activity;
        mHandler = handler;
        SDK.globalInit();
        SDK.androidOnCreate();
    }

    public Context getContext() {
        return mActivity;
    }

    public void registerFunction(String name, String method) {
        mFunctions.put(name, method);
    }

    /**
     * Runs the public static SDK method registered under name.
     */
    public void callFunction(String name) {
        Log.d("Unity", "!!! callFunction " + name);
        try {
            SDK.class.getMethod(mFunctions.get(name)).invoke(null);
        } catch (Exception e) {
            throw new RuntimeException("callFunction " + name, e);
        }
    }

    /**
     * An unset key gives null.
     */
    public String getValue(String key) {
        return mValues.get(key);
    }

    public void setValue(String key, String value) {
        mValues.put(key, value);
    }

    /**
     * Delivers the code to the game's handler.
     */
    public void sendEmptyMessage(int what) {
        mHandler.sendEmptyMessage(what);
    }

    public void ToastMessage(final String msg) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
