package com.lanraren.lanraren;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Application-wide settings and checks.
 */
public class config {

    /**
     * User agents that PageParser retries with, in this order, when the first fetch fails.
     */
    public static final String[] userAgentsList = {
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Safari/605.1.15",
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
    };

    // The same bounds that PageParser applies to an img tag's width and height.
    private static final int minImageSide = 109;
    private static final float minImageRatio = 0.5f;
    private static final float maxImageRatio = 2.0f;

    public static boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) LanraRenApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * A downloaded image is fit to show when it exists; one scraped from the page (not the one the
     * service named) must also have each side of at least 109 px and a width/height ratio from 0.5
     * to 2.
     */
    public static boolean validateBitmap(Bitmap bitmap, boolean isServiceImage) {
        if (bitmap == null) {
            return false;
        }
        if (isServiceImage) {
            return true;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width < minImageSide || height < minImageSide) {
            return false;
        }
        float ratio = (float) width / (float) height;
        return ratio >= minImageRatio && ratio <= maxImageRatio;
    }
}
