/*
 * Shared launch helpers for the privacy tests, plus a test that starts the app once and prints its
 * label, launcher component, dialog title, policy text and button labels.
 */
package com.cybefen.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ScrollView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under Robolectric: finds the launcher activity through the manifest, starts it
 * as the home screen does and prints what the screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** The manifest's MAIN/LAUNCHER activity, as the PackageManager resolves it. */
    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first match; with no launcher activity declared for this package, get(0)
        // throws IndexOutOfBoundsException.
        ActivityInfo activity = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        // Naming the class makes the intent explicit, which start relies on to read its component.
        return main.setClassName(activity.packageName, activity.name);
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws ClassNotFoundException {
        // Class.forName does not check the type, so a class that is not an Activity fails only
        // later.
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create and resume and makes the activity visible, so a
        // dialog shown in any of those is already up on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The policy text: the TextView inside the dialog's ScrollView. */
    static TextView policyText(AlertDialog dialog) {
        // Assumes the dialog's custom view is a ScrollView whose first child is the TextView; any
        // other layout fails with ClassCastException.
        return (TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = launcherIntent();
        System.out.println("app: " + app.getPackageManager().getApplicationLabel(app.getApplicationInfo())
                + " (" + intent.getComponent().flattenToShortString() + ")");
        start(intent);
        // Null if the agreement flag was already stored, because then no dialog is shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("title: " + shadowOf(dialog).getTitle());
        System.out.println(policyText(dialog).getText());
        System.out.println("[" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
    }
}
