/*
 * Checks under Robolectric that the simple dialog builder shows its title, message and button
 * text. It also checks that a positive click reports the request code to the listening activity
 * and closes the dialog, and that a Close button is added when no button is given. Each test
 * builds its own Host activity, which is the listener the dialog calls back.
 */
package com.galdetix.android.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.TextView;

import com.galdetix.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SimpleDialogFragmentTest {

    public static class Host extends FragmentActivity implements SimpleDialogListener {
        /**
         * -1 marks "not called"; after the click the test expects this to hold the request code
         * set on the builder, 7.
         */
        int positive = -1;
        public void onPositiveButtonClicked(int actionCode) { positive = actionCode; }
        public void onNegativeButtonClicked(int actionCode) {}
        public void onNeutralButtonClicked(int actionCode) {}
    }

    private static Dialog show(Host host, SimpleDialogFragment.SimpleDialogBuilder builder) {
        builder.show();
        // The main looper is idled so the work that show() posts runs and the dialog exists before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTitleAndMessageAndPositiveButtonCallsTheListener() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Dialog dialog = show(host, SimpleDialogFragment.build(host, host.getSupportFragmentManager())
                .setTitle("Title").setMessage("Message").setPositiveButtonText("OK").setRequestCode(7));

        assertEquals("Title", ((TextView) dialog.findViewById(R.id.dialog_c4_titleText)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.dialog_c4_messageText)).getText().toString());
        Button ok = (Button) dialog.findViewById(R.id.dialog_c4_button);
        assertEquals("OK", ok.getText().toString());

        ok.performClick();
        // Idling again lets the click's callback and the dismissal finish before the listener's
        // value and the dialog's state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, host.positive);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutButtonsTheDialogGetsACloseButton() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Dialog dialog = show(host, SimpleDialogFragment.build(host, host.getSupportFragmentManager()).setMessage("M"));
        // With only a message set, the button slot that the positive text used is expected to read
        // "Close".
        assertEquals("Close", ((Button) dialog.findViewById(R.id.dialog_c4_button)).getText().toString());
    }
}
