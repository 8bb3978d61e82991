/*
 * Binds a list of per-network string maps to list rows whose layout depends on the theme name
 * given at construction. getView inflates the row and caches a Holder of its views on first use,
 * then fills it from the map keys that Function writes. The "Expert" theme gets text fields only;
 * every other theme gets the name and vendor text plus two images, whose resource ids are stored
 * as decimal text. The list is held by reference, not copied, so changes made to it reach the rows
 * drawn afterwards.
 */
package com.lorvolin.timtor.DophWifi;

import android.content.Context;
import android.support.percent.PercentRelativeLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class DolphinAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> arrayList;
    /**
     * The theme is fixed for the adapter's life, so every recycled view was built for the same
     * theme and its tag is a Holder of the matching kind.
     */
    private String ThemeName;

    public DolphinAdapter(Context c, ArrayList<HashMap<String, String>> arrayList, String ThemeName) {
        inflater = LayoutInflater.from(c);
        this.arrayList = arrayList;
        this.ThemeName = ThemeName;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed through getItem; the adapter reads arrayList directly in getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if(convertView == null) {
            // The themed row is inflated first and replaced for "Expert"; "Ocean" keeps it but
            // shrinks the signal image to 65% of its parent's height.
            convertView = inflater.inflate(R.layout.theme_scan_list_row, parent, false);
            switch (ThemeName) {
                case "Expert":
                    convertView = inflater.inflate(R.layout.expert_scan_list_row, parent, false);
                    break;
                case "Ocean":
                    ImageView powerImage = (ImageView) convertView.findViewById(R.id.powerImage);
                    PercentRelativeLayout.LayoutParams param = (PercentRelativeLayout.LayoutParams)powerImage.getLayoutParams();
                    param.getPercentLayoutInfo().heightPercent = 0.65f;

                    powerImage.requestLayout();
                    break;
            }

            // Expert rows hold seven text views, and all others hold the name and vendor text plus
            // the power and status images, so the two fill branches below must use the same split.
            switch (ThemeName) {
                case "Expert":
                    holder = new Holder();
                    holder.Essid = (TextView) convertView.findViewById(R.id.essid);
                    holder.Bssid = (TextView) convertView.findViewById(R.id.bssid);
                    holder.Manufacture = (TextView) convertView.findViewById(R.id.manufacture);
                    holder.Status = (TextView) convertView.findViewById(R.id.status);
                    holder.Channel = (TextView) convertView.findViewById(R.id.frequency);
                    holder.Level = (TextView) convertView.findViewById(R.id.level);
                    holder.Encryption = (TextView) convertView.findViewById(R.id.encrypt);
                    convertView.setTag(holder);
                    break;
                default:
                    holder = new Holder();
                    holder.Essid = (TextView) convertView.findViewById(R.id.essid);
                    holder.Manufacture = (TextView) convertView.findViewById(R.id.manufacture);
                    holder.PowerImage = (ImageView) convertView.findViewById(R.id.powerImage);
                    holder.StatusImage = (ImageView) convertView.findViewById(R.id.statusImage);
                    convertView.setTag(holder);
                    break;
            }
        } else {
            // For a reused view, the Holder was stored as its tag when the view was first
            // inflated.
            holder = (Holder) convertView.getTag();
        }

        // Guards a position beyond the current list by returning the view without new data.
        if(arrayList.size() <= position || arrayList.size() == 0 ) {
            return convertView;
        }

        switch (ThemeName) {
            case "Expert":
                holder.Essid.setText(arrayList.get(position).get("Essid"));
                holder.Bssid.setText(arrayList.get(position).get("Bssid"));
                holder.Manufacture.setText(arrayList.get(position).get("Manufacture"));
                holder.Status.setText(arrayList.get(position).get("Status"));
                holder.Channel.setText(arrayList.get(position).get("Channel"));
                holder.Level.setText(arrayList.get(position).get("Power"));
                holder.Encryption.setText(arrayList.get(position).get("Encryption"));
                break;
            default:
                holder.Essid.setText(arrayList.get(position).get("Essid"));
                holder.Manufacture.setText(arrayList.get(position).get("Manufacture"));
                // PowerImage and StatusImage hold drawable ids as decimal strings, which are
                // parsed back to int here.
                holder.PowerImage.setImageResource(Integer.parseInt(arrayList.get(position).get("PowerImage")));
                holder.StatusImage.setImageResource(Integer.parseInt(arrayList.get(position).get("StatusImage")));
                break;
        }
        return convertView;
    }

    private class Holder {
        TextView Essid,Bssid,Encryption,Manufacture;
        TextView Status, Channel, Level;
        ImageView PowerImage,StatusImage;
    }
}
