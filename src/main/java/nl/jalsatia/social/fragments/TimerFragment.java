/*
 * Shows and edits the contact-lens reminder settings: a start date, a lens system and, when the
 * "appointmentModule" preference is on, a customer number. onResume styles the views, attaches a
 * fresh listener to each button and fills every label from stored values. Each dialog writes its
 * choice through TimerManager or the default SharedPreferences, then sets or cancels the Alarm and
 * redraws the labels it affects. The label setters re-read stored state on every call, so any of
 * them may run once the view exists; setTimerTextView and setLensSystemTextView both end by
 * refreshing the next-notification labels.
 */
package nl.jalsatia.social.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.main.Alarm;
import nl.jalsatia.social.main.FragmentBase;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.main.TimerManager;

public class TimerFragment extends FragmentBase
{
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The base class result is not used; the fragment's view is only the layout inflated
        // below.
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.timer_fragment_layout, container, false);

        return view;
    }

    @Override
    public void onResume()
    {
        // Every lookup in this method relies on getView() being non-null, which holds once
        // onCreateView has returned the inflated layout.
        TextView infoTextView = (TextView) getView().findViewById(R.id.infoTimerTextView);
        StringBuilder text = new StringBuilder();
        text.append("Deze contactlenzen timer kunt u gebruiken om een bericht te ontvangen wanneer het tijd is om uw lenzen te vervangen of om een afspraak te maken.");
        infoTextView.setText(text);
        ThemeHelper.styleItem(infoTextView);

        // Ids missing from the layout are skipped, so a layout without one of these sections still
        // resumes without error.
        int[] ids = new int[] { R.id.timerInfo, R.id.timerLens, R.id.timerDate, R.id.customerNumberLayout };
        for (int id : ids)
        {
            View itemView = getView().findViewById(id);
            if (itemView != null)
                ThemeHelper.styleItem(itemView);
        }

        // Listeners are created anew on every resume; each factory call returns a new anonymous
        // listener bound to this fragment.
        View showLenssystemButton = getView().findViewById(R.id.showLensSystemButton);
        showLenssystemButton.setOnClickListener(showLensSystemDialog());

        View showDatePickerButton = getView().findViewById(R.id.showDatePickerButton);
        showDatePickerButton.setOnClickListener(showDatePickerDialog());

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        final boolean appointmentModule = preferences.getBoolean("appointmentModule", false);
        // With the module off, the customer number row is hidden and its button never gets a
        // listener.
        if (appointmentModule)
        {
            View showCustomerNumberButton = getView().findViewById(R.id.showCustomerNumberButton);
            showCustomerNumberButton.setOnClickListener(showCustomerNumberDialog());
        }
        else
        {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.customerNumberLayout);
            layout.setVisibility(View.GONE);
        }

        // The labels are filled on every resume, so values changed while the fragment was paused
        // appear on return.
        setTimerTextView();

        setLensSystemTextView();

        setCustomerNumberTextView();

        ThemeHelper.styleBackground(getActivity(), getView());

        // The superclass is resumed only after all views are populated.
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Adds a fixed key/value pair so the saved bundle is never empty; nothing in this class
        // reads it back.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns a listener that opens a date picker preset to the stored start date, or to today
     * when none is stored.
     */
    private View.OnClickListener showDatePickerDialog()
    {
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Calendar c = Calendar.getInstance();
                long startDate = TimerManager.getStartDate(getActivity().getApplicationContext());
                // A stored value of 0 or less means no start date, and the calendar keeps the
                // current date.
                if (startDate > 0)
                    c.setTimeInMillis(startDate);

                int year = c.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, the same as DatePickerDialog expects, so it is
                // passed on without conversion.
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog d = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
                {
                    public void onDateSet(DatePicker view, int year, int monthToSet, int dayToSet)
                    {
                        Calendar dateToSet = Calendar.getInstance();
                        // The start moment is fixed at 19:00:00 on the chosen day, matching the
                        // "19:00" suffix that setNextNotificationTextView prints; picking any day
                        // stores that day at 19:00 local time. Milliseconds are cleared because
                        // Calendar.getInstance carries the current ones.
                        dateToSet.set(year, monthToSet, dayToSet, 19, 0, 0);
                        dateToSet.set(Calendar.MILLISECOND, 0);
                        TimerManager.setStartDate(getActivity().getApplicationContext(), dateToSet);
                        // The date and a notification count of 0 are both stored before
                        // Alarm.setAlarm runs, so the alarm is set after the new values are saved.
                        TimerManager.setNotificationCount(getActivity().getApplicationContext(), 0);

                        Alarm.setAlarm(getActivity());

                        setTimerTextView();
                    }
                }, year, month, day);
                d.show();

                // DatePickerDialog.show does not block, so this refresh shows the date stored
                // before the pick; onDateSet refreshes again once a date is chosen.
                setTimerTextView();
            }
        };
        return listener;
    }

    private View.OnClickListener showLensSystemDialog()
    {
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The list order is part of the mapping below: indices 2 and 3 are translated to
                // constants, while indices 0 and 1 are stored as they are.
                final CharSequence[] items = { "Maand systeem", "Jaar systeem", "Twee weken systeem", "Geen lenzen" };
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Stored value to list index: NOLENS becomes 3 and TWOWEEKLENS becomes 2; any
                // other value is used unchanged as the index, so for the first two entries the
                // stored value and the index must coincide.
                int selectedItem = TimerManager.getLensSystem(getActivity().getApplicationContext());
                if (selectedItem == Constants.NOLENS)
                    selectedItem = 3;
                else if (selectedItem == Constants.TWOWEEKLENS)
                    selectedItem = 2;

                builder.setTitle("Selecteer lens soort");
                builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        // Reverse mapping from the tapped row: for example tapping the third row
                        // (index 2) stores TWOWEEKLENS, and index 0 or 1 is stored as that number.
                        if (item == 2)
                            item = Constants.TWOWEEKLENS;
                        else if (item == 3)
                            item = Constants.NOLENS;

                        TimerManager.setLensSystem(getActivity().getApplicationContext(), item);

                        setLensSystemTextView();
                        setTimerTextView();

                        // Choosing NOLENS cancels the alarm; any other choice sets it again with
                        // the new lens system already stored.
                        if (item == Constants.NOLENS)
                            Alarm.cancelAlarm(getActivity());
                        else
                            Alarm.setAlarm(getActivity());

                        // Single-choice lists do not close themselves, so the dialog is dismissed
                        // on the first tap.
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        };
        return listener;
    }

    private View.OnClickListener showCustomerNumberDialog()
    {
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                // 0 is the default and means no customer number has been stored.
                final long customerNumber = settings.getLong("customernumber", 0);

                final EditText customerNumberInput = new EditText(getActivity());
                // Digits only: the number is read as a whole number.
                DigitsKeyListener digitsKeyListener = new DigitsKeyListener(false, false);
                customerNumberInput.setKeyListener(digitsKeyListener);

                // With no stored number the field stays blank rather than showing 0.
                if (customerNumber > 0)
                    customerNumberInput.setText("" + customerNumber);

                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
                // Padding values are raw pixels, not density-independent units.
                layout.setPadding(20, 0, 20, 0);
                layout.addView(customerNumberInput);

                AlertDialog.Builder customerNumberInputDialog = new AlertDialog.Builder(getActivity());
                customerNumberInputDialog.setTitle("Klantnummer");
                customerNumberInputDialog.setMessage("Vul uw klantnummer in:");
                customerNumberInputDialog.setView(layout);
                customerNumberInputDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        long customerNumber;
                        try
                        {
                            // Digits-only input can still fail to parse: an empty field or a
                            // number beyond the long range, such as twenty digits, throws
                            // NumberFormatException and returns before anything is written.
                            customerNumber = Long.parseLong(customerNumberInput.getText().toString());
                        }
                        catch (NumberFormatException e)
                        {
                            // empty or non-numeric input: keep the stored number
                            return;
                        }
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putLong("customernumber", customerNumber);
                        // commit writes synchronously, so the label refresh below reads the new
                        // number.
                        editor.commit();

                        setCustomerNumberTextView();
                    }
                });
                // The empty listener only lets the button close the dialog; nothing is stored.
                customerNumberInputDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                });
                customerNumberInputDialog.show();
            }
        };

        return listener;
    }

    /**
     * Shows the stored start date as day, full month name and year in the device locale, or a
     * prompt when none is stored, then refreshes the notification labels.
     */
    public void setTimerTextView()
    {
        TextView timerTextView = (TextView) getView().findViewById(R.id.timerTextView);
        long startDate = TimerManager.getStartDate(getActivity().getApplicationContext());

        Calendar cal = Calendar.getInstance();
        if (startDate > 0)
        {
            cal.setTimeInMillis(startDate);
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
            timerTextView.setText(sdf.format(cal.getTime()));
        }
        else
        {
            timerTextView.setText("Geef start datum op");
        }

        setNextNotificationTextView();
    }

    /**
     * Fills two labels for three cases: no start date gives a prompt for the date; a start date
     * with NOLENS gives a prompt for the lens system; otherwise TimerManager's notification date
     * is shown with a fixed 19:00 suffix.
     */
    public void setNextNotificationTextView()
    {
        long startDate = TimerManager.getStartDate(getActivity().getApplicationContext());

        TextView nextNotificationDateTextView = (TextView) getView().findViewById(R.id.nextNotificationDateTextView);
        TextView nextNotificationTextView = (TextView) getView().findViewById(R.id.nextNotificationTextView);
        if (startDate > 0)
        {
            Calendar cal = Calendar.getInstance();
            // The notification date is read whenever a start date exists, but it is shown only in
            // the last branch.
            cal.setTimeInMillis(TimerManager.getNotificationDate(getActivity().getApplicationContext()));

            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
            if (TimerManager.getLensSystem(getActivity().getApplicationContext()) == Constants.NOLENS)
            {
                nextNotificationTextView.setText("Lens timer is niet actief.\nKies uw lens systeem.");
                nextNotificationDateTextView.setText("");
            }
            else
            {
                nextNotificationTextView.setText("Uw volgende herinnering is op");
                nextNotificationDateTextView.setText(sdf.format(cal.getTime()) + " (om 19:00 uur)");
            }
        }
        else
        {
            nextNotificationTextView.setText("Lens timer is niet actief.\nKies uw start datum.");
            nextNotificationDateTextView.setText("");
        }
    }

    /**
     * Maps the stored lens system to its label; NOLENS and any unmatched value both show the "no
     * lenses" text. The notification labels are refreshed afterwards because their text depends on
     * the lens system.
     */
    public void setLensSystemTextView()
    {
        TextView lenssystemTextView = (TextView) getView().findViewById(R.id.lenssystemTextView);
        int lenssystem = TimerManager.getLensSystem(getActivity().getApplicationContext());
        if (lenssystem == Constants.ONEMONTHLENS)
        {
            lenssystemTextView.setText("Maand systeem");
        }
        else if (lenssystem == Constants.ONEYEARLENS)
        {
            lenssystemTextView.setText("Jaar systeem");
        }
        else if (lenssystem == Constants.TWOWEEKLENS)
        {
            lenssystemTextView.setText("Twee weken systeem");
        }
        else
        {
            lenssystemTextView.setText("Geen lenzen");
        }
        setNextNotificationTextView();
    }

    /**
     * Shows the stored customer number, or a prompt when the value is 0 or negative.
     */
    public void setCustomerNumberTextView()
    {
        TextView timerTextView = (TextView) getView().findViewById(R.id.customerNumberTextView);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        long customerNumber = settings.getLong("customernumber", 0);
        if (customerNumber > 0)
            timerTextView.setText("" + customerNumber);
        else
            timerTextView.setText("Geef klantnummer op");
    }
}
