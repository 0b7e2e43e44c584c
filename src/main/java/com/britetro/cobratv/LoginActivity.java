/*
 * Activates the app with a code. On start it requests runtime permissions on Android 6.0 and
 * above, or goes straight on. Then initSession fills the shared AppPreferences statics:
 * preferences, editor, MAC address, app name and key, and device helper. If a code is already
 * stored it is resent automatically; otherwise the code field and button are shown, and a click
 * stores the typed code in AppPreferences.activeCode before sending. handleResponse reads the
 * server's status: 100 or 101 save the code, expiry, account credentials and MAC, then open
 * MainActivity and close this screen, while any other status shows the server message for a retry.
 */
package com.britetro.cobratv;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.britetro.cobratv.utils.DeviceHelper;
import com.britetro.cobratv.utils.AppPreferences;
import com.britetro.cobratv.network.ApiClient;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    ProgressBar progressBar;
    EditText codeInput;
    TextView welcomeLabel;
    Button activateButton;
    /**
     * Sent as the "remember" flag: true when the code was restored from preferences at start,
     * false when the user typed it.
     */
    boolean rememberMe = false;


    /**
     * Expects "status" and "message" in every response, and for 100 and 101 also "expire",
     * "username" and "password". A missing key throws JSONException, which is only printed, so no
     * screen change happens. AppPreferences.editor and prefs must already be set by initSession.
     */
    private void handleResponse(JSONObject response) {
        try {
            int responseCode = response.getInt("status");
            String message ="" + response.getString("message");
            progressBar.setVisibility(View.GONE);
            switch (responseCode) {
                case 100:
                    AppPreferences.editor.putString("active_code", AppPreferences.activeCode); // Storing string
                    AppPreferences.editor.putString("expired_time", response.getString("expire")); // Storing string
                    AppPreferences.editor.putString("account_username", response.getString("username")); // Storing string
                    AppPreferences.editor.putString("account_password", response.getString("password")); // Storing string
                    AppPreferences.editor.putString("mac", AppPreferences.macAddress);
                    // commit() writes synchronously, so the stored code and credentials are on
                    // disk before MainActivity starts.
                    AppPreferences.editor.commit();
                    Toast.makeText(getApplicationContext(), "This account is valid until" + response.getString("expire"), Toast.LENGTH_LONG).show();
                    // show_intro is set to "true" only when it is absent; MainActivity is started
                    // the same way in both branches.
                    if (AppPreferences.prefs.getString("show_intro", "").length() == 0) {
                        AppPreferences.editor.putString("show_intro", "true");
                        AppPreferences.editor.commit();
                        startActivity(new Intent(this, MainActivity.class));
                    }
                    else {
                        startActivity(new Intent(this, MainActivity.class));
                    }
                    // finish() removes the login screen so Back from MainActivity does not return
                    // to it.
                    finish();
                    break;
                case 101:
                    // Status 101 differs from 100 only in first showing the server message on the
                    // welcome label; the saved values and navigation are the same.
                    welcomeLabel.setText(response.getString("message"));
                    AppPreferences.editor.putString("active_code", AppPreferences.activeCode); // Storing string
                    AppPreferences.editor.putString("expired_time", response.getString("expire")); // Storing string
                    AppPreferences.editor.putString("account_username", response.getString("username")); // Storing string
                    AppPreferences.editor.putString("account_password", response.getString("password")); // Storing string
                    AppPreferences.editor.putString("mac", AppPreferences.macAddress);
                    AppPreferences.editor.commit();
                    Toast.makeText(getApplicationContext(), "This account is valid until" + response.getString("expire"), Toast.LENGTH_LONG).show();
                    if (AppPreferences.prefs.getString("show_intro", "").length() == 0) {
                        AppPreferences.editor.putString("show_intro", "true");
                        AppPreferences.editor.commit();
                        startActivity(new Intent(this, MainActivity.class));
                    }
                    else {
                        startActivity(new Intent(this, MainActivity.class));
                    }
                    finish();
                    break;
                default:
                    // Any status other than 100 or 101 counts as a rejection: the server's message
                    // is shown and the code input is reopened for another try.
                    welcomeLabel.setText(message);
                    codeInput.setVisibility(View.VISIBLE);
                    activateButton.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returned when no wlan0 or eth0 address can be read; getMacAddress compares against it to
     * decide which interface to use.
     */
    public static String defaultMac = "02:00:00:00:00:00";

    // Prefers the wlan0 address, then eth0, else the default placeholder.
    public static String getMacAddress() {
        String s = getWifiMacAddress();
        String l = getEthernetMacAddress();
        if (!s.equals(defaultMac)){
            return s;
        }else{
            if (!l.equals(defaultMac)){
                return l;
            }else{
                return defaultMac;
            }
        }
    }

    /**
     * Scans all network interfaces for one named wlan0 (case-insensitive) and formats its hardware
     * address as lowercase colon-separated hex. If wlan0 exists but has no hardware address it
     * returns an empty string, which getMacAddress uses as is because it differs from defaultMac.
     * Any exception is logged and yields defaultMac.
     */
    public static String getWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")){
                    continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac==null){
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // & 0xFF turns a signed byte into 0..255, so byte -1 gives "ff" rather than a
                    // negative value; single digits are zero-padded, e.g. 10 gives "a" then "0a".
                    String hex = Integer.toHexString(aMac & 0xFF);
                    if (hex.length() == 1)
                        hex = '0' + hex;
                    buf.append(hex + ":");
                }
                // Drops the trailing colon: bytes 0x02 and 0xAB build "02:ab:" and end as "02:ab".
                // The length check covers an empty address array.
                if (buf.length()>0) buf.deleteCharAt(buf.length() - 1);
                String wlan0 = buf.toString();
                return wlan0;
            }
        } catch (Exception ex) {
            Log.e("wifi_mac address error", ex.getMessage());
        }
        return defaultMac;
    }

    // Returns the MAC address of the eth0 interface, or the default placeholder if none is found.
    public static String getEthernetMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("eth0")){
                    continue;
                }
                // Same formatting as the wlan0 lookup, including the empty-string result when eth0
                // has no hardware address.
                byte[] mac = intf.getHardwareAddress();
                if (mac==null){
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    String hex = Integer.toHexString(aMac & 0xFF);
                    if (hex.length() == 1)
                        hex = '0' + hex;
                    buf.append(hex + ":");
                }
                if (buf.length()>0) buf.deleteCharAt(buf.length() - 1);
                String eth0 = buf.toString();
                return eth0;
            }
        } catch (Exception ex) {
            Log.e("wifi_mac address error", ex.getMessage());
        }
        return defaultMac;
    }


    private void askForPermissions() {
        // Must match CODE_ASK_PERMISSIONS in onRequestPermissionsResult, which also uses 1.
        int CODE_ASK_PERMISSIONS = 1;
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                CODE_ASK_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        final int CODE_ASK_PERMISSIONS = 1;
        switch (requestCode) {
            case CODE_ASK_PERMISSIONS:
                // Only the first result, for INTERNET, is checked: if it was granted the session
                // starts, otherwise the activity closes. An empty result array, as Android returns
                // when the request is interrupted, also closes it.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initSession();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void sendActivationRequest() {
        // Params hold only the mode and remember flag; the code itself is not added here, and both
        // callers set AppPreferences.activeCode just before calling.
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "active");
            params.put("remember", rememberMe);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ActivationCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // describeResponse strips the password before the response reaches the log.
                Log.i("ACTIVATION RES: ", "" + describeResponse(jsonObject));
                handleResponse(jsonObject);
            }
            @Override
            public void onError(VolleyError error) {
                Log.i("ACTIVATION ERROR: ", "" + error.getMessage());
                // The code can be typed and sent again.
                progressBar.setVisibility(View.GONE);
                welcomeLabel.setText(R.string.welcome);
                codeInput.setVisibility(View.VISIBLE);
                activateButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Copies the response by reparsing its text, so removing "password" does not alter the object
     * handleResponse reads afterwards. Returns an empty string if the copy fails to parse.
     */
    private static String describeResponse(JSONObject response) {
        try {
            JSONObject copy = new JSONObject(response.toString());
            copy.remove("password");
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public void initViews(){
        progressBar = findViewById(R.id.loadingPanel);
        progressBar.setVisibility(View.GONE);
        welcomeLabel = findViewById(R.id.welcome_labe);
        codeInput = findViewById(R.id.code_txt);
        activateButton = findViewById(R.id.activate_btn);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field still passes this check, so an empty string can be sent as the
                // code.
                if (codeInput.getText() != null) {
                    rememberMe = false;
                    AppPreferences.activeCode = codeInput.getText().toString();
                    sendActivationRequest();
                }
            }
        });
        // request the runtime permissions on devices running Android 6.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            askForPermissions();
        } else {
            initSession();
        }
    }

    public void initSession(){
        // The preferences and editor statics are set up first, since every later step here and in
        // handleResponse reads or writes through them.
        AppPreferences.prefs = getSharedPreferences("user_info", MODE_PRIVATE); // 0 - for private mode
        AppPreferences.editor = AppPreferences.prefs.edit();
        AppPreferences.macAddress = getMacAddress();
        AppPreferences.appName = getResources().getString(R.string.app_name);
        // Package name and app name joined with no separator, e.g. "com.britetro.cobratv" followed
        // by the app_name string.
        AppPreferences.appKey = getApplicationContext().getPackageName() + AppPreferences.appName;
        AppPreferences.deviceHelper = new DeviceHelper(this);
        // A stored active_code means an earlier activation succeeded. It is resent with rememberMe
        // true while the progress bar shows, without waiting for user input.
        if (AppPreferences.prefs.getString("active_code", "").length() != 0) {
            AppPreferences.activeCode = AppPreferences.prefs.getString("active_code", "");
            rememberMe = true;
            welcomeLabel.setText(R.string.activating);
            progressBar.setVisibility(View.VISIBLE);
            sendActivationRequest();
        } else {
            codeInput.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.VISIBLE);
            // On a first run with no stored password, default settings are seeded: a password and
            // showHiddenGroups false. apply() writes them asynchronously.
            if(AppPreferences.prefs.getString("password", "").isEmpty()) {
                AppPreferences.editor.putString("password", "2255");
                AppPreferences.editor.putBoolean("showHiddenGroups", false);
                AppPreferences.editor.apply();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // initViews must run after setContentView, because it looks up the layout's views and may
        // call initSession straight away on older Android versions.
        initViews();
    }
}
