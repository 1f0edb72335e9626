/*
 * Appends an app-identifying segment to the Cordova WebView's user agent. The constructor loads
 * the app's versionName and a device id, made of the CA- prefix and the first 8 hex digits of the
 * SHA-256 of ANDROID_ID. setUserAgent combines these with a development or release tag taken from
 * the package's debuggable flag. Failed package lookups or a missing SHA-256 digest throw
 * RuntimeException.
 */
package com.brilarel.cordovaplugin.printingplugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.cordova.CordovaWebView;

public class SmrtUserAgent {

    private static final String ANDROID_DEVICE_ID_PREFIX = "CA-";
    private static final String APP_NAME = "com.brilarel.mobile-android";

    private String appVersion = "unknown-version";
    private String deviceId = "unknown-device-id";

    private CordovaWebView webView;
    private Context context;

    public SmrtUserAgent(CordovaWebView webView, Context context) {
        this.webView = webView;
        this.context = context;

        loadAppVersion();
        loadDeviceId();
    }

    public void setUserAgent() {
        WebSettings webSettings = ((WebView) webView.getEngine().getView()).getSettings();
        String
                userAgent =
                APP_NAME + " " + getReleaseTypeString() + " " +
                        "versionName=" + appVersion + " " +
                        "smrtId=" + deviceId;
        // The segment is appended to the current string in parentheses, so each call adds another
        // copy. The result looks like "...(com.brilarel.mobile-android release versionName=X
        // smrtId=CA-xxxxxxxx)".
        webSettings.setUserAgentString(webSettings.getUserAgentString() + "(" + userAgent + ")");
    }

    public void loadDeviceId() {
        String
                hashedId =
                hashString(
                        Settings.Secure.getString(
                                context.getContentResolver(), Settings.Secure.ANDROID_ID));

        // The SHA-256 hex string is 64 characters long, and only the first 8 are kept. For
        // example, a digest starting 0a1b2c3d gives CA-0a1b2c3d.
        deviceId = ANDROID_DEVICE_ID_PREFIX + hashedId.substring(0, 8);
    }

    private String getReleaseTypeString() {
        return inDevMode() ? "development" : "release";
    }

    private boolean inDevMode() {
        return inDevMode(getPackageInfo());
    }

    private boolean inDevMode(PackageInfo packageInfo) {
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private String hashString(String string) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // We can't proceed if we can't create a digest
            throw new RuntimeException("Couldn't compute device id");
        }

        // getBytes uses the platform default charset.
        digest.update(string.getBytes());
        return bytesToHexString(digest.digest());
    }

    private static String bytesToHexString(byte[] bytes)
    {
        StringBuffer
                buffer =
                new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff makes negative bytes positive, so -1 becomes ff. Single-digit
            // values get a leading zero, so 0x0a prints as 0a, and each byte yields exactly two
            // characters.
            String hex = Integer.toHexString(0xff & bytes[i]);
            if(hex.length() == 1) buffer.append('0');
                buffer.append(hex);
        }
        return buffer.toString();
    }

    private void loadAppVersion() {
        PackageInfo packageInfo = getPackageInfo();
        appVersion = packageInfo.versionName;
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("bad package name??");
        }
    }
}
