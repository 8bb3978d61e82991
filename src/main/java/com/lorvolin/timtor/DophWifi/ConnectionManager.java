package com.lorvolin.timtor.DophWifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Adds, connects to and forgets saved networks. Saved SSIDs are kept in double quotes, as
 * Function compares them.
 */
public class ConnectionManager {
    private WifiManager wifiMan;

    public ConnectionManager(Context context) {
        wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * encryption is the text of Function.EncryptionMode: a WPA one takes password as passphrase,
     * "[WEP]" as key (10 or 26 hex digits, or 5 or 13 characters), "[OPEN]" takes none. Returns
     * false when WifiManager refuses the network.
     */
    public Boolean requestWifiConnection(String essid, String password, String encryption) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + essid + "\"";
        if (encryption.contains("WPA")) {
            config.preSharedKey = "\"" + password + "\"";
        } else if (encryption.contains("WEP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.wepKeys[0] = password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}") ? password : "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        int networkId = wifiMan.addNetwork(config);
        if (networkId == -1) {
            return false;
        }
        wifiMan.saveConfiguration();
        wifiMan.enableNetwork(networkId, true);
        wifiMan.reconnect();
        return true;
    }

    public void ConnectToStoredWifi(String essid) {
        WifiConfiguration config = findStored(essid);
        if (config != null) {
            wifiMan.enableNetwork(config.networkId, true);
            wifiMan.reconnect();
        }
    }

    public void ClearStoredWifi(String essid) {
        WifiConfiguration config = findStored(essid);
        if (config != null) {
            wifiMan.removeNetwork(config.networkId);
            wifiMan.saveConfiguration();
        }
    }

    private WifiConfiguration findStored(String essid) {
        for (WifiConfiguration config : wifiMan.getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + essid + "\"")) {
                return config;
            }
        }
        return null;
    }
}
