/*
 * Shows the user's loyalty point total and a status line, and offers buttons to redeem points or
 * open the login screen. Each time the fragment resumes it starts BeaconService, fetches the
 * loyalty data from the server, then applies the theme. The total shown is the server's amount
 * plus the points still stored on the device by LoyaltyHandler. The status line shows why
 * automatic saving cannot work, or else the last redemption. The redeem button opens
 * RedeemDialogFragment with this fragment as its target, so a result delivered with REQUEST_REDEEM
 * refetches the data through onActivityResult.
 */
package nl.jalsatia.social.loyalty;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.bluetooth.BeaconService;
import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.FragmentBase;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyFragment extends FragmentBase {

    /**
     * Request code given to setTargetFragment for the redeem dialog; onActivityResult matches on
     * it to know a refresh is needed.
     */
    private static final int REQUEST_REDEEM = 1;

    private TextView amountTextView;
    private TextView lastRedeemTextView;
    /**
     * Original colors of the last-redeem label, kept so the label can go back to normal after it
     * has been turned red for a warning.
     */
    private ColorStateList defaultTextColors;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.loyalty_fragment_layout, container, false);
        amountTextView = (TextView) view.findViewById(R.id.textViewAmount);
        lastRedeemTextView = (TextView) view.findViewById(R.id.textViewLastRedeem);
        // Captured right after inflation, before any setTextColor call, so it holds the layout's
        // own colors.
        defaultTextColors = lastRedeemTextView.getTextColors();

        Button here = (Button) view.findViewById(R.id.buttonExchange);
        here.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean loginRegistered = settings.getBoolean("loginRegistered", false);
                // Redeeming is allowed when the stored loginRegistered flag is true, or when the
                // current company id equals one specific constant; otherwise a not-registered
                // message is shown instead of the dialog.
                boolean branchRedeem = false;

                // This company allows redeeming without registration
                if(BranchManager.getInstance().getCompanyId() == Constants.COMPANYID_CLEANLOOK){
                    branchRedeem = true;
                }
                if(!branchRedeem && !loginRegistered){
                    MessageDialogFragment myDialog = new MessageDialogFragment("Niet geregistreerd", "Het is niet mogelijk om te verzilveren.\nGraag eerst registreren onder de knop account.");
                    myDialog.show(getFragmentManager(), "NOT_REGISTERED");
                }
                else {
                    RedeemDialogFragment updateRedeemDialog = new RedeemDialogFragment();
                    // The target fragment and REQUEST_REDEEM are what let a result from the dialog
                    // reach onActivityResult below and trigger updateData.
                    updateRedeemDialog.setTargetFragment(LoyaltyFragment.this, REQUEST_REDEEM);
                    updateRedeemDialog.show(getFragmentManager(), "REQUEST_REDEEM");
                }
            }
        });

        Button btnShowLoginForm = (Button)view.findViewById(R.id.buttonLogin);
        btnShowLoginForm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The login screen is chosen only through the "activity" extra;
                // BasePortraitActivity must read that value to show it.
                Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
                intent.putExtra("activity", "login");
                startActivity(intent);
            }
        });

        // Return the fragment view/layout
        return view;
    }

    @Override
    public void onResume() {

        // Started on every resume; Android delivers a further start command to a service that is
        // already running rather than creating a second one.
        Intent intent = new Intent(getActivity(), BeaconService.class);
        getActivity().startService(intent);

        // Data is requested before the theme is applied; the request is asynchronous, so its
        // result fills the views later.
        updateData();
        updateTheme();
        super.onResume();
    }

    @Override
    public void onBranchSelected(JSONObject branch) {
        // A branch change only restyles the view; the point data is not fetched again here.
        updateTheme();
    }

    private void updateTheme(){
        // There is no view before onCreateView or after the view is destroyed, so styling is
        // skipped then.
        if(getView() == null){
            return;
        }

        ThemeHelper.styleBackground(getActivity(), getView());

        // Each listed container is styled on its own, and ids not found in the current view are
        // skipped.
        int[] containerIds = new int[] { R.id.loyaltyLayout };
        View containerView;
        for (int id : containerIds) {
            containerView = getView().findViewById(id);
            if (containerView != null) {
                ThemeHelper.styleItem(containerView);
            }
        }
    }

    private void updateData(){

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The handler fills the views once the task delivers its result; null data or a reply
        // without "amount" falls back to the local total alone.
        RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
            @Override
            @SuppressLint("NewApi")
            public void update(Object data){

                try {
                    if(data != null) {
                        JSONObject loyalty = (JSONObject) data;
                        if (loyalty.has("amount")) {
                            long amount = loyalty.getLong("amount");
                            // Local points are rows not yet confirmed by the server, because
                            // LoyaltyHandler deletes a row once the server accepts it; so server
                            // 40 plus local 5 shows 45.
                            long amountLocal = LoyaltyHandler.getLocalTotal(getActivity());

                            amountTextView.setText("U heeft " + (amount + amountLocal) + " punten");

                            // Holds the warning to show, if any. Later checks overwrite earlier
                            // ones, so with location denied and bluetooth off, the bluetooth
                            // message wins.
                            String wantedAction = null;
                            try {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    // check location
                                    // check bluetooth enabled
                                    final BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                                    // A null adapter means the device has no bluetooth, which is
                                    // handled the same as bluetooth being off.
                                    BluetoothAdapter adapter = manager.getAdapter();

                                    PackageManager pm = getActivity().getPackageManager();
                                    int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                                    if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                                        wantedAction = "U kunt niet automatisch sparen, \nLocatie opvragen is niet toegestaan";
                                    }

                                    // version ok ? then check others
                                    permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH);
                                    // Only when bluetooth is permitted and enabled does the
                                    // low-energy feature check run; a missing feature gives its
                                    // own message.
                                    if (permissionCheck == PackageManager.PERMISSION_DENIED || adapter == null || !adapter.isEnabled()) {
                                        wantedAction = "U kunt niet automatisch sparen, \nbluetooth is uitgeschakeld";
                                    } else if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                        wantedAction = "U kunt niet automatisch sparen, \nbluetooth ondersteund geen lage energiestand";
                                    }
                                } else {
                                    // Below API 18 the bluetooth checks cannot run, so a version
                                    // message is shown instead.
                                    wantedAction = "U kunt niet automatisch sparen, \nandroid versie is lager dan 4.3";
                                }
                            } catch(Exception ex){
                                // Any failure in the checks is only logged; wantedAction keeps
                                // whatever had been set before the failure.
                                L.e("Loyalty bluetooth check", ex);
                            }

                            // A warning takes precedence over the last redemption; if there is
                            // neither, the label keeps its previous text and color.
                            if(wantedAction != null) {
                                lastRedeemTextView.setText(wantedAction);
                                lastRedeemTextView.setTextColor(Color.RED);
                            } else if (loyalty.has("lastRedeemDate")) {
                                final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
                                // lastRedeemDate is read as epoch milliseconds and formatted in
                                // the device's default locale and time zone.
                                final long lastRedeemDate = loyalty.getLong("lastRedeemDate");
                                final Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(lastRedeemDate);
                                final String lastRedeemDateText = sdf.format(cal.getTime());

                                lastRedeemTextView.setText("Verzilverd: " + loyalty.getInt("lastRedeemAmount") + " punten op " + lastRedeemDateText);
                                // Restores the original colors in case an earlier call turned the
                                // label red.
                                lastRedeemTextView.setTextColor(defaultTextColors);
                            }
                        } else {
                            long amount = LoyaltyHandler.getLocalTotal(getActivity());
                            amountTextView.setText("U heeft " + amount + " punten");
                        }
                    }
                    else
                    {
                        long amount = LoyaltyHandler.getLocalTotal(getActivity());
                        amountTextView.setText("U heeft " + amount + " punten");
                    }
                } catch (JSONException e) {
                    L.e("Request loyaty error", "Loyalty");
                }
            }

        }, getActivity(), true, true);

        task.setRequest("servlet/api/loyalty?action=get&gcmId="+settings.getString("gcmRegistrationId", null));

        task.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only REQUEST_REDEEM is handled, and resultCode is ignored, so any result from the redeem
        // dialog triggers a refetch.
        switch(requestCode) {
            case REQUEST_REDEEM:
                updateData();
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
}
