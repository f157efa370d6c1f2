/*
 * Feeds the navigation drawer's RecyclerView with two kinds of rows from one list of
 * NavigationItem: appliance-group rows (view type 1, for items marked expandable) and menu-option
 * rows (view type 0). Both holders forward taps to one OnItemClickListener with the row's adapter
 * position, and the caller then edits the list through insertItem, addItem, removeItem and
 * setItems, each posting the matching RecyclerView notification. The expanded flag is set from
 * outside and only changes the arrow drawn on the selected group row. The list passed in is kept
 * as is, not copied, so add, insert and remove need it to be mutable.
 */
package com.ge.haierapp.applianceUi.navigation;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ge.haierapp.R;

import java.util.Collections;
import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnItemClickListener listener;
    /**
     * Read in onBindViewHolder for the selected group row: true draws the expand-less arrow, false
     * the expand-more arrow.
     */
    public boolean expanded = false;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private Context context;
    private LayoutInflater inflater;
    List<NavigationItem> items = Collections.emptyList();
    private String tag = NavigationDrawerAdapter.class.getSimpleName();

    public NavigationDrawerAdapter(Context context, List<NavigationItem> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        items = data;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Maps the item's expandable flag to the view type checked in onCreateViewHolder: 1 for a
        // group row, 0 for an option row.
        return items.get(position).expandable? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == 1) {
            View view = inflater.inflate(R.layout.adapter_navigation_drawer_appliance, parent, false);
            holder = new ApplianceViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.adapter_navigation_drawer_menu, parent, false);
            holder = new MenuViewHolder(view);
        }
        return holder;
    }

    /**
     * index may equal the current size to append; the notification follows the list change so
     * RecyclerView finds the new row at index.
     */
    public void insertItem(int index, NavigationItem item) {
        items.add(index, item);
        notifyItemInserted(index);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder class follows the view type, so the item here has a group when the holder is
        // ApplianceViewHolder and an option otherwise.
        if (holder instanceof ApplianceViewHolder) {
            ApplianceViewHolder applianceHolder = (ApplianceViewHolder) holder;
            NavigationItem item = items.get(position);
            applianceHolder.title.setText(item.group.getName());
            // Only the selected group shows an arrow; other group rows hide it with GONE, so it
            // takes no layout space.
            if (item.selected) {
                applianceHolder.arrow.setVisibility(View.VISIBLE);
                if (expanded) {
                    applianceHolder.arrow.setImageResource(R.drawable.ic_expand_less_black_48dp);
                } else {
                    applianceHolder.arrow.setImageResource(R.drawable.ic_expand_more_black_48dp);
                }
            } else {
                applianceHolder.arrow.setVisibility(View.GONE);
            }

        } else {
            MenuViewHolder menuHolder = (MenuViewHolder) holder;
            NavigationItem item = items.get(position);
            menuHolder.title.setText(item.option.getLabel());
            // Both branches set background and text color, because a recycled holder keeps the
            // colors of the row it showed before.
            if (item.selected) {
                menuHolder.title.setBackgroundColor(context.getResources().getColor(R.color.colorNavigationSelected));
                menuHolder.title.setTextColor(Color.WHITE);
            } else {
                menuHolder.title.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                menuHolder.title.setTextColor(context.getResources().getColor(R.color.colorKitchenText));
            }
        }
    }

    class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View rootItem;
        public TextView title;

        public MenuViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.rootItem = (View) itemView.findViewById(R.id.rootItem);
            this.title = (TextView) itemView.findViewById(R.id.listText);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION while an update is pending; the
            // fragment's onItemClick ignores that value.
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    class ApplianceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public ImageView arrow;

        public ApplianceViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.title = (TextView) itemView.findViewById(R.id.listText);
            this.arrow = (ImageView) itemView.findViewById(R.id.ic_arrow);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        listener = onItemClickListener;
    }

    public void addItem(NavigationItem item) {
        items.add(item);
        // The new row sits at the last index, which is size minus one after the add.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Replaces the list reference and redraws every row; later add, insert and remove calls work
     * on this new list.
     */
    public void setItems(List<NavigationItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public NavigationItem getItem(int index) {
        // Returns null for an out-of-range index instead of throwing; the fragment relies on this
        // when it checks lastSelectedPosition.
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    /**
     * Rows after index shift down by one, so removing index 1 again and again empties everything
     * after row 0, as the fragment does when it expands the list.
     */
    public void removeItem(int index) {
        items.remove(index);
        notifyItemRemoved(index);
    }
}
