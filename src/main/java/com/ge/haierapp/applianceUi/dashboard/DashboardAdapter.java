/*
 * Feeds a list of DashboardItem objects to a RecyclerView as appliance cards. onCreateViewHolder
 * wraps a newly built card view in a CardViewHolder, choosing the card class from the view type.
 * onBindViewHolder hands the item at that position to the card through setData and installs a
 * click handler that reports to the registered OnCardClickListener. setItems swaps the whole list
 * and forces a full redraw.
 */
package com.ge.haierapp.applianceUi.dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ge.haierapp.applianceUi.dashboard.model.DashboardItem;
import com.ge.haierapp.applianceUi.dashboard.cardview.BaseApplianceCardView;
import com.ge.haierapp.applianceUi.dashboard.cardview.ClassicHorizontalCardView;
import com.ge.haierapp.applianceUi.dashboard.cardview.ClassicVerticalCardView;
import com.ge.haierapp.applianceUi.dashboard.cardview.ModernVerticalCardView;

import java.util.ArrayList;

/**
 * {@link android.support.v7.widget.RecyclerView.Adapter} implementation that encapsulates and organizes
 * appliance data into cards and displays it on a {@link android.support.v7.widget.RecyclerView}.
 *
 * Handling of card UI and options are handled by {@link com.ge.haierapp.applianceUi.dashboard.cardview.BaseApplianceCardView}
 * and it's subclasses.
 */

public class DashboardAdapter extends RecyclerView.Adapter {
    private ArrayList<DashboardItem> items = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private OnCardClickListener listener;

    public DashboardAdapter(Context ctx) {
        this.context = ctx;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 2, so createCardViewHolder falls through to its default
        // branch and every card is a ModernVerticalCardView.
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns holders built by
        // createCardViewHolder.
        CardViewHolder card = (CardViewHolder) holder;
        bindCard(card, position);
    }

    public void setOnCardClickListener(OnCardClickListener listener) {
        this.listener = listener;
    }

    public void bindCard(CardViewHolder holder, int position) {
        final DashboardItem item = items.get(position);
        BaseApplianceCardView card = holder.getCardView();
        card.setData(item);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener and the position are both read when the click happens, not at bind
                // time. A listener set later still fires, and the position follows moves;
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the item has been
                // removed since.
                if (listener != null) listener.onCardClick(view, holder.getAdapterPosition());
            }
        });
    }

    /**
     * The adapter keeps the passed list itself, not a copy. A null list throws at the next
     * getItemCount.
     */
    public void setItems(ArrayList<DashboardItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public CardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        BaseApplianceCardView cardView;

        // Type 0 gives the horizontal classic card, 1 the vertical classic card, and any other
        // value the modern vertical card; each is built with null attributes.
        switch (viewType) {
            case 0:
                cardView = new ClassicHorizontalCardView(context, null);
                break;
            case 1:
                cardView = new ClassicVerticalCardView(context, null);
                break;
            default:
                cardView = new ModernVerticalCardView(context, null);
        }

        return new CardViewHolder(cardView);
    }

    public DashboardItem getItem(int position) {
        return items.get(position);
    }

    class CardViewHolder extends RecyclerView.ViewHolder {

        private final BaseApplianceCardView cardView;

        public CardViewHolder(View itemView) {
            super(itemView);
            // The cast requires itemView to be a BaseApplianceCardView, which createCardViewHolder
            // always passes.
            cardView = (BaseApplianceCardView) itemView;
        }

        public BaseApplianceCardView getCardView() {
            return cardView;
        }
    }


    public interface OnCardClickListener {
        void onCardClick(View card, int position);
    }
}
