/*
 * Shows the "more" menu as a RecyclerView of TabMore.MoreItems, each row a bordered box holding
 * the item's name and drawable. onBindViewHolder picks an edge border for the first and last rows
 * and a plain border for the rest. Clicks on a row go to an optional ClickListener with the row's
 * adapter position, and clicks are ignored until setClickListener is called.
 */
package com.welvazo.baseilertu.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.tab.TabMore;

import java.util.List;

public class MoreAdapter extends RecyclerView.Adapter<MoreAdapter.ViewHolder> {

    public TabMore.MoreId id;
    public String name;
    public Drawable image;

    List<TabMore.MoreItem> moreItems;
    Context mContext;
    private LayoutInflater mInflater;
    /**
     * Stays null until setClickListener is called, and clicks are dropped while it is null.
     */
    private ClickListener clicklistener = null;

    public MoreAdapter(Context mContext, List<TabMore.MoreItem> moreItems) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(mContext);
        this.moreItems = moreItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.gv_more, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The first row gets the top-edged border and the last row the bottom-edged one. With a
        // single row, only the first branch runs. Other rows get the layout's plain border back,
        // as a recycled holder may still carry an edge one.
        if (position == 0) {
            holder.wrapper.setBackgroundResource(R.drawable.border_tl_t_tr_r_b_l);
        } else if (position == getItemCount() - 1)
            holder.wrapper.setBackgroundResource(R.drawable.border_r_br_b_bl_l);
        else
            holder.wrapper.setBackgroundResource(R.drawable.border_row);

        // Name and image are set on every bind, replacing whatever a recycled holder showed.
        holder.textView.setText(moreItems.get(position).getName());
        holder.image.setImageDrawable(moreItems.get(position).getImage());
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return moreItems != null ? moreItems.size() : 0;
    }

    public void setClickListener(ClickListener clicklistener) {
        this.clicklistener = clicklistener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView image;
        TextView textView;
        LinearLayout wrapper;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.more_image);
            textView = (TextView) itemView.findViewById(R.id.more_title);
            wrapper = (LinearLayout) itemView.findViewById(R.id.more_wrapper);
            // The whole row reacts to clicks, not just the image or the title.
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            if (clicklistener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while an update is pending,
                // and it is passed to the listener unchanged.
                clicklistener.itemClicked(view, getAdapterPosition());
            }
        }
    }

    /**
     * Receives the clicked row's view and adapter position.
     */
    public interface ClickListener {
        public void itemClicked(View view, int position);
    }
}
