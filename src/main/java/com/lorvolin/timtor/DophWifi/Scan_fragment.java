/*
 * Shows nearby Wi-Fi networks in a list, rescans them on a timer and lets the user connect to,
 * disconnect from or forget a network through a dialog for each row. Lifecycle callbacks and
 * EventBus events from the activity, settings and a service start and stop one scan cycle: a Timer
 * asks WifiManager to scan, and each scan-results broadcast runs an AsyncTask that rebuilds the
 * shared wifiData list through Function and then refreshes the adapter. A second receiver tracks
 * the radio and supplicant state, updates wifiEnabled and connected, and posts status text.
 * onCreate must load the preferences before onCreateView builds the adapter and before any scan
 * starts.
 */
package com.lorvolin.timtor.DophWifi;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class Scan_fragment extends Fragment {
    /**
     * Application context taken in onCreate and used for preferences, inflation, the adapter,
     * ConnectionManager and Function; dialogs are built on getActivity() instead.
     */
    Context context;

    private WifiManager wifiMan;
    private Timer timer;
    private DolphinAdapter adapter;
    private ListView listView;

    private WifiScanReceiver wifiScanReceiver;
    private NetworkStateReceiver netStateReceiver;

    /**
     * Set only by checkWifiState, and true only after WIFI_STATE_ENABLED; it gates supplicant
     * handling and the stored-state refresh.
     */
    private Boolean wifiEnabled = false;
    /**
     * Set by checkSupState on COMPLETED and DISCONNECTED, and passed to Function so rows can show
     * the connection.
     */
    private Boolean connected = false;
    /**
     * Guard shared by StartScan and StopScan; it is true exactly while wifiScanReceiver is
     * registered and timer is live.
     */
    private Boolean registered = false;

    /**
     * Scan period in milliseconds, unboxed by timer.schedule, so it must be set by
     * UpdatePreference("Interval") before the first StartScan.
     */
    private Integer DelayTime;
    private String SortingMethod;
    private String ThemeName;

    /**
     * One map per row, read here by the keys Essid, Encryption and Status; background tasks
     * replace it and the UI thread reads it.
     */
    private ArrayList<HashMap<String, String>> wifiData = new ArrayList<>();

    /**
     * Posts through the main looper so that EventBus, which by default delivers on the posting
     * thread, hands StatusTextEvent to subscribers on the UI thread, whatever thread calls this.
     */
    public void SetStatusText(final String status){
        //In case Thread can't update UI
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {public void run() {
            EventBus.getDefault().post(new StatusTextEvent(status));
            Log.w("SetText", status); }
        });
    }

    /**
     * Payload posted by SetStatusText; nothing in this class subscribes to it.
     */
    public class StatusTextEvent {
        String status;

        public StatusTextEvent(String status) {
            this.status = status;
        }
        public String getStatusText() {
            return status;
        }
    }

    @Subscribe
    public void onEvent(MainActivity.IconEvent event){
        Log.e("onEvent", "IconIsScan:"+event.getIsScan());
        if (event.getIsScan()){
            StartScan();
        }
        else {
            StopScan();
        }
    }

    @Subscribe
    public void onEvent(MainActivity.SwitchEvent event){
        // setWifiEnabled only asks for the change; the radio's real state arrives later through
        // NetworkStateReceiver.
        if (event.getIsChecked()) {
            wifiMan.setWifiEnabled(true);
            StartScan();
        }
        else {
            wifiMan.setWifiEnabled(false);
            // ClearListView empties the list on the UI thread after this handler returns, while
            // StopScan runs at once.
            new ClearListView().execute();
            StopScan();
        }
    }

    @Subscribe
    public void onEvent(Setting_fragment.PreferenceEvent event){
        // The field is refreshed first so the task started below reads the new value.
        UpdatePreference(event.getWhich());
        switch (event.getWhich()){
            case "Sorting":
                Log.e("onEvent", "Sorting:"+SortingMethod);
                new UpdateSorting().execute();
                break;
            case "Theme":
                Log.e("onEvent", "ThemeName:"+ThemeName);
                new UpdateTheme().execute();
                break;
            case "Interval":
                // The timer period is fixed when it is scheduled, so a new interval takes effect
                // only through a restart; the guard stops this from starting scans that were off.
                if (registered){StopScan(); StartScan();}
                break;
        }
    }

    @Subscribe
    public void onEvent(DBUpdateService.StopScanEvent event){
        if (event.getStopScan()){
            StopScan();
        }
        else StartScan();
    }

    /**
     * Posted only on WIFI_STATE_ENABLED and WIFI_STATE_DISABLED, never for the enabling or
     * disabling states.
     */
    public class WifiEvent {
        Boolean wifienabled;
        public WifiEvent(Boolean wifienabled) {
            this.wifienabled = wifienabled;
        }
        public Boolean getWifienabled() {
            return wifienabled;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
        wifiMan = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        // Runs before onCreateView so that ThemeName is set when the adapter is built and
        // DelayTime is set when a scan starts.
        InitPreference();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scan_list, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        // The adapter is given the list object that wifiData refers to at this moment.
        adapter = new DolphinAdapter(context, wifiData, ThemeName);
        listView.setAdapter(adapter);
        // UpdateTheme repeats this adapter and listener setup when the theme changes.
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Row_clicked(position);
                    }
                }
        );
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keep each EventBus registration
        // paired with one removal.
        EventBus.getDefault().register(this);
        // WIFI_STATE_CHANGED_ACTION is a sticky broadcast, so the new receiver gets the current
        // radio state at once and sets wifiEnabled.
        StartNetListener();
        // With the radio off, scanning waits for a SwitchEvent, an IconEvent or a StopScanEvent.
        if (wifiMan.isWifiEnabled()){
            StartScan();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // Unregisters the receiver made by the matching StartNetListener in onResume.
        StopNetListener();
        // The guard inside makes this harmless when scanning was already stopped.
        StopScan();
    }

    public void InitPreference(){
        // With readAgain false, the XML defaults are written only when they have never been
        // applied before.
        PreferenceManager.setDefaultValues(context, R.xml.preference, false);
        UpdatePreference("Sorting");
        UpdatePreference("Interval");
        UpdatePreference("Theme");
    }

    /**
     * Each key maps a stored string "1".."n" to a value. An unknown string matches no case, so the
     * field keeps its previous value (null on first run). A missing key reads as "1".
     */
    public void UpdatePreference(String key){
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        switch (key){
            case "Sorting":
                switch (preference.getString("Sorting", "1")){
                    case "1": SortingMethod = "Power"; break;
                    case "2": SortingMethod = "Encryption"; break;
                    case "3": SortingMethod = "Channel"; break;
                    case "4": SortingMethod = "Essid"; break;
                    case "5": SortingMethod = "Bssid"; break;
                }
                break;
            case "Theme":
                switch (preference.getString("Theme", "1")){
                    case "1": ThemeName = "Expert"; break;
                    case "2": ThemeName = "Ocean"; break;
                    case "3": ThemeName = "Taiwan"; break;
                }
                break;
            case "Interval":
                // Example: a stored "3" gives DelayTime 6000, so ScanTimer asks for a scan every 6
                // seconds and logs "6 seconds per scan".
                switch (preference.getString("Interval", "1")){
                    case "1": DelayTime = 4000; break;
                    case "2": DelayTime = 5000; break;
                    case "3": DelayTime = 6000; break;
                    case "4": DelayTime = 10000; break;
                }
                break;
        }
    }

    public void StartNetListener(){
        // Both actions go to one receiver, which tells them apart by intent.getAction().
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        netStateReceiver = new NetworkStateReceiver();
        // A new receiver object is made on each call, so StopNetListener must run before the next
        // call replaces the field.
        getActivity().registerReceiver(netStateReceiver, filter);
    }

    public void StopNetListener(){
        getActivity().unregisterReceiver(netStateReceiver);
    }

    /**
     * Starts the scan receiver and timer once; the registered guard makes repeated calls do nothing,
     * since registering the same receiver twice would deliver each scan result twice.
     */
    public void StartScan() {
        if (!registered){
            registered = true;
            Log.e("RegistedState", "註冊----");
            SetStatusText("Scanning");
            wifiScanReceiver = new WifiScanReceiver();
            getActivity().registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // Fills the list from current data right away, without waiting for the first scan
            // broadcast.
            new UpdateWifiData().execute();
            // A cancelled Timer cannot take new tasks, so each start needs a fresh one.
            timer = new Timer();
            // Delay 0 asks for the first scan at once and then once every DelayTime ms, on the
            // Timer's own thread.
            timer.schedule(new ScanTimer(), 0, DelayTime);
        }
    }

    /**
     * Undoes StartScan only while registered is true; unregistering a receiver that is not
     * registered throws IllegalArgumentException, so the guard matters for onPause after a
     * switch-off.
     */
    public void StopScan(){
        if (registered){
            registered = false;
            Log.e("RegistedState", "取消註冊----");
            getActivity().unregisterReceiver(wifiScanReceiver);
            // Stops future scan requests; with the receiver gone, any late scan results are
            // ignored.
            timer.cancel();
        }
    }

    /**
     * Builds a dialog for the row from its Encryption and Status: "Connected" offers Interrupt and
     * Clear, "Stored" offers Connect and Clear, and "" offers Connect; any other Status leaves
     * only Cancel.
     */
    public void Row_clicked(final int position){
        final ConnectionManager conMan = new ConnectionManager(context);
        final String Essid = wifiData.get(position).get("Essid");
        final String Encryption = wifiData.get(position).get("Encryption");
        final String Status = wifiData.get(position).get("Status");
        View auth_Dialog = LayoutInflater.from(context).inflate(R.layout.auth_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText editText= (EditText)auth_Dialog.findViewById(R.id.key);
        builder.setTitle(Essid);
        builder.setNeutralButton("Cancel",null);
        // Networks marked OPEN get no password field, and an unknown one connects with an empty
        // password.
        if (Encryption.contains("OPEN")) {
            switch (Status) {
                case "Connected":
                    builder.setPositiveButton("Interrupt", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Acts on the network id of the current connection, not on the clicked
                            // Essid.
                            wifiMan.disableNetwork(wifiMan.getConnectionInfo().getNetworkId());
                            wifiMan.saveConfiguration();
                        }
                    });
                    builder.setNegativeButton("Clear", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            wifiMan.removeNetwork(wifiMan.getConnectionInfo().getNetworkId());
                            wifiMan.saveConfiguration();
                        }
                    });
                    break;
                case "Stored":
                    builder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            conMan.ConnectToStoredWifi(Essid);
                        }
                    });
                    builder.setNegativeButton("Clear", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            conMan.ClearStoredWifi(Essid);
                            // Refreshes the rows so the forgotten network no longer shows as
                            // stored.
                            new UpdateConnState().execute();
                        }
                    });
                    break;
                case "":
                    builder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Boolean addSuccess = conMan.requestWifiConnection(Essid,"", Encryption);
                            // A false result from requestWifiConnection is shown to the user as an
                            // error dialog.
                            if (!addSuccess){
                                ShowErrorDialog();
                            }
                        }
                    });
                    break;
            }
        }
        else {
            switch (Status) {
                case "Connected":
                    builder.setPositiveButton("Interrupt", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            wifiMan.disableNetwork(wifiMan.getConnectionInfo().getNetworkId());
                            wifiMan.saveConfiguration();
                        }
                    });
                    builder.setNegativeButton("Clear", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            wifiMan.removeNetwork(wifiMan.getConnectionInfo().getNetworkId());
                            wifiMan.saveConfiguration();
                        }
                    });
                    break;
                case "Stored":
                    builder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            conMan.ConnectToStoredWifi(Essid);
                        }
                    });
                    builder.setNegativeButton("Clear", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            conMan.ClearStoredWifi(Essid);
                            new UpdateConnState().execute();
                        }
                    });
                    break;
                case "":
                    // The password field is added only for a secured network with no stored or
                    // connected status.
                    builder.setView(auth_Dialog);
                    builder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String Password = editText.getText().toString();
                            Boolean addSuccess = conMan.requestWifiConnection(Essid, Password, Encryption);
                            if (!addSuccess){
                                ShowErrorDialog();
                            }
                        }
                    });
                    break;
            }
        }
        // The dialog is shown first because AlertDialog creates its buttons only when it is shown;
        // before that getButton returns null.
        final Button positiveButton = builder.show().getButton(DialogInterface.BUTTON_POSITIVE);

        // Only a secured, unknown network starts with Connect disabled; rows with Connected or
        // Stored status keep it enabled.
        if (Encryption.contains("WPA") || Encryption.contains("WEP")){
            if (Status.equals("")){
                positiveButton.setEnabled(false);
                positiveButton.setTextColor(getResources().getColor(R.color.gray));
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Example: a WPA network enables Connect at 8 characters, so 7 leaves it
                        // gray and 8 turns it on.
                        if (Encryption.contains("WPA")){
                            if (s.length() >=8){
                                positiveButton.setEnabled(true);
                                positiveButton.setTextColor(getResources().getColor(R.color.oceanAccent));
                            }
                            else {
                                positiveButton.setEnabled(false);
                                positiveButton.setTextColor(getResources().getColor(R.color.gray));
                            }
                        }
                        // WEP needs 5 characters; when Encryption contains both WPA and WEP, this
                        // check runs last and decides the button state.
                        if (Encryption.contains("WEP")){
                            if (s.length() >=5){
                                positiveButton.setEnabled(true);
                                positiveButton.setTextColor(getResources().getColor(R.color.oceanAccent));
                            }
                            else {
                                positiveButton.setEnabled(false);
                                positiveButton.setTextColor(getResources().getColor(R.color.gray));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Shown when ConnectionManager reports that the connection request failed.
     */
    public void ShowErrorDialog(){
        AlertDialog.Builder error_dialog= new AlertDialog.Builder(getActivity());
        error_dialog.setTitle("Wifi error please connect again");
        error_dialog.setPositiveButton("BACK",null);
        error_dialog.show();
    }

    /**
     * Each scan-results broadcast starts one rebuild of the list.
     */
    private class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            new UpdateWifiData().execute();
        }
    }

    /**
     * Runs on the Timer thread and only requests a scan; the results come back through
     * WifiScanReceiver.
     */
    public class ScanTimer extends TimerTask {
        @Override
        public void run() {
            // Integer division gives whole seconds, so 4000 logs as 4.
            Log.w("Scan", DelayTime/1000+" seconds per scan------");
            wifiMan.startScan();
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context c, Intent intent) {

            int wifiState;
            SupplicantState supState;
            switch (intent.getAction()){
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    checkWifiState(wifiState);
                    break;
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    // Supplicant events are ignored until WIFI_STATE_ENABLED has set wifiEnabled.
                    if (wifiEnabled) {
                        supState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        checkSupState(supState);
                    }
                    break;
            }
        }
        private void checkWifiState(int wifiState) {
            switch (wifiState){
                case WifiManager.WIFI_STATE_ENABLED:
                    wifiEnabled = true;
                    EventBus.getDefault().post(new WifiEvent(true));
                    SetStatusText("Wifi Enabled");
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    // Transitional states clear the flag too, so only the fully enabled state lets
                    // supplicant events through.
                    wifiEnabled = false;
                    SetStatusText("Wifi Enabling...");
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    wifiEnabled = false;
                    EventBus.getDefault().post(new WifiEvent(false));
                    SetStatusText("Wifi Disabled");
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    wifiEnabled = false;
                    SetStatusText("Wifi Disabling...");
                    break;
            }
        }
        private void checkSupState(SupplicantState supState) {
            switch (supState){
                case COMPLETED:
                    // Set before UpdateConnState starts so that the task passes true to Function.
                    connected = true;
                    SetStatusText("Connected");
                    new UpdateConnState().execute();
                    // The portal check's result is only logged here.
                    CheckPortal portal = new CheckPortal(new CheckPortal.LoginCallBack() {
                        @Override
                        public void needLogin(Boolean needlogin) {
                            if (needlogin){Log.e("NeedLogin", "--------");}
                        }
                    });
                    portal.execute();
                    break;
                case DISCONNECTED:
                    connected = false;
                    SetStatusText("Disconnected");
                    // Stored state is refreshed only while the radio is on; a disconnect caused by
                    // turning it off skips this.
                    if (wifiEnabled){
                        new UpdateStoredState().execute();
                    }
                    break;
                // Other supplicant states change neither the status nor the list.
                case ASSOCIATING:
                    SetStatusText("Associating...");
                    break;
            }
        }
    }

    /**
     * Reads ThemeName, SortingMethod and connected when it runs in the background, and replaces
     * wifiData with Function's result before the UI is told to redraw.
     */
    private class UpdateWifiData extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            wifiData = new Function().setWifiData(context, wifiData, ThemeName, SortingMethod, connected);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the connection status of the rows, using the current connected flag.
     */
    private class UpdateConnState extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            wifiData = new Function().changeConn(context, wifiData, ThemeName, connected);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the stored status of the rows after a disconnect.
     */
    private class UpdateStoredState extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            wifiData = new Function().changeStored(context, wifiData, ThemeName);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The theme is passed to the adapter when it is built, so a new theme needs a new adapter and
     * a new click listener, not just a redraw.
     */
    private class UpdateTheme extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            wifiData = new Function().changeTheme(wifiData, ThemeName);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            adapter = new DolphinAdapter(context, wifiData, ThemeName);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Row_clicked(position);
                        }
                    }
            );
        }
    }

    /**
     * Reorders the rows by the current SortingMethod and then redraws.
     */
    private class UpdateSorting extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            wifiData = new Function().changeSort(wifiData, SortingMethod);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The background step is empty; the task only defers the clearing to onPostExecute on the UI
     * thread.
     */
    private class ClearListView extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Clears the list in place, on the UI thread that the adapter reads it on, so the
            // adapter's list empties too, rather than swapping in a new reference.
            wifiData.clear();
            adapter.notifyDataSetChanged();
        }
    }
}
