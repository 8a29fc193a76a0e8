/*
 * Static helpers used across the screens: making the status and navigation bars transparent,
 * turning dp into pixels, showing toasts from any thread, and storing strings in one private
 * preferences file.
 */
package com.ixnetor.speedaas.yuanhujingdu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

public class Utils {
    public static void transparentStatusBar(Activity activity) {
        // The flag makes the window draw the bar backgrounds itself; without it the color set next
        // has no effect.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    public static void transparentNavBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    public static int dp2px(float dp) {
        // Adds 0.5 before the int cast to round to the nearest pixel: at density 2.75, 17 dp is
        // 46.75 + 0.5 = 47.25, giving 47. System metrics need no context.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Shows the text on the main thread, whichever thread asks (BLE callbacks come on others).
     */
    public static void showToast(String msg) {
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * 本地保存: the app's shared preferences.
     */
    public static class SPUtils {
        private static SharedPreferences preferences(Context context) {
            return context.getSharedPreferences("speedaas", Context.MODE_PRIVATE);
        }

        public static String get(Context context, String key, String defaultValue) {
            return preferences(context).getString(key, defaultValue);
        }

        public static void put(Context context, String key, String value) {
            // apply saves to disk in the background and returns at once, yet an immediate get
            // already sees the new value.
            preferences(context).edit().putString(key, value).apply();
        }
    }
}
