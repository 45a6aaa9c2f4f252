/*
 * Builds a ListAdapter over a fixed array of Items for dialog-style lists, using the platform's
 * select_dialog_item layout. Each row shows the item's toString text in text1, sized from the
 * text_size dimension. The row also gets a left icon taken from the Item's Drawable if one is set,
 * otherwise from its resource id, placed 10 dp from the text.
 */
package com.welvazo.baseilertu.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welvazo.baseilertu.R;

public class CustomAdapter {

    public static class Item {

        public String text;
        public int resourceId;
        /**
         * Starts null in the constructor. If a caller sets it, it takes precedence over
         * resourceId.
         */
        public Drawable icon;

        /**
         * resourceId is unboxed into an int, so passing null throws a NullPointerException.
         */
        public Item(String text, Integer resourceId) {
            this.text = text;
            this.resourceId = resourceId;
            this.icon = null;
        }

        /**
         * ArrayAdapter fills text1 from this value.
         */
        @Override
        public String toString() {
            return text;
        }

    }

    public static ListAdapter getAdapter(final Context context, final Item[] items) {
        ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(context, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                // getDimension already returns pixels, which is why the unit is COMPLEX_UNIT_PX.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_size));

                if (items[position].icon != null) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, null, null, null);
                } else {
                    // A resourceId of 0 means no drawable, so such a row shows no icon.
                    textView.setCompoundDrawablesWithIntrinsicBounds(items[position].resourceId, 0, 0, 0);
                }
                // Converts 10 dp to pixels, rounded to the nearest pixel: at density 2.0 it gives
                // (int)(20 + 0.5) = 20, and at 2.625 it gives (int)(26.25 + 0.5) = 26.
                int paddingPx = (int) (10 * context.getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(paddingPx);

                return view;
            }
        };
        return adapter;
    }

}
