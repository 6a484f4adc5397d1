/*
 * Checks ProgressUtil on a Robolectric activity. The first test shows dialogs from strings, from
 * resource ids and with a cancel listener, then updates the text, cancels and dismisses them. The
 * second expects null dialogs to be ignored, null arguments to setText to keep the current title,
 * message or listener, and dismiss to skip a dialog that is hidden rather than showing.
 */
package com.zenvenor.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgressUtilTest {

    /**
     * Collects each dialog handed to onCancel, so the test can check how many cancels arrived and
     * from which dialog.
     */
    private final List<DialogInterface> mCancelled = new ArrayList<DialogInterface>();
    private final DialogInterface.OnCancelListener mListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            mCancelled.add(dialog);
        }
    };
    private Activity mActivity;

    @Before
    public void setUp() {
        // Each test gets a freshly set-up activity, which the dialogs are shown in.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void showsUpdatesCancelsAndDismisses() {
        ProgressDialog texts = ProgressUtil.show(mActivity, "title", "msg");
        assertTrue(texts.isShowing());
        // A null title keeps "title"; only the message changes to "msg2".
        ProgressUtil.setText(texts, null, "msg2");
        assertEquals("title", shadowOf(texts).getTitle());
        assertEquals("msg2", shadowOf(texts).getMessage());
        ProgressUtil.dismiss(texts);
        assertFalse(texts.isShowing());

        ProgressDialog ids = ProgressUtil.show(mActivity, android.R.string.ok, android.R.string.cancel);
        assertTrue(ids.isShowing());
        // Resource ids are expected to resolve through the activity, so the comparison uses
        // getText on the same ids.
        assertEquals(mActivity.getText(android.R.string.ok), shadowOf(ids).getTitle());
        assertEquals(mActivity.getText(android.R.string.cancel), shadowOf(ids).getMessage());

        ProgressDialog cancelable = ProgressUtil.show(mActivity, android.R.string.ok, android.R.string.cancel, mListener);
        assertTrue(cancelable.isShowing());
        cancelable.cancel();
        // The cancel listener runs through the main looper, so it is idled before mCancelled is
        // counted.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, mCancelled.size());
        assertSame(cancelable, mCancelled.get(0));
    }

    @Test
    public void nullDialogNullTextsAndHiddenDialogAreLeftAlone() {
        // Each of these null-dialog calls only has to return without throwing.
        ProgressUtil.setText(null, "t", "m");
        ProgressUtil.setText(null, "t", "m", mListener);
        ProgressUtil.dismiss(null);

        ProgressDialog pd = ProgressUtil.show(mActivity, "t", "m");
        // A null message keeps "m", and this call sets the listener that the next call must keep.
        ProgressUtil.setText(pd, "t2", null, mListener);
        assertEquals("t2", shadowOf(pd).getTitle());
        assertEquals("m", shadowOf(pd).getMessage());
        // A null listener leaves mListener in place, which the assertSame below confirms.
        ProgressUtil.setText(pd, null, "m2", null);
        assertEquals("t2", shadowOf(pd).getTitle());
        assertEquals("m2", shadowOf(pd).getMessage());
        assertSame(mListener, shadowOf(pd).getOnCancelListener());

        // After hide the dialog no longer shows but has not been dismissed, so dismiss is expected
        // to leave it untouched.
        pd.hide();
        ProgressUtil.dismiss(pd);
        assertFalse(shadowOf(pd).hasBeenDismissed());
    }
}
