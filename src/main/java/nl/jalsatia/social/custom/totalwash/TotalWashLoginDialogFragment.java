/*
 * Logs the app in with a wash card number and password entered in a dialog. onSaveData reads the
 * fields and rejects empty input with an inline message. It then builds the login body through
 * AccountHelper and posts it to "servlet/api/user". An "ok" reply is stored through
 * AccountHelper.handleLogin and closes the dialog. Any other reply shows a failure reason in the
 * dialog's message view.
 */
package nl.jalsatia.social.custom.totalwash;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.DialogFragmentBase;
import nl.jalsatia.social.fragments.login.AccountHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalWashLoginDialogFragment extends DialogFragmentBase {

    private EditText passwordEditText;
    private EditText usernameEditText;
    private TextView messageText;

    public TotalWashLoginDialogFragment() {
        super(R.layout.dialog_total_wash_login, "Waspas", "Opslaan");
    }

    @Override
    protected void onLoadData() {
    }

    @Override
    protected void onDeleteData() {
    }

    @Override
    protected boolean onSaveData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        usernameEditText = ((EditText) getDialog().findViewById(R.id.usernameEditText));
        passwordEditText = ((EditText) getDialog().findViewById(R.id.passwordEditText));
        messageText = ((TextView) getDialog().findViewById(R.id.messageTextView));

        final String username = "" + usernameEditText.getText();
        final String password = "" + passwordEditText.getText();

        boolean isValidData = true;

        if ((password == null) || (password.length() == 0)) {
            messageText.setText("Geen wachtwoord opgegeven");
            isValidData = false;
        }

        // Checked after the password, so when both fields are empty only "Geen pasnummer
        // opgegeven" remains visible.
        if ((username == null) || (username.length() == 0)) {
            messageText.setText("Geen pasnummer opgegeven");
            isValidData = false;
        }

        if (isValidData) {
            try {
                // Built by the same helper call, with the same true flag, that the convert dialog
                // uses for its follow-up login, so both send the same request shape.
                JSONObject json = AccountHelper.createLoginJson(getActivity(), true, username, password);
                // The login is stored through the application context, also after a cancel.
                final Context context = getActivity().getApplicationContext();

                PostAsyncWithResponseTask postTask = new PostAsyncWithResponseTask("servlet/api/user", new RequestDataHandler() {
                    @Override
                    public void update(Object data) {
                        JSONObject jsonObject = (JSONObject)data;

                        try {
                            if (jsonObject != null && jsonObject.has("status") && "ok".equals(jsonObject.getString("status"))) {
                                AccountHelper.handleLogin(context, jsonObject, username, password);
                                // Closed only once the server confirms; on failure it stays open
                                // showing the reason. A cancelled dialog is gone already.
                                if (getDialog() != null) {
                                    getDialog().dismiss();
                                }
                            } else {
                                // This generic text is replaced only when the server reports
                                // "USERNAME_OR_PASSWORD_INVALID", which points to a wrong card
                                // number or password.
                                String message = "Inloggen mislukt.\nProbeer het nog een keer.";
                                if (jsonObject != null && jsonObject.has("error") && "USERNAME_OR_PASSWORD_INVALID".equals(jsonObject.getString("error"))) {
                                    message = "Inloggen mislukt:\nPasnummer of wachtwoord onjuist.";
                                }

                                messageText.setText(message);
                            }
                        } catch (JSONException e) {
                            // When the reply cannot be read, the error is only logged; the message
                            // text is unchanged and the dialog stays open.
                            L.e(e);
                        }

                    }
                }, getActivity().getApplicationContext(), true, false);

                // Runs asynchronously, so onSaveData returns false before the server answers.
                postTask.execute(json);

            } catch (JSONException e) {
                L.e(e);
            }
        }

        // Returns false on every path. Closing happens only in the success branch of the reply
        // handler.
        return false;
    }
}
