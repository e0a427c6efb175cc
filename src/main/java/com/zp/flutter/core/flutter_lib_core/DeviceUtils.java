/*
 * Gives yes-or-no checks of the device: whether the build looks like an emulator, whether the
 * build is test-signed or an su file exists, and whether the connected Wi-Fi's scan entry
 * advertises WEP, PSK, EAP or SAE security. It also returns the app's cache path. Each check reads
 * system state afresh on every call and keeps none.
 */
package com.zp.flutter.core.flutter_lib_core;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.List;

/**
 * 设备检查：模拟器、root、当前 Wi-Fi 是否加密，以及缓存目录。
 */
public class DeviceUtils {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"};

    public static boolean isEmulator(Context context) {
        // A single match on fingerprint, model, manufacturer, brand together with device, product
        // or hardware is enough to say emulator.
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT)
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)) {
            return true;
        }
        // 模拟器的网络运营商名为 "android"
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as not an emulator.
        return tm != null && "android".equalsIgnoreCase(tm.getNetworkOperatorName());
    }

    public static boolean isDeviceRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // The paths are tried in order and the first one that exists ends the check; a file the
        // app can't see counts as absent.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 当前连接的 Wi-Fi 是否需要密码（WEP、WPA/PSK、EAP、SAE）；未连接 Wi-Fi 时为 false。
     */
    public static boolean checkIsCurrentWifiHasPassword(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        // With no connected BSSID or no scan list the answer is false, as it is when no scan entry
        // matches below.
        if (info == null || info.getBSSID() == null || scanResults == null) {
            return false;
        }
        for (ScanResult result : scanResults) {
            // BSSIDs are compared ignoring case, and the first matching entry decides, so a later
            // entry with the same BSSID is never read.
            if (info.getBSSID().equalsIgnoreCase(result.BSSID)) {
                // Null capabilities count as an open network.
                String caps = result.capabilities == null ? "" : result.capabilities;
                return caps.contains("WEP") || caps.contains("PSK") || caps.contains("EAP") || caps.contains("SAE");
            }
        }
        return false;
    }

    public static String getCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }
}
