/*
 * Starts a session through TestSupport, gives the main looper one second, then prints the
 * activity's title and class name and walks its view tree. Only visible views are printed. Each
 * TextView prints its text, or its hint in parentheses when the text is empty. Containers are
 * walked depth first, and other views print nothing.
 */
package com.britetro.cobratv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app in Robolectric (MyApp, then the launcher
 * LoginActivity), answers the permission request with a grant as the device would, and prints
 * the texts the screen shows. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        LoginActivity login = TestSupport.startSession();
        TestSupport.idleFor(1000);
        System.out.println("== " + login.getTitle() + ": " + login.getClass().getSimpleName());
        print(login.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone container hides its whole subtree, so its children are skipped as
        // well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println(view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
