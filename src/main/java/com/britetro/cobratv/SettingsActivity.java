/*
 * Shows account details stored in the shared AppPreferences and lets the user change three of
 * them. onCreate fills the code and expiry labels from preferences, mirrors the showHiddenGroups
 * flag into a checkbox and writes each click straight back. The password button opens
 * showPasswordDialog, and the reset button opens a confirmation dialog that clears the code and
 * password. Every change goes through AppPreferences.editor followed by commit, so it is written
 * before the next step runs.
 */
package com.britetro.cobratv;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.britetro.cobratv.utils.AppPreferences;

public class SettingsActivity extends AppCompatActivity {

    private TextView codeText;
    private TextView expiresText;
    private TextView versionText;
    private CheckBox hiddenGroupsCheckBox;

    /**
     * Opens a dialog that asks for the new password twice. The listener is attached after show,
     * but a click can only arrive later on the UI thread, so none is missed.
     */
    public  void showPasswordDialog()

    {

        final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_new_password,null);
        final EditText passwordInput = dialogLayout.findViewById(R.id.password);
        final EditText confirmInput = dialogLayout.findViewById(R.id.confirm_password);
        final Button createButton = dialogLayout.findViewById(R.id.createPassword);



        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        dialog.show();



        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pass = passwordInput.getText().toString();
                String confirm = confirmInput.getText().toString();
                // Both fields must be non-empty and match exactly: "abc" twice stores "abc" under
                // password and closes the dialog, while "abc" and "abd" write nothing and leave
                // the dialog open with no message.
                if(!pass.isEmpty() && pass.equals(confirm))
                {
                    AppPreferences.editor.putString("password",pass);
                    AppPreferences.editor.commit();
                    dialog.dismiss();
                }

            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        codeText = findViewById(R.id.tv_value_code);
        expiresText = findViewById(R.id.tv_value_expires);
        versionText = findViewById(R.id.tv_value_version);
        hiddenGroupsCheckBox = findViewById(R.id.chkHiddenGroups);

        // A missing key shows as empty text instead of failing.
        codeText.setText(AppPreferences.prefs.getString("active_code",""));
        expiresText.setText(AppPreferences.prefs.getString("expired_time",""));
        versionText.setText("2.1");

        // The flag defaults to true, so hidden groups are shown until the user unchecks the box.
        if(AppPreferences.prefs.getBoolean("showHiddenGroups",true))
        {
            hiddenGroupsCheckBox.setChecked(true);
        }
        else {
            hiddenGroupsCheckBox.setChecked(false);
        }

        hiddenGroupsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the checkbox after the click has already toggled it, so the stored value
                // matches what is on screen.
                AppPreferences.editor.putBoolean("showHiddenGroups",hiddenGroupsCheckBox.isChecked());
                AppPreferences.editor.commit();
            }
        });





        Button reset = findViewById(R.id.resBtn);
        Button resetPass = findViewById(R.id.resPassBtn);


        resetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               showPasswordDialog();

            }
        });



        // Reset asks for confirmation first; only the confirm button clears anything, and cancel
        // just closes the dialog.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_confirm_reset,null);
                Button confirmButton = dialogLayout.findViewById(R.id.restBtn);
                Button cancel = dialogLayout.findViewById(R.id.cncl);

                builder.setView(dialogLayout);
                final AlertDialog dialog = builder.create();
                dialog.show();

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Clears only the activation code and the password, leaving other keys
                        // such as showHiddenGroups. commit runs before the login screen starts,
                        // and finish removes this screen so back does not return to it.
                        AppPreferences.editor.putString("active_code", "");
                        AppPreferences.editor.putString("password", "");
                        AppPreferences.editor.commit();
                        dialog.dismiss();
                        Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();

                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });



            }
        });


    }
}
