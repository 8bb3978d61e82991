/*
 * Checks MainActivity's toolbar, tabs, Wi-Fi switch and the Control menu item, which pauses and
 * resumes scanning. Wi-Fi state changes come either from clicking the switch, which changes the
 * shadow WifiManager, or from state broadcasts sent directly. Each case then reads the switch, the
 * status text, the item's title and icon, and the list's rows.
 */
package com.lorvolin.timtor.DophWifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ToggleButton;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    ToggleButton wifiSwitch() {
        return (ToggleButton) activity.findViewById(R.id.wifiswitch);
    }

    Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    MenuItem control() {
        return menu().findItem(R.id.Control);
    }

    int iconId() {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so icons
        // compare as resource ids.
        return shadowOf(control().getIcon()).getCreatedFromResId();
    }

    @Test
    public void startShowsSwitchTabsPagesAndControl() throws Exception {
        start();
        assertTrue(wifiSwitch().isChecked());
        assertEquals("Wifi Enabled", statusText());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab);
        assertEquals("Scan", tabs.getTabAt(0).getText());
        assertEquals("Setting", tabs.getTabAt(1).getText());
        assertNotNull(listView());
        assertNotNull(activity.findViewById(android.R.id.list));
        assertNotNull(activity.findViewById(R.id.adView));
        assertTrue(control().isVisible());
        assertEquals("Pause", control().getTitle());
    }

    @Test
    public void wifiSwitchTurnsWifiOffAndOn() throws Exception {
        start();
        scan(network("Home", "a4:5e:60:00:00:01", "[ESS]", -50, 2412));
        assertEquals(1, rows().size());

        wifiSwitch().performClick();
        // runBackground finishes the switch's background work without idling the main looper, so
        // the row count is read before the UI thread has run.
        runBackground();
        assertEquals("rows leave only on the UI thread", 1, listView().getAdapter().getCount());
        settle();
        assertFalse(wifiManager.isWifiEnabled());
        assertEquals(0, rows().size());
        // Results delivered while Wi-Fi is off must not add rows.
        scan(network("Home", "a4:5e:60:00:00:01", "[ESS]", -50, 2412));
        assertEquals("no scanning while off", 0, rows().size());

        wifiSwitch().performClick();
        settle();
        assertTrue(wifiManager.isWifiEnabled());
        // The shadow still holds Home from the last scan call, and the list shows it again once
        // Wi-Fi is back on.
        assertEquals(1, rows().size());
    }

    @Test
    public void wifiStateBroadcastsSetSwitchStatusAndControl() throws Exception {
        start();
        // The broadcast alone, with the shadow's state left as it is, is enough to uncheck the
        // switch and hide the Control item.
        send(wifiState(WifiManager.WIFI_STATE_DISABLED));
        assertFalse(wifiSwitch().isChecked());
        assertEquals("Wifi Disabled", statusText());
        assertFalse(control().isVisible());

        send(wifiState(WifiManager.WIFI_STATE_ENABLING));
        assertEquals("Wifi Enabling...", statusText());

        send(wifiState(WifiManager.WIFI_STATE_ENABLED));
        assertTrue(wifiSwitch().isChecked());
        assertEquals("Wifi Enabled", statusText());
        assertTrue(control().isVisible());
        assertEquals("Pause", control().getTitle());
        assertEquals(R.drawable.ic_pause_white_36dp, iconId());
    }

    @Test
    public void controlItemPausesAndResumesScanning() throws Exception {
        start();
        // performIdentifierAction runs the item's click handling the same way a tap on the toolbar
        // item would.
        menu().performIdentifierAction(R.id.Control, 0);
        settle();
        assertEquals("Scan", control().getTitle());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, iconId());
        assertEquals("Scanning Paused", statusText());
        scan(network("Home", "a4:5e:60:00:00:01", "[ESS]", -50, 2412));
        assertEquals("no scanning while paused", 0, rows().size());

        // The item stays disabled for a second after each tap.
        Thread.sleep(1100);
        // Settling after the real-time wait lets the app's main-thread work catch up before the
        // second tap.
        settle();
        menu().performIdentifierAction(R.id.Control, 0);
        settle();
        assertEquals("Pause", control().getTitle());
        assertEquals(R.drawable.ic_pause_white_36dp, iconId());
        assertEquals("Scanning", statusText());
        // Resuming brings back Home, the result that the paused scan left in the shadow.
        assertEquals(1, rows().size());
    }
}
