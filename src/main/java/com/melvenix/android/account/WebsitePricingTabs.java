package com.melvenix.android.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens the website in the browser. */
public final class WebsitePricingTabs {
    private WebsitePricingTabs() {}

    /** ActivityNotFoundException and SecurityException reach the caller. */
    public static void launch(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE));
    }
}
