/*
 * Static helpers that create, update and dismiss ProgressDialog instances, so callers keep the
 * returned dialog and pass it back to setText or dismiss later. Each show variant builds a
 * cancelable dialog, shows it at once, prints and swallows any exception, and returns whatever was
 * built. setText and dismiss accept a null dialog and do nothing with it, so a failed show can
 * still be passed on.
 */
package com.zenvenor.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressUtil {

    public static ProgressDialog show(final Context context, final String title, final String msg) {

        ProgressDialog pd = null;
        // If the constructor throws, null is returned; if a later step such as show throws, the
        // built but unshown dialog is returned instead.
        try {
            pd = new ProgressDialog(context);
            pd.setTitle(title);
            pd.setMessage(msg);
            pd.setCancelable(true);
            pd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pd;
    }

    public static ProgressDialog show(final Context context, final int resIdTitle, final int resIdMsg) {

        ProgressDialog pd = null;
        try {
            pd = new ProgressDialog(context);
            pd.setTitle(resIdTitle);
            // The title is applied straight from its resource id, while the message id is first
            // resolved to text through the context.
            pd.setMessage(context.getText(resIdMsg));
            pd.setCancelable(true);
            pd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pd;
    }

    public static void setText(final ProgressDialog pd, final String title, final String msg) {

        // Null arguments leave that part unchanged, so setText(pd, null, "x") updates only the
        // message.
        if (pd != null) {
            if (title != null) {
                pd.setTitle(title);
            }
            if (msg != null) {
                pd.setMessage(msg);
            }
        }
    }

    public static void dismiss(final ProgressDialog pd) {

        if (pd != null) {
            // Dismissal is attempted only while the dialog is showing and still has a window, so
            // calling this twice or on a hidden dialog is a no-op.
            if (pd.isShowing()) {
                if (pd.getWindow() != null) {
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static ProgressDialog show(final Context context, final int resIdTitle, final int resIdMsg,
                                      final DialogInterface.OnCancelListener listener) {

        ProgressDialog pd = null;
        try {
            pd = new ProgressDialog(context);
            pd.setTitle(resIdTitle);
            pd.setMessage(context.getText(resIdMsg));
            pd.setCancelable(true);
            pd.setOnCancelListener(listener);
            pd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pd;
    }

    public static void setText(final ProgressDialog pd, final String title, final String msg,
                               final DialogInterface.OnCancelListener listener) {

        if (pd != null) {
            // A null listener keeps any cancel listener set earlier, for example by the listener
            // variant of show.
            if (listener != null) {
                pd.setOnCancelListener(listener);
            }
            if (title != null) {
                pd.setTitle(title);
            }
            if (msg != null) {
                pd.setMessage(msg);
            }
        }
    }
}
