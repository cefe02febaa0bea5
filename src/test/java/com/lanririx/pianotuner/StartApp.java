/*
 * Resolves the package's launch intent, builds that activity and follows one further activity it
 * starts. It then prints the class of the screen reached and the text of its visible views.
 */
package com.lanririx.pianotuner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher would and prints the screen it opens on: mvn -B -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanririx.pianotuner");
        Activity activity = launch(intent);
        // Only one forwarded start is followed; a screen that starts yet another is printed as the
        // one reached.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = launch(next);
        }
        System.out.println("Screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        // The class comes from the intent's component name, so the cast can't be checked.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // as a whole.
        if (!view.isShown()) return;
        // Buttons are printed as Button and other text views that have text as Text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + (view instanceof Button ? "Button: " : "Text: ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
