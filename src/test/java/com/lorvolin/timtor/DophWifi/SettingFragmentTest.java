/*
 * Drives the Setting page's preferences and reads their effect on the scan list and the maker
 * table. choose sets a list preference's value directly and then settles. startUpdate walks the
 * Database preference through its confirm dialog, starts DBUpdateService from the intent the app
 * sent, and waits for its download request, so a test can write the CSV itself or set the
 * download's final status. The cases cover summaries, sorting, themes, the scan interval, and a
 * download that either succeeds or fails.
 */
package com.lorvolin.timtor.DophWifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

public class SettingFragmentTest extends AppTest {
    /**
     * Set by startUpdate, so a test can check whether the service stopped itself.
     */
    DBUpdateService service;
    /**
     * The progress dialog shown once the update is confirmed, kept so its dismissal can be
     * checked.
     */
    AlertDialog progress;

    Setting_fragment setting() {
        // Relies on the pager having already created the Setting page; throws if no such fragment
        // is attached.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof Setting_fragment) {
                return (Setting_fragment) fragment;
            }
        }
        throw new AssertionError("no Setting page");
    }

    ListPreference choose(String key, String value) throws Exception {
        ListPreference preference = (ListPreference) setting().findPreference(key);
        // setValue saves the choice without opening the dialog; settle then lets whatever reacts
        // to the change run.
        preference.setValue(value);
        settle();
        return preference;
    }

    static int image(View row, int id) {
        // Compares row images by the drawable resource they were created from.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void summariesShowTheChoiceAndSortingReordersTheRows() throws Exception {
        start();
        assertEquals("[ Power ]", setting().findPreference("Sorting").getSummary());
        assertEquals("[ 4 seconds ]", setting().findPreference("Interval").getSummary());
        assertEquals("[ Expert ]", setting().findPreference("Theme").getSummary());

        scan(network("Alpha", "00:00:00:00:00:01", "[ESS]", -70, 2412),
                network("Charlie", "00:00:00:00:00:03", "[ESS]", -60, 2412),
                network("Bravo", "00:00:00:00:00:02", "[ESS]", -40, 2412));
        // Charlie is connected, so it leads even though Bravo at -40 has the strongest signal; the
        // other rows follow by power.
        connectTo("00:00:00:00:00:03", -1);
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), essids());

        // Value 4 selects Essid sorting: the connected row stays first, and the rest follow
        // alphabetically, Alpha before Bravo.
        assertEquals("[ Essid ]", choose("Sorting", "4").getSummary());
        assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), essids());
    }

    @Test
    public void themeRebuildsTheRows() throws Exception {
        start();
        store("Home");
        scan(network("Cafe", "00:00:00:00:00:01", "[ESS]", -90, 2412),
                network("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -70, 2412),
                network("Office", "00:00:00:00:00:03", "[WEP][ESS]", -50, 2412));
        connectTo("00:00:00:00:00:03", -1);

        // Value 2 selects Ocean. The power image follows both signal and encryption: encrypted
        // Office at -50 gets lock_4, encrypted Home at -70 gets lock_3, and open Cafe at -90 gets
        // the plain level-1 image. The status image marks connected, stored or neither.
        assertEquals("[ Ocean ]", choose("Theme", "2").getSummary());
        List<View> rows = rows();
        assertEquals(R.drawable.clownfish_lock_4, image(rows.get(0), R.id.powerImage));
        assertEquals(R.drawable.coral, image(rows.get(0), R.id.statusImage));
        assertEquals(R.drawable.clownfish_lock_3, image(rows.get(1), R.id.powerImage));
        assertEquals(R.drawable.starfish, image(rows.get(1), R.id.statusImage));
        assertEquals(R.drawable.clownfish_1, image(rows.get(2), R.id.powerImage));
        assertEquals(R.drawable.none, image(rows.get(2), R.id.statusImage));

        // Value 3 swaps in a second image set with the same level and status mapping.
        choose("Theme", "3");
        rows = rows();
        assertEquals(R.drawable.taipei101_lock_4, image(rows.get(0), R.id.powerImage));
        assertEquals(R.drawable.taiwan, image(rows.get(0), R.id.statusImage));
        assertEquals(R.drawable.earth_taiwan, image(rows.get(1), R.id.statusImage));
        assertEquals(R.drawable.taipei101_1, image(rows.get(2), R.id.powerImage));

        // Value 1 rebuilds the rows again with the order unchanged, so the connected network still
        // leads.
        choose("Theme", "1");
        assertEquals("00:00:00:00:00:03", text(rows().get(0), R.id.bssid));
    }

    @Test
    public void intervalRestartsTheScanTimer() throws Exception {
        start();
        // Interval value 4 sets 10 seconds, which the restarted scan timer logs under the Scan
        // tag.
        choose("Interval", "4");
        long until = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds of real time, waiting on the log line itself instead of on
        // queued looper work.
        while (!scanLogged("10 seconds per scan------") && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertTrue(scanLogged("10 seconds per scan------"));
    }

    static boolean scanLogged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Scan")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Taps Database and Ok, keeps the progress dialog, starts the service as the system would, and
     * returns its download.
     */
    DownloadManager.Request startUpdate() throws Exception {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by preference key; clicking the Database row opens the confirm
            // dialog, whose positive button starts the update.
            if ("Database".equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        settle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        progress = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Robolectric records startService instead of running the service, so the test builds it
        // from the recorded intent and calls onStartCommand itself.
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(DBUpdateService.class, started).create().startCommand(0, 1).get();
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        long until = System.currentTimeMillis() + 10000;
        // The request can arrive after startCommand returns, so the shadow's request count is
        // polled for up to 10 seconds.
        while (downloads.getRequestCount() == 0 && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        return downloads.getRequest(0);
    }

    @Test
    public void databaseUpdateReplacesTheMakerTable() throws Exception {
        start();
        DownloadManager.Request request = startUpdate();
        // The test stands in for the download: it writes a registry CSV to the request's
        // destination, including a quoted organization name that contains a comma.
        try (FileWriter csv = new FileWriter(shadowOf(request).getDestination().getPath())) {
            csv.write("Registry,Assignment,Organization Name,Organization Address\n"
                    + "MA-L,ABCDEF,Test Maker Inc.,Somewhere\n"
                    + "MA-L,FEDCBA,\"Quoted, Corp.\",Elsewhere\n");
        }
        // Marking the download successful and then settling lets the app see the finished download
        // and import the file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        settle();

        assertFalse(progress.isShowing());
        scan(network("New", "ab:cd:ef:00:00:01", "[ESS]", -50, 2412),
                network("Old", "a4:5e:60:00:00:01", "[ESS]", -60, 2412));
        assertEquals(Arrays.asList("New", "Old"), essids());
        // Only the first word of the name shows, so "Test Maker Inc." appears as Test.
        assertEquals("Test", text(rows().get(0), R.id.manufacture));
        // Empty, because the bundled entry for this prefix is gone: the import replaced the whole
        // table.
        assertEquals("", text(rows().get(1), R.id.manufacture));

        // The activity is paused and resumed before the next lookup, so the imported table must
        // still answer after a resume.
        controller.pause().resume();
        settle();
        scan(network("Quoted", "fe:dc:ba:00:00:01", "[ESS]", -50, 2412));
        // "Quoted, Corp." keeps its comma inside the quotes and shows as its first word, Quoted.
        assertEquals("Quoted", text(rows().get(0), R.id.manufacture));
    }

    @Test
    public void failedDownloadKeepsTheMakerTable() throws Exception {
        start();
        DownloadManager.Request request = startUpdate();
        // A failed download must dismiss the progress dialog, stop the service and leave the
        // bundled table in place.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        settle();

        assertFalse(progress.isShowing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        scan(network("Home", "a4:5e:60:12:34:56", "[ESS]", -50, 2412));
        // Scanning was held during the update, and a scan after the failure adds rows again.
        assertEquals("scanning resumes", 1, rows().size());
        assertEquals("Apple", text(rows().get(0), R.id.manufacture));
    }
}
