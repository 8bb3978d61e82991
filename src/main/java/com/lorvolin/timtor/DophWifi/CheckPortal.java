package com.lorvolin.timtor.DophWifi;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a no-content address, which answers 204 on an open Internet. Any other answer means a
 * captive portal stepped in and the user needs to log in; no answer counts as no login needed.
 */
public class CheckPortal extends AsyncTask<Void, Void, Boolean> {
    static String checkUrl = "http://connectivitycheck.gstatic.com/generate_204";

    public interface LoginCallBack {
        void needLogin(Boolean needlogin);
    }

    private LoginCallBack callBack;

    public CheckPortal(LoginCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(checkUrl).openConnection();
            // A portal answers with a redirect to its login page: that answer is the one wanted.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            return connection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean needLogin) {
        callBack.needLogin(needLogin);
    }
}
