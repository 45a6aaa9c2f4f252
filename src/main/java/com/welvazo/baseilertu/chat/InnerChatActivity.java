/*
 * Base for screens opened on top of a chat that keep handling chat messages. onCreate marks the
 * app as deeper than the chat and prepares a local broadcast receiver, registered in onResume and
 * removed in onPause, so messages are only handled while the screen is in front. Subclasses set
 * conversationType and conversationId. Messages for that conversation are kept in messages for the
 * subclass to return, and others update the stored conversations.
 */
package com.welvazo.baseilertu.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public abstract class InnerChatActivity extends BaseActivity {

    /**
     * Set by subclasses and compared with each incoming message to tell whether it belongs to the
     * open conversation.
     */
    protected Conversation.ConversationType conversationType;
    protected long conversationId;
    /**
     * Messages received for the open conversation, with the send time already cut to HH:mm.
     */
    protected ArrayList<ChatMessage> messages = new ArrayList<>();
    protected long myId;
    private IntentFilter filter;
    private DeeperThanChatReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BaseILertU) getApplication()).setDeeperThanChat(true);

        filter = new IntentFilter("com.welvazo.baseilertu.intent.action.DEEPER_THAN_CHAT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        receiver = new DeeperThanChatReceiver();

        // The current user's id, 0 when none is stored.
        myId = preferences.getLong("pref_user_id", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    public class DeeperThanChatReceiver extends BroadcastReceiver {

        DateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

        @Override
        public void onReceive(Context context, Intent intent) {

            // Parsing is in GMT while timeFormat uses the device zone, so a 09:30 GMT message
            // shows as 11:30 at GMT+2.
            fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    ArrayList<ChatMessage> messages = extras.getParcelableArrayList("messages");
                    if (messages != null) {
                        for (ChatMessage message : messages) {
                            Conversation conversation = dataManager.getConversation(message.getConversationId(), message.getConversationType());
                            if (conversation == null) {
                                conversation = new Conversation();
                                conversation.setId(message.getConversationId());
                                conversation.setConversationType(message.getConversationType());
                            }

                            conversation.setLastMessage(message.getMessage());
                            // The conversation keeps the full server time string; the message's
                            // own time is shortened only afterwards.
                            conversation.setLastRecieved(message.getSendTime());

                            // Messages for the open conversation go to the list and are not
                            // counted as unread; others from someone else raise the unread count
                            // by one, and the user's own messages only update the last message.
                            if (message.getConversationId() == conversationId && message.getConversationType() == conversationType) {
                                message.setSendTime(timeFormat.format(fullDateFormat.parse(message.getSendTime())));
                                InnerChatActivity.this.messages.add(message);
                            } else if (message.getSender().getId() != myId) {
                                conversation.setTotalNewMessage(conversation.getTotalNewMessage() + 1);
                            }

                            dataManager.saveConversation(conversation);
                        }


                        SharedPreferences.Editor editor = preferences.edit();
                        // Written after all conversations are saved. A parse failure in the loop
                        // skips this and the rest of the batch, leaving earlier conversations
                        // saved.
                        editor.putInt("pref_noti_chat", dataManager.getConversationTotalUnread());
                        editor.apply();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
