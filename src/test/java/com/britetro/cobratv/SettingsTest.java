/*
 * Checks the password gate behind the home screen's info button and the SettingsActivity it leads
 * to. The gate shows a dialog that creates a password when none is stored, and one that checks it
 * otherwise. Both dialogs use the password and createPassword ids, which the type helper fills.
 * The second test reads stored values back from SettingsActivity and changes the hidden-groups
 * setting and the password. It then resets the app and follows the started LoginActivity to see
 * the code field offered again.
 */
package com.britetro.cobratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.britetro.cobratv.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Home screen built fresh for each test, after startSession has reset the app's static lists.
     */
    private MainActivity home;

    @Before
    public void startHome() throws Exception {
        TestSupport.startSession();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private void pressInfo() {
        home.findViewById(R.id.button_info).performClick();
        // Lets queued main-looper work show the dialog before the test fetches it.
        TestSupport.idleFor(100);
    }

    @Test
    public void passwordGateCreatesThenChecksThePassword() throws Exception {
        // An empty password makes the info button open the create dialog; showHiddenGroups starts
        // true so the test can see creation turn it off.
        AppPreferences.editor.putString("password", "").putBoolean("showHiddenGroups", true).commit();
        pressInfo();
        Dialog create = ShadowDialog.getLatestDialog();
        type(create, R.id.password, "1234");
        type(create, R.id.confirm_password, "1243");
        // Entries that differ, 1234 and 1243, keep the dialog open.
        create.findViewById(R.id.createPassword).performClick();
        assertTrue(create.isShowing());
        type(create, R.id.confirm_password, "1234");
        create.findViewById(R.id.createPassword).performClick();
        assertFalse(create.isShowing());
        assertEquals("1234", AppPreferences.prefs.getString("password", ""));
        // Creating a password also turns showHiddenGroups off.
        assertFalse(AppPreferences.prefs.getBoolean("showHiddenGroups", true));

        pressInfo();
        Dialog enter = ShadowDialog.getLatestDialog();
        // With 1234 stored, 2255 is wrong: a toast appears, the dialog stays open and no activity
        // starts.
        type(enter, R.id.password, "2255");
        enter.findViewById(R.id.createPassword).performClick();
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        assertTrue(enter.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        type(enter, R.id.password, "1234");
        enter.findViewById(R.id.createPassword).performClick();
        // The right password closes the dialog and starts SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(enter.isShowing());
    }

    @Test
    public void settingsShowAndStoreAndReset() throws Exception {
        // Values stored before the activity is built are the ones its labels read on creation.
        AppPreferences.editor.putString("active_code", "48151623").putString("expired_time", "2027-01-31").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("48151623", ((TextView) settings.findViewById(R.id.tv_value_code)).getText().toString());
        assertEquals("2027-01-31", ((TextView) settings.findViewById(R.id.tv_value_expires)).getText().toString());
        assertEquals("2.1", ((TextView) settings.findViewById(R.id.tv_value_version)).getText().toString());
        CheckBox hidden = settings.findViewById(R.id.chkHiddenGroups);
        assertFalse(hidden.isChecked());
        hidden.performClick();
        assertTrue(AppPreferences.prefs.getBoolean("showHiddenGroups", false));

        // resPassBtn opens the same dialog, and a matching pair replaces the stored password.
        settings.findViewById(R.id.resPassBtn).performClick();
        Dialog newPassword = ShadowDialog.getLatestDialog();
        type(newPassword, R.id.password, "9090");
        type(newPassword, R.id.confirm_password, "9090");
        newPassword.findViewById(R.id.createPassword).performClick();
        assertEquals("9090", AppPreferences.prefs.getString("password", ""));

        settings.findViewById(R.id.resBtn).performClick();
        // cncl closes the reset dialog and leaves the code stored.
        ShadowDialog.getLatestDialog().findViewById(R.id.cncl).performClick();
        assertEquals("48151623", AppPreferences.prefs.getString("active_code", ""));
        settings.findViewById(R.id.resBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.restBtn).performClick();
        // The x default shows that both keys now hold empty strings; restBtn also finishes the
        // settings screen and starts LoginActivity.
        assertEquals("", AppPreferences.prefs.getString("active_code", "x"));
        assertEquals("", AppPreferences.prefs.getString("password", "x"));
        assertTrue(settings.isFinishing());
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // A grant result of 0 equals PackageManager.PERMISSION_GRANTED; with no stored code the
        // login screen offers the typing field.
        again.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.INTERNET}, new int[]{0});
        assertEquals(android.view.View.VISIBLE, again.findViewById(R.id.code_txt).getVisibility());
    }
}
