/*
 * Base class for the Robolectric tests. Before each test, the scan list is empty, the portal check
 * points at a closed local port, and a sticky broadcast says Wi-Fi is enabled; start then builds
 * MainActivity through its lifecycle. Helpers send broadcasts and scan results into the app and
 * call settle after each one, so the main looper and queued AsyncTasks have run before a test
 * reads rows or status text. tearDown finishes the activity and clears DBHelper's static instance,
 * so the next test opens its own database.
 */
package com.lorvolin.timtor.DophWifi;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** Starts MainActivity as the app does, on a Wi-Fi that is on, and reads what it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    WifiManager wifiManager;
    ShadowWifiManager wifi;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUpWifi() {
        app = RuntimeEnvironment.getApplication();
        wifiManager = app.getSystemService(WifiManager.class);
        wifi = shadowOf(wifiManager);
        // With an empty list, rows appear only once a test calls scan.
        wifi.setScanResults(new ArrayList<ScanResult>());
        // Nothing listens there: the portal check a connection starts stays on this machine.
        CheckPortal.checkUrl = "http://127.0.0.1:1/generate_204";
        // The system's sticky Wi-Fi state, which Scan_fragment reads when it registers.
        app.sendStickyBroadcast(wifiState(WifiManager.WIFI_STATE_ENABLED));
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test never called start.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Lets any work that pause, stop and destroy queued finish before the next test begins.
        settle();
        // DBHelper keeps one instance in a static field; without this reset, the next test's new
        // application would reuse a helper built on this test's application.
        Field shared = DBHelper.class.getDeclaredField("database");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    MainActivity start() throws Exception {
        // setup runs create, start, post-create, resume and visible, so the fragments and their
        // receivers exist before settle runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs the main looper and every AsyncTask queued so far, and what their results start. */
    static void settle() throws Exception {
        // Three rounds, because a task that finishes in one round can post work that queues
        // another task; the last idle delivers the final onPostExecute.
        for (int i = 0; i < 3; i++) {
            shadowOf(getMainLooper()).idle();
            runBackground();
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks queued so far to finish their background part. */
    static void runBackground() throws Exception {
        // AsyncTask.execute uses a serial executor, so this empty task runs only after every task
        // queued before it; get blocks until then, or throws after 20 seconds.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
    }

    void send(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        settle();
    }

    static Intent wifiState(int state) {
        return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state);
    }

    static Intent supplicant(SupplicantState state) {
        // The cast picks the Parcelable overload of putExtra, so the state travels as a Parcelable
        // extra.
        return new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
    }

    static ScanResult network(String ssid, String bssid, String capabilities, int level, int frequency) {
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, frequency);
    }

    /** Feeds the scan results through the scan-results broadcast. */
    void scan(ScanResult... results) throws Exception {
        wifi.setScanResults(Arrays.asList(results));
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /**
     * Saves the SSID in quotes, the way ConnectionManager does, and returns the id the shadow
     * assigns, so a row with that SSID counts as stored.
     */
    int store(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        return wifiManager.addNetwork(config);
    }

    /**
     * Sets what getConnectionInfo returns, then sends the COMPLETED supplicant state so the app
     * reads that connection.
     */
    void connectTo(String bssid, int networkId) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(networkId);
        wifi.setConnectionInfo(info);
        send(supplicant(SupplicantState.COMPLETED));
    }

    ListView listView() {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /** The rows as the list's adapter builds them. */
    List<View> rows() {
        // getView with a null convertView builds each row fresh, so every row can be read, even
        // ones a real ListView would not lay out.
        ListAdapter adapter = listView().getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, listView()));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    List<String> essids() {
        List<String> essids = new ArrayList<>();
        for (View row : rows()) {
            essids.add(text(row, R.id.essid));
        }
        return essids;
    }

    String statusText() {
        return ((TextView) activity.findViewById(R.id.wifistatus)).getText().toString();
    }
}
