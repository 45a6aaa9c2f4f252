/*
 * Stores and reads the chat app's local data (users, groups, conversations, chat messages and
 * group memberships) in one writable SQLite database opened in the constructor. Each save method
 * first looks for an existing row by its key with a SELECT, then inserts or updates through
 * ContentValues. Each read method runs a raw query and turns rows back into entities through a
 * private cursor mapper. The Element overloads parse XML into an entity and hand it to the entity
 * save. Timestamps are stored as GMT strings with milliseconds, and message reads page them into
 * display dates and times.
 */
package com.welvazo.baseilertu.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.MimeTypeMap;

import com.welvazo.baseilertu.chat.MessageStatus;
import com.welvazo.baseilertu.chat.MessageType;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.Group;
import com.welvazo.baseilertu.entity.GroupUser;
import com.welvazo.baseilertu.entity.User;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;

public class DataManager {
    /**
     * Shared by every method. It is opened once in the constructor and is not reopened afterwards.
     */
    private SQLiteDatabase db;
    /**
     * Base directory for the image paths that saveUser(Element) and saveGroup(Element) build as
     * "<folder>/<id>.<extension>".
     */
    String imagesFolder = "";
    /**
     * Pattern of the stored send_time and last_recieved strings. It is fixed to GMT so the stored
     * text does not depend on the device time zone, and getChatMessages parses with this same
     * format.
     */
    DateFormat fullDateFormat;
    /**
     * No time zone is set, so SimpleDateFormat uses the device default and turns parsed GMT
     * instants into local clock times.
     */
    DateFormat timeFormat;

    public DataManager(Context context) {
        db = DbHandler.getInstance(context).getWritableDatabase();
        imagesFolder = Utils.getInternalPath(context, "user_images");
        fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    }

    // region Friend
    public User getUser(long id) {
        // The id is a long, so concatenating it can only produce a number in the SQL. Null is
        // returned when no row matches.
        String query = "SELECT * FROM user WHERE id = " + id;
        Cursor c = db.rawQuery(query, null);
        User user = null;

        if (c.moveToFirst()) {
            user = cursor2User(c);
        }

        if (!c.isClosed()) {
            c.close();
        }

        return user;
    }

    /**
     * Returns only active users of the given type, sorted case-insensitively by first then last
     * name.
     */
    public List<User> getUsers(User.UserType userType, String q) {
        List<User> users = new ArrayList<>();

        // the search text is bound as an argument so it cannot alter the query
        String query = "SELECT * FROM user u " +
                "WHERE u.is_active = 1 " +
                "AND u.user_type = " + userType.getValue() + " " +
                "AND (first_name || last_name) LIKE ? " +
                "ORDER BY first_name COLLATE NOCASE, last_name COLLATE NOCASE";

        Cursor c = db.rawQuery(query, new String[]{"%" + q + "%"});

        if (c.moveToFirst()) {
            do {
                users.add(cursor2User(c));
            } while (c.moveToNext());
        }
        if (!c.isClosed()) {
            c.close();
        }

        return users;
    }

    /**
     * Upserts by id and returns the same object it was given, unchanged.
     */
    public User saveUser(User user) {
        ContentValues values = new ContentValues();
        values.put("email", user.getEmail());
        values.put("first_name", user.getFirstName());
        values.put("last_name", user.getLastName());
        values.put("tel_no", user.getTelNo());
        values.put("user_type", user.getUserType().getValue());
        values.put("is_active", user.isActive() ? 1 : 0);
        values.put("image_url", user.getImageUrl());
        values.put("image_path", user.getImagePath());

        String query = "SELECT * FROM user WHERE id = " + user.getId();
        Cursor c = db.rawQuery(query, null);
        // The id column is added only on insert, so the local row keeps the caller's id. On
        // update, id is the row selector and never changes.
        if (!c.moveToFirst()) {
            values.put("id", user.getId());
            db.insert("user", null, values);
        } else {
            String[] where = new String[]{String.valueOf(user.getId())};
            db.update("user", values, "id = ?", where);
        }

        if (!c.isClosed()) {
            c.close();
        }

        return user;
    }

    /**
     * Long.parseLong throws NumberFormatException when the id attribute is missing or not numeric,
     * and nothing is saved.
     */
    public User saveUser(Element element) {
        long id = Long.parseLong(element.getAttribute("id"));
        String firstname = XMLUtils.getString(element, "given");
        String lastname = XMLUtils.getString(element, "family");
        String tel = XMLUtils.getString(element, "phone");

        String url = XMLUtils.getString(element, "imageUrl");
        // For id 42 and a URL ending in ".png", the extension is "png" and the local path becomes
        // imagesFolder + "/42.png".
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String file = imagesFolder + "/" + id + "." + extension;

        // Member stays the type whenever fromString throws for the XML value.
        User.UserType userType = User.UserType.Member;
        try {
            userType = User.UserType.fromString(XMLUtils.getString(element, "user_type"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the exact text "1" counts as active.
        boolean isActive = XMLUtils.getString(element, "is_active").equals("1");
        // The XML carries no email, so an empty string is stored for it.
        User user = new User(id, "", firstname, lastname, tel, userType, isActive, url,
                file);

        return saveUser(user);
    }

    /**
     * Reads the row the cursor is already on, so callers must move it first. user_type is stored
     * as the enum's int value and mapped back through fromInt.
     */
    private User cursor2User(Cursor c) {
        User user = new User();
        user.setId(c.getLong(c.getColumnIndex("id")));
        user.setEmail(c.getString(c.getColumnIndex("email")));
        user.setFirstName(c.getString(c.getColumnIndex("first_name")));
        user.setLastName(c.getString(c.getColumnIndex("last_name")));
        user.setTelNo(c.getString(c.getColumnIndex("tel_no")));
        user.setUserType(User.UserType.fromInt(c.getInt(c.getColumnIndex("user_type"))));
        user.setActive(c.getInt(c.getColumnIndex("is_active")) == 1);
        user.setImageUrl(c.getString(c.getColumnIndex("image_url")));
        user.setImagePath(c.getString(c.getColumnIndex("image_path")));

        return user;
    }
    // endregion

    // region Group
    public Group getGroup(long id) {
        // "group" is an SQL keyword, so the table name is quoted with brackets in every statement
        // on it.
        String query = "SELECT * FROM [group] WHERE id = " + id;
        Cursor c = db.rawQuery(query, null);

        Group group = null;
        if (c.moveToFirst()) {
            group = cursor2Group(c);
        }

        if (!c.isClosed()) {
            c.close();
        }

        return group;
    }

    /**
     * Searches by name only, with no active filter, sorted case-insensitively.
     */
    public List<Group> getGroups(String q) {
        List<Group> groups = new ArrayList<>();

        // the search text is bound as an argument so it cannot alter the query
        String query = "SELECT * FROM [group] WHERE group_name LIKE ? ORDER BY group_name COLLATE NOCASE";

        Cursor c = db.rawQuery(query, new String[]{"%" + q + "%"});

        if (c.moveToFirst()) {
            do {
                groups.add(cursor2Group(c));
            } while (c.moveToNext());
        }
        if (!c.isClosed()) {
            c.close();
        }

        return groups;
    }

    public Group saveGroup(Group group) {
        ContentValues values = new ContentValues();
        values.put("group_name", group.getGroupName());
        // group_type is stored as the enum's text, which cursor2Group turns back through
        // fromString.
        values.put("group_type", group.getGroupType().getText());
        values.put("total_member", group.getTotalMember());
        values.put("image_url", group.getImageUrl());
        values.put("image_path", group.getImagePath());

        String query = "SELECT * FROM [group] WHERE id = " + group.getId();
        Cursor c = db.rawQuery(query, null);

        // Same upsert scheme as saveUser: id is written only when the row is new.
        if (!c.moveToFirst()) {
            values.put("id", group.getId());
            db.insert("[group]", null, values);
        } else {
            String[] where = new String[]{String.valueOf(group.getId())};
            db.update("[group]", values, "id = ?", where);
        }

        if (!c.isClosed()) {
            c.close();
        }

        return group;
    }

    public Group saveGroup(Element element) {
        long groupId = Long.parseLong(element.getAttribute("id"));
        // An existing group is loaded first; otherwise a new Group carrying only the XML id is
        // created. All of the fields below are then overwritten from the XML.
        Group group = getGroup(groupId);
        if (group == null) {
            group = new Group();
            group.setId(groupId);
        }

        // getElementsByTagName searches all descendants, and item(0) is the first match. A missing
        // tag makes item(0) null, and the chained call throws NullPointerException.
        group.setGroupName(element.getElementsByTagName("groupname").item(0).getTextContent());
        group.setGroupType(Group.GroupType.fromString(element.getElementsByTagName("grouptype").item(0).getTextContent()));
        // Integer.parseInt throws if the member count text is not an integer.
        group.setTotalMember(Integer.parseInt(element.getElementsByTagName("member").item(0).getTextContent()));

        String url = element.getElementsByTagName("groupimageUrl").item(0).getTextContent();
        group.setImageUrl(url);
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String file = imagesFolder + "/" + groupId + "." + extension;
        group.setImagePath(file);

        return saveGroup(group);
    }

    /**
     * Maps the current row. The cursor must already be positioned.
     */
    private Group cursor2Group(Cursor c) {
        Group group = new Group();
        group.setId(c.getLong(c.getColumnIndex("id")));
        group.setGroupName(c.getString(c.getColumnIndex("group_name")));
        group.setGroupType(Group.GroupType.fromString(c.getString(c.getColumnIndex("group_type"))));
        group.setTotalMember(c.getInt(c.getColumnIndex("total_member")));
        group.setImageUrl(c.getString(c.getColumnIndex("image_url")));
        group.setImagePath(c.getString(c.getColumnIndex("image_path")));

        return group;
    }

    // endregion

    // region Conversation
    public Conversation getConversation(long id, Conversation.ConversationType conversationType) {
        String query;

        // A conversation's id is the friend's user id or the group id, so the join target depends
        // on the type.
        if (conversationType.equals(Conversation.ConversationType.Friend)) {
            query = "SELECT c.*, (u.first_name || ' ' || u.last_name) AS u_name, " +
                    "u.image_url AS u_image_url, u.image_path AS u_image_path " +
                    "FROM conversation c " +
                    "LEFT JOIN user u ON c.id = u.id ";
        } else {
            query = "SELECT c.*, g.group_name AS g_name, " +
                    "g.image_url AS g_image_url, g.image_path AS g_image_path " +
                    "FROM conversation c " +
                    "LEFT JOIN [group] g ON c.id = g.id ";
        }
        // Both id and type are filtered because the key is the pair: one id can exist once as a
        // friend conversation and once as a group conversation.
        query += " WHERE c.id = " + id + " AND c.conversation_type = '" +conversationType.getText() + "'";

        Conversation conversation = null;
        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            conversation = cursor2Conversation(c);
        }

        if (!c.isClosed()) {
            c.close();
        }

        return conversation;
    }

    public int getConversationTotalUnread() {
        // SUM always returns a single row. Its value is NULL when there are no conversations.
        String query = "SELECT SUM(total_new_message) AS total FROM conversation";
        Cursor c = db.rawQuery(query, null);
        int result = 0;

        if (c.moveToFirst()) {
            result = c.getInt(c.getColumnIndex("total"));
        }

        if (!c.isClosed()) {
            c.close();
        }

        return result;
    }

    public List<Conversation> getConversations() {
        List<Conversation> result = new ArrayList<>();
        // Both joins sit in one query. The type test inside each ON clause means a row gets only
        // user columns or only group columns, and the other alias set is NULL.
        String query = "SELECT c.*, (u.first_name || ' ' || u.last_name) AS u_name, u.image_url AS u_image_url, " +
                "u.image_path AS u_image_path, g.group_name AS g_name, g.image_url AS g_image_url, " +
                "g.image_path AS g_image_path FROM conversation c " +
                "LEFT JOIN user u ON c.conversation_type = '"
                + Conversation.ConversationType.Friend.getText() + "' AND c.id = u.id " +
                " LEFT JOIN [group] g ON c.conversation_type = '"
                + Conversation.ConversationType.Group.getText() + "' AND c.id = g.id " +
                " ORDER BY strftime('%s', last_recieved) DESC";

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            do {
                result.add(cursor2Conversation(c));
            } while (c.moveToNext());
        }

        if (!c.isClosed()) {
            c.close();
        }

        return result;
    }

    /**
     * Keyed by id plus conversation_type, which are written only on insert.
     */
    public Conversation saveConversation(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("total_new_message", conversation.getTotalNewMessage());
        values.put("last_message", conversation.getLastMessage());

        String query = "SELECT * FROM conversation WHERE id = " + conversation.getId() +
                " AND conversation_type = '" + conversation.getConversationType().getText() + "'";
        Cursor c = db.rawQuery(query, null);
        if (!c.moveToFirst()) {
            values.put("id", conversation.getId());
            values.put("conversation_type", conversation.getConversationType().getText());
            // A new conversation gets the current time as last_recieved, formatted in GMT to match
            // the stored pattern.
            values.put("last_recieved", fullDateFormat.format(new Date()));
            db.insert("conversation", null, values);
        } else {
            // On update the caller's last_recieved string is written as is. It must follow
            // fullDateFormat for getConversations to sort it.
            values.put("last_recieved", conversation.getLastRecieved());
            String[] where = new String[] {
                    String.valueOf(conversation.getId()),
                    conversation.getConversationType().getText()};
            db.update("conversation", values, "id = ? AND conversation_type = ?", where);
        }

        if (!c.isClosed()) {
            c.close();
        }

        return conversation;
    }

    /**
     * conversation_type in the row decides whether the u_ or g_ aliases are read. getConversation
     * selects only the set that matches its WHERE type, and getConversations selects both.
     */
    private Conversation cursor2Conversation(Cursor c) {
        Conversation conversation = new Conversation();
        conversation.setId(c.getLong(c.getColumnIndex("id")));
        conversation.setConversationType(Conversation.ConversationType.fromString(c.getString(c.getColumnIndex("conversation_type"))));
        conversation.setTotalNewMessage(c.getInt(c.getColumnIndex("total_new_message")));
        conversation.setLastMessage(c.getString(c.getColumnIndex("last_message")));
        conversation.setLastRecieved(c.getString(c.getColumnIndex("last_recieved")));

        if (conversation.getConversationType().equals(Conversation.ConversationType.Friend)) {
            conversation.setName(c.getString(c.getColumnIndex("u_name")));
            conversation.setImageUrl(c.getString(c.getColumnIndex("u_image_url")));
            conversation.setImagePath(c.getString(c.getColumnIndex("u_image_path")));
        } else {
            conversation.setName(c.getString(c.getColumnIndex("g_name")));
            conversation.setImageUrl(c.getString(c.getColumnIndex("g_image_url")));
            conversation.setImagePath(c.getString(c.getColumnIndex("g_image_path")));
        }

        return conversation;
    }

    // endregion

    // region Message
    public List<ChatMessage> getChatMessages(long conversationId,
                                             Conversation.ConversationType conversationType,
                                             int page, String lastSendDate,
                                             long currentUserId) {
        // INNER JOIN drops messages whose sender has no user row. Each page holds 50 rows, so page
        // 2 skips the newest 100.
        String query = "SELECT m.*, u.id AS u_id, u.email, u.first_name, u.last_name, " +
                "u.tel_no, u.image_url AS u_image_url, u.image_path AS u_image_path " +
                "FROM chat_message m INNER JOIN user u " +
                "ON m.sender_id = u.id " +
                "WHERE m.conversation_id = '" + conversationId + "' AND m.conversation_type = '" + conversationType.getText() + "' " +
                "ORDER BY strftime('%Y-%m-%d %H:%M:%f', m.send_time) DESC " +
                "LIMIT 50 OFFSET " + (page * 50);

        Cursor c = db.rawQuery(query, null);
        // Header dates use the device default time zone, like timeFormat.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        List<ChatMessage> result = new ArrayList<>();
        // lastSendDate is the dd/MM/yyyy date of the oldest message already shown, carried between
        // page calls.
        String oldSendDate = lastSendDate;

        // Trace with rows B1, B2 (day B) then A1 (day A) and a null lastSendDate: B1 gives no
        // header and [B1]. B2 gives [B2, B1]. A1 gives [A1, H(B), B2, B1]. The header for day A is
        // added only when a later page reaches another date.
        if (c.moveToFirst()) {
            do {
                ChatMessage msg = cursor2ChatMessage(c, true, currentUserId);
                String sendDate = "";
                try {
                    // If parsing fails, the date stays "" and differs from any real date, so a
                    // header boundary still occurs.
                    sendDate = sdf.format(fullDateFormat.parse(msg.getSendTime()));
                } catch (ParseException e) {
                }
                msg.setSendDate(sendDate);
                if (!sendDate.equals(oldSendDate)) {
                    // rows come newest first and are prepended, so the date header
                    // for the previous (newer) date goes in front of its messages. Before the
                    // first row, an empty or null date from the caller has no messages to head.
                    if (!result.isEmpty() || (oldSendDate != null && !oldSendDate.isEmpty())) {
                        result.add(0, new ChatMessage(oldSendDate));
                    }
                    oldSendDate = sendDate;
                }
                try {
                    // Replaces the stored GMT timestamp with local HH:mm. For example, 13:05 GMT
                    // in a zone two hours ahead shows as 15:05. Any failure leaves an empty time.
                    msg.setSendTime(timeFormat.format(fullDateFormat.parse(msg.getSendTime())));
                } catch (Exception e) {
                    msg.setSendTime("");
                }
                // Prepending turns the newest-first query order into oldest-first display order.
                result.add(0, msg);
            } while (c.moveToNext());
        }

        if (!c.isClosed()) {
            c.close();
        }

        return result;
    }

    /**
     * Returns the same object, with its local id filled in after an insert or a match found by
     * message_id.
     */
    public ChatMessage saveMessage(ChatMessage msg) {
        ContentValues values = new ContentValues();
        values.put("message_id", msg.getMessageId());
        values.put("conversation_id", msg.getConversationId());
        values.put("conversation_type", msg.getConversationType().getText());
        values.put("message_type", msg.getMessageType().getText());
        values.put("message_status", msg.getMessageStatus().getValue());
        values.put("message", msg.getMessage());
        values.put("image_url", msg.getImageUrl());
        values.put("image_path", msg.getImagePath());
        // The sender must be set, since its id is read here.
        values.put("sender_id", msg.getSender().getId());
        values.put("send_time", msg.getSendTime());

        boolean isInsert;
        // A message with no local id and no server message_id is treated as new without a lookup.
        if (msg.getId() == 0 && (msg.getMessageId() == null || msg.getMessageId().isEmpty())) {
            isInsert = true;
        } else {
            // Matches on either the local id or the server message_id, so a server echo of a
            // locally saved message updates that row instead of duplicating it.
            String query = "SELECT * FROM chat_message WHERE id = ? OR message_id = ?";
            String[] args = new String[] { String.valueOf(msg.getId()), String.valueOf(msg.getMessageId()) };
            Cursor c = db.rawQuery(query, args);
            isInsert = !c.moveToFirst();
            // A message found by its server message_id alone takes that row's local id, so the
            // update below reaches it.
            if (!isInsert && msg.getId() == 0) {
                msg.setId(c.getLong(c.getColumnIndex("id")));
            }
            if (!c.isClosed()) {
                c.close();
            }
        }

        if (isInsert) {
            // values holds no id column, so SQLite assigns a new row id. insert returns -1 on
            // failure, and that value is stored on the message too.
            long id = db.insert("chat_message", null, values);
            msg.setId(id);
        } else {
            String where[] = new String[] { String.valueOf(msg.getId()) };
            // Updates by local id. message_id is among the written values, so a local row can gain
            // its server id here.
            db.update("chat_message", values, "id = ?", where);
        }

        return msg;
    }

    /**
     * Needs the u_id, email, name and u_image_* aliases produced by getChatMessages' join.
     */
    private ChatMessage cursor2ChatMessage(Cursor c, boolean withSender, long currentUserId) {
        ChatMessage msg = new ChatMessage();
        msg.setId(c.getLong(c.getColumnIndex("id")));
        msg.setMessageId(c.getString(c.getColumnIndex("message_id")));
        msg.setConversationId(c.getLong(c.getColumnIndex("conversation_id")));
        msg.setConversationType(Conversation.ConversationType.fromString(c.getString(c.getColumnIndex("conversation_type"))));
        msg.setMessageType(MessageType.fromString(c.getString(c.getColumnIndex("message_type"))));
        msg.setMessageStatus(MessageStatus.fromInt(c.getInt(c.getColumnIndex("message_status"))));
        msg.setMessage(c.getString(c.getColumnIndex("message")));
        msg.setImageUrl(c.getString(c.getColumnIndex("image_url")));
        msg.setImagePath(c.getString(c.getColumnIndex("image_path")));
        msg.setSendTime(c.getString(c.getColumnIndex("send_time")));

        // messages sent by the current user are shown on the right
        if (c.getLong(c.getColumnIndex("u_id")) == currentUserId) {
            msg.setLeftSide(false);
        } else {
            msg.setLeftSide(true);
        }

        if (withSender) {
            // The sender is built only from the joined columns, so user_type and active state keep
            // whatever a fresh User holds.
            User sender = new User();
            sender.setId(c.getLong(c.getColumnIndex("u_id")));
            sender.setEmail(c.getString(c.getColumnIndex("email")));
            sender.setFirstName(c.getString(c.getColumnIndex("first_name")));
            sender.setLastName(c.getString(c.getColumnIndex("last_name")));
            sender.setTelNo(c.getString(c.getColumnIndex("tel_no")));
            sender.setImageUrl(c.getString(c.getColumnIndex("u_image_url")));
            sender.setImagePath(c.getString(c.getColumnIndex("u_image_path")));
            msg.setSender(sender);
        } else {
            msg.setSender(null);
        }

        return msg;
    }

    // endregion

    // region GroupUser
    public void saveGroupUser(GroupUser groupUser) {
        // Inserts a membership only if the group and user pair is absent. An existing pair is left
        // as is, and nothing here removes memberships.
        String query = "SELECT * FROM group_user gu WHERE " +
                "gu.group_id = " + groupUser.getGroupId() + " " +
                "AND gu.user_id = " + groupUser.getUserId();
        Cursor c = db.rawQuery(query, null);

        if (!c.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("group_id", groupUser.getGroupId());
            values.put("user_id", groupUser.getUserId());
            db.insert("group_user", null, values);
        }

        if (!c.isClosed()) {
            c.close();
        }
    }
    // endregion

    public void close() {
    }
}
