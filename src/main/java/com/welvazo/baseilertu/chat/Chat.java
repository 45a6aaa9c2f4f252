/*
 * Shows one conversation's messages, loads older pages from the local data manager, sends typed
 * text as an XML request and merges messages that arrive by local broadcast or sync. The messages
 * list is shared with ChatMessagesAdapter, which draws it. Pages are prepended at the top, sent
 * messages are appended, and synced or broadcast messages are inserted where the sent message
 * stood. app, conversationId, conversationType and conversation are assigned only in
 * getActivityTitle, so it must run before onCreate and the send path use them. Conversation ids
 * touched while the screen is open are collected in ids and returned by onBackPressed with result
 * code 1418.
 */
package com.welvazo.baseilertu.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.activity.Lerts;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.SyncUtils;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.User;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide chat function and list <br/>
 */
public class Chat extends BaseActivity implements ChatListener {
    /**
     * Assigned only in getActivityTitle; onCreate calls setChatting on it right after
     * super.onCreate.
     */
    BaseILertU app;
    Animation slideDown, slideUp;
    private EditText txtMessage;
    ListView mListView;

    private ChatReceiver receiver;
    MessageSender messageSender;
    private ChatMessagesAdapter adapter;
    DateFormat displayDateFormat;
    DateFormat fullDateFormat;
    DateFormat timeFormat;
    /**
     * userId comes from preferences and falls back to 0 when none is stored; conversationId comes
     * from the launching intent's extras.
     */
    private long userId, conversationId;
    private Conversation conversation;
    private Conversation.ConversationType conversationType;
    /**
     * Conversation ids as strings, returned to the caller on back. handleMessages removes an id
     * before adding it, so its own additions leave one entry per id, with the latest at the end.
     */
    List<String> ids = new ArrayList<String>();

    private User me;
    DbHandler db;

    /**
     * The same instance is handed to the adapter, so any change here must be followed by
     * notifyDataSetChanged before the list shows it.
     */
    private List<ChatMessage> messages = new ArrayList<ChatMessage>();

    /**
     * Today's date in dd/MM/yyyy, set on each send. handleMessages uses it as the send date when a
     * message's time cannot be parsed.
     */
    private String dateDelimiter = "";
    /**
     * A new page loads when the first visible row index is 4 or less. currentPage is the page
     * number read by getChatMessages.
     */
    private int visibleThreshold = 4, currentPage = 0;
    /**
     * isLoading starts true so that no page load begins before the first load completes.
     * hasMoreToLoad is cleared once a page returns fewer than 50 rows.
     */
    private boolean isFirstLoad = true, isLoading = true, hasMoreToLoad = true;

    private View menu;
    private boolean isMenuShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app.setChatting(true);

        db = new DbHandler(this);

        txtMessage = (EditText) findViewById(R.id.chat_txtMsg);

        ((Button) findViewById(R.id.chat_btnSend)).setText(getWord("bt_send"));
        txtMessage.setHint(getWord("lb_message"));
        userId = preferences.getLong("pref_user_id", 0L);

        mListView = (ListView) findViewById(R.id.chat_lv);
        menu = findViewById(R.id.chat_sub_menu);
        slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);

        me = dataManager.getUser(userId);

        // Stored send times are parsed in GMT with fullDateFormat. displayDateFormat and
        // timeFormat have no zone set, so they format in the device's default zone.
        displayDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

        // Only broadcasts with this action and the default category reach ChatReceiver. It is
        // unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("com.welvazo.baseilertu.intent.action.CHAT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ChatReceiver();
        // Registered with the app's local broadcasts, which other apps cannot send on any version.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        adapter = new ChatMessagesAdapter(this, messages);
        mListView.setAdapter(adapter);

        // The first page loads off the UI thread. getMessages reads the currentPage field (still
        // 0) rather than this argument.
        new LoadChatMsgTask(this).execute(0);

        initSender();
    }

    /**
     * Builds the sender whose callback runs once a message is sent. It stores the message, updates
     * the conversation's last message and time, reformats the send time for display, and starts a
     * message sync whose result goes to handleMessages.
     */
    public void initSender() {
        messageSender = new MessageSender(new MessageSender.MessageSenderCallback() {
            @Override
            public void onSent(final ChatMessage message) {
                dataManager.saveMessage(message);

                conversation.setLastMessage(message.getMessage());
                conversation.setLastRecieved(message.getSendTime());
                dataManager.saveConversation(conversation);

                // Converts the stored GMT timestamp to local HH:mm for the row. A timestamp that
                // does not parse leaves the time empty.
                try {
                    Date parsed = fullDateFormat.parse(message.getSendTime());
                    message.setSendTime(timeFormat.format(parsed));
                } catch (ParseException e) {
                    message.setSendTime("");
                }

                // The sync callback's first parameter is taken as the list of synced messages. The
                // sent message is passed along so those messages are placed at its position.
                new SyncUtils(Chat.this, preferences, dataManager).syncMessage(new SyncUtils.SyncCallback() {
                    @Override
                    public void onSyncFinished(Object... params) {
                        @SuppressWarnings("unchecked")
                        List<ChatMessage> messages = (List<ChatMessage>) params[0];
                        handleMessages(messages, message);
                    }
                }, app);

                // When the message is found past index 0, it is removed and reinserted at the same
                // index. Otherwise it is appended.
                int pos = messages.indexOf(message);
                if (pos > 0) {
                    messages.remove(pos);
                } else {
                    pos = messages.size();
                }
                messages.add(pos, message);
            }
        });
    }

    /**
     * Blank or whitespace-only input does nothing. Otherwise the text is trimmed, stored as
     * Sending, added to the list and sent.
     */
    public void sendMessage(View v) {
        if (!txtMessage.getText().toString().trim().equals("")) {
            int size = messages.size();
            // A lone Info row is the "no message" placeholder added by LoadChatMsgTask. It is
            // dropped before the first real message.
            if (size == 1 && messages.get(0).getMessageType().equals(MessageType.Info)) {
                messages.remove(0);
                size = 0;
            }
            // Adds a date header row when the list is empty or the last row's send date is not
            // today.
            dateDelimiter = displayDateFormat.format(new Date());
            if (size == 0 || !messages.get(size - 1).getSendDate().equals(dateDelimiter)) {
                messages.add(new ChatMessage(dateDelimiter));
            }


            // The message is saved with status Sending, the current user as sender and a GMT
            // timestamp. The returned object is the one added to the list and sent.
            ChatMessage message = dataManager.saveMessage(new ChatMessage(
                    null, conversationId, conversationType, MessageType.Text, MessageStatus.Sending, txtMessage.getText().toString().trim(),
                    "", "", me, fullDateFormat.format(new Date())
            ));


            // Only for this build variant is the send date derived from the GMT timestamp. For
            // other variants it is left as saveMessage returned it.
            if (AppConstants.BUILD_VARIANT.equals("highway_ilertu"))
                try {
                    Date parsed = fullDateFormat.parse(message.getSendTime());
                    message.setSendDate(displayDateFormat.format(parsed));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            messages.add(message);


            // Request body. The text is escaped; conversation type and id name the target.
            // Location elements follow the closing message tag and are added only when a location
            // is known.
            String message_text = "";
            message_text += "<message>";
            message_text += "<message_type>T</message_type>";
            message_text += "<message_text>" + escapeXml(message.getMessage()) + "</message_text>";
            message_text += "<target_gang_type>" + conversationType.getText() + "</target_gang_type>";
            message_text += "<target_gang_id>" + conversationId + "</target_gang_id>";
            message_text += "</message>";

            if (location != null) {
                message_text += "<last_latitude>" + location.getLatitude() + "</last_latitude>";
                message_text += "<last_longitude>" + location.getLongitude() + "</last_longitude>";
                message_text += "<satelliteNumber></satelliteNumber>";
                message_text += "<accuracy>" + location.getAccuracy() + "</accuracy>";
                message_text += "<accuracyMeters></accuracyMeters>";
                message_text += "<accuracyYards></accuracyYards>";
            }

            // Wraps the body in a request with the chat-send action. messageSender then sends it,
            // and its callback handles the result.
            String request = Utils.generateRequest("shoplomo.chat-send", this, preferences, "", message_text);
            ids.add(String.valueOf(conversationId));
            messageSender.sendMessage(message, request);
            txtMessage.setText("");

            // Posted so the scroll to the last row runs after the current UI pass.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(adapter.getCount() - 1);
                }
            });
        }
    }

    // Escapes user text so it cannot alter the request XML
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // & is replaced first so the entities added next are not escaped again. Example: "a<b&c"
        // becomes "a&lt;b&amp;c". A null input returns null.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Merges incoming messages into the list. A non-null userMessage is removed, and messages for
     * this conversation take its index (or go at the end if it was not found). Messages for other
     * conversations only update their stored conversation record. The unread total is saved after
     * every batch.
     */
    private void handleMessages(List<ChatMessage> messages, ChatMessage userMessage) {
        if (messages != null) {
            int pos = 0;
            if (userMessage != null) {
                pos = this.messages.indexOf(userMessage);
                if (pos == -1) {
                    pos = this.messages.size();
                }
                this.messages.remove(userMessage);
            } else {
                pos = this.messages.size();
            }
            boolean isRefresh = false;

            for (ChatMessage message : messages) {
                // Any message of the same conversation type moves its id to the end of ids, even
                // when the id differs.
                if (message.getConversationType().equals(conversationType)) {
                    ids.remove(String.valueOf(message.getConversationId()));
                    ids.add(String.valueOf(message.getConversationId()));
                }

                // Messages for this conversation update its summary, get display date and time,
                // and are inserted at pos unless already present. pos then advances, so a batch
                // keeps its order.
                if (message.getConversationType().equals(conversationType) && message.getConversationId() == conversationId) {
                    conversation.setLastMessage(message.getMessage());
                    conversation.setLastRecieved(message.getSendTime());
                    dataManager.saveConversation(conversation);

                    try {
                        Date parsed = fullDateFormat.parse(message.getSendTime());
                        message.setSendDate(displayDateFormat.format(parsed));
                        message.setSendTime(timeFormat.format(parsed));
                    } catch (Exception e) {
                        e.printStackTrace();
                        message.setSendDate(dateDelimiter);
                        message.setSendTime("");
                    }

                    if (!this.messages.contains(message)) {
                        this.messages.add(pos, message);
                        ++pos;
                    }


                    isRefresh = true;
                } else {
                    // Messages for other conversations create a conversation record if none is
                    // stored. The unread count rises only when someone other than the current user
                    // sent the message.
                    Conversation conversation = dataManager.getConversation(message.getConversationId(), message.getConversationType());
                    if (conversation == null) {
                        conversation = new Conversation();
                        conversation.setId(message.getConversationId());
                        conversation.setConversationType(message.getConversationType());
                    }

                    if (message.getSender().getId() != me.getId()) {
                        conversation.setTotalNewMessage(conversation.getTotalNewMessage() + 1);
                    }
                    conversation.setLastMessage(message.getMessage());
                    conversation.setLastRecieved(message.getSendTime());

                    dataManager.saveConversation(conversation);
                }
            }

            // The total unread count across conversations is stored for the chat notification
            // badge.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("pref_noti_chat", dataManager.getConversationTotalUnread());
            editor.apply();

            // The adapter is refreshed only when this conversation's rows changed, but the list is
            // still scrolled to the end.
            if (isRefresh) {
                adapter.notifyDataSetChanged();
            }

            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(adapter.getCount() - 1);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 1417 with a non-empty "messages" list changes anything. The messages
        // are appended and the list scrolls to the end.
        if (resultCode == 1417) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                List<ChatMessage> messages = bundle.getParcelableArrayList("messages");
                if (messages != null && messages.size() > 0) {
                    this.messages.addAll(messages);

                    adapter.notifyDataSetChanged();
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setSelection(adapter.getCount() - 1);
                        }
                    });
                }
            }
        }
    }

    /**
     * Opens Lerts for this conversation with request code 0. Any messages it returns arrive
     * through onActivityResult.
     */
    public void showLerts(View v) {
        final Intent intent = new Intent(this, Lerts.class);
        intent.putExtra("id", conversationId);
        intent.putExtra("type", conversationType);
        intent.putExtra("name", conversation.getName());

        startActivityForResult(intent, 0);
    }

    public void showMaps(View v) {
        final Intent intent = new Intent(this, GMaps.class);
        intent.putExtra("id", conversationId);
        intent.putExtra("type", conversationType);
        intent.putExtra("name", conversation.getName());

        startActivityForResult(intent, 0);
    }

    /**
     * Called by LoadChatMsgTask after each page. The first call scrolls to the bottom, installs
     * the paging scroll listener and clears both flags in a posted task. Later calls only clear
     * isLoading.
     */
    @Override
    public void onDataLoadCompleted() {
        if (isFirstLoad) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(adapter.getCount() - 1);
                    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            // Example: with 60 rows and the first visible index at 3, 3 ≤ 4, so
                            // page 1 starts loading. isLoading then blocks further loads until
                            // onDataLoadCompleted clears it.
                            if (hasMoreToLoad && !isLoading && firstVisibleItem <= visibleThreshold) {
                                // near the top: load the next page of older messages
                                ++currentPage;
                                new LoadChatMsgTask(Chat.this).execute(currentPage);
                                isLoading = true;
                            }
                        }
                    });

                    isFirstLoad = false;
                    isLoading = false;
                }
            });
        } else {
            isLoading = false;
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected String getActivityTitle() {
        // Besides returning the title, this reads the id and type extras, hands them to the
        // application object and loads the conversation. With no extras it returns null and sets
        // none of them.
        app = (BaseILertU) getApplication();
        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();

        if (bundle != null) {
            conversationId = bundle.getLong("id");
            conversationType = (Conversation.ConversationType) intent.getSerializableExtra("type");

            app.setConversationId(conversationId);
            app.setConversationType(conversationType);

            conversation = dataManager.getConversation(conversationId, conversationType);

            return bundle.getString("title");
        }
        return null;
    }

    @Override
    public View.OnClickListener getTopLeftListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                Utils.hideKeyboard(Chat.this);
            }
        };
    }

    @Override
    public View.OnClickListener getTopRightListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMaps(null);
            }
        };
    }

    /**
     * Toggles the sub-menu, swapping the arrow icon and sliding the menu in or out. isMenuShown
     * tracks which state comes next.
     */
    public void showMenu() {
        if (isMenuShown) {
            topRightNav.setBackgroundResource(R.drawable.arrow_down);
            menu.startAnimation(slideUp);
            menu.setVisibility(View.GONE);
        } else {
            topRightNav.setBackgroundResource(R.drawable.arrow_up);
            menu.setVisibility(View.VISIBLE);
            menu.startAnimation(slideDown);
        }
        isMenuShown = !isMenuShown;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only below ECLAIR is the back key turned into onBackPressed here. Repeats are ignored,
        // so a held key fires it once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the touched conversation ids with result code 1418. The extra is added only when
     * there is at least one id.
     */
    @Override
    public void onBackPressed(){
        Intent intent = new Intent();
        if(ids.size() > 0){
            intent.putStringArrayListExtra("ids", (ArrayList<String>)ids);
        }
        setResult(1418, intent);
        finish();
    }

    /**
     * Loads one page in the background and prepends it on the UI thread, keeping the visible row
     * steady. It then calls back onDataLoadCompleted.
     */
    class LoadChatMsgTask extends AsyncTask<Integer, Void, Boolean> {
        private Chat listener;
        private int index;
        private int top;
        private List<ChatMessage> page;

        public LoadChatMsgTask(Chat listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return getMessages(params[0]);
        }

        public Boolean getMessages(int currentPage) {
            String lastDate = (messages.size() > 0) ? messages.get(0).getSendDate() : displayDateFormat.format(new Date());

            // lastDate is the send date of the oldest row, or today's date when the list is empty.
            // The page is only read here, off the UI thread; onPostExecute puts it in the list.
            page = dataManager.getChatMessages(conversationId, conversationType, Chat.this.currentPage, lastDate, userId);

            // A full page of 50 or more rows means older rows may remain. For example, 49 rows
            // ends paging.
            return (page.size() >= 50);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Each page is prepended at index 0, above the rows already loaded, on the UI thread
            // with the list's views.
            Chat.this.messages.addAll(0, page);
            // Keeps the same row on screen after prepending. For example, first visible 2 plus a
            // 50-row page gives index 52, restored with the first child's top offset.
            index = mListView.getFirstVisiblePosition() + page.size();

            View v = mListView.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();

            hasMoreToLoad = result;

            // An empty conversation shows a single Info row with the localized "no message" text.
            if (messages.size() == 0) {
                messages.add(new ChatMessage(getWord("ph_no_message")));
            } else {
                if (isFirstLoad && messages.get(messages.size() - 1).getMessageType().equals(MessageType.Info)) {
                    messages.remove(messages.size() - 1);
                }
                // When no more pages remain, a date header for the oldest row is put at the very
                // top.
                if (!hasMoreToLoad) {
                    messages.add(0, new ChatMessage(messages.get(0).getSendDate()));
                }
            }

            mListView.setSelectionFromTop(index, top);
            listener.onDataLoadCompleted();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        app.setChatting(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        app.setChatting(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Looks up a chat UI string in the JSON stored for language 0. A missing key or invalid JSON
     * yields an empty string.
     */
    public String getWord(String name) {
        String lang = db.getLanguage(0).getChat();
        String value = "";
        try {
            JSONObject obj = new JSONObject(lang);
            value = obj.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Receives chat broadcasts and passes their "messages" list to handleMessages with no sent
     * message. Exceptions are printed rather than thrown.
     */
    private class ChatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final Bundle bundle = intent.getExtras();

                if (bundle != null) {
                    List<ChatMessage> messages = bundle.getParcelableArrayList("messages");

                    handleMessages(messages, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_chat;
    }

    @Override
    public int getTopRightIconResourceId() {
        return R.drawable.nav_maps_icon_active;
    }

    @Override
    public boolean registerGMS() {
        return true;
    }
}
