/*
 * Shows a RecyclerView of language codes next to a parallel list of Boolean selection flags that
 * share the same indexes. Binding sets each row's code, a flag image only for "TH", and a
 * background color chosen by the row's flag. A click sets only the clicked row's flag to true and
 * stores its code in Constants.Device_Languages. Both lists are held by reference, so the caller's
 * own lists record the selection. data must be at least as long as dataset.
 */
package com.welvazo.baseilertu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.Constants;

import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

    /**
     * Language codes, one per row, with the entry at the same index in data saying whether that
     * row is selected.
     */
    List<String> dataset;
    List<Boolean> data;

    LayoutInflater mInflater;
    Context mContext;

    public LanguageAdapter(Context mContext, List<String> dataset, List<Boolean> data) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(mContext);
        this.dataset = dataset;
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_language, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The "TH" entry shows the Thai flag. Other codes show their code and no image, so a
        // recycled holder keeps nothing from its previous row.
        if (dataset.get(position).equals("TH")) {
            holder.text.setText(dataset.get(position));
            holder.imageLanguage.setImageResource(R.drawable.ic_thai);
        } else {
            holder.text.setText(dataset.get(position));
            holder.imageLanguage.setImageDrawable(null);
        }

        // Colors the row and its picture area with one color when the row is selected and another
        // when it is not, so recycled rows always get reset.
        if (data.get(position)){
            holder.layout.setBackgroundColor(Color.parseColor("#E54C45"));
            holder.pic.setBackgroundColor(Color.parseColor("#E54C45"));
        } else {
            holder.layout.setBackgroundColor(Color.parseColor("#F4F4F4"));
            holder.pic.setBackgroundColor(Color.parseColor("#F4F4F4"));
        }

        // A new listener is attached on every bind. It uses the position passed at click time, not
        // the bound position.
        holder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int pos) {
                // Leaves exactly one flag true. With three rows and a click on row 1, data becomes
                // [false, true, false] and Device_Languages becomes dataset.get(1).
                for (int i = 0; i < getItemCount(); i++) {
                    if (i == pos) {
                        data.set(pos, true);
                        Constants.Device_Languages = dataset.get(pos);
                    }else {
                        data.set(i, false);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null dataset gives an empty list instead of throwing.
        return dataset != null ? dataset.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView text;
        ImageView check,imageLanguage;
        LinearLayout pic,layout;
        private ItemClickListener clickListener;

        public ViewHolder(View itemView) {
            super(itemView);
            // The whole row is the click target.
            itemView.setOnClickListener(this);
            layout = (LinearLayout) itemView.findViewById(R.id.ChooseTh);
            pic = (LinearLayout) itemView.findViewById(R.id.pic_language);
            text = (TextView) itemView.findViewById(R.id.chooseLanguage);
            imageLanguage = (ImageView) itemView.findViewById(R.id.image_language);
            check = (ImageView) itemView.findViewById(R.id.check);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        /**
         * Asks for all rows to be rebound, then passes this row's layout position to the listener
         * attached in onBindViewHolder, which always runs before a row is shown and can be
         * clicked.
         */
        @Override
        public void onClick(View view) {
            notifyDataSetChanged();
            clickListener.onClick(view, getLayoutPosition());
        }
    }

    /**
     * Receives the clicked view and the row position.
     */
    public interface ItemClickListener {
        void onClick(View view, int pos);
    }
}
