/*
 * Static helpers for an Android app: network and storage checks, screen size and orientation
 * queries, number parsing and rounding, text formatting, query strings and random values. Screen
 * classification runs getScreenSize, then isLandscape, then getOrientation, then orientationOf,
 * and isSmallScreen and isTablet build on getScreenSize's result. dpToPx reads density through
 * getDensity once and keeps it in a static cache shared by every later call. hasEnoughSpace relies
 * on getFreeMegabytes, which logs its steps through logOut.
 */
package com.selnevik.chesstactics.Helpers;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class DeviceUtils {

    /**
     * -1 means the density has not been read yet; after the first dpToPx call it holds the density
     * of whichever activity was passed first.
     */
    private static float cachedDensity = -1f;

    public static boolean isOnline(Context activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null here, which the next line reports as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    public static boolean isNotEmpty(String str) {
        if (str == null) {
            return false;
        }
        // An empty string and null both count as empty; whitespace does not.
        return str.length() != 0;
    }

    public static boolean isSmallScreen(Activity act) {
        ScreenSize ss = getScreenSize(act);
        return ss == ScreenSize.SmallPhone || ss == ScreenSize.TinyPhone;
    }

    public static boolean isTablet(Activity act) {
        ScreenSize ss = getScreenSize(act);
        return ss == ScreenSize.SevenInch || ss == ScreenSize.TenInch;
    }

    /**
     * Returns null if an exception happens before the bitmap is created, for example when the view
     * has zero width or height and createBitmap rejects the size.
     */
    public static Bitmap viewToBitmap(View v) {
        Bitmap bm = null;

        try {
            int width = v.getWidth();
            int height = v.getHeight();
            Rect toMeasure = new Rect();
            toMeasure.set(0, 0, width, height);
            bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas bigcanvas = new Canvas(bm);

            // Measures and lays out the view at its current size with EXACTLY specs, so it has
            // valid bounds before draw paints it into the bitmap.
            v.measure(
                    View.MeasureSpec.makeMeasureSpec(toMeasure.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(toMeasure.height(), View.MeasureSpec.EXACTLY));
            v.layout(0, 0, toMeasure.width(), toMeasure.height());

            v.draw(bigcanvas);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return bm;
    }

    public static void logOut(String msg) {
        Log.e("out", msg);
    }

    public enum ScreenSize {
        TinyPhone, SmallPhone, Phone, SevenInch, TenInch
    }

    /**
     * Returns 0 both for null or unparsable input and for a real "0", so callers cannot tell them
     * apart.
     */
    public static int parseIntSafe(String num) {
        if (num == null) {
            return 0;
        }
        int f = 0;
        try {
            f = Integer.parseInt(num);
        } catch (Exception ex) {

        }
        return f;

    }

    /**
     * A null string makes Long.parseLong throw, which is caught here, so null also yields 0, with
     * a stack trace printed.
     */
    public static long parseLongSafe(String num) {

        long ret = 0;
        try {
            ret = Long.parseLong(num);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;

    }

    public static String readStream(InputStream in, String charSet) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, charSet));
        StringBuilder sb = new StringBuilder();
        // readLine strips line terminators and nothing is appended between lines, so "a\nb" comes
        // back as "ab".
        for (String line = null; (line = reader.readLine()) != null; ) {
            sb.append(line);
        }
        return sb.toString();
    }

    public static double roundTo(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        // valueOf goes through the double's decimal string, so 2.675 becomes exactly 2.675 and
        // HALF_UP then rounds it to 2.68.
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static void runInBackground(Runnable r) {
        if (r == null) {
            return;
        }
        new Thread(r).start();
    }

    /**
     * The value is left unchanged unless the ValueScaler's value exceeds max, in which case the
     * result comes from vs.withValue(max).
     */
    public static int capToScale(int num, float max) {
        ValueScaler vs = new ValueScaler(num);
        float value = vs.getValue();
        return value > max ? vs.withValue(max) : num;
    }

    /**
     * The mirror of capToScale: the value is replaced only when the scaler's value is below min.
     */
    public static int raiseToScale(int num, float min) {

        ValueScaler vs = new ValueScaler(num);
        float value = vs.getValue();
        return value < min ? vs.withValue(min) : num;
    }

    public static int boolToInt(boolean b) {

        return b ? 1 : 0;
    }

    public static String nullToEmpty(String str){
        return str == null ? "" : str;
    }

    public static int scaleInt(float density, int num) {
        // Adding 0.5 before truncating rounds positive results to the nearest integer, for example
        // 10 times 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) (num * density + 0.5f);
    }

    public static int dpToPx(Activity act, int num) {
        if (cachedDensity == -1) {
            cachedDensity = getDensity(act);
        }
        return (int) (num * cachedDensity + 0.5f);
    }

    public static String formatDuration(int sec) {

        String str;
        // Exactly 60 seconds takes the else branch and prints "60 sec"; 125 gives "02 min, 05
        // sec".
        if (sec > 60) {
            long minutes = TimeUnit.SECONDS.toMinutes(sec);
            // Subtracts the whole minutes back out to get the remaining seconds, 125 - 120 = 5.
            long seconds = TimeUnit.SECONDS.toSeconds(sec)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(sec));

            str = String.format("%02d min, %02d sec",
                    minutes,
                    seconds
            );
        } else {
            str = String.format("%2d sec",
                    TimeUnit.SECONDS.toSeconds(sec)
            );
        }

        return str;
    }

    public static ScreenSize getScreenSize(Activity act) {

        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        float d = metrics.density;

        // Converts pixels to density-independent units. For example, 1080x1920 at density 3
        // becomes 360x640 dp.
        float dw = w / d;
        float dh = h / d;
        float smallestWidth = dw;
        if (dw > dh) {
            smallestWidth = dh;
        }

        boolean isLandscape = isLandscape(act);

        // Landscape uses lower tablet thresholds (670 and 550) than portrait (720 and 600),
        // applied to the shorter side.
        if (isLandscape) {
            if (smallestWidth >= 670) {
                return ScreenSize.TenInch;
            }
            if (smallestWidth >= 550) {
                return ScreenSize.SevenInch;
            }

            // For phone categories, the longer side is compared instead of the shorter one.
            smallestWidth = dw;
            if (smallestWidth < dh) {
                smallestWidth = dh;
            }

            if (smallestWidth <= 500) {

                if (smallestWidth <= 450) {
                    return ScreenSize.TinyPhone;
                }

                return ScreenSize.SmallPhone;
            }

        } else {

            // Portrait example: 360x640 dp has a shorter side of 360, below 600, and a longer side
            // of 640, above 540, so it ends as Phone.
            if (smallestWidth >= 720) {
                return ScreenSize.TenInch;
            }
            if (smallestWidth >= 600) {
                return ScreenSize.SevenInch;
            }

            smallestWidth = dw;
            if (smallestWidth < dh) {
                smallestWidth = dh;
            }

            if (smallestWidth <= 540) {

                if (smallestWidth <= 480) {
                    return ScreenSize.TinyPhone;
                }

                return ScreenSize.SmallPhone;
            }
        }


        return ScreenSize.Phone;
    }

    public static String getAndroidId(Context context) {
        String myAndroidDeviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Never returns null; a missing ID becomes an empty string.
        return nullToEmpty(myAndroidDeviceId);
    }

    /**
     * Builds key=value pairs joined by "&" in list order. For example, [("a b","x&y")] gives
     * "a+b=x%26y". Null values become empty, but keys get no such handling.
     */
    public static String buildQueryString(List<java.util.Map.Entry<String, String>> names) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (java.util.Map.Entry<String, String> n : names) {
            if (first)
                first = false;
            else
                builder.append("&");

            builder.append(URLEncoder.encode(n.getKey(), "UTF-8"));
            builder.append("=");
            builder.append(URLEncoder.encode(nullToEmpty(n.getValue()), "UTF-8"));
        }

        return builder.toString();
    }

    public static int randomInt(int min, int max) {
        Random nrg = new Random();
        // Both bounds are inclusive; max must be at least min, otherwise nextInt gets a bound of
        // zero or less and throws.
        int i1 = nrg.nextInt(max - min + 1);
        return i1 + min;
    }

    public static float getDensity(Activity act) {
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * The result is in raw pixels, not dp.
     */
    public static int getScreenHeight(Activity act) {
        // Find out Screen Height
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;

        return screenHeight;

    }

    public static int getOrientation(Context c) {
        Display display = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return orientationOf(display);
    }

    /**
     * Infers the device's natural orientation from rotation and shape. A rotation of 0 or 180 with
     * width < height, or 90 or 270 with width > height, means a natural portrait device, so
     * rotation 90 maps to LANDSCAPE there but to PORTRAIT on a natural-landscape or square device.
     */
    private static int orientationOf(Display display) {
        int rotation = display.getRotation();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && width < height
                || (rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.e("", "Unknown screen orientation. Defaulting to " + "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e("", "Unknown screen orientation. Defaulting to " + "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;

    }

    /**
     * The result is in raw pixels, not dp.
     */
    public static int getScreenWidth(Activity act) {
        // Find out Screen Width
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        return screenWidth;
    }

    public static long getFreeMegabytes(Context act) {

        long megAvailable = 0;

        long bytesAvailable;
        File file = act.getFilesDir();

        logOut("FILE DIR: " + file.getAbsolutePath());

        // Reports space usable by this app on the volume holding the app's private files
        // directory.
        bytesAvailable = file.getUsableSpace();

        logOut("bytesAvailable III: " + bytesAvailable);

        // Integer division drops the remainder, so 25,165,824 bytes gives 24 MB.
        megAvailable = bytesAvailable / (1024 * 1024);

        logOut("megAvailable " + megAvailable);

        return megAvailable;
    }

    public static String randomString(Context act, int maxLength) {
        String ret = null;
        try {
            Random r = new Random();
            StringBuilder sb = new StringBuilder();

            // maxLength must be positive, or nextInt throws, and the catch block then returns the
            // Android ID instead.
            int length = r.nextInt(maxLength);

            int failSafe = 0;
            // Redraws until the length is at least 10. If maxLength is 10 or less, that can never
            // happen, so after 10001 retries it keeps the short length.
            while (length < 10) {
                length = r.nextInt(maxLength);
                failSafe++;
                if (failSafe > 10000) {
                    break;
                }
            }

            for (int i = 0; i < length; i++) {
                // Each character is drawn from codes 32 to 127.
                char c = (char) (r.nextInt(96) + 32);
                sb.append(c);
            }

            return sb.toString();
        } catch (Exception ex) {
            ret = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
            ex.printStackTrace();
        }

        return ret;
    }

    public static boolean isGermanLocale() {
        String lang = Locale.getDefault().getLanguage();
        if (isNotEmpty(lang)) {
            // Compares only the language code of the default locale, ignoring country, so both
            // de-DE and de-AT match.
            return lang.equals("de");
        }
        return false;
    }

    public static boolean isEnglishLocale() {
        String lang = Locale.getDefault().getLanguage();
        if (isNotEmpty(lang)) {
            return lang.equals("en");
        }
        return false;
    }

    public static boolean hasEnoughSpace(Context act) {
        long freeMb = getFreeMegabytes(act);
        // Uses a fixed 20 MB threshold on the truncated megabyte count.
        return freeMb >= 20;
    }

    // true when the longer side is at most 1.4 times the shorter one
    public static boolean isNearlySquare(int width, int height) {
        // A zero height with a nonzero width makes the ratio infinite and returns false as well.
        // For example, 1000x1300 gives 1.3 and passes.
        if (width == 0) {
            return false;
        }
        double larger;
        double smaller;
        if (height >= width) {
            larger = height;
            smaller = width;
        } else {
            larger = width;
            smaller = height;
        }
        return larger / smaller <= 1.4;
    }

    public static void doNothing(Activity act) {

    }

    /**
     * Only plain portrait matches; REVERSE_PORTRAIT from getOrientation returns false.
     */
    public static boolean isPortrait(int orientation) {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Both normal and reverse landscape count; getScreenSize uses this to pick its thresholds.
     */
    public static boolean isLandscape(Context c) {
        int ori = getOrientation(c);
        return (
                ori == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        || ori == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        );
    }

    public static boolean isMarshmallowOrLater() {

        // True for API level 23 and above, since LOLLIPOP_MR1 is 22.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static void hideSystemUi(Activity activity) {

        // Before API 16 it sets the window fullscreen flag; later levels set the decor view's
        // fullscreen visibility flag and also hide the action bar when one exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {

            View decorView = activity.getWindow().getDecorView();

            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;

            decorView.setSystemUiVisibility(uiOptions);

            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

        }
    }

    public static boolean isServiceRunning(Context context, String serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // serviceClass must be the fully qualified class name in the form that getClassName
            // returns; a null serviceClass throws here.
            if (serviceClass.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
