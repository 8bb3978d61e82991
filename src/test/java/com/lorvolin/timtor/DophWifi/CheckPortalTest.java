/*
 * Runs CheckPortal against a local HTTP server. A 204 answer means no login; a 302 redirect means
 * a login is needed; once the server stops, the refused connection also reads as no login.
 */
package com.lorvolin.timtor.DophWifi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckPortalTest {
    Boolean answer;

    Boolean check(String url) throws Exception {
        CheckPortal.checkUrl = url;
        // Cleared so that an answer left over from the previous check cannot pass the next
        // assertion.
        answer = null;
        new CheckPortal(new CheckPortal.LoginCallBack() {
            @Override
            public void needLogin(Boolean needlogin) {
                answer = needlogin;
            }
        }).execute().get(20, TimeUnit.SECONDS);
        // get returns once doInBackground ends, but onPostExecute is posted to the main looper, so
        // answer is set only after the looper idles.
        shadowOf(getMainLooper()).idle();
        return answer;
    }

    @Test
    public void onlyAnAnswerOtherThanNoContentNeedsLogin() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/open", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/portal", exchange -> {
            exchange.getResponseHeaders().add("Location", "/open");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals(false, check(base + "/open"));
            assertEquals(true, check(base + "/portal"));
        } finally {
            server.stop(0);
        }
        // With the server stopped, opening the connection throws an IOException, which CheckPortal
        // reports as false.
        assertEquals(false, check(base + "/open"));
    }
}
