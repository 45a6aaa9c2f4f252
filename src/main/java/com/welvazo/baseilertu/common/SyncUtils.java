/*
 * Pulls friends, groups and chat messages from the server and stores them locally through
 * DataManager. Each sync method builds an XML request carrying the last sync stamp kept in
 * SharedPreferences and runs it on a SyncTask in the thread pool. Back on the main thread it
 * parses the reply, saves the rows, shows any errorDesc as a toast and writes the reply's
 * lastedUpdateDate back as the next stamp. While a reply sets haveMoreItems, the user and message
 * syncs call themselves again for the next page. Every call overwrites the task field, hasMore is
 * shared by the user and message syncs, and message syncs also coordinate through syncing and
 * queueing flags held on the application object.
 */
package com.welvazo.baseilertu.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welvazo.baseilertu.chat.MessageStatus;
import com.welvazo.baseilertu.chat.MessageType;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.GroupUser;
import com.welvazo.baseilertu.entity.User;

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SyncUtils {
    private Context context;
    private SharedPreferences preferences;
    private DataManager dataManager;
    /**
     * Only the most recently started request; each sync or follow-up page replaces it, so cancel()
     * reaches just that one.
     */
    private SyncTask task;
    /**
     * Reset at the start of syncGroup and raised once a reply holds at least one V3group row.
     */
    private boolean groupsChanged = false;
    /**
     * Reset on every syncUser call, including the follow-up calls for later pages, so it reflects
     * only the latest page's reply.
     */
    private boolean friendsChanged = false;
    /**
     * Next-page flag parsed from haveMoreItems; it stays false when the reply is empty, fails to
     * parse or lacks the tag.
     */
    private boolean hasMore = false;
    /**
     * Current user's id, read once at construction and 0 when the preference is unset; it decides
     * message targets and which messages are shown on the left.
     */
    private long myId = 0;
    /**
     * Minutes after which a message-sync flag held on the app is treated as stale.
     */
    private int timeout = 2;

    public SyncUtils(Context context, SharedPreferences preferences, DataManager dataManager) {
        this.context = context;
        this.preferences = preferences;
        this.dataManager = dataManager;
        myId = preferences.getLong("pref_user_id", 0);
    }

    /**
     * Under AsyncTask, a cancelled task gets onCancelled instead of onPostExecute, so the callback
     * of that sync is not invoked.
     */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }

    public boolean isGroupsChanged() {
        return groupsChanged;
    }

    public boolean isFriendsChanged() {
        return friendsChanged;
    }

    /**
     * Fetches one page of friend rows newer than the stored stamp and repeats while the server
     * reports more; the callback runs once, with no arguments, after the last page or a failed
     * page.
     */
    public void syncUser(final SyncCallback callback) {
        hasMore = false;
        friendsChanged = false;
        String postBody = Utils.generateRequest("shoplomo.friend-list", context, preferences, preferences.getString("pref_last_synced_user", ""), "");
        task = new SyncTask(context) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // doInBackground returns an empty string when offline, when cancelled before
                // starting, or on a send error; then nothing is parsed and, with hasMore still
                // false, the callback runs.
                if (result != null && !result.isEmpty()) {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db;
                    try {
                        db = dbf.newDocumentBuilder();
                        Document doc = db.parse(new InputSource(new StringReader(result)));

                        // A reply carrying errorDesc is only shown to the user and the stored
                        // stamp is kept, so the next sync asks for the same range again.
                        NodeList errorDesc = doc.getElementsByTagName("errorDesc");
                        if (errorDesc.getLength() > 0) {
                            String errDesc = errorDesc.item(0).getTextContent();
                            Toast.makeText(context, errDesc, Toast.LENGTH_SHORT).show();
                        } else {
                            NodeList rows = doc.getElementsByTagName("V3user");
                            int numOfRows = rows.getLength();
                            if (numOfRows > 0) {
                                List<User> items = new ArrayList<User>();
                                friendsChanged = true;
                                for (int i = 0; i < numOfRows; i++) {
                                    Element item = (Element) rows.item(i);
                                    // Rows for which saveUser returns null are left out of items
                                    // and out of the image cleanup.
                                    User user = dataManager.saveUser(item);
                                    if (user != null) {
                                        items.add(user);
                                        // The user's picture is dropped from disk and from the
                                        // memory cache so no stale copy of the updated user's
                                        // image remains.
                                        File file = new File(user.getImagePath());
                                        if (file.exists()) file.delete();
                                        CacheUtils.removeBitmapFromMemCache("u_" + user.getId());
                                    }
                                }
                            }
                            // If lastedUpdateDate is absent, item(0) is null and the exception
                            // lands in the outer catch, so neither the stamp nor hasMore is
                            // updated for that page.
                            String lastSynced = doc.getElementsByTagName("lastedUpdateDate").item(0).getTextContent();
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("pref_last_synced_user", lastSynced);
                            editor.apply();
                            try {
                                // Only the text true, in any case, continues paging; a missing tag
                                // or any other text leaves hasMore false.
                                hasMore = Boolean.parseBoolean(doc.getElementsByTagName("haveMoreItems").item(0).getTextContent());
                            } catch (Exception e) {
                                hasMore = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Each further page starts a new task from this main-thread callback, so paging
                // continues until a reply reports no more items.
                if (hasMore) {
                    syncUser(callback);
                } else {
                    if (callback != null) callback.onSyncFinished();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.URL_GET_FRIENDS, postBody);
    }

    /**
     * Fetches changed groups with their member ids in one request; it reads no more-items flag and
     * does not page.
     */
    public void syncGroup(final SyncCallback callback) {
        groupsChanged = false;
        String postBody = Utils.generateRequest("shoplomo.group-list-sync", context, preferences, preferences.getString("pref_last_synced_group", ""), "<getuseringroup>0</getuseringroup>");
        task = new SyncTask(context) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null && !result.isEmpty()) {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db;
                    try {
                        db = dbf.newDocumentBuilder();
                        Document doc = db.parse(new InputSource(new StringReader(result)));

                        NodeList errorDesc = doc.getElementsByTagName("errorDesc");
                        if (errorDesc.getLength() > 0) {
                            String errDesc = errorDesc.item(0).getTextContent();
                            Toast.makeText(context, errDesc, Toast.LENGTH_SHORT).show();
                        } else {
                            NodeList rows = doc.getElementsByTagName("V3group");
                            int numOfGroups = rows.getLength();
                            if (numOfGroups > 0) {
                                groupsChanged = true;
                                for (int i = 0; i < numOfGroups; i++) {
                                    Element item = (Element) rows.item(i);

                                    // The id of the stored group, not an XML attribute, links each
                                    // member below.
                                    long groupId = dataManager.saveGroup(item).getId();

                                    NodeList users = item.getElementsByTagName("V3user");
                                    int numOfUsers = users.getLength();
                                    for (int j = 0; j < numOfUsers; j++) {
                                        Element element = (Element) users.item(j);
                                        // A non-numeric id attribute throws and abandons the rest
                                        // of the reply, including the stamp update.
                                        long userId = Long.parseLong(element.getAttribute("id"));
                                        dataManager.saveGroupUser(new GroupUser(groupId, userId));
                                    }
                                }
                            }
                            String lastSynced = doc.getElementsByTagName("lastedUpdateDate").item(0).getTextContent();
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("pref_last_synced_group", lastSynced);
                            editor.apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs once per call, with no arguments, whether the reply was stored, reported an
                // error or was empty.
                if (callback != null) callback.onSyncFinished();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.URL_GET_GROUPS, postBody);
    }

    /**
     * Fetches chat messages page by page and hands each page's list to the callback. The app's
     * syncing flag keeps two message syncs from running at once, and a request that arrives
     * meanwhile is remembered as queued and replayed when the running one ends.
     */
    public void syncMessage(final SyncCallback callback, final BaseILertU app) {
        // Release a syncing flag that has been held longer than the timeout (in minutes)
        if (app.getLastSync() == null) {
            app.setSyncingMessage(false);
        } else if ((new Date().getTime() - app.getLastSync().getTime()) / (60 * 1000) > timeout) {
            app.setSyncingMessage(false);
        }

        // A call during a running sync returns at once and only sets queueing, so at most one
        // replay follows however many calls arrive.
        if (app.isSyncingMessage()) {
            app.setQueueing(true);
            return;
        }

        String lastMessageSynced = preferences.getString("pref_last_synced_message", "");
        // Without a stored stamp, the first sync reaches back seven days, formatted with a fixed
        // English locale.
        if (lastMessageSynced.isEmpty()) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -7);
            lastMessageSynced = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(cal.getTime());
        }

        String postBody = Utils.generateRequest("shoplomo.chat-list", context, preferences, lastMessageSynced, "");
        hasMore = false;
        // Flag and start time are set before the task runs, so the staleness check above can free
        // the flag if this sync never reports back, as after cancel().
        app.setSyncingMessage(true);
        app.setLastSync(new Date());
        task = new SyncTask(context) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Stays null unless the reply has message rows; messages from unknown senders are
                // skipped, so the list can be empty, and a parse error midway leaves it partly
                // filled.
                List<ChatMessage> items = null;
                if (result != null && !result.isEmpty()) {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db;
                    try {
                        db = dbf.newDocumentBuilder();
                        Document doc = db.parse(new InputSource(new StringReader(result)));

                        NodeList errorDesc = doc.getElementsByTagName("errorDesc");
                        if (errorDesc.getLength() > 0) {
                            String errDesc = errorDesc.item(0).getTextContent();
                            Toast.makeText(context, errDesc, Toast.LENGTH_SHORT).show();
                        } else {
                            NodeList rows = doc.getElementsByTagName("message");
                            int numOfRows = rows.getLength();
                            if (numOfRows > 0) {
                                items = new ArrayList<ChatMessage>();
                                for (int i = 0; i < numOfRows; i++) {
                                    Element item = (Element) rows.item(i);
                                    String id = item.getAttribute("id");
                                    MessageType messageType = MessageType.fromString(item.getElementsByTagName("message_type").item(0).getTextContent());
                                    String text = item.getElementsByTagName("message_text").item(0).getTextContent();
                                    long senderId = Long.parseLong(item.getElementsByTagName("sender_user_id").item(0).getTextContent());
                                    // A message is stored only if its sender is already saved
                                    // locally; others are dropped, though the stamp still advances
                                    // past them.
                                    User sender = dataManager.getUser(senderId);
                                    if (sender != null) {
                                        Conversation.ConversationType conversationType = Conversation.ConversationType.fromString(item.getElementsByTagName("target_gang_type").item(0).getTextContent());
                                        // Direct messages from others are filed under the sender,
                                        // while one's own messages and all group messages use
                                        // target_gang_id: with myId 7, a direct message from user
                                        // 42 gets target 42, and one sent by 7 takes its
                                        // target_gang_id.
                                        long targetId = senderId != myId && !conversationType.equals(Conversation.ConversationType.Group) ? senderId : Long.parseLong(item.getElementsByTagName("target_gang_id").item(0).getTextContent());
                                        String time = item.getElementsByTagName("send_date_time").item(0).getTextContent();

                                        ChatMessage dbItem = new ChatMessage(id, targetId, conversationType, messageType, MessageStatus.Sent, text, "", "", sender, time);
                                        // The object returned by saveMessage replaces the built
                                        // one, and the left-side flag is set on it only after
                                        // saving.
                                        dbItem = dataManager.saveMessage(dbItem);
                                        if (senderId != myId) {
                                            dbItem.setLeftSide(true);
                                        }
                                        items.add(dbItem);
                                    }
                                }
                            }
                            String lastSynced = doc.getElementsByTagName("lastedUpdateDate").item(0).getTextContent();
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("pref_last_synced_message", lastSynced);
                            editor.apply();

                            try {
                                hasMore = Boolean.parseBoolean(doc.getElementsByTagName("haveMoreItems").item(0).getTextContent());
                            } catch (Exception e) {
                                hasMore = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Cleared before the callback and any follow-up call, since syncMessage would
                // otherwise see its own flag and only queue itself.
                app.setSyncingMessage(false);

                // With more pages the callback still gets this page's list, and any queued request
                // is dropped because the next page already fetches from the new stamp.
                if (hasMore) {
                    // items is passed as a single argument, so the callback finds the list, or
                    // null, in args[0].
                    if (callback != null) callback.onSyncFinished(items);
                    app.setQueueing(false);

                    syncMessage(callback, app);
                } else {
                    if (callback != null) callback.onSyncFinished(items);
                    // On the last page, a request that came in during the sync triggers one more
                    // sync from the updated stamp.
                    if (app.isQueueing()) {
                        app.setQueueing(false);
                        syncMessage(callback, app);
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.URL_GET_MESSAGES, postBody);
    }

    /**
     * Runs the HTTP request off the main thread; params[0] is the URL and params[1] the body.
     */
    class SyncTask extends AsyncTask<String, Void, String> {
        private Context context;

        public SyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Every failure path yields an empty string rather than null, which the callers treat
            // as nothing to parse.
            if (this.isCancelled()) return "";
            String result = "";
            try {
                if (!Utils.checkConnection(context)) return "";
                result = Utils.sendRequest(params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Single completion hook for all syncs: syncUser and syncGroup call it with no arguments, and
     * syncMessage calls it with the page's message list.
     */
    public interface SyncCallback {
        void onSyncFinished(Object... args);
    }

}
