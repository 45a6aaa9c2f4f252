/*
 * Shows conversations as ListView rows, each with an image, a name, a new-message badge, the last
 * message and the time it was received. getView reuses row views through a ViewHolder kept in each
 * view's tag, so the layout lookups run only when a row is first inflated. The adapter keeps the
 * caller's list itself, not a copy, and switchItems swaps in a new list and asks the view to
 * redraw. Received times are parsed as GMT timestamps with milliseconds and shown as hours and
 * minutes in the device's default time zone.
 */
package com.welvazo.baseilertu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.Conversation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ConversationsAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * The constructor replaces this empty list with the caller's own list, so later edits to that
     * list show only after a notifyDataSetChanged.
     */
    private List<Conversation> items = new ArrayList<Conversation>();

    /**
     * The fallback drawable passed here is default_user.
     */
    public ImageLoader imageLoader;
    DateFormat timeFormat;
    DateFormat fullDateFormat;

    public ConversationsAdapter(Context context, List<Conversation> items) {
        this.layoutInflater = LayoutInflater.from(context);
        this.items = items;

        imageLoader = new ImageLoader(context, R.drawable.default_user);
        // The parse format is pinned to GMT, but timeFormat keeps the default zone, so times are
        // converted on display: a stamp ending in 13:05:00.000 shows as 13:05 on a GMT device and
        // as 14:05 on one at GMT+1.
        fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Conversation getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a row's id changes whenever items are inserted or removed
        // ahead of it.
        return position;
    }

    /**
     * The list is swapped by reference and the view is told to reload. A null list would make
     * getCount throw on the next layout.
     */
    public void switchItems(List<Conversation> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Conversation item = items.get(position);

        // A recycled view is reused only if its tag really is a ViewHolder. Any other view gets a
        // freshly inflated row.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            // attachToRoot is false because the ListView adds the returned row to itself.
            convertView = layoutInflater.inflate(R.layout.lv_conversations, parent, false);
            holder = new ViewHolder();
            holder.conversationImage = (ImageView) convertView.findViewById(R.id.conversations_image);
            holder.conversationName = (TextView) convertView.findViewById(R.id.conversations_name);
            holder.totalNewMessage = (TextView) convertView.findViewById(R.id.conversations_totalNewMessage);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.conversations_lastMessage);
            holder.lastRecieved = (TextView) convertView.findViewById(R.id.conversations_lastRecieved);
            convertView.setTag(holder);
        }


        // The image key is the id prefixed with "g_", the same prefix GroupsAdapter and
        // FriendsAdapter use for groups.
        imageLoader.displayImage(holder.conversationImage, "g_" + item.getId(), item.getImagePath(), item.getImageUrl(), 128, 128);
        holder.conversationName.setText(item.getName());
        Utils.setNewNotification(holder.totalNewMessage, item.getTotalNewMessage());

        // Both text fields are set on every branch, so a recycled row never keeps the previous
        // conversation's message or time.
        if (!item.getLastMessage().isEmpty()) {
            holder.lastMessage.setText(item.getLastMessage());

            // Any parse failure, such as a string in another pattern or a null value, is caught
            // here and leaves the time field blank.
            try {
                Date parsed = fullDateFormat.parse(item.getLastRecieved());
                holder.lastRecieved.setText(timeFormat.format(parsed));
            } catch (Exception e) {
                e.printStackTrace();
                holder.lastRecieved.setText("");
            }
        } else {
            holder.lastMessage.setText("");
            holder.lastRecieved.setText("");
        }

        return convertView;
    }

    /**
     * Holds the five child views of one row so that rebinding skips findViewById.
     */
    private class ViewHolder {
        ImageView conversationImage;
        TextView conversationName;
        TextView totalNewMessage;
        TextView lastMessage;
        TextView lastRecieved;
    }
}
