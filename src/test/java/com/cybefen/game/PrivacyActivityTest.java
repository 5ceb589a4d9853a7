/*
 * Drives the launcher activity through its privacy gate under Robolectric, starting it through
 * StartApp so the manifest's launcher entry is what gets exercised. Each test launches once, reads
 * the dialogs Robolectric recorded, taps buttons and flushes the main looper before checking. The
 * shared-preferences flag written on agreement decides whether a later launch shows a dialog or
 * goes straight to the game.
 */
package com.cybefen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the manifest's launcher activity, as the home screen does, with extras and data. */
    private PrivacyActivity launch() throws Exception {
        // The level 7 extra and the raft URI are what assertGameStarted later expects on the
        // game's intent, proving they are passed on.
        Intent intent = StartApp.launcherIntent().putExtra("level", 7).setData(Uri.parse("raft://open?id=1"));
        return (PrivacyActivity) StartApp.start(intent);
    }

    private static AlertDialog dialog() {
        // After each click the dialog just shown becomes the latest, so this returns the policy
        // dialog, then the reminder, then a new policy dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a button; the dialog hands the tap on through the main looper. */
    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Without idling, the listener has not run yet, so no new dialog, stored flag or started
        // activity would be visible.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    private static void tapPolicyLink() {
        TextView tv = StartApp.policyText(dialog());
        Spanned text = (Spanned) tv.getText();
        // Index 0 is the only ClickableSpan, as the first test asserts; calling onClick directly
        // acts as a tap on the link.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tv);
    }

    private boolean agreed() {
        // A missing entry reads as false, so it counts as not agreed.
        return app.getSharedPreferences("cybefen_privacy", Context.MODE_PRIVATE)
                .getBoolean("agreed_v1", false);
    }

    private static void assertGameStarted(PrivacyActivity activity) {
        // This is null if nothing was started, which fails here on getComponent.
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", game.getComponent().getClassName());
        assertEquals(7, game.getIntExtra("level", 0));
        assertEquals(Uri.parse("raft://open?id=1"), game.getData());
        // Both ids are 0: no custom enter or exit animation was recorded for the switch to the
        // game.
        assertEquals(0, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(0, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartShowsTheUncancelablePolicyDialogAndTheLauncherEntry() throws Exception {
        launch();
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals("用户隐私保护提示", title(d));
        // Not cancelable, so back or a touch outside cannot close the dialog without a choice.
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("同意", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("不同意", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Spanned text = (Spanned) StartApp.policyText(d).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly one link, and its span covers just the bracketed policy title.
        assertEquals(1, links.length);
        assertEquals("《隐私政策》",
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        // The rest checks the manifest: label and icon come from app_name and app_icon, and both
        // icon drawables resolve.
        PackageManager pm = app.getPackageManager();
        ApplicationInfo info = pm.getApplicationInfo(app.getPackageName(), 0);
        assertEquals("游戏", pm.getApplicationLabel(info).toString());
        assertEquals(R.mipmap.app_icon, info.icon);
        assertEquals(R.string.app_name, info.labelRes);
        assertTrue(app.getResources().getDrawable(info.icon, null) != null);
        assertTrue(app.getResources().getDrawable(R.mipmap.app_icon_round, null) != null);
    }

    @Test
    public void tappingThePolicyLinkOpensThePolicyPage() throws Exception {
        PrivacyActivity activity = launch();
        tapPolicyLink();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link opens the fixed policy address with ACTION_VIEW, leaving the choice of app to
        // the system.
        assertEquals(Uri.parse("https://games.example/raft-privacy.html"), view.getData());
    }

    @Test
    public void aPolicyLinkThatNoAppOpensIsIgnoredAndTheDialogStays() throws Exception {
        PrivacyActivity activity = launch();
        // With activity checks on, Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent; the activity must survive that with its dialog still
        // up.
        shadowOf(app).checkActivities(true);
        tapPolicyLink();
        assertTrue(dialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void agreeingStoresTheFlagAndStartsTheGame() throws Exception {
        PrivacyActivity activity = launch();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(agreed());
        assertGameStarted(activity);
    }

    @Test
    public void aLaterStartAfterAgreeingStartsTheGameAtOnce() throws Exception {
        // commit writes synchronously, so the flag is stored before the activity reads it.
        app.getSharedPreferences("cybefen_privacy", Context.MODE_PRIVATE).edit()
                .putBoolean("agreed_v1", true).commit();
        PrivacyActivity activity = launch();
        // No dialog at all is built when the flag is already set.
        assertNull(ShadowDialog.getLatestDialog());
        assertGameStarted(activity);
    }

    @Test
    public void refusingShowsTheReminderThatLeadsBackOrOut() throws Exception {
        PrivacyActivity activity = launch();
        AlertDialog policy = dialog();
        click(policy, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog reminder = dialog();
        assertEquals("温馨提示", title(reminder));
        assertFalse(shadowOf(reminder).isCancelable());
        assertEquals("再看看", reminder.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        click(reminder, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = dialog();
        // Choosing to look again builds a fresh policy dialog rather than reshowing the first one.
        assertTrue(again != policy && again != reminder);
        assertEquals("用户隐私保护提示", title(again));

        click(again, DialogInterface.BUTTON_NEGATIVE);
        // The reminder's negative button ends the app, with the flag unset and no game started.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(agreed());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
