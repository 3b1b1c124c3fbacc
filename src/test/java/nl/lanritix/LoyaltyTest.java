/*
 * Robolectric test of the loyalty screen. The screen shows the logged-in user's points and a
 * notice that bluetooth is off, and redeeming points goes through a dialog asking for an amount
 * and an employee code. A wrong code brings up a message dialog; a valid code lowers the balance
 * both on screen and at the backend. Dialogs are found by their fragment tags.
 */
package nl.lanritix;

import static nl.lanritix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.jalsatia.social.R;
import nl.jalsatia.social.main.BasePortraitActivity;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest {

    /**
     * Returns null when no fragment has the tag, which the waits use to see a dialog open or
     * close.
     */
    private static DialogFragment dialog(BasePortraitActivity activity, String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Fills in the redeem dialog and confirms it with the positive button; the dialog must already
     * be showing, or getDialog fails on null.
     */
    private static void redeem(BasePortraitActivity screen, String amount, String code) {
        AlertDialog redeem = (AlertDialog) dialog(screen, "REQUEST_REDEEM").getDialog();
        ((EditText) redeem.findViewById(R.id.editTextAmount)).setText(amount);
        ((EditText) redeem.findViewById(R.id.editTextEmployeeCode)).setText(code);
        redeem.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void loyaltyScreenShowsBalanceWarningAndRedeemsWithAnEmployeeCode() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.loginAs("jan", "geheim1");
        // The balance is read before the screen starts, so the expected texts can be built from
        // it.
        long points = AppTestSupport.backendUser("jan").getLong("points");
        MainActivity home = AppTestSupport.startWithBranch().get();
        // The left button of row 2 on the home screen opens the loyalty screen.
        home.findViewById(R.id.textViewLeftRow2).performClick();
        BasePortraitActivity screen = AppTestSupport.startNext(home);
        TextView amount = (TextView) screen.findViewById(R.id.textViewAmount);
        waitUntil("the balance", () -> ("U heeft " + points + " punten").equals(amount.getText().toString()));
        assertEquals("U kunt niet automatisch sparen, \nbluetooth is uitgeschakeld",
                ((TextView) screen.findViewById(R.id.textViewLastRedeem)).getText().toString());

        screen.findViewById(R.id.buttonExchange).performClick();
        waitUntil("the redeem dialog", () -> dialog(screen, "REQUEST_REDEEM") != null);
        // Code "0000" is refused with "Code niet bekend", and that message must close before the
        // next attempt.
        redeem(screen, "20", "0000");
        waitUntil("the refusal", () -> dialog(screen, "REQUEST_MESSAGE") != null);
        assertEquals("Code niet bekend", ((TextView) dialog(screen, "REQUEST_MESSAGE").getDialog().findViewById(R.id.textViewMessage)).getText().toString());
        ((AlertDialog) dialog(screen, "REQUEST_MESSAGE").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the message to close", () -> dialog(screen, "REQUEST_MESSAGE") == null);

        // With code "4321" the balance drops by the 20 points redeemed, both on screen and at the
        // backend.
        redeem(screen, "20", "4321");
        waitUntil("the lower balance", () -> ("U heeft " + (points - 20) + " punten").equals(amount.getText().toString()));
        assertEquals(points - 20, AppTestSupport.backendUser("jan").getLong("points"));
    }
}
