/*
 * Robolectric tests for friends, groups, chat, the friends' map and push messages. The other users
 * are created by posting sign-up XML straight to the backend and act through as(...), which signs
 * each request with their credentials from a separate "other_device" preferences file, leaving the
 * device user's own preferences alone. The device user signs up through the UI in signUpAnn, which
 * fills main, ann, annId and dm; tests that use those fields call it, or set dm themselves, first.
 * Pushes are played by handing a typed RemoteMessage to PushService, after which the app syncs
 * from the backend, and tests wait for the result with idleUntil. The "rules" tests below call
 * DataManager and SyncUtils directly.
 */
package com.welvazo.baseilertu;

import static com.welvazo.baseilertu.AppDriver.app;
import static com.welvazo.baseilertu.AppDriver.idle;
import static com.welvazo.baseilertu.AppDriver.idleUntil;
import static com.welvazo.baseilertu.AppDriver.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;
import com.kentwinder.cropimage.CropImage;
import com.welvazo.baseilertu.activity.*;
import com.welvazo.baseilertu.chat.*;
import com.welvazo.baseilertu.common.*;
import com.welvazo.baseilertu.entity.*;
import com.welvazo.baseilertu.entity.Conversation.ConversationType;
import com.welvazo.baseilertu.push.PushService;
import com.welvazo.baseilertu.tab.TabChat;
import com.welvazo.baseilertu.tab.TabU;

import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Part D: friends, groups, chat, the friends' map and the pushes. Ann is the device's user; the other users
 * are signed up on the stand-in from their own devices (as(...) plays them).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    /**
     * Maps each e-mail to its server user id; it is static, so it keeps entries from earlier
     * tests, and the nanoTime-based e-mails keep the keys distinct.
     */
    private static final Map<String, Long> IDS = new HashMap<>();
    /**
     * Set by signUpAnn and replaced by reopen; badge and menu read tabs and menus from it.
     */
    private MainTab main;
    private String ann;
    private long annId;
    private DataManager dm;

    @Before
    public void setUp() throws Exception {
        AppDriver.startBackend();
        AppDriver.setUpDevice();
    }

    @Test
    public void friendsTabListsSyncedRequestsFiltersAndAnswers() {
        String bob = register("Bob", "Brown"), cat = register("Cat", "Clark");
        signUpAnn();
        // Both requests are sent before the app syncs, so reopen's login sync brings them in.
        addFriend(bob, annId);
        addFriend(cat, annId);
        // Tab 1 is the friends tab (TabU); rows() flattens its expandable list into group headers
        // followed by their children.
        TabU tab = (TabU) openTab(reopen(), 1);
        ExpandableListView list = tab.getView().findViewById(R.id.lv_friends);
        assertEquals("[Requests (2), Bob Brown, Cat Clark, Groups (0), Friends (0)]", rows(list).toString());

        EditText search = tab.getView().findViewById(R.id.u_txtSearch);
        search.setText("Cat");
        // The filter applies on Enter and narrows every group, so only Cat's request row is left.
        enter(search);
        assertEquals("[Requests (1), Cat Clark, Groups (0), Friends (0)]", rows(list).toString());
        clickChild(list, 0, 0);
        assertEquals("[Cat Clark, Accept, Reject, Cancel]", AppDriver.dialog().toString());
        // Dialog item 1 is Reject; the request row goes away and the count drops to 1.
        pick(1);
        assertTrue(idleUntil(() -> rows(list).toString().equals("[Requests (1), Bob Brown, Groups (0), Friends (0)]"), 10000));
        clickChild(list, 0, 0);
        // Item 0 is Accept: Bob moves from Requests into Friends.
        pick(0);
        assertTrue(idleUntil(() -> rows(list).toString().equals("[Requests (0), Groups (0), Friends (1), Bob Brown]"), 10000));
        // The acceptance is checked from Bob's side on the server too.
        assertTrue(as(bob, "shoplomo.friend-list", "").contains("<user_type>Friend</user_type>"));
    }

    @Test
    public void addFriendSearchesPagesAndAdds() {
        String tag = "Pg" + System.nanoTime();
        List<String> guys = new ArrayList<>();
        // 21 users share one family-name tag, with given names Guya to Guyu, so a search on the
        // tag returns exactly them.
        for (int i = 0; i < 21; i++) guys.add(register("Guy" + (char) ('a' + i), tag));
        signUpAnn();
        openTab(main, 1);
        AddFriend add = AppDriver.launch(AddFriend.class, menu(2));
        EditText search = add.findViewById(R.id.addfriend_search);
        search.setText(tag.toLowerCase());
        enter(search);
        ListView list = add.findViewById(R.id.lv_users);
        // The first page holds 20 results.
        assertTrue(idleUntil(() -> rows(list).size() == 20, 10000));
        list.setSelection(19);
        // Selecting the last row makes the list fetch the next page, which adds the 21st user.
        assertTrue("scrolled to the end, the next page comes", idleUntil(() -> rows(list).size() == 21, 10000));
        assertEquals("Guya " + tag + " | Add", rows(list).get(0));
        assertEquals("Guyu " + tag + " | Add", rows(list).get(20));

        // Adding the first user drops them from the results, so the list shrinks to 20 and starts
        // at Guyb.
        list.getAdapter().getView(0, null, list).findViewById(R.id.users_btnAdd).performClick();
        assertTrue(idleUntil(() -> rows(list).size() == 20, 10000));
        assertEquals("Guyb " + tag + " | Add", rows(list).get(0));
        assertTrue(as(guys.get(0), "shoplomo.friend-list", "").contains("<user_type>Request</user_type>"));
    }

    @Test
    public void addGroupWithPhotoSavesGroup() throws Exception {
        signUpAnn();
        TabU tab = (TabU) openTab(main, 1);
        // Menu item 0 of the title-right button opens AddGroup; the intent is kept for handing the
        // result back to MainTab.
        Intent request = menu(0);
        AddGroup add = AppDriver.launch(AddGroup.class, request);
        add.findViewById(R.id.addgroup_imageViewPhoto).performClick();
        // Item 0 of the photo dialog is the camera, which the app starts with an output Uri.
        pick(0);
        Intent camera = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera: a 40x30 PNG is written under the app's external "ilertu"
        // folder with the file name the output Uri names.
        try (FileOutputStream out = new FileOutputStream(new File(new File(add.getExternalFilesDir(""), "ilertu"), output.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Given the camera result, the app starts the crop screen next.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = next();
        // CropImage is run on the crop request and its result is given back to AddGroup.
        handBack(add, crop, AppDriver.launch(CropImage.class, crop));

        String name = "Trip" + System.nanoTime();
        AppDriver.type(add, R.id.addgroup_txtGroupId, name);
        add.findViewById(R.id.addgroup_btnAdd).performClick();
        assertTrue(idleUntil(add::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Group saved = dm.getGroups(name).get(0);
        // The photo is uploaded, so the saved group holds a backend image URL, not a local path.
        assertTrue(saved.getImageUrl(), saved.getImageUrl().startsWith("http://backend.example/images/"));
        handBack(main, request, add);
        // The group row shows its member count, 1 for the creator.
        assertEquals("[Requests (0), Groups (1), " + name + " (1), Friends (0)]", rows(tab.getView().findViewById(R.id.lv_friends)).toString());
    }

    @Test
    public void joinGroupByNameSyncsTheGroupAndItsChatOpens() {
        String bob = register("Bob", "Brown");
        String name = "Tour" + System.nanoTime();
        groupAdd(bob, name);
        signUpAnn();
        TabU tab = (TabU) openTab(main, 1);
        Intent request = menu(1);
        JoinGroup join = AppDriver.launch(JoinGroup.class, request);
        AppDriver.type(join, R.id.joingroup_txtGroupId, name);
        join.findViewById(R.id.submitButton).performClick();
        assertTrue(idleUntil(join::isFinishing, 10000));
        // JoinGroup finishes with this result code on success.
        assertEquals(1419, shadowOf(join).getResultCode());
        handBack(main, request, join);
        ExpandableListView list = tab.getView().findViewById(R.id.lv_friends);
        // The join triggers a group sync; "(2)" counts the creator and the device user.
        assertTrue(idleUntil(() -> rows(list).contains(name + " (2)"), 10000));
        // Syncing the group stores its other member as a local user.
        assertNotNull("the other member is stored", dm.getUser(id(bob)));
        // Group 1 is Groups and child 0 its first group; the click opens the group chat.
        clickChild(list, 1, 0);
        Intent chat = next();
        assertEquals(name, chat.getStringExtra("title"));
        assertEquals(ConversationType.Group, chat.getSerializableExtra("type"));
    }

    @Test
    public void chatListShowsConversationsWithLastMessageTimeAndBadges() {
        String bob = register("Bob", "Brown");
        signUpAnn();
        // The friendship is made before reopen so the login sync stores Bob as a friend.
        befriend(bob);
        TabChat tab = (TabChat) openTab(reopen(), 0);
        ListView list = tab.getView().findViewById(R.id.lv_conversations);
        assertEquals(0, list.getAdapter().getCount());

        say(bob, "U", annId, "Hello Ann");
        // The push makes the app sync messages, which creates the conversation.
        push("new_chat_message");
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1, 10000));
        Conversation c = dm.getConversation(id(bob), ConversationType.Friend);
        // A conversation row reads name, last message, local time of the last message and unread
        // count.
        assertEquals("Bob Brown | Hello Ann | " + local(c.getLastRecieved()) + " | 1", rows(list).get(0));
        assertEquals("1", badge(0));

        // Opening the conversation clears its unread count and the stored chat notification count.
        list.performItemClick(null, 0, 0);
        Intent chat = next();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(id(bob), chat.getLongExtra("id", 0));
        assertEquals(0, dm.getConversationTotalUnread());
        assertEquals(0, prefs().getInt("pref_noti_chat", -1));
    }

    @Test
    public void chatPagesHistorySendsAndReceives() {
        String bob = register("Bob", "Brown");
        signUpAnn();
        befriend(bob);
        // 55 messages are sent before the app syncs.
        for (int i = 1; i <= 55; i++) say(bob, "U", annId, "m" + i);
        reopen();
        // Page 1 of the stored history holds the 5 oldest texts, so all 55 arrived.
        assertTrue("the login sync takes three pages", idleUntil(() -> texts(id(bob), ConversationType.Friend, 1) == 5, 10000));
        assertNull("and opens MainTab once", shadowOf(app()).getNextStartedActivity());
        Chat chat = openChat(main);
        ListView list = chat.findViewById(R.id.chat_lv);
        // The chat opens on the newest 50 messages, m6 to m55, with no date header yet.
        assertTrue(idleUntil(() -> rows(list).size() == 50, 10000));
        assertTrue(rows(list).get(0).startsWith("Bob Brown | m6 | "));
        list.setSelection(0);
        // Selecting row 0 loads the older page: 5 messages plus a date header above the day's
        // oldest message, 50+5+1 = 56 rows.
        assertTrue(idleUntil(() -> rows(list).size() == 56, 10000));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()), rows(list).get(0));
        assertTrue(rows(list).get(1).startsWith("Bob Brown | m1 | "));

        say(bob, "U", annId, "Are you there?");
        AppDriver.type(chat, R.id.chat_txtMsg, "Hi Bob");
        synchronized (backend()) { // the server answers once the user has seen the message going out
            chat.findViewById(R.id.chat_btnSend).performClick();
            // The pending message is appended at index 56 showing only its text, before any reply
            // is handled.
            assertEquals("Sending: no time yet", "Hi Bob", rows(list).get(56));
        }
        // The reply also brings Bob's "Are you there?", which sorts before the sent message: 58
        // rows.
        assertTrue(idleUntil(() -> rows(list).size() == 58, 10000));
        assertTrue(rows(list).get(56).startsWith("Bob Brown | Are you there? | "));
        // Own messages read "HH:mm | text", with no sender name.
        assertTrue(rows(list).get(57).matches("\\d\\d:\\d\\d \\| Hi Bob"));
        ChatMessage sent = dm.getChatMessages(id(bob), ConversationType.Friend, 0, "", annId).stream()
                .filter(m -> "Hi Bob".equals(m.getMessage())).findFirst().get();
        assertEquals(MessageStatus.Sent, sent.getMessageStatus());
        // Reading Bob's chat list from one below the sent message's id makes it the first entry
        // returned.
        String cursor = String.valueOf(Long.parseLong(sent.getMessageId()) - 1);
        assertTrue(as(bob, "shoplomo.chat-list", cursor, "").contains("<message_text>Hi Bob</message_text><sender_user_id>" + annId));

        say(bob, "U", annId, "Pushed");
        push("new_chat_message");
        // A later push appends the newly synced message to the open chat.
        assertTrue(idleUntil(() -> rows(list).size() == 59, 10000));
        assertTrue(rows(list).get(58).startsWith("Bob Brown | Pushed | "));
    }

    @Test
    public void friendsLocationsBecomeMapMarkers() {
        String bob = register("Bob", "Brown");
        signUpAnn();
        befriend(bob);
        // Bob's message carries his last latitude and longitude, which the friends' map reads
        // after sync.
        as(bob, "shoplomo.chat-send", "<message><message_type>T</message_type><message_text>here</message_text>"
                + "<target_gang_type>U</target_gang_type><target_gang_id>" + annId + "</target_gang_id></message>"
                + "<last_latitude>13.75</last_latitude><last_longitude>100.5</last_longitude>");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.7);
        here.setLongitude(100.4);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The device's last known GPS fix becomes the "You are here" marker.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Chat chat = openChat(reopen());
        // The chat's title-right button opens GMaps for this friend.
        chat.findViewById(R.id.title_right).performClick();
        Intent request = next();
        GMaps maps = AppDriver.launch(GMaps.class, request);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        assertTrue(idleUntil(() -> map[0] != null && map[0].getMarkers().size() == 2, 10000));
        // Marker 0 is the device, marker 1 the friend.
        Marker me = map[0].getMarkers().get(0), friend = map[0].getMarkers().get(1);
        assertEquals("You are here 13.7", me.getTitle() + " " + me.getPosition().latitude);
        assertEquals("Bob Brown 13.75 100.5", friend.getTitle() + " " + friend.getPosition().latitude + " " + friend.getPosition().longitude);
        // The friend marker's snippet begins with when the location was shared.
        assertTrue(friend.getSnippet().startsWith("Shared at "));

        say(bob, "U", annId, "seen on the map");
        push("new_chat_message");
        assertTrue("the map screen took the message", idleUntil(() -> "seen on the map".equals(
                dm.getConversation(id(bob), ConversationType.Friend).getLastMessage()), 10000));
        maps.findViewById(R.id.title_left).performClick();
        // Handing the map result back makes the chat show the message that came in while the map
        // was open.
        handBack(chat, request, maps);
        List<String> rows = rows(chat.findViewById(R.id.chat_lv));
        assertTrue(rows.toString(), rows.get(rows.size() - 1).startsWith("Bob Brown | seen on the map | "));
    }

    @Test
    public void theMapScreenCountsAGroupMessageSharingTheFriendsIdAsUnread() {
        signUpAnn();
        User dan = dm.saveUser(new User(2002, "", "Dan", "Dee", "", User.UserType.Friend, true, "", ""));
        // The map is opened for friend 2002 without any server.
        GMaps maps = AppDriver.launch(GMaps.class, new Intent(app(), GMaps.class).putExtra("id", 2002L)
                .putExtra("type", ConversationType.Friend).putExtra("name", "Dan Dee"));
        ArrayList<ChatMessage> pushed = new ArrayList<>(Collections.singletonList(new ChatMessage("g1", 2002, ConversationType.Group,
                MessageType.Text, MessageStatus.Sent, "to the group", "", "", dan, "2024-03-01 12:00:00.000")));
        // The broadcast carries a group message whose conversation id also equals 2002; the map
        // must count it as unread in the group conversation, not treat it as part of the open
        // friend chat.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.welvazo.baseilertu.intent.action.DEEPER_THAN_CHAT")
                .addCategory(Intent.CATEGORY_DEFAULT).putParcelableArrayListExtra("messages", pushed));
        idle();
        assertEquals(1, dm.getConversation(2002, ConversationType.Group).getTotalNewMessage());
        maps.findViewById(R.id.title_left).performClick();
        // As the message was not for the open chat, the map returns nothing to it.
        assertEquals("nothing for the open chat", Activity.RESULT_CANCELED, shadowOf(maps).getResultCode());
    }

    @Test
    public void pushesSyncCountNotifyAndTheChatNotificationOpensTheChat() {
        String bob = register("Bob", "Brown"), cat = register("Cat", "Clark");
        signUpAnn();
        addFriend(cat, annId);
        // An invite_friend push syncs friends, storing Cat as a request.
        push("invite_friend");
        assertTrue(idleUntil(() -> dm.getUsers(User.UserType.Request, "Cat").size() == 1, 10000));

        addFriend(ann, id(bob));
        as(bob, "shoplomo.friend-accept", "<user id=\"" + annId + "\"><invite_flag>1</invite_flag></user>");
        // After Bob accepts, an accept_request_friend push stores him as a friend.
        push("accept_request_friend");
        assertTrue(idleUntil(() -> dm.getUsers(User.UserType.Friend, "Bob").size() == 1, 10000));

        String name = "Club" + System.nanoTime();
        long groupId = groupAdd(ann, name);
        as(cat, "shoplomo.group-join", "<groupname>" + name + "</groupname><grouptype>T</grouptype>");
        // A new_user_in_group push syncs the group, raising its member count to 2.
        push("new_user_in_group");
        assertTrue(idleUntil(() -> dm.getGroups(name).size() == 1 && dm.getGroups(name).get(0).getTotalMember() == 2, 10000));

        say(bob, "U", annId, "to you");
        say(cat, "G", groupId, "to the group");
        // This message is the device user's own, sent from another device: it becomes Bob's
        // conversation's last message but is not counted unread.
        say(ann, "U", id(bob), "from my other phone");
        push("new_chat_message");
        // One unread from Bob plus one from the group gives 2.
        assertTrue("unread only from others", idleUntil(() -> dm.getConversationTotalUnread() == 2, 10000));
        Conversation withBob = dm.getConversation(id(bob), ConversationType.Friend);
        assertEquals(1, withBob.getTotalNewMessage());
        assertEquals("from my other phone", withBob.getLastMessage());
        assertEquals(1, dm.getConversation(groupId, ConversationType.Group).getTotalNewMessage());
        assertEquals(2, prefs().getInt("pref_noti_chat", 0));
        assertEquals("2", badge(0));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(PushService.NOTIFICATION_ID);
        // The notification shows the last synced message, the group one.
        assertEquals("Cat Clark: to the group", shadowOf(n).getContentText().toString());

        // Tapping the notification is played by handing its saved intent to MainTab, which opens
        // the group chat.
        main.onNewIntent(shadowOf(n.contentIntent).getSavedIntent());
        Intent chat = next();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(name, chat.getStringExtra("title"));
        assertEquals(groupId, chat.getLongExtra("id", 0));
        // Opening that chat takes its one unread off the stored count, leaving Bob's.
        assertEquals(1, prefs().getInt("pref_noti_chat", -1));
    }

    @Test
    public void pushRegistrationSendsTheInstanceIdAfterSignInAndSignUp() {
        String bob = register("Bob", "Brown");
        SignIn signIn = AppDriver.launch(SignIn.class);
        AppDriver.type(signIn, R.id.signin_txtUsername, bob);
        AppDriver.type(signIn, R.id.signin_txtPassword, AppDriver.PASSWORD);
        signIn.findViewById(R.id.signin_btnSignIn).performClick();
        assertNotNull(AppDriver.followTo(MainTab.class, 20000));
        String token = prefs().getString("pref_registration_id", "");
        // The stored registration id has the 36-character shape of a UUID string.
        assertTrue(token.matches("[0-9a-f-]{36}"));
        assertTrue(idleUntil(() -> token.equals(pushIdOf(bob)), 10000));
        signUpAnn();
        // Signing up another user on the same device sends the already stored id for that user as
        // well.
        assertTrue("the stored id is sent again", idleUntil(() -> token.equals(pushIdOf(ann)), 10000));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void syncPagesFollowTheCursorsAndQueueOverlappingMessageSyncs() {
        signUpAnn();
        String name = "Big" + System.nanoTime();
        long groupId = groupAdd(ann, name);
        // Each of 25 users joins the group and posts one message to it.
        for (int i = 0; i < 25; i++) {
            String member = register("Mem" + (char) ('a' + i), "Ber");
            as(member, "shoplomo.group-join", "<groupname>" + name + "</groupname><grouptype>T</grouptype>");
            say(member, "G", groupId, "g" + i);
        }
        BaseILertU state = (BaseILertU) app();
        // SyncUtils is driven directly with the device user's preferences and DataManager, without
        // any screen.
        SyncUtils sync = new SyncUtils(app(), prefs(), dm);
        List<Object> done = new ArrayList<>();
        sync.syncUser(r -> done.add("users"));
        assertTrue(idleUntil(() -> done.size() == 1, 10000));
        assertTrue(sync.isFriendsChanged());
        // 25 members come in over two pages.
        assertEquals("two pages of members", 25, dm.getUsers(User.UserType.Member, "Ber").size());
        String userCursor = prefs().getString("pref_last_synced_user", "");
        sync.syncUser(r -> done.add("again"));
        assertTrue(idleUntil(() -> done.size() == 2, 10000));
        // A second user sync starting at the stored cursor finds nothing and leaves the cursor
        // unchanged.
        assertFalse("nothing changed after the cursor", sync.isFriendsChanged());
        assertEquals(userCursor, prefs().getString("pref_last_synced_user", ""));
        sync.syncGroup(r -> done.add("groups"));
        assertTrue(idleUntil(() -> done.size() == 3, 10000));
        // 26 members: the owner plus the 25 who joined.
        assertEquals(26, dm.getGroups(name).get(0).getTotalMember());

        List<Integer> batches = new ArrayList<>(), queued = new ArrayList<>();
        // Each callback records the size of the batch of messages it got, 0 when the batch is
        // null.
        sync.syncMessage(r -> batches.add(r[0] == null ? 0 : ((List<?>) r[0]).size()), state);
        // A second SyncUtils asks while the first sync is running; as isSyncingMessage lives on
        // the application, this request is folded into the running sync and its callback is not
        // called.
        new SyncUtils(app(), prefs(), dm).syncMessage(r -> queued.add(1), state);
        assertTrue(idleUntil(() -> batches.size() == 2 && !state.isSyncingMessage(), 10000));
        // 25 messages arrive as pages of 20 and 5.
        assertEquals("two pages, which cover the sync asked for meanwhile", "[20, 5]", batches.toString());
        assertEquals(0, queued.size());
        assertEquals(25, texts(groupId, ConversationType.Group, 0));
        String messageCursor = prefs().getString("pref_last_synced_message", "");
        // With the cursor at the end, the next sync gets no batch.
        sync.syncMessage(r -> batches.add(r[0] == null ? 0 : 1), state);
        assertTrue(idleUntil(() -> batches.size() == 3, 10000));
        assertEquals("nothing new after the cursor", 0, (int) batches.get(2));
        assertEquals(messageCursor, prefs().getString("pref_last_synced_message", ""));

        // With a wrong stored password the request is refused: the cursor stays and the
        // session-expired toast is shown.
        prefs().edit().putString("pref_password", "stale-password").commit();
        sync.syncMessage(r -> batches.add(-1), state);
        assertTrue(idleUntil(() -> batches.size() == 4, 10000));
        assertEquals(messageCursor, prefs().getString("pref_last_synced_message", ""));
        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conversationsComeNewestFirstWithNamesAndUnreadTotals() {
        // Uses a local DataManager only; no user signs in.
        dm = new DataManager(app());
        assertEquals(0, dm.getConversationTotalUnread());
        dm.saveUser(new User(1001, "", "Dan", "Dee", "", User.UserType.Friend, true, "", ""));
        Group g = new Group();
        g.setId(1001);
        g.setGroupName("Walkers");
        g.setGroupType(Group.GroupType.Tour);
        g.setImageUrl("");
        dm.saveGroup(g);
        // The friend and the group share id 1001, so the conversation type keeps them apart.
        conversation(1001, ConversationType.Friend, "2024-03-01 12:00:00.000", "older", 2);
        conversation(1001, ConversationType.Group, "2024-03-02 12:00:00.000", "newer", 3);
        List<Conversation> all = dm.getConversations();
        assertEquals(2, all.size());
        // The newer conversation comes first; each takes its name from the stored group or user.
        assertEquals("Walkers", all.get(0).getName());
        assertEquals("newer", all.get(0).getLastMessage());
        assertEquals("Dan Dee", all.get(1).getName());
        // The total sums the unread counts of both conversations, 2+3.
        assertEquals(5, dm.getConversationTotalUnread());
        assertEquals(2, dm.getConversation(1001, ConversationType.Friend).getTotalNewMessage());
    }

    @Test
    public void chatShowsStoredHistoryOldestFirstWithOneHeaderPerDay() {
        signUpAnn();
        User dan = dm.saveUser(new User(2002, "", "Dan", "Dee", "", User.UserType.Friend, true, "", ""));
        // a1 from Dan and a2 from the device user are on the first day; b1 to b50 follow on the
        // next.
        store(dan, "a1", "2024-03-01 12:00:00.000");
        store(dm.getUser(annId), "a2", "2024-03-01 12:30:00.000");
        for (int i = 1; i <= 50; i++) store(dan, "b" + i, String.format(Locale.US, "2024-03-02 12:%02d:00.000", i));
        Chat chat = AppDriver.launch(Chat.class, new Intent(app(), Chat.class).putExtra("id", 2002L)
                .putExtra("title", "Dan Dee").putExtra("type", ConversationType.Friend));
        ListView list = chat.findViewById(R.id.chat_lv);
        // The first page shows the newest 50, b1 to b50, without a header.
        assertTrue(idleUntil(() -> rows(list).size() == 50, 10000));
        assertTrue(rows(list).get(0).startsWith("Dan Dee | b1 | "));
        List<Runnable> older = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(older::add); // the user taps a row while the older page is read
        // Selecting row 0 starts reading the older page, whose task is held in the list above.
        list.setSelection(0);
        idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held tasks run after the executor is restored, then a tap lands before the list
        // refreshes.
        older.forEach(Runnable::run);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // 54 rows: two date headers plus 52 messages, each day's header above its first message.
        assertTrue(idleUntil(() -> rows(list).size() == 54, 10000));
        List<String> rows = rows(list);
        assertEquals("01/03/2024", rows.get(0));
        assertEquals("Dan Dee | a1 | " + local("2024-03-01 12:00:00.000"), rows.get(1));
        // The device user's own message shows time then text.
        assertEquals(local("2024-03-01 12:30:00.000") + " | a2", rows.get(2));
        assertEquals("02/03/2024", rows.get(3));
        assertTrue(rows.get(4).startsWith("Dan Dee | b1 | "));
        assertTrue(rows.get(53).startsWith("Dan Dee | b50 | "));
    }

    @Test
    public void aMessageSavedAgainByItsServerIdUpdatesItsRowAndAPageHasNoBlankHeader() {
        dm = new DataManager(app());
        User me = dm.saveUser(new User(1001, "", "Ann", "Adams", "", User.UserType.Member, true, "", ""));
        dm.saveUser(new User(2002, "", "Dan", "Dee", "", User.UserType.Friend, true, "", ""));
        // The same server id "77" is saved first as Sending, then as Sent.
        for (MessageStatus status : new MessageStatus[]{MessageStatus.Sending, MessageStatus.Sent}) {
            dm.saveMessage(new ChatMessage("77", 2002, ConversationType.Friend, MessageType.Text, status,
                    "hi", "", "", me, "2024-03-01 12:00:00.000"));
        }
        List<ChatMessage> page = dm.getChatMessages(2002, ConversationType.Friend, 0, "", 1001);
        assertEquals("one row, no header without a date", 1, page.size());
        // The second save updated the row instead of adding one.
        assertEquals(MessageStatus.Sent, page.get(0).getMessageStatus());
    }

    @Test
    public void aRecycledChatRowShowsOnlyItsOwnMessage() {
        signUpAnn();
        User dan = dm.saveUser(new User(2002, "", "Dan", "Dee", "", User.UserType.Friend, true, "", ""));
        store(dan, "words", "2024-03-01 12:00:00.000");
        dm.saveMessage(new ChatMessage("sphoto", 2002, ConversationType.Friend, MessageType.Image, MessageStatus.Sent,
                "", "", "", dan, "2024-03-01 12:01:00.000"));
        store(dan, "more words", "2024-03-01 12:02:00.000");
        Chat chat = AppDriver.launch(Chat.class, new Intent(app(), Chat.class).putExtra("id", 2002L)
                .putExtra("title", "Dan Dee").putExtra("type", ConversationType.Friend));
        ListView list = chat.findViewById(R.id.chat_lv);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 4, 10000));
        Adapter adapter = list.getAdapter();
        // Position 0 is the date header; position 1 is the first text message.
        View row = adapter.getView(1, null, list);
        assertTrue(AppDriver.texts(row).contains("words"));
        // The row is reused for the image message at position 2; no text from the previous bind
        // may remain.
        row = adapter.getView(2, row, list);
        assertEquals("the photo row keeps no text", "[Dan Dee, " + local("2024-03-01 12:01:00.000") + "]", AppDriver.texts(row).toString());
        row = adapter.getView(3, row, list);
        // Reused again for text, the message container holds just one child, so views do not pile
        // up across binds.
        assertEquals(1, ((LinearLayout) row.findViewById(R.id.chat_message)).getChildCount());
    }

    @Test
    public void refusedMessageIsFailedAndTheFirstOfTheDayGetsAHeader() {
        String bob = register("Bob", "Brown");
        signUpAnn();
        befriend(bob);
        Chat chat = openChat(reopen());
        ListView list = chat.findViewById(R.id.chat_lv);
        // An empty chat shows a single placeholder row.
        assertEquals("[No messages yet]", rows(list).toString());
        // The password is changed on the server, so the device's stored one no longer works and
        // the send is refused.
        as(ann, "ilertu.user-password-change", "<user><changedPassword><newPassword>another-pass-2</newPassword>"
                + "<oldPassword>" + AppDriver.PASSWORD + "</oldPassword></changedPassword></user>");
        AppDriver.type(chat, R.id.chat_txtMsg, "Lost");
        chat.findViewById(R.id.chat_btnSend).performClick();
        // The new message is the first of the day, so a date header goes above it at once.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()), rows(list).get(0));
        assertTrue(idleUntil(() -> dm.getChatMessages(id(bob), ConversationType.Friend, 0, "", annId).stream()
                .anyMatch(m -> m.getMessageStatus() == MessageStatus.Failed), 10000));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.chat_resend).getVisibility());
        // A failed message shows the resend control instead of a time.
        assertEquals(View.GONE, row.findViewById(R.id.chat_time).getVisibility());
    }

    @Test
    public void groupScreensAlertOnEmptyAndRefusedNames() {
        AppDriver.launch(Splash.class);
        // The wording sync gives the alert dialogs below their texts.
        assertNotNull("the wording is synced", AppDriver.followTo(SignIn.class, 15000));
        signUpAnn();
        String taken = "Taken" + System.nanoTime();
        groupAdd(register("Bob", "Brown"), taken);

        AddGroup add = AppDriver.launch(AddGroup.class);
        add.findViewById(R.id.addgroup_btnAdd).performClick();
        // An empty name is caught on the device, before any request.
        assertEquals("[Please enter a group name., OK]", AppDriver.dialog().toString());
        AppDriver.type(add, R.id.addgroup_txtGroupId, taken);
        add.findViewById(R.id.addgroup_btnAdd).performClick();
        assertTrue(idleUntil(() -> AppDriver.dialog().contains("A group with this name already exists."), 10000));
        // The screen stays open after the server refuses the name.
        assertFalse(add.isFinishing());

        JoinGroup join = AppDriver.launch(JoinGroup.class);
        join.findViewById(R.id.submitButton).performClick();
        assertEquals("[Please enter a group name., OK]", AppDriver.dialog().toString());
        AppDriver.type(join, R.id.joingroup_txtGroupId, "No such group " + System.nanoTime());
        join.findViewById(R.id.submitButton).performClick();
        // An unknown name gets the server's not-found alert, and JoinGroup stays open.
        assertTrue(idleUntil(() -> AppDriver.dialog().contains("This group was not found."), 10000));
        assertFalse(join.isFinishing());
    }

    // ---- driver helpers ----

    private static String mail(String who) {
        // nanoTime keeps each address unique across tests sharing the backend.
        return who + System.nanoTime() + "@social.test";
    }

    private static long id(String email) {
        // Throws NullPointerException when unboxing if the e-mail was never registered or signed
        // up.
        return IDS.get(email);
    }

    /** Another user of the stand-in, signed up from their own device; returns the e-mail. */
    private static String register(String given, String family) {
        String email = mail(given.toLowerCase());
        // Posts the same sign-up XML the app sends, straight to the sign-up URL.
        String reply = Utils.sendRequest(Constants.URL_SIGN_UP, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<lertParams type=\"ilertu.user-sign-up\"><common></common><user><name><given>" + given
                + "</given><family>" + family + "</family></name><phone>0811111111</phone><authen><username>" + email
                + "</username><password>" + AppDriver.PASSWORD + "</password></authen></user></lertParams>");
        assertTrue(reply, reply.contains("<user id="));
        // (?s) lets .* span lines and the lazy .*? stops at the first user id; a reply containing
        // <user id="42" yields 42.
        IDS.put(email, Long.parseLong(reply.replaceAll("(?s).*?<user id=\"(\\d+)\".*", "$1")));
        return email;
    }

    /** Ann signs up on the device through the SignUp screen, which opens MainTab. */
    private void signUpAnn() {
        ann = mail("ann");
        main = AppDriver.signUp(ann, "Ann", "Adams");
        assertNotNull(main);
        // The app stores the signed-up user's id under pref_user_id.
        annId = prefs().getLong("pref_user_id", 0);
        IDS.put(ann, annId);
        // DataManager is created after sign-up, once the device user is stored.
        dm = new DataManager(app());
    }

    /** One operation from a user's own device, with that user's credentials, built as the app builds it. */
    private static String as(String email, String tag, String body) {
        return as(email, tag, "", body);
    }

    private static String as(String email, String tag, String cursor, String body) {
        // Another user's credentials go into a separate preferences file, so the device user's
        // pref_user_name and pref_password stay as they are.
        SharedPreferences other = app().getSharedPreferences("other_device", Context.MODE_PRIVATE);
        other.edit().putString("pref_user_name", email).putString("pref_password", AppDriver.PASSWORD).commit();
        // generateRequest builds the request with the given tag, cursor and body and reads
        // credentials from the preferences passed in.
        return Utils.sendRequest(Constants.URL_SEND_CHAT, Utils.generateRequest(tag, app(), other, cursor, body));
    }

    private static void addFriend(String from, long to) {
        as(from, "shoplomo.friend-add", "<user id=\"" + to + "\"></user>");
    }

    private void befriend(String other) {
        addFriend(ann, id(other));
        // The other user accepts with invite_flag 1, so both sides become friends.
        as(other, "shoplomo.friend-accept", "<user id=\"" + annId + "\"><invite_flag>1</invite_flag></user>");
    }

    private static long groupAdd(String owner, String name) {
        String made = as(owner, "shoplomo.group-add", "<groupname>" + name + "</groupname><image><imageSource></imageSource></image><grouptype>T</grouptype>");
        // The greedy .* before <V3group takes the last group id in the reply.
        return Long.parseLong(made.replaceAll("(?s).*<V3group id=\"(\\d+)\".*", "$1"));
    }

    private static void say(String from, String type, long target, String text) {
        String reply = as(from, "shoplomo.chat-send", "<message><message_type>T</message_type><message_text>" + text
                + "</message_text><target_gang_type>" + type + "</target_gang_type><target_gang_id>" + target
                + "</target_gang_id></message>");
        // The server answers a stored message with a message id.
        assertTrue(reply, reply.contains("<message id="));
    }

    private static void push(String type) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        // A fresh service instance is set up for each push.
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(data));
    }

    /** Starts the app again from its launcher: the login sync, then MainTab. */
    private MainTab reopen() {
        AppDriver.launch(Splash.class);
        // followTo waits up to 20000 ms for the login sync to reach MainTab.
        main = AppDriver.followTo(MainTab.class, 20000);
        assertNotNull(main);
        return main;
    }

    private static Intent next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Unlike a null return, this fails fast when nothing was started.
        assertNotNull(intent);
        return intent;
    }

    private static Fragment openTab(MainTab main, int index) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private static Chat openChat(MainTab main) {
        // Group 2 is Friends; child 0 is the first friend.
        clickChild(((TabU) openTab(main, 1)).getView().findViewById(R.id.lv_friends), 2, 0);
        return AppDriver.launch(Chat.class, next());
    }

    private Intent menu(int which) {
        // The title-right button opens a menu dialog; the picked item starts an activity whose
        // intent is returned.
        main.findViewById(R.id.title_right).performClick();
        pick(which);
        return next();
    }

    private static void pick(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, 0);
        idle();
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        // Packs the group and child positions and converts them to the flat list position that
        // performItemClick expects.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        idle();
    }

    private static void enter(EditText field) {
        // Key down and up together complete one Enter press.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Hands a finished activity's result back to the one that started it, as the system does. */
    private static void handBack(Activity caller, Intent request, Activity done) {
        assertTrue(done.isFinishing());
        // The result code and data of the finished activity are delivered to the caller for the
        // same request intent.
        shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    private static List<String> rows(AbsListView list) {
        List<String> out = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> texts = AppDriver.texts(adapter.getView(i, null, list));
            // Rows with no text at all are skipped; a row's texts are joined with " | ".
            if (!texts.isEmpty()) out.add(String.join(" | ", texts));
        }
        return out;
    }

    private String badge(int tab) {
        TextView view = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(tab).findViewById(R.id.tabNotifications);
        // A hidden badge reads as the empty string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** A stored GMT time as the lists show it (HH:mm in the device's zone). */
    private static String local(String gmt) {
        // Stored times are GMT; the result is HH:mm in the device's zone, so "2024-03-01
        // 12:00:00.000" reads "12:00" in a GMT zone.
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        full.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return new SimpleDateFormat("HH:mm", Locale.US).format(full.parse(gmt));
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }

    private long texts(long conversation, ConversationType type, int page) {
        // Counts only text messages on the given page of the stored history.
        return dm.getChatMessages(conversation, type, page, "", annId).stream().filter(m -> m.getMessageType() == MessageType.Text).count();
    }

    private void conversation(long id, ConversationType type, String time, String last, int unread) {
        Conversation c = new Conversation();
        c.setId(id);
        c.setConversationType(type);
        c.setLastMessage(last);
        c.setTotalNewMessage(unread);
        // The conversation is saved first without a time and then saved again with the time set.
        dm.saveConversation(c);
        c.setLastRecieved(time);
        dm.saveConversation(c);
    }

    private void store(User sender, String text, String time) {
        // Each stored message gets a unique id from its text and nanoTime, and goes to friend
        // conversation 2002.
        dm.saveMessage(new ChatMessage("s" + text + System.nanoTime(), 2002, ConversationType.Friend,
                MessageType.Text, MessageStatus.Sent, text, "", "", sender, time));
    }

    /** The stand-in server's state, reached by reflection: nothing in the app reads a push id back. */
    private static Object backend() {
        // Reads AppDriver's static "server" field, then its "backend" field.
        return field(field(null, AppDriver.class, "server"), null, "backend");
    }

    private static String pushIdOf(String email) {
        // Walks the backend's users map to find the entry whose email field matches.
        for (Object u : ((Map<?, ?>) field(backend(), null, "users")).values()) {
            if (email.equals(field(u, null, "email"))) return (String) field(u, null, "pushId");
        }
        return null;
    }

    private static Object field(Object owner, Class<?> cls, String name) {
        try {
            // With no class given, the owner's runtime class is used; getDeclaredField finds only
            // fields declared on that class itself.
            java.lang.reflect.Field f = (cls != null ? cls : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
