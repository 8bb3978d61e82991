/*
 * Drives the dialog that each scan row opens, then checks through the WifiManager shadow what the
 * app saved, enabled or removed. tap finds a row by its ESSID and clicks it, press clicks a dialog
 * button, and stored looks a network up by quoted SSID, the same way ConnectionManager saves it.
 * The cases cover a new open network, WPA and WEP keys whose length gates the Connect button, a
 * refused add, and the two buttons for a stored or connected network.
 */
package com.lorvolin.timtor.DophWifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Tapping a row of the scan list and answering its dialog. */
public class ConnectionTest extends AppTest {

    AlertDialog tap(String essid) throws Exception {
        int position = essids().indexOf(essid);
        listView().performItemClick(null, position, position);
        settle();
        // This is the dialog the click opened only if the click showed one; otherwise it is
        // whichever dialog was shown last.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    void press(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        settle();
    }

    WifiConfiguration stored(String essid) {
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + essid + "\"")) {
                return config;
            }
        }
        return null;
    }

    @Test
    public void newOpenNetworkConnects() throws Exception {
        start();
        scan(network("Cafe", "00:00:00:00:00:01", "[ESS]", -50, 2412));
        press(tap("Cafe"), DialogInterface.BUTTON_POSITIVE);
        WifiConfiguration config = stored("Cafe");
        // getLastEnabledNetwork pairs the network id with the disableOthers flag; first is the id
        // that ConnectionManager passed to enableNetwork.
        assertEquals(config.networkId, (int) wifi.getLastEnabledNetwork().first);
        assertTrue(wifi.isNetworkEnabled(config.networkId));
    }

    @Test
    public void newEncryptedNetworkWaitsForAKeyLongEnough() throws Exception {
        start();
        scan(network("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                network("Old", "00:00:00:00:00:03", "[WEP][ESS]", -60, 2412));

        AlertDialog dialog = tap("Home");
        Button connect = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText key = (EditText) dialog.findViewById(R.id.key);
        // A WPA key of 7 characters keeps Connect disabled, and 8 characters enables it.
        assertFalse(connect.isEnabled());
        key.setText("1234567");
        assertFalse(connect.isEnabled());
        key.setText("12345678");
        assertTrue(connect.isEnabled());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // requestWifiConnection wraps a WPA passphrase in quotes before saving it.
        assertEquals("\"12345678\"", stored("Home").preSharedKey);
        assertTrue(wifi.isNetworkEnabled(stored("Home").networkId));

        dialog = tap("Old");
        connect = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        key = (EditText) dialog.findViewById(R.id.key);
        // For WEP, 4 characters keep Connect disabled and 5 enable it; "abcde" is not 10 or 26 hex
        // digits, so it is saved in quotes.
        key.setText("1234");
        assertFalse(connect.isEnabled());
        key.setText("abcde");
        assertTrue(connect.isEnabled());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("\"abcde\"", stored("Old").wepKeys[0]);
    }

    @Test
    public void refusedNetworkShowsTheErrorDialog() throws Exception {
        start();
        scan(network("Cafe", "00:00:00:00:00:01", "[ESS]", -50, 2412));
        // Makes the next addNetwork return -1, so requestWifiConnection returns false and nothing
        // is saved.
        wifi.setAddNetworkFailure();
        press(tap("Cafe"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Wifi error please connect again", shadowOf(error).getTitle());
        assertNull(stored("Cafe"));
    }

    @Test
    public void storedNetworkConnectsAndClears() throws Exception {
        start();
        // Saved before the scan so the Home row already shows as stored when it appears.
        int id = store("Home");
        scan(network("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -50, 2412));
        press(tap("Home"), DialogInterface.BUTTON_POSITIVE);
        // For a stored network, the positive button enables the saved id instead of adding a new
        // network.
        assertEquals(id, (int) wifi.getLastEnabledNetwork().first);

        press(tap("Home"), DialogInterface.BUTTON_NEGATIVE);
        assertNull(stored("Home"));
        // Once forgotten, the row's status text is empty, the same as for a network that was never
        // saved.
        assertEquals("", text(rows().get(0), R.id.status));
    }

    @Test
    public void connectedNetworkInterruptsAndClears() throws Exception {
        start();
        int id = store("Office");
        // Enabled first, so the test can show that the positive button on a connected network
        // disables it.
        wifiManager.enableNetwork(id, true);
        scan(network("Office", "00:00:00:00:00:03", "[ESS]", -60, 2412));
        connectTo("00:00:00:00:00:03", id);

        press(tap("Office"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(wifi.isNetworkEnabled(id));

        press(tap("Office"), DialogInterface.BUTTON_NEGATIVE);
        assertNull(stored("Office"));
    }
}
