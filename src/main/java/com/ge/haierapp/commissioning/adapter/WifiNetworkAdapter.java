/*
 * Lists Wi-Fi networks as rows with the SSID as the label and a checkbox that reflects each
 * network's selected flag. Each inflated row keeps a ViewHolder in its tag so recycled rows skip
 * the view lookups. Every bind rewrites the label, the checkbox state and the checkbox tag from
 * the item at that position, so nothing carries over from the row's previous item.
 */
package com.ge.haierapp.commissioning.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ge.commonframework.dataModel.WifiNetworkInfo;
import com.ge.haierapp.R;

import java.util.ArrayList;

public class WifiNetworkAdapter extends ArrayAdapter<WifiNetworkInfo> {

    private ArrayList<WifiNetworkInfo> items = null;
    private Activity activity = null;

    public WifiNetworkAdapter(Activity context, ArrayList<WifiNetworkInfo> items) {
        super(context, R.layout.adapter_selectable_item_networklist, items);
        this.activity = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            v = inflater.inflate(R.layout.adapter_selectable_item_networklist, null);
            ViewHolder holder = new ViewHolder();
            holder.labelView = (TextView) v.findViewById(R.id.label);
            holder.selectBox = (CheckBox) v.findViewById(R.id.selected);
            holder.infoView = (ImageView) v.findViewById(R.id.info);
            v.setTag(holder);

            // and share the holder with the extra fields which have other IDs...
            v.setTag(R.id.label, holder.labelView);
            // Label and checkbox are also kept as keyed tags under their own view IDs, separate
            // from the holder in the plain tag.
            v.setTag(R.id.selected, holder.selectBox);
        } else {
            v = convertView;
        }
        ViewHolder holder = (ViewHolder) v.getTag();

        // The checkbox carries its row position as its tag. This is rewritten on every bind, so a
        // recycled checkbox holds the position of the item it now shows, not the old one.
        holder.selectBox.setTag(position);
        holder.labelView.setText(items.get(position).getSsid());
        // Checked state comes from the item, not the view, so a recycled row does not keep the
        // previous item's tick.
        holder.selectBox.setChecked(items.get(position).isSelected());
        Typeface fontFamily = Typeface.createFromAsset(activity.getAssets(),
                "fonts/AvenirNext-Regular.ttf");
        holder.labelView.setTypeface(fontFamily);
        return v;
    }

    private class ViewHolder {
        protected TextView labelView;
        protected CheckBox selectBox;
        /**
         * Looked up but never changed in getView, so it keeps the visibility set in the layout.
         */
        protected ImageView infoView;
    }
}
