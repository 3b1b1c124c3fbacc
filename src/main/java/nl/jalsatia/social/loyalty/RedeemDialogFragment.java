/*
 * Dialog where the user enters a number of points and an employee code to redeem them. onSaveData
 * checks the amount first and the code second, shows problems in a status label, and otherwise
 * posts a "redeem" request to the loyalty endpoint. The response handler shows a confirmation and
 * dismisses the dialog on "ok", or maps the server's error code to a message. The dialog stays
 * open in every other case.
 */
package nl.jalsatia.social.loyalty;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.DialogFragmentBase;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemDialogFragment extends DialogFragmentBase {

    public RedeemDialogFragment() {
        // Passes the layout and two title strings to the base dialog.
        super(R.layout.dialog_loyalty_redeem, "Verzilveren", "Verzilveren");
    }

    @Override
    protected void onLoadData() {

    }

    @Override
    protected void onDeleteData() {

    }

    /**
     * Returns false on every path; the dialog is dismissed only by the response handler after a
     * successful redeem.
     */
    @Override
    protected boolean onSaveData() {

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final EditText tbAmount = (EditText) getDialog().findViewById(R.id.editTextAmount);
        final EditText tbCode = (EditText) getDialog().findViewById(R.id.editTextEmployeeCode);
        final TextView tbStatus = (TextView) getDialog().findViewById(R.id.textViewStatus);

        try {
            int amount = 0;

            // An empty field leaves amount at 0, which gives the invalid-amount message; text such
            // as "abc", or a number too large for an int, throws NumberFormatException and gives
            // the same message.
            if(tbAmount.getText().length() > 0)
            {
                amount = Integer.parseInt(tbAmount.getText().toString());
            }
            final String code = tbCode.getText().toString();

            if(amount <= 0){

                tbStatus.setText("Ongeldig aantal punten");

            }
            else if(code.length() == 0){

                tbStatus.setText("Geen code opgegeven");

            }
            else {

                JSONObject json = new JSONObject();
                json.put("action", "redeem");
                json.put("gcmId", settings.getString("gcmRegistrationId", null));
                json.put("ownerAddressId", settings.getInt("companyId", 0));
                json.put("amount", amount);
                json.put("code", code);
                // Epoch milliseconds at the moment of the request.
                json.put("datetime", Calendar.getInstance().getTimeInMillis());

                // Effectively final copy so the response handler can show the redeemed amount.
                final int amountValue = amount;

                PostAsyncWithResponseTask task = new PostAsyncWithResponseTask("servlet/api/loyalty", new RequestDataHandler() {

                    @Override
                    public void update(Object data) {

                        // Null data (no usable response) does nothing, and the dialog stays open
                        // for another try.
                        JSONObject jsonObject = (JSONObject) data;
                        try {
                            // The result was received
                            if (jsonObject != null) {
                                if (jsonObject.has("status")) {
                                    // All ok
                                    if ("ok".equals(jsonObject.getString("status"))) {
                                        // Show the confirmation
                                        MessageDialogFragment myDialog = new MessageDialogFragment("Verzilverd", "U heeft " + amountValue + " punten verzilverd.");
                                        myDialog.show(getFragmentManager(), "REQUEST_MESSAGE");

                                        // Dismiss the dialog
                                        getDialog().dismiss();
                                    } else if ("error".equals(jsonObject.getString("status"))) {
                                        if (jsonObject.has("error")) {
                                            String errorCode = jsonObject.getString("error");

                                            // Unknown error codes are shown with their raw code; a
                                            // reply with "error" status but no "error" field shows
                                            // nothing.
                                            String error = "Onbekende fout: " + errorCode;
                                            if ("INVALID_CODE".equals(errorCode)) {
                                                error = "Code niet bekend";
                                            } else if ("AMOUNT_TOO_HIGH".equals(errorCode)) {
                                                error = "Niet voldoende punten";
                                            } else if ("INVALID_DATA".equals(errorCode)) {
                                                error = "Ongeldige gegevens";
                                            }

                                            // Show the error
                                            MessageDialogFragment myDialog = new MessageDialogFragment("PROBLEEM", error);
                                            myDialog.show(getFragmentManager(), "REQUEST_MESSAGE");
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            L.e("onLoyaltyAvailable PostAsyncWithResponseTask exception", e, "Loyalty");
                        }
                    }
                }, getActivity(), true, true);

                // Reset the label
                tbStatus.setText("");

                // Execute
                task.execute(json);
            }

        }
        catch(NumberFormatException e){
            tbStatus.setText("Ongeldig aantal punten");
        }
        catch(JSONException e){
            // A JSONException while building the request is only logged, so no request is sent and
            // the dialog stays open.
            L.e("", e);
        }

        return false;
    }
}
