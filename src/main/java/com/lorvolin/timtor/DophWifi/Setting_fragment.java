/*
 * Serves a settings screen that loads its preferences from XML, uses an ad banner layout as its
 * view, and shows each list preference's chosen entry in brackets as its summary. Tapping the
 * database item asks for confirmation, then opens a non-cancelable horizontal progress dialog and
 * starts DBUpdateService. The service's progress, indeterminate and status events arrive on the
 * default EventBus and drive that dialog. Each shared-preference change refreshes the matching
 * summary and is re-posted on the bus as a PreferenceEvent.
 */
package com.lorvolin.timtor.DophWifi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class Setting_fragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    ListPreference SortPreferences, IntervalPreferences, ThemePreferences;
    PreferenceScreen DatabasePreferences;
    SharedPreferences Preferences;
    /**
     * Created only when the user confirms the database update, so the event handlers below rely on
     * an update having been started from this fragment.
     */
    ProgressDialog Dialog;

    @Subscribe
    public void onEvent(DBUpdateService.ProgressEvent event) {
        // Any value other than exactly 100 moves the bar, so 40 shows 40 of the max of 100. A
        // value of 100 never updates the bar and closes the dialog instead.
        if(event.getProgress()!=100){
            Dialog.setProgress(event.getProgress());
        }else{
            Dialog.dismiss();
        }
    }

    @Subscribe
    public void onEvent(DBUpdateService.IndeterminedEvent event){
        Dialog.setIndeterminate(event.getIndetermined());
    }

    @Subscribe
    public void onEvent(DBUpdateService.StatusEvent event){
        Dialog.setMessage(event.getStatus());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned layout becomes the fragment's whole view, in place of the default
        // preference list view.
        View v = inflater.inflate(R.layout.admob, container, false);
        AdView adView = (AdView) v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes first, so update events can reach the handlers from creation until
        // the unregister in onDestroy.
        EventBus.getDefault().register(this);
        addPreferencesFromResource(R.xml.preference);
        Preferences = getPreferenceManager().getSharedPreferences();
        // From here on, onSharedPreferenceChanged runs for later edits, including the writes that
        // UpdatePreference makes.
        Preferences.registerOnSharedPreferenceChangeListener(this);

        SortPreferences = (ListPreference)findPreference("Sorting");
        SortPreferences.setNegativeButtonText("Back");
        IntervalPreferences = (ListPreference)findPreference("Interval");
        IntervalPreferences.setNegativeButtonText("BACK");
        ThemePreferences = (ListPreference) findPreference("Theme");
        ThemePreferences.setNegativeButtonText("BACK");
        DatabasePreferences = (PreferenceScreen)findPreference("Database");
        DatabasePreferences.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("It will spend few seconds.\nPlease keep your Internet avaliable while updating.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //프로그레스바
                        Dialog = new ProgressDialog(getActivity());
                        Dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        Dialog.setCancelable(false);
                        Dialog.setMessage("");
                        Dialog.setMax(100);
                        Dialog.show();
                        // Start Service.
                        getActivity().startService(new Intent(getActivity(), DBUpdateService.class));
                    }
                });
                builder.setNegativeButton("Cancel",null);
                builder.show();
                // Returning false leaves the click unconsumed, so the default PreferenceScreen
                // handling still runs after the confirmation dialog is shown.
                return false;
            }
        });

        // These calls fill each summary for the first display and also write each current value
        // back under its key.
        UpdatePreference("Sorting");
        UpdatePreference("Interval");
        UpdatePreference("Theme");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        UpdatePreference(key);
        // Posted after the summary refresh and carrying the changed key. Keys other than the three
        // lists skip the switch but are still posted.
        EventBus.getDefault().post(new PreferenceEvent(key));
    }

    public class PreferenceEvent{
        /**
         * Holds the preference key that changed, as passed to onSharedPreferenceChanged.
         */
        private String which;

        public PreferenceEvent(String which){
            this.which = which;
        }

        public String getWhich(){
            return which;
        }
    }

    public void UpdatePreference(String key){
        // Keys that match no case leave both the summaries and the stored values untouched.
        switch(key){
            case "Sorting":
                CharSequence Sorting = SortPreferences.getEntry();
                // For example, an entry labelled Name gives the summary "[ Name ]". With no value
                // selected, getEntry returns null and the summary reads "[ null ]".
                SortPreferences.setSummary("[ "+Sorting+" ]");
                String sortingValue = SortPreferences.getValue();
                Preferences.edit().putString("Sorting",sortingValue).apply();
                break;
            case "Interval":
                CharSequence Interval = IntervalPreferences.getEntry();
                IntervalPreferences.setSummary("[ "+Interval+" ]");
                String intervalValue = IntervalPreferences.getValue();
                Preferences.edit().putString("Interval",intervalValue).apply();
                break;
            case "Theme":
                CharSequence Theme = ThemePreferences.getEntry();
                ThemePreferences.setSummary("[ "+Theme+" ]");
                String themeValue = ThemePreferences.getValue();
                Preferences.edit().putString("Theme",themeValue).apply();
                break;
        }
    }
}
