/*
 * Robolectric tests of the main activity's start and of the branch selection dialog. The first
 * test checks that a start with a branch stores branch 1001, labels the buttons with text and
 * action tags, and colours the toolbar. The second closes the branch dialog before its company
 * request is answered, then waits for that answer so it arrives after the dialog is gone.
 */
package nl.lanritix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.jalsatia.social.R;
import nl.jalsatia.social.main.SelectBranchFragmentDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheBranchAndLabelledButtons() throws Exception {
        MainActivity activity = AppTestSupport.startWithBranch().get();

        assertEquals(1001, PreferenceManager.getDefaultSharedPreferences(activity).getInt("branchId", 0));
        TextView news = (TextView) activity.findViewById(R.id.textViewLeftRow1);
        assertEquals("Nieuws", news.getText().toString());
        // The action tag holds either an action name or a fragment class name, as the two buttons
        // show.
        assertEquals("infonews", news.getTag(R.string.TAG_BUTTON_ACTION));
        TextView appointment = (TextView) activity.findViewById(R.id.textViewRightRow1);
        assertEquals("nl.jalsatia.social.custom.carsystems.AppointmentPage1Fragment", appointment.getTag(R.string.TAG_BUTTON_ACTION));
        assertEquals("Contact", ((TextView) activity.findViewById(R.id.textViewRightRow2)).getText().toString());
        // The toolbar background must be a ColorDrawable; the cast fails otherwise.
        assertEquals(Color.parseColor("#1E5AA0"), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void branchDialogClosedBeforeItsBranchesCameLetsThemGo() throws Exception {
        AppTestSupport.backend();
        // Only the company id is set, and the dialog asks for that company's info.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("companyId", 12345).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelectBranchFragmentDialog dialog = new SelectBranchFragmentDialog();
        dialog.show(activity.getFragmentManager(), "Vestiging");
        // executePendingTransactions makes show and dismiss take effect at once, so the dialog is
        // fully dismissed before its answer can come.
        activity.getFragmentManager().executePendingTransactions();
        dialog.dismiss();
        activity.getFragmentManager().executePendingTransactions();
        AppTestSupport.waitForAnswer("servlet/companyinfo?action=get&id=12345");
    }
}
