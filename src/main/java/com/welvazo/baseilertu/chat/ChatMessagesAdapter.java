/*
 * Draws the chat list from the list Chat mutates, in three row kinds. Info rows use a delimiter
 * layout. Left rows show sender avatar, name and time. Right rows show time when sent or a resend
 * button when failed. For text and image rows, the body view inside the chat_message container is
 * created on demand and swapped by message type, since recycled rows may hold the other type's
 * view.
 */
package com.welvazo.baseilertu.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.ChatMessage;

import java.util.List;

/**
 * Handle list and layout of chat messages 
 *
 */
public class ChatMessagesAdapter extends BaseAdapter {
    protected final Context context;
    /**
     * Not copied: the caller's list is read directly, so it must notify after changing it.
     */
    protected final List<ChatMessage> items;
    private final LayoutInflater layoutInflater;
    public ImageLoader imageLoader;

    public ChatMessagesAdapter(Context context, List<ChatMessage> items) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.items = items;
        imageLoader = new ImageLoader(context, R.drawable.default_user);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage message = items.get(position);

        // Info rows are inflated fresh and carry no holder tag, so they are never reused for
        // message rows.
        if(message.getMessageType().equals(MessageType.Info)){
            convertView = layoutInflater.inflate(R.layout.chat_info_delimiter, parent, false);
            TextView txtInfo = (TextView) convertView.findViewById(R.id.chat_txtInfo);
            txtInfo.setText(message.getMessage());

            return convertView;
        }

        if (message.isLeftSide()) {
            LeftViewHolder holder;
            // A recycled view is reused only when its tag is this side's holder; anything else is
            // inflated anew.
            if (convertView == null || !(convertView.getTag() instanceof LeftViewHolder)) {
                convertView = layoutInflater.inflate(R.layout.chat_on_the_left, parent, false);
                holder = new LeftViewHolder();

                holder.image = (ImageView) convertView.findViewById(R.id.chat_userImg);
                holder.username = (TextView) convertView.findViewById(R.id.chat_username);
                holder.time = (TextView) convertView.findViewById(R.id.chat_time);

                convertView.setTag(holder);
            } else {
                holder = (LeftViewHolder) convertView.getTag();
            }

            // Avatars are cached under "u_" plus the sender id and requested at 128 by 128.
            imageLoader.displayImage(holder.image, "u_" + message.getSender().getId(), message.getSender().getImagePath(), message.getSender().getImageUrl(), 128, 128);
            holder.username.setText(Utils.getUserName(message.getSender()));
            holder.time.setText(message.getSendTime());
        } else {
            RightViewHolder holder;
            if (convertView == null || !(convertView.getTag() instanceof RightViewHolder)) {
                convertView = layoutInflater.inflate(R.layout.chat_on_the_right, parent, false);
                holder = new RightViewHolder();

                holder.time = (TextView) convertView.findViewById(R.id.chat_time);
                holder.resend = (ImageButton) convertView.findViewById(R.id.chat_resend);

                convertView.setTag(holder);
            } else {
                holder = (RightViewHolder) convertView.getTag();
            }

            // Sent shows the time, Failed shows the resend button, and any other status, such as
            // Sending, shows neither.
            if (message.getMessageStatus().equals(MessageStatus.Sent)) {
                holder.time.setText(message.getSendTime());
                holder.time.setVisibility(View.VISIBLE);
                holder.resend.setVisibility(View.GONE);
            } else {
                holder.time.setVisibility(View.GONE);
                if (message.getMessageStatus().equals(MessageStatus.Failed)) {
                    holder.resend.setVisibility(View.VISIBLE);
                } else {
                    holder.resend.setVisibility(View.GONE);
                }
            }
        }

        // Body views are added in code with fixed ids, so a recycled row can find and replace
        // them.
        ViewGroup chatMsgLayout = (ViewGroup) convertView.findViewById(R.id.chat_message);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        switch (message.getMessageType()) {
            case Text:
                // A recycled row may hold an image message's view; only this type's view stays.
                chatMsgLayout.removeView(chatMsgLayout.findViewById(R.id.chat_msg_image));
                TextView textView = (TextView) chatMsgLayout.findViewById(R.id.chat_msg_text);
                if (textView == null) {
                    textView = new TextView(context);
                    textView.setId(R.id.chat_msg_text);
                    textView.setLayoutParams(lp);
                    textView.setText(message.getMessage());
                    textView.setTextColor(Color.WHITE);

                    chatMsgLayout.addView(textView);
                } else {
                    textView.setText(message.getMessage());
                }

                // The color is reset on every bind because recycled text views keep the previous
                // row's color.
                if (message.isLeftSide()){
                    textView.setTextColor(Color.WHITE);
                } else {
                    textView.setTextColor(Color.BLACK);
                }
                break;

            case Image:
                // Mirror of the text case: any text view from a recycled row is removed before the
                // image view is added.
                chatMsgLayout.removeView(chatMsgLayout.findViewById(R.id.chat_msg_text));
                ImageView imageView = (ImageView) chatMsgLayout.findViewById(R.id.chat_msg_image);
                if (imageView == null) {
                    imageView = new ImageView(context);
                    imageView.setId(R.id.chat_msg_image);
                    imageView.setLayoutParams(lp);

                    chatMsgLayout.addView(imageView);
                }
                break;
        }

        return convertView;
    }

    /**
     * Holders cache child views; their class also tells which layout a recycled view came from.
     */
    private class LeftViewHolder {
        TextView username, time;
        ImageView image;
    }

    private class RightViewHolder {
        TextView time;
        ImageButton resend;
    }
}
