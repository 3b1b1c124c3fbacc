/*
 * Lets a user move their points onto a wash card, then logs the app in with those same card
 * credentials. onSaveData reads the dialog fields, checks that both are non-empty and posts a
 * "convert" action with the card number and password to "servlet/api/totalwash". On an "ok" status
 * it clears the stored login, posts a fresh login to "servlet/api/user", shows a success message
 * and dismisses itself. Any other reply leaves the dialog open, with either a message dialog or
 * inline text. onLoadData and onDeleteData have empty bodies.
 */
package nl.jalsatia.social.custom.totalwash;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.DialogFragmentBase;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.fragments.login.AccountHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalWashConvertDialogFragment extends DialogFragmentBase {

    private EditText passwordEditText;
    private EditText usernameEditText;
    private TextView messageText;

    public TotalWashConvertDialogFragment() {
        super(R.layout.dialog_total_wash_convert, "Waspas", "Opslaan");
    }

    @Override
    protected void onLoadData() {
    }

    @Override
    protected void onDeleteData() {
    }

    @Override
    protected boolean onSaveData() {
        // The fields are looked up from the dialog on each save, so getDialog() must return the
        // showing dialog when this runs.
        usernameEditText = (EditText) getDialog().findViewById(R.id.usernameEditText);
        passwordEditText = (EditText) getDialog().findViewById(R.id.passwordEditText);
        messageText = (TextView) getDialog().findViewById(R.id.messageTextView);

        final String username = "" + usernameEditText.getText();
        final String password = "" + passwordEditText.getText();

        boolean isValidData = true;

        if ((password == null) || (password.length() == 0)) {
            messageText.setText("Geen wachtwoord opgegeven");
            isValidData = false;
        }

        // Checked after the password, so when both fields are empty the last message written,
        // "Geen pasnummer opgegeven", is the one left showing.
        if ((username == null) || (username.length() == 0)) {
            messageText.setText("Geen pasnummer opgegeven");
            isValidData = false;
        }

        if (isValidData) {
            try {
                // The card number typed in the username field is sent under the "card" key.
                JSONObject json = new JSONObject();
                json.put("action", "convert");
                json.put("card", username);
                json.put("password", password);

                PostAsyncWithResponseTask postTask = new PostAsyncWithResponseTask("servlet/api/totalwash", new RequestDataHandler() {
                    @Override
                    public void update(Object data) {

                        try {
                            JSONObject jsonObject = (JSONObject)data;

                            // A null reply, or one without "status", is reported inline as wrong
                            // credentials rather than in a dialog.
                            if (jsonObject != null && jsonObject.has("status")) {
                                if ("ok".equals(jsonObject.optString("status"))) {
                                    // The previous login is cleared before the new one is built,
                                    // so the stored account is replaced by the card credentials.
                                    AccountHelper.clearLogin(getActivity());
                                    final Context context = getActivity().getApplicationContext();

                                    JSONObject json = AccountHelper.createLoginJson(getActivity(), true, username, password);

                                    // This login runs asynchronously, so the success message and
                                    // dismissal below happen before it answers; it stores the login
                                    // through the application context.
                                    PostAsyncWithResponseTask postTask = new PostAsyncWithResponseTask("servlet/api/user", new RequestDataHandler() {
                                        @Override
                                        public void update(Object data) {
                                            JSONObject jsonObject = (JSONObject)data;

                                            try {
                                                if (jsonObject != null && jsonObject.has("status") && "ok".equals(jsonObject.getString("status"))) {
                                                    AccountHelper.handleLogin(context, jsonObject, username, password);
                                                } else {
                                                    // This generic text is replaced only when the
                                                    // server's error is exactly
                                                    // "USERNAME_OR_PASSWORD_INVALID".
                                                    String message = "Inloggen mislukt.\nProbeer het nog een keer.";
                                                    if (jsonObject != null && jsonObject.has("error") && "USERNAME_OR_PASSWORD_INVALID".equals(jsonObject.getString("error"))) {
                                                        message = "Inloggen mislukt:\nPasnummer of wachtwoord onjuist.";
                                                    }

                                                    messageText.setText(message);
                                                }
                                            } catch (JSONException e) {
                                                L.e(e);
                                            }

                                        }
                                    }, getActivity().getApplicationContext(), true, false);

                                    postTask.execute(json);

                                    // Success is shown in a separate dialog on the fragment
                                    // manager, because this dialog is dismissed right after.
                                    MessageDialogFragment dialog = new MessageDialogFragment("Geactiveerd", "Uw spaarpunten zijn overgezet naar uw waspas. U kunt voortaan inloggen op de app met uw waspas gegevens.");
                                    dialog.show(getFragmentManager(), "REQUEST_SUCCES");

                                    getDialog().dismiss();
                                } else {
                                    // The status is present but not "ok". The dialog stays open
                                    // under this message, so the user can correct the input and
                                    // try again.
                                    MessageDialogFragment dialog = new MessageDialogFragment("PROBLEEM", "Kon niet inloggen met deze waspas gegevens");
                                    dialog.show(getFragmentManager(), "REQUEST_MESSAGE");
                                }
                            } else {
                                messageText.setText("Pasnummer of wachtwoord onjuist");
                            }
                        } catch (JSONException e) {
                            L.e(e);
                        }
                    }
                }, getActivity(), true, true);
                // Sent asynchronously, so onSaveData returns before any reply arrives.
                postTask.execute(json);

            } catch (JSONException e) {
                L.e(e);
            }
        }

        // Returns false on every path. The only close is the explicit dismiss after an "ok"
        // convert reply.
        return false;
    }
}
