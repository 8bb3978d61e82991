/*
 * Turns Wi-Fi scan results into the string maps the list adapter shows, and keeps those maps
 * current. setWifiData clears and refills the caller's list from the latest scan: it looks up each
 * vendor through DBItem, derives the channel, security label and theme images, then sorts.
 * changeConn, changeStored and changeTheme rewrite fields of the existing rows in place, and
 * changeSort reorders them. Every map uses the same keys, and several methods parse "Power" or
 * read "Status", so rows must be built by setWifiData first.
 */
package com.lorvolin.timtor.DophWifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Function {

    /**
     * Maps 2.4 GHz channel centre frequencies in MHz to labels, so "2437" gives "CH: 06". Any
     * other value, including every 5 GHz frequency, gives "5G  ", and the map is rebuilt on every
     * call.
     */
    public String FrequencyToChannel(String frequency) {

        HashMap<String,String> wifichannel = new HashMap<>();

        wifichannel.put("2412","CH: 01");
        wifichannel.put("2417","CH: 02");
        wifichannel.put("2422","CH: 03");
        wifichannel.put("2427","CH: 04");
        wifichannel.put("2432","CH: 05");
        wifichannel.put("2437","CH: 06");
        wifichannel.put("2442","CH: 07");
        wifichannel.put("2447","CH: 08");
        wifichannel.put("2452","CH: 09");
        wifichannel.put("2457","CH: 10");
        wifichannel.put("2462","CH: 11");
        wifichannel.put("2467","CH: 12");
        wifichannel.put("2472","CH: 13");
        wifichannel.put("2484","CH: 14");

        return wifichannel.containsKey(frequency) ? wifichannel.get(frequency) : "5G  ";
    }

    /**
     * Picks the label from the capabilities text: "[WPA2-PSK-CCMP][WPS][ESS]" has "WPA2-" but not
     * "WPA-", giving "[WPA2] -WPS". "WPA2-" never contains "WPA-", so both tests hold only when
     * both schemes are listed. WEP is checked only when neither appears, and anything else is
     * "[OPEN]".
     */
    public String EncryptionMode(String capabilities) {
        String WPS = (capabilities.contains("WPS")) ? " -WPS" : "";
        return (capabilities.contains("WPA-") && capabilities.contains("WPA2-")) ? "[WPA/WPA2]" + WPS :
                (capabilities.contains("WPA-") && !capabilities.contains("WPA2-")) ? "[WPA]" + WPS :
                (!capabilities.contains("WPA-") && capabilities.contains("WPA2-")) ? "[WPA2]" + WPS :
                        capabilities.contains("WEP") ? "[WEP]" + WPS : "[OPEN]" + WPS;
    }

    /**
     * Chooses one of four images by signal level in dBm: below -85, -85 to -76, -75 to -66, and
     * -65 or above. For an open network at -70 in "Ocean", the third clownfish image is returned;
     * any theme other than "Taiwan" or "Ocean" gets an empty string.
     */
    public String getPowerImage(String Theme, String Encryption, Integer Power) {

        String Image = "";

        String[] clownfish_open = {
                Integer.toString(R.drawable.clownfish_1), Integer.toString(R.drawable.clownfish_2),
                Integer.toString(R.drawable.clownfish_3), Integer.toString(R.drawable.clownfish_4) };
        String[] clownfish_lock = {
                Integer.toString(R.drawable.clownfish_lock_1), Integer.toString(R.drawable.clownfish_lock_2),
                Integer.toString(R.drawable.clownfish_lock_3), Integer.toString(R.drawable.clownfish_lock_4) };
        String[] taiwan_open = {
                Integer.toString(R.drawable.taipei101_1), Integer.toString(R.drawable.taipei101_2),
                Integer.toString(R.drawable.taipei101_3), Integer.toString(R.drawable.taipei101_4) };
        String[] taiwan_lock = {
                Integer.toString(R.drawable.taipei101_lock_1), Integer.toString(R.drawable.taipei101_lock_2),
                Integer.toString(R.drawable.taipei101_lock_3), Integer.toString(R.drawable.taipei101_lock_4) };

        // Only labels containing "OPEN" use the unlocked set, so every WPA, WPA2 or WEP label
        // picks the lock images.
        if(Encryption.contains("OPEN")) {
            switch (Theme) {
                case "Taiwan":
                    Image = (Power < -85 ? taiwan_open[0] : Power >= -85 && Power < -75 ? taiwan_open[1] : Power >= -75 && Power < -65 ? taiwan_open[2] : Power >= -65 ? taiwan_open[3] : "");
                    break;
                case "Ocean":
                    Image = (Power < -85 ? clownfish_open[0] : Power >= -85 && Power < -75 ? clownfish_open[1] : Power >= -75 && Power < -65 ? clownfish_open[2] : Power >= -65 ? clownfish_open[3] : "");
                    break;
            }
        } else {
            switch (Theme) {
                case "Taiwan":
                    Image = (Power < -85 ? taiwan_lock[0] : Power >= -85 && Power < -75 ? taiwan_lock[1] : Power >= -75 && Power < -65 ? taiwan_lock[2] : Power >= -65 ? taiwan_lock[3] : "");
                    break;
                case "Ocean":
                    Image = (Power < -85 ? clownfish_lock[0] : Power >= -85 && Power < -75 ? clownfish_lock[1] : Power >= -75 && Power < -65 ? clownfish_lock[2] : Power >= -65 ? clownfish_lock[3] : "");
                    break;
            }

        }

        return Image;
    }

    /**
     * Returns a drawable id as decimal text, matching the "StatusImage" key. "Cat Paw" uses the
     * blank drawable, and unlisted themes get an empty string.
     */
    public String getStoredImage(String Theme) {
        String Image = "";
        switch (Theme) {
            case "Taiwan":
                Image = Integer.toString(R.drawable.earth_taiwan);
                break;
            case "Ocean":
                Image = Integer.toString(R.drawable.starfish);
                break;
            case "Cat Paw":
                Image = Integer.toString(R.drawable.none);
                break;
        }
        return Image;
    }

    /**
     * Follows the same shape as getStoredImage, giving the status icon for the connected network.
     */
    public String getConnectedImage(String Theme) {
        String Image = "";
        switch (Theme) {
            case "Taiwan":
                Image = Integer.toString(R.drawable.taiwan);
                break;
            case "Ocean":
                Image = Integer.toString(R.drawable.coral);
                break;
            case "Cat Paw":
                Image = Integer.toString(R.drawable.none);
                break;
        }
        return Image;
    }

    @Deprecated
    public String addQuoteForPreJellyBean(String connEssid) {
        // Wraps the name in double quotes only at API level Jelly Bean or older; newer levels get
        // it back unchanged.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            return "\"" + connEssid + "\"";
        }
        return connEssid;
    }

    /**
     * Keeps the first three octets as six upper-case hex digits, the form looked up in the vendor
     * table, so "aa:bb:cc:dd:ee:ff" gives "AABBCC".
     */
    public String bssidToMac(String bssid) {
        return bssid.replace(":","").substring(0,6).toUpperCase();
    }


    public ArrayList<HashMap<String,String>> setWifiData (Context c, final ArrayList<HashMap<String,String>> wifiData, String theme, String sorting, Boolean connected ) {
        // The caller's list is cleared and refilled in place, so any adapter holding it sees the
        // new rows; the same list is returned.
        wifiData.clear();
        WifiManager wifiMan = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> wifiList = wifiMan.getScanResults();

        String connBssid = "";
        // connBssid stays empty when not connected, so no BSSID matches it below.
        if(connected) { connBssid = wifiMan.getConnectionInfo().getBSSID(); }

        // query for manufactory
        DBItem dbItem = new DBItem(c);

        for(int i = 0; i < wifiList.size(); i++){
            HashMap<String,String> item = new HashMap<>();

            item.put("Bssid",wifiList.get(i).BSSID);
            item.put("Essid",wifiList.get(i).SSID);
            item.put("Manufacture",dbItem.findFactory(bssidToMac(wifiList.get(i).BSSID)));
            item.put("Channel",FrequencyToChannel(Integer.toString(wifiList.get(i).frequency)));
            item.put("Encryption", EncryptionMode(wifiList.get(i).capabilities));
            item.put("Power",Integer.toString(wifiList.get(i).level));
            item.put("PowerImage",getPowerImage(theme,EncryptionMode(wifiList.get(i).capabilities), wifiList.get(i).level));

            item.put("Status","");
            item.put("StatusImage",Integer.toString(R.drawable.none));
            // Configured networks store their SSID in double quotes, so the scan SSID is wrapped
            // before comparing, and the first match marks the row as stored.
            for( WifiConfiguration j : wifiMan.getConfiguredNetworks()) {
                if(j.SSID.equals("\"" + wifiList.get(i).SSID + "\"")){
                    item.put("Status","Stored");
                    item.put("StatusImage",getStoredImage(theme));
                    break;
                }
            }

            // This is checked after the stored test, so a connected network shows "Connected" even
            // when it is also configured.
            if(connBssid.equals(wifiList.get(i).BSSID)) {
                item.put("Status","Connected");
                item.put("StatusImage",getConnectedImage(theme));
            }

            wifiData.add(item);
        }
        dbItem.closeDB();


        // sorting must be one of the keys put above; changeSort also keeps the connected network
        // at the top of the list.
        return changeSort(wifiData, sorting);
    }

    /**
     * Recomputes status for the existing rows only, without a new scan: each row is reset, marked
     * stored if configured, then marked connected if its BSSID matches.
     */
    public ArrayList<HashMap<String,String>> changeConn (Context c, final ArrayList<HashMap<String,String>> wifiData, String theme, Boolean connected) {

        WifiManager wifiMan = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);

        String connBssid = "";
        if(connected) { connBssid = wifiMan.getConnectionInfo().getBSSID(); }

        for (HashMap<String,String> i : wifiData) {
            i.put("Status","");
            i.put("StatusImage",Integer.toString(R.drawable.none));

            for (WifiConfiguration j : wifiMan.getConfiguredNetworks()) {
                if(j.SSID.equals("\"" + i.get("Essid") + "\"")) {
                    i.put("Status","Stored");
                    i.put("StatusImage",getStoredImage(theme));
                    break;
                }
            }

            if(connBssid.equals(i.get("Bssid"))) {

                i.put("Status","Connected");
                i.put("StatusImage",getConnectedImage(theme));
            }
        }

        // Removing and re-adding inside the for-each is followed straight away by break, because
        // going on with the iteration after changing the list would throw
        // ConcurrentModificationException.
        for(HashMap<String,String> i : wifiData) {
            if(i.get("Status").equals("Connected")){
                Log.d("connBssid",connBssid);
                wifiData.remove(wifiData.indexOf(i));
                wifiData.add(0, i);
                break;
            }

        }

        return wifiData;

    }

    /**
     * Resets every row's status to stored or blank without checking the connection, so a row shown
     * as connected becomes stored or blank.
     */
    public ArrayList<HashMap<String,String>> changeStored (Context c, final ArrayList<HashMap<String,String>> wifiData, String theme) {
        WifiManager wifiMan = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
        for ( HashMap<String,String> i : wifiData) {
            i.put("Status","");
            i.put("StatusImage", Integer.toString(R.drawable.none));
            for (WifiConfiguration j : wifiMan.getConfiguredNetworks()) {
                if (j.SSID.equals("\"" + i.get("Essid") + "\"")) {
                    i.put("Status", "Stored");
                    i.put("StatusImage", getStoredImage(theme));
                    break;
                }
            }

        }
        return wifiData;
    }

    /**
     * Rebuilds the images for a new theme from the text already in each row, parsing "Power" back
     * to an int; the status text is kept and only its image changes.
     */
    public ArrayList<HashMap<String,String>> changeTheme (final ArrayList<HashMap<String,String>> wifiData, String theme) {

        for (HashMap<String,String> i : wifiData) {

            i.put("PowerImage", getPowerImage(theme, i.get("Encryption"), Integer.parseInt(i.get("Power"))));

            if(i.get("Status").equals("Stored"))
                i.put("StatusImage", getStoredImage(theme));
            else if(i.get("Status").equals("Connected"))
                i.put("StatusImage", getConnectedImage(theme));
            else
                i.put("StatusImage", Integer.toString(R.drawable.none));
        }

        return  wifiData;
    }

    /**
     * Values compare as text, except "Power", which compares as a number, strongest first. sorting
     * must be a key of every row, or get returns null.
     */
    public ArrayList<HashMap<String,String>> changeSort (final ArrayList<HashMap<String,String>> wifiData, final String sorting) {
        Collections.sort(wifiData, new Comparator<HashMap<String,String>>(){
            @Override
            public int compare(HashMap<String, String> hs1, HashMap<String, String> hs2) {
                if (sorting.equals("Power")) {
                    // The arguments are swapped so stronger signals come first, and -50 sorts
                    // before -70. Other keys use String.compareTo, which orders by character code,
                    // so upper case sorts before lower case.
                    return Integer.compare(Integer.parseInt(hs2.get(sorting)), Integer.parseInt(hs1.get(sorting)));
                }
                return hs1.get(sorting).compareTo(hs2.get(sorting));
            }
        });

        for(HashMap<String,String> i : wifiData) {
            if(i.get("Status").equals("Connected")) {
                // Moves the row to the top and shifts the others down, keeping their order.
                wifiData.remove(wifiData.indexOf(i));
                wifiData.add(0, i);
                break;
            }
        }
        return wifiData;
    }

}
