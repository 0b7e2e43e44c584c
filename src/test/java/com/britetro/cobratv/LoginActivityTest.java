/*
 * Exercises LoginActivity against the local IPTV server. Each test starts a fresh session through
 * TestSupport, drives the activation screen, then reads back what the server recorded for mode
 * "active" and what the screen now shows. A typed code is sent with remember false. A code already
 * stored in the user_info preferences is sent by itself with remember true. When a stored code's
 * attempt fails, the typing controls stay usable.
 */
package com.britetro.cobratv;

import static com.britetro.cobratv.TestSupport.idleUntil;
import static com.britetro.cobratv.TestSupport.lastRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.britetro.cobratv.utils.AppPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void typedCodeIsSentAndTheRefusalShows() throws Exception {
        LoginActivity login = TestSupport.startSession();
        TextView welcome = login.findViewById(R.id.welcome_labe);
        EditText code = login.findViewById(R.id.code_txt);
        View activate = login.findViewById(R.id.activate_btn);
        assertEquals("Welcome! Enter your activation code", welcome.getText().toString());
        assertEquals(View.VISIBLE, code.getVisibility());
        // startSession is expected to leave this stored password in place before anything is
        // typed.
        assertEquals("2255", AppPreferences.prefs.getString("password", ""));

        code.setText("48151623");
        activate.performClick();
        // The refusal reaches the label only after the server replies and the main looper runs, so
        // idleUntil keeps advancing the looper until the prefix appears instead of asserting right
        // after the click.
        idleUntil(() -> welcome.getText().toString().startsWith("Subscription check refused"));

        // lastRequest scans newest first, and the server process is shared by every test in the
        // JVM, so this picks the request made by this click even if earlier tests sent others.
        JSONObject sent = lastRequest("active");
        assertEquals("48151623", sent.getString("code"));
        assertFalse(sent.getBoolean("remember"));
        assertEquals(AppPreferences.macAddress, sent.getString("mac"));
        // After a refusal the code field and button stay visible and the activity keeps running,
        // so the user can type again.
        assertEquals(View.VISIBLE, code.getVisibility());
        assertEquals(View.VISIBLE, activate.getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void storedCodeIsSentByItself() throws Exception {
        TestSupport.startServer();
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Storing active_code before startSession lets LoginActivity find a code when it is
        // created; mode 0 is Context.MODE_PRIVATE.
        context.getSharedPreferences("user_info", 0).edit().putString("active_code", "777").commit();
        LoginActivity login = TestSupport.startSession();
        TextView welcome = login.findViewById(R.id.welcome_labe);
        // With a stored code the screen starts in the activating state with the code field gone,
        // before any reply arrives.
        assertEquals("Activating…", welcome.getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.code_txt).getVisibility());

        idleUntil(() -> welcome.getText().toString().contains("code 777 is not active"));
        JSONObject sent = lastRequest("active");
        assertEquals("777", sent.getString("code"));
        // remember true marks the request as coming from the stored code, against false for a
        // typed code in the first test.
        assertTrue(sent.getBoolean("remember"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.activate_btn).getVisibility());
    }

    @Test
    public void aStoredCodeThatCannotReachTheServerCanBeTypedAgain() throws Exception {
        TestSupport.startServer();
        // The catalog copy is read first so the finally block can restore it; the server keeps
        // reading this same file, so leaving the brace behind would affect later tests.
        String catalog = new String(java.nio.file.Files.readAllBytes(TestSupport.CATALOG), java.nio.charset.StandardCharsets.UTF_8);
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).edit().putString("active_code", "777").commit();
        // A lone brace is not valid JSON, so the catalog the server reads cannot be parsed for the
        // length of this test.
        TestSupport.writeCatalog("{");
        try {
            LoginActivity login = TestSupport.startSession();
            // The loading panel going away marks the end of the attempt; the test then expects the
            // typing screen, not the activating one.
            idleUntil(() -> login.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
            assertEquals("Welcome! Enter your activation code", ((TextView) login.findViewById(R.id.welcome_labe)).getText().toString());
            assertEquals(View.VISIBLE, login.findViewById(R.id.code_txt).getVisibility());
            assertEquals(View.VISIBLE, login.findViewById(R.id.activate_btn).getVisibility());
        } finally {
            TestSupport.writeCatalog(catalog);
        }
    }
}
