/*
 * Builds a hidden, vertically centred strip with a message line and an underlined, tappable
 * upgrade link, sized in density-independent units. Callers install the tap action with
 * setOnUpgradeRequested and fill in text and colours with refresh. The view starts GONE, so the
 * caller decides when it is shown.
 */
package com.melvenix.android.caption.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvenix.android.account.AndroidViewingQuotaStrings;
import com.melvenix.android.appearance.ReaderSurfaceTheme;

final class AndroidViewingQuotaBanner extends LinearLayout {
    private final TextView message;
    private final TextView upgrade;

    AndroidViewingQuotaBanner(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(dp(24), dp(12), dp(24), dp(12));
        // The banner itself takes no clicks; only the upgrade link is clickable and focusable.
        setClickable(false);
        message = new TextView(context);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        message.setGravity(Gravity.CENTER);
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        upgrade = new TextView(context);
        upgrade.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        upgrade.setGravity(Gravity.CENTER);
        upgrade.setPaintFlags(upgrade.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The 48dp minimum height keeps the link's touch target tall even when its text is short.
        upgrade.setMinHeight(dp(48));
        upgrade.setPadding(dp(12), dp(8), dp(12), dp(8));
        upgrade.setClickable(true);
        upgrade.setFocusable(true);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        addView(upgrade, params);
        setVisibility(GONE);
    }

    void setOnUpgradeRequested(Runnable callback) {
        // Each call replaces the previous listener. The callback is run on every tap without a
        // null check.
        upgrade.setOnClickListener(view -> callback.run());
    }

    void refresh(String bcp47Tag, ReaderSurfaceTheme theme) {
        // Strings are looked up from the language tag on every call, so calling refresh again
        // updates both lines. The link's content description matches its visible label.
        message.setText(AndroidViewingQuotaStrings.exhausted(bcp47Tag));
        upgrade.setText(AndroidViewingQuotaStrings.upgrade(bcp47Tag));
        upgrade.setContentDescription(AndroidViewingQuotaStrings.upgrade(bcp47Tag));
        message.setTextColor(theme.foreground());
        upgrade.setTextColor(theme.accent());
    }

    private int dp(float value) {
        // Rounds after scaling, e.g. dp(12) at density 2.75 gives 33 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
