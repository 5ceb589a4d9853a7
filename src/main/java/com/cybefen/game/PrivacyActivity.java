/*
 * Holds back the game until the user gives a one-time privacy consent, which is saved in
 * SharedPreferences. onCreate reads the saved flag and, if it is set, goes straight to launchGame;
 * if not, it shows the policy dialog. Agreeing saves the flag and launches the game. Refusing
 * opens a second dialog that either goes back to the policy or closes the activity. launchGame
 * starts the Unity player activity by class name, passes on the incoming extras and data, and then
 * finishes this activity.
 */
package com.cybefen.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the privacy policy dialog before the game starts; launches Unity on
 * agreement.
 */
public class PrivacyActivity extends Activity {
    private static final String PREFS = "cybefen_privacy";
    /**
     * Changing this key name means earlier agreements are no longer found, so every user sees the
     * dialog again.
     */
    private static final String KEY = "agreed_v1";
    private static final String URL = "https://games.example/raft-privacy.html";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The false default means a fresh install, or one with cleared app data, shows the dialog.
        if (sp.getBoolean(KEY, false)) {
            launchGame();
            return;
        }
        getWindow().getDecorView().setBackgroundColor(Color.rgb(14, 58, 92));
        showPolicy();
    }

    private void launchGame() {
        Intent intent = new Intent();
        // The target is named by a string, so if no such activity is declared, startActivity
        // throws ActivityNotFoundException.
        intent.setClassName(this, "com.unity3d.player.UnityPlayerActivity");
        Intent in = getIntent();
        if (in != null) {
            // Passing on extras and data lets launch parameters, such as a deep-link URI, reach
            // the game activity.
            if (in.getExtras() != null) intent.putExtras(in.getExtras());
            if (in.getData() != null) intent.setData(in.getData());
        }
        startActivity(intent);
        // Zero animation ids suppress the transition, so the switch to the game shows no
        // animation.
        overridePendingTransition(0, 0);
        finish();
    }

    private void openPolicy() {
        try {
            // Any failure, such as no app able to open the link, is ignored, and the dialog stays
            // open.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
        } catch (Exception ignored) {
        }
    }

    private void showPolicy() {
        SpannableStringBuilder msg = new SpannableStringBuilder();
        msg.append("欢迎来到《疯狂木筏求生》！我们非常重视你的个人信息与隐私保护。在你开始游戏前，请仔细阅读");
        // The saved offset makes the clickable span cover exactly the policy title.
        int start = msg.length();
        msg.append("《隐私政策》");
        msg.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPolicy();
            }
        }, start, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msg.append("，了解我们如何收集、使用和保护你的信息。\n\n"
                + "1. 为实现 TapTap 登录、实名认证与防沉迷，游戏接入了 TapSDK，在你同意后会收集设备型号、系统版本、CPU 与内存信息、网络类型、Android ID、OAID 等设备信息；\n"
                + "2. 游戏引擎（Unity）会读取设备传感器信息，用于屏幕方向适配；\n"
                + "3. 游戏进度仅保存在你的设备本地。\n\n"
                + "在你点击「同意」之前，游戏不会收集任何个人信息。点击「同意」即表示你已阅读并同意《隐私政策》。");

        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextSize(15);
        tv.setLineSpacing(0, 1.25f);
        tv.setTextColor(Color.rgb(51, 51, 51));
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // This is 20dp in pixels. For example, density 2.0 gives 40px side padding and 20px top
        // padding.
        int p = (int) (20 * getResources().getDisplayMetrics().density);
        tv.setPadding(p, p / 2, p, 0);

        ScrollView sv = new ScrollView(this);
        sv.addView(tv);

        // Because the dialog is not cancelable, back and outside taps cannot dismiss it, so the
        // user must press one of the two buttons.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("用户隐私保护提示")
                .setView(sv)
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
                        SharedPreferences.Editor e = sp.edit();
                        e.putBoolean(KEY, true);
                        // apply writes to disk asynchronously, but it updates the in-memory value
                        // at once, so launching straight away is fine.
                        e.apply();
                        launchGame();
                    }
                })
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        showRefused();
                    }
                })
                .show();
    }

    private void showRefused() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("温馨提示")
                .setMessage("需要你同意《隐私政策》后我们才能提供游戏服务。若不同意，将无法进入游戏。")
                .setCancelable(false)
                .setPositiveButton("再看看", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // This builds a fresh policy dialog, so the refuse-and-reconsider loop can
                        // repeat any number of times.
                        showPolicy();
                    }
                })
                .setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The flag is never written on this path, so the next launch asks again.
                        finish();
                    }
                })
                .show();
    }
}
