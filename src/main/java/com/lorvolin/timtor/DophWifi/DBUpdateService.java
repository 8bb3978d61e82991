/*
 * Refreshes the vendor table from a downloaded CSV while scanning is paused. onStartCommand posts
 * a stop-scan event and starts DownLoadDB, which enqueues the file with DownloadManager and polls
 * its status, reporting status text, an indeterminate flag and progress from 0 to 50 through
 * EventBus. When the download succeeded, onPostExecute starts UpdateDB, which empties the table,
 * inserts each CSV row and reports progress from 50 to 100. Whichever task ends the run posts a
 * resume-scan event and stops the service.
 */
package com.lorvolin.timtor.DophWifi;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * Started, not bound: onBind returns null, so clients reach it only through startService and the
 * events it posts.
 */
public class DBUpdateService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Scanning is paused for the whole update. The finally block in UpdateDB, or a failed
        // download, posts false to resume it.
        EventBus.getDefault().post(new StopScanEvent(true));

        new DownLoadDB().execute();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Posts through a main-looper Handler, so the event is posted from the main thread rather than
     * from the task's worker thread that calls this.
     */
    private void DialogIndetermined(Boolean indetermined) {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new IndeterminedEvent(indetermined));
            }
        });

    }

    /**
     * Makes the same main-thread hop as DialogIndetermined, carrying a status text instead of a
     * flag.
     */
    private void DialogMessage(String msg) {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new StatusEvent(msg));
            }
        });

    }


    public class DownLoadDB extends AsyncTask<Void,Integer,Void> {
        /**
         * Holds the last status read from the cursor, and onPostExecute reads it to choose between
         * import and cleanup. The initial 0 matches no DownloadManager status, so a download that
         * never appears in the query counts as not successful.
         */
        private int downloadStatus = 0;

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("DownloadDB","StartDownload");

            String url = "http://standards-oui.ieee.org/oui/oui.csv";

            long id = startDownloadAndGetId(url);
            boolean isDownloading = true;
            DownloadManager mgr =
                    (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            int totalbyte = 1;
            int nowbyte = 0;

            // Poll the download manager until the download has finished
            while (isDownloading) {
                // STATUS_SUCCESSFUL, STATUS_FAILED or a removed download ends this loop; every
                // other status keeps it polling with no pause between queries.
                Cursor cursor = mgr.query(query);
                // An empty cursor means the id no longer matches a download, so the loop ends with
                // downloadStatus unchanged.
                if(cursor.moveToFirst()) {
                    downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (downloadStatus) {
                        case DownloadManager.STATUS_PENDING:
                            DialogIndetermined(true);
                            DialogMessage("Pending...");
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            DialogIndetermined(false);
                            DialogMessage("Downloading...");

                            totalbyte = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            nowbyte = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            // The download fills the first half of the bar: with 2000 of 8000
                            // bytes, 50 * 2000 / 8000 gives 12 after integer division.
                            publishProgress(50 * nowbyte / totalbyte);
                            break;
                        // A paused download is reported as no connection, with the bar set
                        // indeterminate until the running status returns.
                        case DownloadManager.STATUS_PAUSED:
                            DialogIndetermined(true);
                            DialogMessage("No Internet avaliable :( ");
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            DialogMessage("Download Success");
                            isDownloading = false;
                            break;
                        case DownloadManager.STATUS_FAILED:
                            isDownloading = false;
                            break;
                    }
                } else {
                    isDownloading = false;
                }
                cursor.close();
            }

           return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            EventBus.getDefault().post(new ProgressEvent(values[0]));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground returns, so the import starts only
            // after a successful download. Otherwise the table stays as it is, the dialog closes
            // and scanning resumes.
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                new UpdateDB().execute();
            } else {
                EventBus.getDefault().post(new ProgressEvent(100));
                EventBus.getDefault().post(new StopScanEvent(false));
                stopSelf();
            }
        }

        /**
         * Saves the file as database.csv in the app's external files directory with no system
         * notification, and returns the id that the polling query filters on.
         */
        private long startDownloadAndGetId(String url) {
            DownloadManager mgr =
                    (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            request.setDestinationInExternalFilesDir(getApplicationContext(),
                    null, "database.csv")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

            return mgr.enqueue(request);
        }
    }

    public class UpdateDB extends AsyncTask<Void,Integer,Void> {
        @Override
        protected Void doInBackground(Void... params) {

            DialogMessage("Inserting Into Database...");

            String Dpath = getExternalFilesDir("database.csv").getPath();
            File Dfile = new File(Dpath);
            int index = 0;
            int count = 0;

            // The table is emptied before the file is read, so if reading fails the table stays
            // empty until the next update.
            DBItem dbItem = new DBItem(getApplicationContext());
            dbItem.updateDB();

            try {
                BufferedReader brc = new BufferedReader(new FileReader(Dfile));
                String wholeLine;


                // count the data lines (header skipped) for the progress value
                brc.readLine();
                while((wholeLine = brc.readLine()) != null) {
                    count++;
                }
                brc.close();

                // The second pass over the same file does the import, now that count is known.
                BufferedReader br = new BufferedReader(new FileReader(Dfile));
                br.readLine();
                while((wholeLine = br.readLine()) != null) {
                    // Splits on every comma, taking field 1 as the prefix and field 2 as the
                    // vendor. Rows with fewer than three fields are skipped, yet they still
                    // advance index.
                    String[] LineData = wholeLine.split(",");
                    if (LineData.length >= 3) {
                        String mac = LineData[1];
                        // Strips dots and double quotes and keeps the first word, so "Foo Bar
                        // Ltd." becomes "Foo".
                        String factory = LineData[2].replace(".", "").replace("\"","").split(" ")[0];

                        dbItem.insertIntoOuiTable(mac,factory);
                    }

                    index++;
                    // The import fills the second half: with count 4, the second row gives 50 + 50
                    // * 2 / 4 = 75 and the last row gives 100.
                    publishProgress(50 + (50 * index/count));

                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // This runs after success and after the IOException return alike, so on either
                // path the file is deleted, the helper closed, scanning resumed and the service
                // stopped.
                Dfile.delete();
                dbItem.closeDB();
                EventBus.getDefault().post(new StopScanEvent(false));
                stopSelf();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            EventBus.getDefault().post(new ProgressEvent(values[0]));
        }

    }

    /**
     * Each event below carries one value to EventBus subscribers. This one tells whether progress
     * is unknown (pending or paused) or measurable (running).
     */
    public class IndeterminedEvent {
        private Boolean Indetermined;

        public IndeterminedEvent(Boolean Indetermined) {
            this.Indetermined = Indetermined;
        }

        public Boolean getIndetermined() {
            return Indetermined;
        }
    }

    /**
     * Carries the status text sent by DialogMessage.
     */
    public class StatusEvent {
        private String status;

        public StatusEvent(String status) {
            this.status = status;
        }

        public String getStatus() {
            return  status;
        }
    }

    /**
     * Carries progress on a 0 to 100 scale: 0 to 50 while downloading, 50 to 100 while importing,
     * and 100 directly when the download does not succeed.
     */
    public class ProgressEvent {
        private int progress;

        public ProgressEvent(int progress) {
            this.progress = progress;
        }

        public int getProgress() {
            return progress;
        }
    }

    /**
     * true pauses scanning when an update starts, and false resumes it when the run ends.
     */
    public class StopScanEvent {
        private Boolean stopScan;

        public StopScanEvent(Boolean stopScan) {
            this.stopScan = stopScan;
        }

        public Boolean getStopScan() {
            return stopScan;
        }
    }
}
