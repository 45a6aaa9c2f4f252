/*
 * Shows a ListView of groups, each row holding the group's image, its name and its member count.
 * getView reuses row views through a ViewHolder stored in the view tag and inflates lv_groups only
 * when no suitable view is given. Images go through an ImageLoader whose fallback drawable is
 * default_group. The adapter keeps the caller's list itself, so changes to that list appear only
 * after the view is notified.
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
import com.welvazo.baseilertu.entity.Group;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GroupsAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * The constructor replaces this empty list with the caller's list, not a copy.
     */
    private List<Group> items = new ArrayList<Group>();

    public ImageLoader imageLoader;
    DateFormat timeFormat;
    DateFormat fullDateFormat;

    public GroupsAdapter(Context context, List<Group> items) {
        this.layoutInflater = LayoutInflater.from(context);
        this.items = items;

        // default_group is the fallback image here, unlike the default_user fallback in the other
        // adapters.
        imageLoader = new ImageLoader(context, R.drawable.default_group);
        fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Group getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items before them change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Group item = items.get(position);

        // A recycled view is used only if its tag is this adapter's ViewHolder. Otherwise a new
        // row is inflated and tagged.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = layoutInflater.inflate(R.layout.lv_groups, parent, false);
            holder = new ViewHolder();
            holder.groupImage = (ImageView) convertView.findViewById(R.id.groups_image);
            holder.groupName = (TextView) convertView.findViewById(R.id.groups_name);
            holder.totalMember = (TextView) convertView.findViewById(R.id.groups_totalMember);
            convertView.setTag(holder);
        }

        // The "g_" prefix gives the same image key that ConversationsAdapter and FriendsAdapter
        // use for a group with this id.
        imageLoader.displayImage(holder.groupImage, "g_" + item.getId(), item.getImagePath(), item.getImageUrl(), 128, 128);
        holder.groupName.setText(item.getGroupName());
        // The count is turned into a String because setText with an int would look it up as a
        // string resource id.
        holder.totalMember.setText(String.valueOf(item.getTotalMember()));

        return convertView;
    }

    /**
     * Caches the row's three views so that rebinding skips the lookups.
     */
    private class ViewHolder {
        ImageView groupImage;
        TextView groupName;
        TextView totalMember;
    }
}
