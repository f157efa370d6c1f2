/*
 * Renders each appliance type in a list as one row of a selectable-item layout, with the value's
 * toString() as the label. Each freshly inflated row stores a ViewHolder as its tag. Recycled rows
 * reuse that holder, so the view lookups run once per row view rather than once per bind.
 */
package com.ge.haierapp.commissioning.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.commissioning.CommissioningSelectApplianceActivity;

import java.util.ArrayList;

public class SelectApplianceAdapter extends ArrayAdapter<CommissioningSelectApplianceActivity.ApplianceType> {

    /**
     * Kept so getView can read the item at each position directly.
     */
    private ArrayList<CommissioningSelectApplianceActivity.ApplianceType> items = null;
    private Activity activity = null;

    public SelectApplianceAdapter(Activity context, ArrayList<CommissioningSelectApplianceActivity.ApplianceType> items) {
        super(context, R.layout.adapter_selectable_item, items);
        this.activity = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated with no parent, so the row gets no layout params from the list at inflation
            // time.
            v = inflater.inflate(R.layout.adapter_selectable_item, null);
            ViewHolder holder = new ViewHolder();
            holder.labelView = (TextView) v.findViewById(R.id.label);
            holder.infoView = (ImageView) v.findViewById(R.id.info);
            v.setTag(holder);

            // and share the holder with the extra fields which have other IDs...
            v.setTag(R.id.label, holder.labelView);
        } else {
            v = convertView;
        }
        ViewHolder holder = (ViewHolder) v.getTag();

        // The info icon is hidden on every bind, including recycled rows, so no row in this list
        // shows it.
        holder.infoView.setVisibility(View.GONE);

        holder.labelView.setText(items.get(position).toString());
        // A Typeface is loaded from the app's assets on each call and then applied to the label.
        Typeface fontFamily = Typeface.createFromAsset(activity.getAssets(),
                "fonts/AvenirNext-Regular.ttf");
        holder.labelView.setTypeface(fontFamily);
        return v;
    }

    private class ViewHolder {
        protected TextView labelView;
        protected ImageView infoView;
    }
}
