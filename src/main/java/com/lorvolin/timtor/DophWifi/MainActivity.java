/*
 * Hosts a two-tab pager (Scan and Setting) under a toolbar that holds a Wi-Fi toggle and a
 * pause/scan menu item, and exchanges events with the scan fragment over the default EventBus.
 * User actions post SwitchEvent and IconEvent, and the fragment's WifiEvent and StatusTextEvent
 * come back to update the toggle, the menu item and the status text. The activity registers on the
 * bus in onResume and unregisters in onPause, so it receives events only while resumed. Each
 * resume also copies a bundled database asset into the app's databases directory until a stored
 * flag records a finished copy. After each use, short-lived threads disable the toggle and the
 * menu item for one second.
 */
package com.lorvolin.timtor.DophWifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity {

    /**
     * Last known Wi-Fi state. Init_WifiSwitch first reads it from WifiManager, and each WifiEvent
     * replaces it. onTabSelected unboxes it, so it must be non-null by the time a tab is selected.
     */
    private Boolean wifiEnabled;
    /**
     * Stays null until onCreateOptionsMenu runs, which can come after onCreate. The
     * Init_WifiSwitch and WifiEvent branches check for null, but the pager and tab listeners use
     * it directly.
     */
    private MenuItem controlItem;
    private ToggleButton wifiSwitch;
    private TextView statusText;

    /**
     * Posted whenever the toggle changes state, carrying the new checked value.
     */
    public class SwitchEvent{
        private Boolean isChecked;

        public SwitchEvent(Boolean isChecked){
            this.isChecked = isChecked;
        }
        public Boolean getIsChecked(){
            return isChecked;
        }
    }

    /**
     * Posted when the control item is tapped. True means scanning resumes and false means it
     * pauses.
     */
    public class IconEvent{
        private Boolean isScan;

        public IconEvent(Boolean isScan){
            this.isScan = isScan;
        }
        public Boolean getIsScan(){
            return isScan;
        }
    }

    /**
     * Mirrors the Wi-Fi state the fragment reports. On true it checks the toggle and shows the
     * control item reset to Pause; on false it unchecks the toggle and hides the item. If the
     * checked state actually changes, setChecked fires the toggle's listener, which posts a
     * SwitchEvent back and locks the toggle for a second.
     */
    @Subscribe
    public void onEvent(Scan_fragment.WifiEvent event){

        wifiEnabled = event.getWifienabled();


        // The comparison unboxes the Boolean, so the event must carry a non-null state.
        if (wifiEnabled==true){
            wifiSwitch.setChecked(true);

            if(controlItem!=null) {
                controlItem.setVisible(true);
                controlItem.setIcon(R.drawable.ic_pause_white_36dp);
                controlItem.setTitle("Pause");

            }

        }else if (wifiEnabled==false){
            wifiSwitch.setChecked(false);

            if(controlItem!=null) {
                controlItem.setVisible(false);
            }

        }
    }


    @Subscribe
    public void onEvent(Scan_fragment.StatusTextEvent event){
        statusText.setText(event.getStatusText());
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // statusText is looked up before Init_WifiSwitch, which writes the initial Wi-Fi state
        // into it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusText = (TextView)findViewById(R.id.wifistatus);
        Init_ToolBar();
        Init_Viewpager();
        Init_WifiSwitch();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences preferences = getSharedPreferences("database",Context.MODE_PRIVATE);
        // The flag defaults to true, so a fresh install copies the database on its first resume.
        Boolean firstRun = preferences.getBoolean("firstRun",true);
        FirstRunForDB(firstRun);

        // Registering here and unregistering in onPause keeps deliveries to the resumed period.
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.toolbar, menu );

        // The kept reference lets event handlers and tab listeners change the item later. Its
        // title doubles as its state in onOptionsItemSelected.
        controlItem = menu.findItem(R.id.Control);

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);

    }


    /**
     * Hides the app title and wires the toggle so that each change posts a SwitchEvent and then
     * blocks further taps for 1000 ms.
     */
    private void Init_ToolBar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);//not show app name

        final ToggleButton wifiSwitch = (ToggleButton) findViewById(R.id.wifiswitch);
        wifiSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if(isChecked==true){

                            EventBus.getDefault().post(new SwitchEvent(true));
                        }else{

                            EventBus.getDefault().post(new SwitchEvent(false));
                        }

                        new LockToggle(wifiSwitch,1000).start();



                    }
                }
        );
    }

    /**
     * The Control item's title serves as its state. For example, tapping while it reads "Pause"
     * changes it to "Scan" with a play icon, posts IconEvent(false) and shows "Scanning Paused";
     * the next tap reverses all of that. Any other title changes nothing, but the item is still
     * locked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            case R.id.Control:

                switch (item.getTitle().toString())
                {
                    case "Pause":
                        item.setTitle("Scan");
                        item.setIcon(R.drawable.ic_play_arrow_white_36dp);
                        EventBus.getDefault().post(new IconEvent(false));
                        statusText.setText("Scanning Paused");
                        break;

                    case "Scan":
                        item.setTitle("Pause");
                        item.setIcon(R.drawable.ic_pause_white_36dp);
                        EventBus.getDefault().post(new IconEvent(true));
                        statusText.setText("Scanning...");
                        break;
                }

                // Locks the item for 1000 ms after every tap, whatever the title was.
                new LockItem(item,1000).start();

                break;

        }
        return true;
    }

    /**
     * Background thread that disables a menu item, sleeps the given number of milliseconds, then
     * re-enables it. Both changes go through runOnUiThread because views must be changed on the UI
     * thread. If the thread is interrupted, the item is re-enabled early.
     */
    private class LockItem extends Thread{

        private MenuItem item;
        private int time;

        public LockItem(MenuItem item,int time){

            this.item = item;
            this.time = time;

        }


        @Override
        public void run() {

            runOnUiThread(new DisableItem());


            try {
                sleep(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            runOnUiThread(new EnableItem());


        }

        private class DisableItem implements Runnable{

            @Override
            public void run() {

                item.setEnabled(false);

            }
        }

        private class EnableItem implements Runnable{

            @Override
            public void run() {

                item.setEnabled(true);
            }
        }
    }



    /**
     * Same disable–sleep–enable pattern as LockItem, applied to the Wi-Fi toggle.
     */
    private class LockToggle extends Thread{

        private ToggleButton button;
        private int time;

        public LockToggle(ToggleButton button,int time){

            this.button = button;
            this.time = time;

        }


        @Override
        public void run() {

            runOnUiThread(new DisableItem());


            try {
                sleep(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            runOnUiThread(new EnableItem());


        }

        private class DisableItem implements Runnable{

            @Override
            public void run() {

                button.setEnabled(false);
            }
        }

        private class EnableItem implements Runnable{

            @Override
            public void run() {

                button.setEnabled(true);
            }
        }
    }





    /**
     * Builds the Scan and Setting tabs, gives the adapter a tab count of 2, and keeps the pager
     * and tabs in step in both directions.
     */
    private void Init_Viewpager(){


        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab);

        tabLayout.addTab(tabLayout.newTab().setText("Scan"));
        tabLayout.addTab(tabLayout.newTab().setText("Setting"));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        final PagerAdapter adapter = new PagerAdapter
                (getFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);

        // The base listener moves the tab indicator as pages scroll. The override additionally
        // disables the toggle and the control item while a drag or settle is in progress and
        // re-enables them once the pager is idle.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout){

            @Override
            public void onPageScrollStateChanged(int state) {

                ToggleButton wifiSwitch = (ToggleButton) findViewById(R.id.wifiswitch);

                switch (state){

                    case ViewPager.SCROLL_STATE_IDLE:
                        wifiSwitch.setEnabled(true);
                        controlItem.setEnabled(true);
                        break;

                    case ViewPager.SCROLL_STATE_DRAGGING:
                    case ViewPager.SCROLL_STATE_SETTLING:
                        wifiSwitch.setEnabled(false);
                        controlItem.setEnabled(false);
                        break;
                }



            }
        });

        // Selecting a tab moves the pager to it. Only position 0 (Scan) has a case: the status
        // text and toggle reappear, and the control item shows only while Wi-Fi is on. Selecting
        // Setting changes nothing here.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                ToggleButton wifiSwitch = (ToggleButton)findViewById(R.id.wifiswitch);
                TextView wifiStatus = (TextView)findViewById(R.id.wifistatus);

                switch (tab.getPosition())
                {
                    case 0:
                        wifiStatus.setVisibility(View.VISIBLE);
                        wifiSwitch.setVisibility(View.VISIBLE);
                        if (wifiEnabled){
                            controlItem.setVisible(true);
                        }
                        break;

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                ToggleButton wifiSwitch = (ToggleButton)findViewById(R.id.wifiswitch);
                TextView wifiStatus = (TextView)findViewById(R.id.wifistatus);

                switch (tab.getPosition())
                {
                    case 0:
                        // Leaving the Scan tab hides its controls. INVISIBLE keeps their space in
                        // the layout, so the toolbar does not shift.
                        wifiStatus.setVisibility(View.INVISIBLE);
                        wifiSwitch.setVisibility(View.INVISIBLE);
                        controlItem.setVisible(false);
                        break;

                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }


    /**
     * Reads the current Wi-Fi state from the system service into wifiEnabled and the status text.
     * The menu-item updates run only if the options menu has already been created.
     */
    private void Init_WifiSwitch(){

        wifiSwitch = (ToggleButton)findViewById(R.id.wifiswitch);
        WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiEnabled = wifiMan.isWifiEnabled();

        if (wifiEnabled){
            statusText.setText("Wifi Enabled");

            if(controlItem!=null) {
                controlItem.setVisible(true);
                controlItem.setIcon(R.drawable.ic_pause_white_36dp);
                controlItem.setTitle("Pause");

            }

        }else{
            statusText.setText("Wifi Disabled");

            if(controlItem!=null) {
                controlItem.setVisible(false);
            }

        }
    }

    /**
     * Copies the Dolphin.db asset to databases/Dolphin.db under the app's data directory. The
     * firstRun flag is cleared only after the whole copy succeeds.
     */
    private void FirstRunForDB(Boolean firstRun){

        if (firstRun){

            String target = getApplicationInfo().dataDir+"/databases/Dolphin.db";

            try {

                InputStream in = getAssets().open("Dolphin.db");
                // On a new install nothing has made databases/ yet.
                new File(target).getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);

                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at the end of the stream, which ends the loop. For example, a
                // 2500-byte asset is written as 1024, 1024 and 452 bytes.
                while ((length=in.read(buffer))>0) {
                    out.write(buffer, 0, length);
                }
                in.close();
                out.flush();
                out.close();
                // apply() saves the flag asynchronously, so later resumes skip the copy.
                getSharedPreferences("database",Context.MODE_PRIVATE).edit().putBoolean("firstRun",false).apply();

            }catch (IOException e){
                e.printStackTrace();
                // No partial copy is left to open; firstRun stays true, so the next resume copies
                // again.
                new File(target).delete();
            }
        }

    }


}
