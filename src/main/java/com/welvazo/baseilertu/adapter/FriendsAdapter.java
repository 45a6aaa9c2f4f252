/*
 * Backs an ExpandableListView whose sections are TabU.Items. Each section holds either groups or
 * users, depending on its type. Every callback checks whether the section type equals
 * ListType.Group and treats any other type as a user section, so counts, children and views all
 * come from the same sub-list. Section headers show the title and the child count. Child rows show
 * an image and a name, reusing views through a ViewHolder tag. Group ids are positions, and child
 * ids are flattened running indexes across sections.
 */
package com.welvazo.baseilertu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.Group;
import com.welvazo.baseilertu.entity.User;
import com.welvazo.baseilertu.tab.TabU;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FriendsAdapter extends BaseExpandableListAdapter {

    private LayoutInflater layoutInflater;
    /**
     * The constructor stores the caller's list itself, not a copy.
     */
    private List<TabU.Item> items = new ArrayList<TabU.Item>();

    public ImageLoader imageLoader;
    DateFormat timeFormat;
    DateFormat fullDateFormat;

    public FriendsAdapter(Context context, List<TabU.Item> items) {
        this.layoutInflater = LayoutInflater.from(context);
        this.items = items;

        // Group and user children both fall back to default_user here.
        imageLoader = new ImageLoader(context, R.drawable.default_user);
        fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Picks the sub-list by section type, the same way getChildrenCount and getChildView do.
        if (items.get(groupPosition).getType().equals(TabU.ListType.Group))
            return items.get(groupPosition).getGroups().get(childPosition);
        else
            return items.get(groupPosition).getUsers().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Numbers children consecutively across all sections. With section 0 holding 3 groups and
        // section 1 holding 5 users, child 2 of section 1 gets id 3 + 2 = 5. The id depends on
        // earlier sections' sizes, and the loop is linear in groupPosition.
        long total = 0;
        for (int i = 0; i < groupPosition; i++) {
            if (items.get(i).getType().equals(TabU.ListType.Group))
                total += items.get(i).getGroups().size();
            else
                total += items.get(i).getUsers().size();
        }
        total += childPosition;
        return total;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A non-null convertView is assumed to be an earlier child row carrying a ViewHolder tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.lv_friends, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.friends_image);
            holder.name = (TextView) convertView.findViewById(R.id.friends_name);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // In group sections the name also shows the member count, so a group "Team" with 4 members
        // reads "Team (4)".
        if (items.get(groupPosition).getType().equals(TabU.ListType.Group)) {
            Group group = items.get(groupPosition).getGroups().get(childPosition);

            imageLoader.displayImage(holder.image, "g_" + group.getId(), group.getImagePath(), group.getImageUrl(), 128, 128);
            holder.name.setText(group.getGroupName() + " (" + group.getTotalMember() + ")");
        } else {
            User friend = items.get(groupPosition).getUsers().get(childPosition);

            // The "u_" prefix, against "g_" for groups, keeps a user's image key apart from a
            // group's key even when the ids are equal.
            imageLoader.displayImage(holder.image, "u_" + friend.getId(), friend.getImagePath(), friend.getImageUrl(), 128, 128);
            holder.name.setText(Utils.getUserName(friend));
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (items.get(groupPosition).getType().equals(TabU.ListType.Group))
            return items.get(groupPosition).getGroups().size();
        else
            return items.get(groupPosition).getUsers().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Header rows have no holder, so the text view is looked up on each call.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.lv_header, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.lv_header_text);

        // The title gets the section's child count, so a user section titled "Friends" holding 12
        // users reads "Friends (12)".
        if (items.get(groupPosition).getType().equals(TabU.ListType.Group))
            text.setText(items.get(groupPosition).getTitle() + " (" + items.get(groupPosition).getGroups().size() + ")");
        else
            text.setText(items.get(groupPosition).getTitle() + " (" + items.get(groupPosition).getUsers().size() + ")");

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids reported to the list come from getGroupId and getChildId above.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, so child clicks reach the list's child click listener.
        return true;
    }

    private class ViewHolder {
        ImageView image;
        TextView name;
    }
}
