/*
 * Checks the scan list that Scan_fragment fills: the bundled maker table copied on first start,
 * the row order, the channel, signal and encryption fields, and how supplicant broadcasts change
 * the status text and rows and run one portal check.
 */
package com.lorvolin.timtor.DophWifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.SupplicantState;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ScanFragmentTest extends AppTest {

    @Test
    public void firstStartCopiesTheMakerDatabase() throws Exception {
        start();
        // The copied file and a false firstRun flag in the database preferences together show that
        // the first-start copy ran.
        assertTrue(new File(app.getApplicationInfo().dataDir, "databases/Dolphin.db").isFile());
        assertFalse(app.getSharedPreferences("database", 0).getBoolean("firstRun", true));
        scan(network("Home", "a4:5e:60:12:34:56", "[ESS]", -50, 2412));
        // The maker name comes from the copied table's entry for the first three bytes of the
        // BSSID.
        assertEquals("Apple", text(rows().get(0), R.id.manufacture));
    }

    @Test
    public void scanListShowsRowsSortedByPowerWithConnectedOnTop() throws Exception {
        start();
        store("Home");
        scan(network("Cafe", "00:00:00:00:00:01", "[ESS]", -80, 2437),
                network("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][WPS][ESS]", -50, 2412),
                network("Office", "00:00:00:00:00:03", "[WPA-PSK-TKIP][ESS]", -60, 5180));
        // Office is marked connected by its BSSID; -1 is the network id WifiInfo reports when
        // there is no saved network.
        connectTo("00:00:00:00:00:03", -1);

        // The connected row goes first, and the rest follow by signal: Home at -50 is stronger
        // than Cafe at -80.
        assertEquals(Arrays.asList("Office", "Home", "Cafe"), essids());
        List<View> rows = rows();
        // 5180 MHz is in the 5 GHz band and shows as "5G" with trailing spaces, while 2412 and
        // 2437 MHz show as channels 1 and 6. A WPS flag appends "-WPS" to the encryption text, and
        // a network with no key flags shows as "[OPEN]".
        assertRow(rows.get(0), "00:00:00:00:00:03", "Connected", "5G  ", "-60", "[WPA]");
        assertRow(rows.get(1), "00:00:00:00:00:02", "Stored", "CH: 01", "-50", "[WPA2] -WPS");
        assertRow(rows.get(2), "00:00:00:00:00:01", "", "CH: 06", "-80", "[OPEN]");
        assertEquals("XEROX", text(rows.get(2), R.id.manufacture));
    }

    static void assertRow(View row, String bssid, String status, String channel, String level, String encryption) {
        assertEquals(bssid, text(row, R.id.bssid));
        assertEquals(status, text(row, R.id.status));
        assertEquals(channel, text(row, R.id.frequency));
        assertEquals(level, text(row, R.id.level));
        assertEquals(encryption, text(row, R.id.encrypt));
    }

    @Test
    public void supplicantStatesSetStatusRowsAndCheckThePortal() throws Exception {
        // An AtomicInteger, because the server handler runs on the server's own thread while the
        // test reads the count.
        AtomicInteger checks = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            checks.incrementAndGet();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // Replaces the closed port that setUpWifi set, so the portal check reaches this server.
        CheckPortal.checkUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204";
        try {
            start();
            store("Office");
            scan(network("Cafe", "00:00:00:00:00:01", "[ESS]", -40, 2437),
                    network("Office", "00:00:00:00:00:03", "[ESS]", -60, 2412));

            connectTo("00:00:00:00:00:03", 0);
            assertEquals("Connected", statusText());
            assertEquals(Arrays.asList("Office", "Cafe"), essids());
            assertEquals("Connected", text(rows().get(0), R.id.status));
            // Reaching COMPLETED ran the portal check exactly once against the local server.
            assertEquals(1, checks.get());

            send(supplicant(SupplicantState.DISCONNECTED));
            assertEquals("Disconnected", statusText());
            // After the disconnect, the Office row falls back to its saved status.
            assertEquals("Stored", text(rows().get(0), R.id.status));

            send(supplicant(SupplicantState.ASSOCIATING));
            assertEquals("Associating...", statusText());
        } finally {
            server.stop(0);
        }
    }
}
