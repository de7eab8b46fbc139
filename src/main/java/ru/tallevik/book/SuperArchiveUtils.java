package ru.tallevik.book;

import android.content.Context;
import android.net.wifi.WifiManager;

public class SuperArchiveUtils {
    /**
     * The Wi-Fi MAC address as the system reports it; the cloud archive knows the device by it.
     */
    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }
}
