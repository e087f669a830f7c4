/*
 * Static helpers shared across the app: number, date and card-number formatting, image loading
 * through a lazily initialised Universal Image Loader, and barcode rendering with ZXing. It also
 * provides a blocking progress overlay, session login and logout that rewrite stored preferences
 * and switch activities, XML parsing, and construction of the OkHttp client. The class keeps only
 * constants; shared state lives in the ImageLoader singleton, the app's preferences and the window
 * of the activity passed in. Several helpers cast the given Context or Activity to Activity or
 * MainActivity, so they work only with that kind of object.
 */
package lpm.kz.kopilka.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.IOException;
import java.io.StringReader;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.LoginActivity;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.fragments.BannersListFragment;
import lpm.kz.kopilka.objects.Merchant;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class Utilities {

    private static final String PIN = "pin";
    /**
     * The server base address can be overridden with the kopilka.server system property; otherwise
     * the built-in production address is used, and CURRENT_SERVICES copies it.
     */
    public static final String PROD_SERVICES = System.getProperty("kopilka.server", "https://services.app.example");
    public static final String TEST_SERVICES = "https://servicestest.app.example";
    public static final String CURRENT_SERVICES = PROD_SERVICES;

    /**
     * The pattern has no fraction digits and rounding is DOWN, so fractions are cut toward zero
     * and thousands are split by spaces: 1234567.89 gives "1 234 567", and -5.7 gives "-5".
     */
    public static String getUIBonuses(Double bonuses) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator(' ');
        DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###", symbols);
        decimalFormat.setRoundingMode(RoundingMode.DOWN);
        return decimalFormat.format(bonuses);
    }

    public static String getUIBonuses(String bonuses) {
        return getUIBonuses(getDouble(bonuses));
    }

    /**
     * An empty string counts as zero and a comma decimal separator is accepted, so "12,5" gives
     * 12.5. A null string throws NullPointerException, and other non-numeric text throws
     * NumberFormatException.
     */
    public static double getDouble(String val){
        if(val.isEmpty())
            return 0;
        return Double.parseDouble(val.replace(",", "."));
    }

    public static String getUIDate(String date) {
        return getUIDate(date, "dd.MM.yyyy HH:mm");
    }

    public static String getDateWithTime(String time) {
        return getDateWithTime(time, "dd MMMM HH:mm");
    }

    /**
     * Input must be in yyyy-MM-dd HH:mm:ss form; if parsing fails, the stack trace is printed and
     * the current time is formatted instead. Output uses the Russian locale, so month names from
     * patterns such as MMMM come out in Russian.
     */
    public static String getDateWithTime(String time, String format) {
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        Date uiDate = new Date();
        try {
            uiDate = simpleDateformat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat outputFormat = new SimpleDateFormat(format, new Locale("ru", "RU"));
        return outputFormat.format(uiDate);
    }

    public static String getDateWithTime(String time, String format, boolean withoutYearIfCurrent) {
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        Date uiDate = new Date();
        try {
            uiDate = simpleDateformat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Only the exact substring "yyyy " with its trailing space is removed, so "dd MMMM yyyy
        // HH:mm" loses its year but a pattern ending in "yyyy" keeps it. getYear() is offset from
        // 1900 on both dates, so the comparison still matches calendar years.
        if(withoutYearIfCurrent) {
            Date currentDate = new Date(Calendar.getInstance().getTimeInMillis());
            if(uiDate.getYear() == currentDate.getYear()) {
                format = format.replace("yyyy ", "");
            }
        }
        SimpleDateFormat outputFormat = new SimpleDateFormat(format, new Locale("ru", "RU"));
        return outputFormat.format(uiDate);
    }

    /**
     * Same parsing and fallback to the current time as getDateWithTime, but the output uses the
     * device's default locale.
     */
    public static String getUIDate(String date, String format) {
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        Date uiDate = new Date();
        try {
            uiDate = simpleDateformat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(uiDate);
    }

    @SuppressWarnings("deprecation")
    public static void initImageLoader(Context context) {
        // Defaults for every display: cache on disk and in memory, decode as RGB_565 (2 bytes per
        // pixel instead of 4) and scale to the exact target size.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        // Disk cache is capped at 50 MB and 100 files, and images stored on disk are limited to
        // 1200 by 1000 pixels; the memory cache is a 2 MB LRU, and three threads load images.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(defaultOptions)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .diskCacheExtraOptions(1200, 1000, null)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .threadPoolSize(3)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Initialises the loader on first use so callers need not call initImageLoader themselves; the
     * same check guards loadImage and loadImageSync.
     */
    public static void displayImage(Context context, String url, ImageView imageView) {
        if (!ImageLoader.getInstance().isInited())
            Utilities.initImageLoader(context);
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    public static void loadImage(Context context, String url, ImageLoadingListener listener) {
        if (!ImageLoader.getInstance().isInited())
            initImageLoader(context);
        ImageLoader.getInstance().loadImage(url, listener);
    }

    /**
     * Blocks the calling thread until the loader returns the bitmap.
     */
    public static Bitmap loadImageSync(Context context, String url) {
        if (!ImageLoader.getInstance().isInited())
            initImageLoader(context);
       return ImageLoader.getInstance().loadImageSync(url);
    }

    /**
     * Drops both merchant images from memory and disk so the next display fetches them again.
     */
    public static void clearCache(Merchant merchant) {
        MemoryCacheUtils.removeFromCache(merchant.getVisualPath(), ImageLoader.getInstance().getMemoryCache());
        MemoryCacheUtils.removeFromCache(merchant.getWideLogoPath(), ImageLoader.getInstance().getMemoryCache());
        DiskCacheUtils.removeFromCache(merchant.getVisualPath(), ImageLoader.getInstance().getDiskCache());
        DiskCacheUtils.removeFromCache(merchant.getWideLogoPath(), ImageLoader.getInstance().getDiskCache());
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, truncated to whole metres;
     * one degree of latitude along a meridian gives about 111194.
     */
    public static int getDistanceFromLatLonInM(double lat1, double lon1, double lat2, double lon2) {
        int R = 6371; // Radius of the earth in km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                                Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c; // Distance in km
        return (int) (d * 1000); // Distance in m
    }

    /**
     * The layout is inflated without a parent, so wrap-content params are set before measuring
     * with UNSPECIFIED specs, which lets the view take its natural size. It is then laid out at
     * that size and drawn onto a bitmap of the same dimensions. An empty name leaves the layout's
     * own text in place.
     */
    public static Bitmap getMerchantPlaceholderBitmap(Activity activity, String merchant) {
        View placeholder = LayoutInflater.from(activity).inflate(R.layout.layout_empty_logo, null);
        TextView merchantName = (TextView) placeholder.findViewById(R.id.merchant_name);
        if(!merchant.isEmpty())
            merchantName.setText(merchant);
        placeholder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        placeholder.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        placeholder.layout(0, 0, placeholder.getMeasuredWidth(), placeholder.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(placeholder.getMeasuredWidth(), placeholder.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        placeholder.draw(canvas);
        return bitmap;
    }

    /**
     * Build a Bitmap containing a picture of the barcode, using the ZXing
     * library to generate the picture.
     *
     * @param contentsToEncode the contents to encode in the barcode
     * @param displayCode the BarcodeFormat constant for the code
     * @param width desired width in pixels
     * @param height desired height in pixels
     *
     * @return a Bitmap containing a picture of the barcode, or null if
     *         the contents are null or the format is unsupported.
     */
    public static Bitmap getBarcodeAsBitmap(String contentsToEncode, BarcodeFormat displayCode, int width, int height)
            throws WriterException{
        if (contentsToEncode == null) {
            return null;
        }
        // Hints stay null for text made only of characters up to 0xFF, so the writer's default
        // charset is used; any character above that switches the hints to UTF-8.
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode, displayCode, width, height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // The bitmap takes the matrix's own size rather than the requested width and height.
        int widthPixels = result.getWidth();
        int heightPixels = result.getHeight();
        // Row-major pixel array: the module at (x, y) goes to index y * width + x, black where the
        // matrix bit is set and white elsewhere.
        int[] pixels = new int[widthPixels * heightPixels];
        for (int y = 0; y < heightPixels; y++) {
            int offset = y * widthPixels;
            for (int x = 0; x < widthPixels; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, widthPixels, 0, 0, widthPixels, heightPixels);
        return bitmap;
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte and 32 in all, built from the
     * platform default charset's bytes; an empty string is returned only if MD5 is unavailable.
     */
    public static String getMD5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte anA : a) {
                // Masking with 0xFF keeps negative bytes from sign-extending; a byte of 0x0A gives
                // "a", which the loop pads to "0a".
                String s = Integer.toHexString(anA & 0xFF);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static void hideKeyBoard(Activity activity) {
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }
    }

    /**
     * Builds a full-window overlay in code and adds it to the activity's root decor view: a
     * translucent black layer holding a centred 80 dp card with a spinner and the message. The
     * overlay is tagged "progress", and any existing one is removed first, so only one is shown.
     * ctx must be an Activity, as it is cast.
     */
    public static void showProgressDialog(final Context ctx, String message) {
        if (((Activity) ctx).getWindow().getDecorView().getRootView().findViewWithTag("progress") != null) {
            hideProgressDialog(ctx);
        }

        // Density factor that converts dp to pixels; every size below is multiplied by it.
        float dp = ctx.getResources().getDisplayMetrics().density;

        ViewGroup layoutContainer = (ViewGroup) ((Activity) ctx).getWindow().getDecorView().getRootView();
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout rl = new RelativeLayout(ctx);
        rl.setLayoutParams(rlp);
        rl.setTag("progress");
        rl.setBackgroundColor(Color.parseColor("#bb000000"));

        CardView card = new CardView(ctx);
        card.setRadius(4 * dp);

        rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (80 * dp));
        rlp.setMargins((int) (28 * dp), 0, (int) (28 * dp), 0);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setPadding((int) (8 * dp), 0, (int) (8 * dp), 0);

        ViewGroup.LayoutParams cardLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ProgressBar progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleLarge);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (40 * dp), (int) (40 * dp));
        lp.setMargins((int) (8 * dp), (int) (8 * dp), (int) (16 * dp), (int) (8 * dp));

        TextView textView = new TextView(ctx);
        textView.setText(message);

        ll.addView(progressBar, lp);
        ll.addView(textView);

        card.addView(ll, cardLp);

        rl.addView(card, rlp);

        layoutContainer.addView(rl);
        // Once the overlay is attached, the window is made not touchable so touches do not reach
        // the screen until hideProgressDialog clears the flag.
        progressBar.setVisibility(View.VISIBLE);
        ((Activity) ctx).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Removes the tagged overlay if present and then clears the not-touchable flag; any exception,
     * such as from a non-Activity context, is printed and swallowed.
     */
    public static void hideProgressDialog(Context ctx) {
        try {
            ViewGroup layoutContainer = (ViewGroup) ((Activity) ctx).getWindow().getDecorView().getRootView();
            View progress = layoutContainer.findViewWithTag("progress");

            if (progress != null) {
                layoutContainer.removeView(progress);
            }
            ((Activity) ctx).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null context is reported as online; otherwise an active network must exist and be
     * connected or connecting.
     */
    public static boolean isOnline(Context context) {
        if(context == null)
            return true;
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Stores the session cookie, then needs activity to be MainActivity to rebuild the drawer,
     * fetch the profile and show the banner list.
     */
    public static void logIn(Activity activity, String cookie) {
        Preferences.setString("cookie", cookie, activity);

        ((MainActivity) activity).addFragmentsToDrawer();
        ((MainActivity) activity).getProfile();
        ((MainActivity) activity).getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, new BannersListFragment()).commit();
    }

    /**
     * Clears the stored pin, cookie, registration id, resend marker and phone, hides
     * MainActivity's drawer entries and static balance view, opens LoginActivity and finishes this
     * one. finish() does not end this method, so the participant preferences below are still
     * cleared afterwards.
     */
    public static void logOut(Activity activity) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        sp.edit().remove(PIN).apply();
        Preferences.setString("cookie", "", activity);
        Preferences.setString("registration_id", "", activity);
        Preferences.setString("nextResend", "", activity);
        Preferences.setProfileString("PROFILE_PREFERENCES_CELL_PHONE", "", activity);

        ((MainActivity) activity).removeFragmentsFromDrawer();
        MainActivity.linearLayoutBalance.setVisibility(View.GONE);
        activity.startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();

        SharedPreferences preferences = activity.getSharedPreferences("participant_Id", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("auctionParticipantId");
        editor.remove("idExpDate");
        editor.apply();
    }

    /**
     * Same credential clearing and switch to LoginActivity as logOut, but without casting to
     * MainActivity, without touching the drawer or balance view and without clearing the
     * participant preferences. A failure while removing the pin is printed, and the rest still
     * runs.
     */
    public static void logOutWhenPinRequired(Activity activity) {
        try {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            sp.edit().remove(PIN).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Preferences.setString("cookie", "", activity);
        Preferences.setString("registration_id", "", activity);
        Preferences.setString("nextResend", "", activity);
        Preferences.setProfileString("PROFILE_PREFERENCES_CELL_PHONE", "", activity);

        activity.startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();
    }

    /**
     * Returns "UTF-8" at the first character above 0xFF and null otherwise, so Latin-1 text stays
     * null while Cyrillic text gets UTF-8.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the installed versionCode, or 0 if the package cannot be found.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static Document getXMLDocumentFromResponse(String xml) throws ParserConfigurationException, ParseException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations where the parser supports it, so no external entities are resolved
        try {
            // If the parser does not support this feature, the exception is ignored and parsing
            // goes on with its default settings.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(xml));
        Document doc = builder.parse(is);
        // normalize() merges adjacent text nodes, so each element's text can be read as one node.
        doc.getDocumentElement().normalize();
        return doc;
    }

    /**
     * Parses the digits as a long and prints them with a space every four digits from the right,
     * so "1234567812345678" gives "1234 5678 1234 5678". Leading zeros are lost, and non-digits or
     * values beyond the long range throw NumberFormatException.
     */
    public static String parseCardNumber(String number) {
        final DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();

        symbols.setGroupingSeparator(' ');
        format.setDecimalFormatSymbols(symbols);
        format.setGroupingSize(4);

        return format.format(Long.parseLong(number));
    }

    public static OkHttpClient getOkHttpClient() {
        // Follows redirects, retries failed connections, disables the response cache and sets
        // 25-second connect, write and read timeouts.
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null)
                .connectTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS);

        // Enable TLS1.2 on android API 24
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            SSLContext sslContext;
            try {
                // A TLSv1.2 context initialised with the default key managers, trust managers and
                // random source; its socket factory is wrapped by NoSSLv3SocketFactory.
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
                NoSSLv3SocketFactory sf = new NoSSLv3SocketFactory(sslContext.getSocketFactory());

                // Restricts connections to TLS 1.2 with the single cipher suite listed.
                client.connectionSpecs(Collections.singletonList(
                        new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                                .tlsVersions(TlsVersion.TLS_1_2)
                                .cipherSuites(CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA)
                                .build()));
                client.sslSocketFactory(sf);

            } catch (Exception exc) {
                // If any step fails, the trace is printed and the client is built with its default
                // connection specs and socket factory.
                exc.printStackTrace();
            }
        }
        return client.build();
    }
}
