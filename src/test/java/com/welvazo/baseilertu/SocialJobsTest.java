package com.welvazo.baseilertu;

import static com.welvazo.baseilertu.AppDriver.app;
import static com.welvazo.baseilertu.AppDriver.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;
import com.kentwinder.cropimage.CropImage;
import com.welvazo.baseilertu.activity.AddFriend;
import com.welvazo.baseilertu.activity.AddGroup;
import com.welvazo.baseilertu.activity.JoinGroup;
import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.activity.SignIn;
import com.welvazo.baseilertu.activity.Splash;
import com.welvazo.baseilertu.chat.Chat;
import com.welvazo.baseilertu.chat.MessageStatus;
import com.welvazo.baseilertu.chat.MessageType;
import com.welvazo.baseilertu.chat.GMaps;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.SyncUtils;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.Group;
import com.welvazo.baseilertu.entity.User;
import com.welvazo.baseilertu.push.PushService;
import com.welvazo.baseilertu.tab.TabChat;
import com.welvazo.baseilertu.tab.TabU;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Part D: friends, groups, chat, the friends' map and the pushes, run by two users of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    private MainTab main;

    @Before
    public void setUp() {
        AppDriver.startBackend();
        AppDriver.setUpDevice();
    }

    @Test
    public void d1FriendsTabListsSyncedRequestsFiltersAndAnswers() {
        String bob = register("Bob", "Brown"), cat = register("Cat", "Clark");
        String ann = mail("ann");
        long annId = signUp(ann, "Ann", "Adams");
        as(bob, "shoplomo.friend-add", "<user id=\"" + annId + "\"></user>");
        as(cat, "shoplomo.friend-add", "<user id=\"" + annId + "\"></user>");

        TabU tab = (TabU) openTab(reopen(), 1);
        ExpandableListView list = tab.getView().findViewById(R.id.lv_friends);
        assertEquals("[Requests (2), Bob Brown, Cat Clark, Groups (0), Friends (0)]", rows(list).toString());

        EditText search = tab.getView().findViewById(R.id.u_txtSearch);
        search.setText("Cat");
        enter(search);
        assertEquals("[Requests (1), Cat Clark, Groups (0), Friends (0)]", rows(list).toString());
        clickChild(list, 0, 0);
        assertEquals("[Cat Clark, Accept, Reject, Cancel]", AppDriver.dialog().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        assertTrue(idleUntil(() -> rows(list).toString().equals("[Requests (1), Bob Brown, Groups (0), Friends (0)]"), 10000));

        clickChild(list, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> rows(list).toString().equals("[Requests (0), Groups (0), Friends (1), Bob Brown]"), 10000));
        assertTrue(as(bob, "shoplomo.friend-list", "").contains("<user_type>Friend</user_type>"));
    }

    @Test
    public void d2AddFriendSearchesPagesAndAdds() {
        String tag = "Pg" + System.nanoTime();
        List<String> guys = new ArrayList<>();
        for (int i = 0; i < 21; i++) guys.add(register("Guy" + (char) ('a' + i), tag));
        signUp(mail("ann"), "Ann", "Adams");
        openTab(main, 1);
        Intent request = menu(2);
        AddFriend add = AppDriver.launch(AddFriend.class, request);
        EditText search = add.findViewById(R.id.addfriend_search);
        search.setText(tag.toLowerCase());
        enter(search);
        ListView list = add.findViewById(R.id.lv_users);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() >= 20, 10000));
        list.setSelection(19);
        AppDriver.settle(100);
        assertTrue(idleUntil(() -> rows(list).size() == 21, 10000));
        assertEquals("Guya " + tag + " | Add", rows(list).get(0));
        assertEquals("Guyu " + tag + " | Add", rows(list).get(20));

        list.getAdapter().getView(0, null, list).findViewById(R.id.users_btnAdd).performClick();
        assertTrue(idleUntil(() -> rows(list).size() == 20, 10000));
        assertEquals("Guyb " + tag + " | Add", rows(list).get(0));
        assertTrue(as(guys.get(0), "shoplomo.friend-list", "").contains("<user_type>Request</user_type>"));
    }

    @Test
    public void d3AddGroupWithPhotoSavesGroup() throws Exception {
        signUp(mail("ann"), "Ann", "Adams");
        TabU tab = (TabU) openTab(main, 1);
        Intent request = menu(0);
        AddGroup add = AppDriver.launch(AddGroup.class, request);
        add.findViewById(R.id.addgroup_imageViewPhoto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(new File(add.getExternalFilesDir(""), "ilertu"), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = next();
        handBack(add, crop, AppDriver.launch(CropImage.class, crop));

        String name = "Trip" + System.nanoTime();
        AppDriver.type(add, R.id.addgroup_txtGroupId, name);
        add.findViewById(R.id.addgroup_btnAdd).performClick();
        assertTrue(idleUntil(add::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Group saved = new DataManager(app()).getGroups(name).get(0);
        assertTrue(saved.getImageUrl(), saved.getImageUrl().startsWith("http://backend.example/images/"));
        handBack(main, request, add);
        ExpandableListView list = tab.getView().findViewById(R.id.lv_friends);
        assertEquals("[Requests (0), Groups (1), " + name + " (1), Friends (0)]", rows(list).toString());
    }

    @Test
    public void d4JoinGroupByNameSyncsTheGroup() {
        String bob = register("Bob", "Brown");
        String name = "Tour" + System.nanoTime();
        as(bob, "shoplomo.group-add", "<groupname>" + name + "</groupname><image><imageSource></imageSource></image><grouptype>T</grouptype>");
        signUp(mail("ann"), "Ann", "Adams");
        TabU tab = (TabU) openTab(main, 1);
        Intent request = menu(1);
        JoinGroup join = AppDriver.launch(JoinGroup.class, request);
        AppDriver.type(join, R.id.joingroup_txtGroupId, name);
        join.findViewById(R.id.submitButton).performClick();
        assertTrue(idleUntil(join::isFinishing, 10000));
        assertEquals(1419, shadowOf(join).getResultCode());
        handBack(main, request, join);
        ExpandableListView list = tab.getView().findViewById(R.id.lv_friends);
        assertTrue(idleUntil(() -> rows(list).contains(name + " (2)"), 10000));
        assertNotNull("the other member is stored", new DataManager(app()).getUser(id(bob)));
    }

    @Test
    public void d5ChatListShowsConversationsWithLastMessageTimeAndBadges() {
        String bob = register("Bob", "Brown");
        String ann = mail("ann");
        long annId = signUp(ann, "Ann", "Adams");
        befriend(ann, annId, bob);
        reopen();
        TabChat tab = (TabChat) openTab(main, 0);
        ListView list = tab.getView().findViewById(R.id.lv_conversations);
        assertEquals(0, list.getAdapter().getCount());

        say(bob, "U", annId, "Hello Ann");
        push("new_chat_message");
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1, 10000));
        Conversation c = new DataManager(app()).getConversation(id(bob), Conversation.ConversationType.Friend);
        assertEquals(1, c.getTotalNewMessage());
        System.out.println("DBG " + rows(list));
        assertEquals("Bob Brown | Hello Ann | " + local(c.getLastRecieved()) + " | 1", rows(list).get(0));
        assertEquals("1", badge(0));

        list.performItemClick(null, 0, 0);
        Intent chat = next();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(id(bob), chat.getLongExtra("id", 0));
        assertEquals(0, new DataManager(app()).getConversationTotalUnread());
        assertEquals(0, prefs().getInt("pref_noti_chat", -1));
    }

    @Test
    public void d6ChatPagesHistorySendsAndReceives() {
        String bob = register("Bob", "Brown");
        String ann = mail("ann");
        long annId = signUp(ann, "Ann", "Adams");
        befriend(ann, annId, bob);
        for (int i = 1; i <= 55; i++) say(bob, "U", annId, "m" + i);
        Chat chat = openChat(reopen());
        ListView list = chat.findViewById(R.id.chat_lv);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 50, 10000));
        assertTrue(rows(list).get(0).startsWith("Bob Brown | m6 | "));
        list.setSelection(0);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 56, 10000));
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        assertEquals(today, rows(list).get(0));
        assertTrue(rows(list).get(1).startsWith("Bob Brown | m1 | "));

        say(bob, "U", annId, "Are you there?");
        AppDriver.type(chat, R.id.chat_txtMsg, "Hi Bob");
        synchronized (backend()) { // the server answers once the user has seen the message going out
            chat.findViewById(R.id.chat_btnSend).performClick();
            assertEquals("Hi Bob", rows(list).get(56));
        }
        assertTrue(idleUntil(() -> rows(list).size() == 58, 10000));
        assertTrue(rows(list).get(56).startsWith("Bob Brown | Are you there? | "));
        assertTrue(rows(list).get(57).matches("\\d\\d:\\d\\d \\| Hi Bob"));
        ChatMessage sent = new DataManager(app()).getChatMessages(id(bob), Conversation.ConversationType.Friend, 0, "", annId).stream()
                .filter(m -> "Hi Bob".equals(m.getMessage())).findFirst().get();
        assertEquals(MessageStatus.Sent, sent.getMessageStatus());
        String cursor = String.valueOf(Long.parseLong(sent.getMessageId()) - 1);
        assertTrue(as(bob, "shoplomo.chat-list", cursor, "").contains("<message_text>Hi Bob</message_text><sender_user_id>" + annId));

        say(bob, "U", annId, "Pushed");
        push("new_chat_message");
        assertTrue(idleUntil(() -> rows(list).size() == 59, 10000));
        assertTrue(rows(list).get(58).startsWith("Bob Brown | Pushed | "));
    }

    @Test
    public void d7FriendsLocationsBecomeMapMarkers() {
        String bob = register("Bob", "Brown");
        String ann = mail("ann");
        long annId = signUp(ann, "Ann", "Adams");
        befriend(ann, annId, bob);
        as(bob, "shoplomo.chat-send", "<message><message_type>T</message_type><message_text>here</message_text>"
                + "<target_gang_type>U</target_gang_type><target_gang_id>" + annId + "</target_gang_id></message>"
                + "<last_latitude>13.75</last_latitude><last_longitude>100.5</last_longitude>");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.7);
        here.setLongitude(100.4);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Chat chat = openChat(reopen());
        chat.findViewById(R.id.title_right).performClick();
        GMaps maps = AppDriver.launch(GMaps.class, next());
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        assertTrue(idleUntil(() -> map[0] != null && map[0].getMarkers().size() == 2, 10000));
        Marker me = map[0].getMarkers().get(0), friend = map[0].getMarkers().get(1);
        assertEquals("You are here", me.getTitle());
        assertEquals(13.7, me.getPosition().latitude, 1e-9);
        assertEquals("Bob Brown", friend.getTitle());
        assertEquals(13.75, friend.getPosition().latitude, 1e-9);
        assertEquals(100.5, friend.getPosition().longitude, 1e-9);
        assertTrue(friend.getSnippet().startsWith("Shared at "));
    }

    @Test
    public void d8PushesSyncAndNotifyAndTheChatNotificationOpensTheChat() {
        String bob = register("Bob", "Brown"), cat = register("Cat", "Clark");
        String ann = mail("ann");
        long annId = signUp(ann, "Ann", "Adams");
        DataManager dm = new DataManager(app());

        as(cat, "shoplomo.friend-add", "<user id=\"" + annId + "\"></user>");
        push("invite_friend");
        assertTrue(idleUntil(() -> dm.getUsers(User.UserType.Request, "Cat").size() == 1, 10000));

        as(ann, "shoplomo.friend-add", "<user id=\"" + id(bob) + "\"></user>");
        as(bob, "shoplomo.friend-accept", "<user id=\"" + annId + "\"><invite_flag>1</invite_flag></user>");
        push("accept_request_friend");
        assertTrue(idleUntil(() -> dm.getUsers(User.UserType.Friend, "Bob").size() == 1, 10000));

        String name = "Club" + System.nanoTime();
        as(ann, "shoplomo.group-add", "<groupname>" + name + "</groupname><image><imageSource></imageSource></image><grouptype>T</grouptype>");
        as(cat, "shoplomo.group-join", "<groupname>" + name + "</groupname><grouptype>T</grouptype>");
        push("new_user_in_group");
        assertTrue(idleUntil(() -> dm.getGroups(name).size() == 1 && dm.getGroups(name).get(0).getTotalMember() == 2, 10000));

        say(bob, "U", annId, "Yo");
        push("new_chat_message");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(idleUntil(() -> shadowOf(nm).getNotification(PushService.NOTIFICATION_ID) != null, 10000));
        Notification n = shadowOf(nm).getNotification(PushService.NOTIFICATION_ID);
        assertEquals("Bob Brown: Yo", shadowOf(n).getContentText().toString());
        assertEquals(1, prefs().getInt("pref_noti_chat", 0));
        assertEquals("1", badge(0));
        main.onNewIntent(shadowOf(n.contentIntent).getSavedIntent());
        Intent chat = next();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(id(bob), chat.getLongExtra("id", 0));
        assertEquals(0, prefs().getInt("pref_noti_chat", -1));
    }

    @Test
    public void d9PushRegistrationSendsTheInstanceIdAfterSignInAndSignUp() throws Exception {
        String bob = register("Bob", "Brown");
        SignIn signIn = AppDriver.launch(SignIn.class);
        AppDriver.type(signIn, R.id.signin_txtUsername, bob);
        AppDriver.type(signIn, R.id.signin_txtPassword, AppDriver.PASSWORD);
        signIn.findViewById(R.id.signin_btnSignIn).performClick();
        assertNotNull(AppDriver.followTo(MainTab.class, 20000));
        String token = prefs().getString("pref_registration_id", "");
        assertTrue(token.matches("[0-9a-f-]{36}"));
        assertTrue(idleUntil(() -> token.equals(pushIdOf(bob)), 10000));

        String ann = mail("ann");
        signUp(ann, "Ann", "Adams");
        assertTrue(idleUntil(() -> token.equals(pushIdOf(ann)), 10000));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void syncPagesFollowTheCursorsAndQueueOverlappingMessageSyncs() {
        String ann = mail("ann");
        signUp(ann, "Ann", "Adams");
        String name = "Big" + System.nanoTime();
        String made = as(ann, "shoplomo.group-add", "<groupname>" + name + "</groupname><image><imageSource></imageSource></image><grouptype>T</grouptype>");
        long groupId = Long.parseLong(made.replaceAll("(?s).*<V3group id=\"(\\d+)\".*", "$1"));
        for (int i = 0; i < 25; i++) {
            String member = register("Mem" + (char) ('a' + i), "Ber");
            as(member, "shoplomo.group-join", "<groupname>" + name + "</groupname><grouptype>T</grouptype>");
            say(member, "G", groupId, "g" + i);
        }
        DataManager dm = new DataManager(app());
        BaseILertU appState = (BaseILertU) app();
        SyncUtils sync = new SyncUtils(app(), prefs(), dm);
        List<Object> done = new ArrayList<>();
        sync.syncUser(r -> done.add("users"));
        assertTrue(idleUntil(() -> done.size() == 1, 10000));
        assertTrue(sync.isFriendsChanged());
        assertEquals(25, dm.getUsers(User.UserType.Member, "Ber").size());
        String userCursor = prefs().getString("pref_last_synced_user", "");
        sync.syncUser(r -> done.add("again"));
        assertTrue(idleUntil(() -> done.size() == 2, 10000));
        assertTrue("nothing changed after the cursor", !sync.isFriendsChanged());
        assertEquals(userCursor, prefs().getString("pref_last_synced_user", ""));

        sync.syncGroup(r -> done.add("groups"));
        assertTrue(idleUntil(() -> done.size() == 3, 10000));
        assertEquals(26, dm.getGroups(name).get(0).getTotalMember());

        List<Integer> batches = new ArrayList<>(), second = new ArrayList<>();
        sync.syncMessage(r -> batches.add(r[0] == null ? 0 : ((List<?>) r[0]).size()), appState);
        new SyncUtils(app(), prefs(), dm).syncMessage(r -> second.add(1), appState);
        assertTrue(idleUntil(() -> batches.size() == 2, 10000));
        AppDriver.settle(300);
        assertEquals("two pages; the sync asked for meanwhile is covered by the second", "[20, 5]", batches.toString());
        assertEquals("a sync asked for while one runs is queued, its callback not called", 0, second.size());
        String messageCursor = prefs().getString("pref_last_synced_message", "");
        sync.syncMessage(r -> batches.add(r[0] == null ? 0 : 1), appState);
        assertTrue(idleUntil(() -> batches.size() == 3 && batches.get(2) == 0, 10000));
        assertEquals(messageCursor, prefs().getString("pref_last_synced_message", ""));
        assertEquals(25, dm.getChatMessages(groupId, Conversation.ConversationType.Group, 0, "", myId()).stream()
                .filter(m -> m.getMessageType() == MessageType.Text).count());

        prefs().edit().putString("pref_password", "stale-password").commit();
        sync.syncMessage(r -> batches.add(-1), appState);
        assertTrue(idleUntil(() -> batches.size() == 4, 10000));
        assertEquals(messageCursor, prefs().getString("pref_last_synced_message", ""));
        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conversationsComeNewestFirstWithNamesAndUnreadTotals() {
        DataManager dm = new DataManager(app());
        assertEquals(0, dm.getConversationTotalUnread());
        dm.saveUser(new User(1001, "", "Dan", "Dee", "", User.UserType.Friend, true, "", ""));
        Group g = new Group();
        g.setId(1001);
        g.setGroupName("Walkers");
        g.setGroupType(Group.GroupType.Tour);
        g.setImageUrl("");
        g.setImagePath("");
        dm.saveGroup(g);
        conversation(dm, Conversation.ConversationType.Friend, "2024-03-01 12:00:00.000", "older", 2);
        conversation(dm, Conversation.ConversationType.Group, "2024-03-02 12:00:00.000", "newer", 3);
        List<Conversation> all = dm.getConversations();
        assertEquals(2, all.size());
        assertEquals("Walkers", all.get(0).getName());
        assertEquals("newer", all.get(0).getLastMessage());
        assertEquals("Dan Dee", all.get(1).getName());
        assertEquals(5, dm.getConversationTotalUnread());
        assertEquals(2, dm.getConversation(1001, Conversation.ConversationType.Friend).getTotalNewMessage());
    }

    @Test
    public void chatShowsStoredHistoryOldestFirstWithOneHeaderPerDay() {
        String ann = mail("ann");
        signUp(ann, "Ann", "Adams");
        DataManager dm = new DataManager(app());
        User dan = dm.saveUser(new User(2002, "", "Dan", "Dee", "", User.UserType.Friend, true, "", ""));
        User me = dm.getUser(myId());
        store(dm, dan, "a1", "2024-03-01 12:00:00.000");
        store(dm, me, "a2", "2024-03-01 12:30:00.000");
        for (int i = 1; i <= 50; i++) store(dm, dan, "b" + i, String.format(Locale.US, "2024-03-02 12:%02d:00.000", i));
        conversation(dm, Conversation.ConversationType.Friend, "2024-03-02 12:50:00.000", "b50", 0);

        Intent open = new Intent(app(), Chat.class).putExtra("id", 2002L).putExtra("title", "Dan Dee")
                .putExtra("type", Conversation.ConversationType.Friend);
        Chat chat = AppDriver.launch(Chat.class, open);
        ListView list = chat.findViewById(R.id.chat_lv);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 50, 10000));
        assertTrue(rows(list).get(0).startsWith("Dan Dee | b1 | "));
        list.setSelection(0);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 54, 10000));
        List<String> rows = rows(list);
        assertEquals("01/03/2024", rows.get(0));
        assertEquals("Dan Dee | a1 | " + local("2024-03-01 12:00:00.000"), rows.get(1));
        assertEquals(local("2024-03-01 12:30:00.000") + " | a2", rows.get(2));
        assertEquals("02/03/2024", rows.get(3));
        assertTrue(rows.get(4).startsWith("Dan Dee | b1 | "));
        assertTrue(rows.get(53).startsWith("Dan Dee | b50 | "));
    }

    @Test
    public void refusedMessageIsFailedAndTheFirstOfTheDayGetsAHeader() {
        String bob = register("Bob", "Brown");
        String ann = mail("ann");
        long annId = signUp(ann, "Ann", "Adams");
        befriend(ann, annId, bob);
        Chat chat = openChat(reopen());
        ListView list = chat.findViewById(R.id.chat_lv);
        assertEquals("[No messages yet]", rows(list).toString());
        as(ann, "ilertu.user-password-change", "<user><changedPassword><newPassword>another-pass-2</newPassword>"
                + "<oldPassword>" + AppDriver.PASSWORD + "</oldPassword></changedPassword></user>");
        AppDriver.type(chat, R.id.chat_txtMsg, "Lost");
        chat.findViewById(R.id.chat_btnSend).performClick();
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        assertEquals(today, rows(list).get(0));
        DataManager dm = new DataManager(app());
        assertTrue(idleUntil(() -> dm.getChatMessages(id(bob), Conversation.ConversationType.Friend, 0, today, annId)
                .stream().anyMatch(m -> m.getMessageStatus() == MessageStatus.Failed), 10000));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.chat_resend).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.chat_time).getVisibility());
    }

    @Test
    public void groupScreensAlertOnEmptyAndRefusedNames() {
        AppDriver.launch(Splash.class);
        assertNotNull(AppDriver.followTo(SignIn.class, 15000));
        signUp(mail("ann"), "Ann", "Adams");
        String taken = "Taken" + System.nanoTime();
        as(register("Bob", "Brown"), "shoplomo.group-add", "<groupname>" + taken + "</groupname><image><imageSource></imageSource></image><grouptype>T</grouptype>");

        AddGroup add = AppDriver.launch(AddGroup.class);
        add.findViewById(R.id.addgroup_btnAdd).performClick();
        assertEquals("[Please enter a group name., OK]", AppDriver.dialog().toString());
        AppDriver.type(add, R.id.addgroup_txtGroupId, taken);
        add.findViewById(R.id.addgroup_btnAdd).performClick();
        assertTrue(idleUntil(() -> AppDriver.dialog().contains("A group with this name already exists."), 10000));
        assertTrue(!add.isFinishing());

        JoinGroup join = AppDriver.launch(JoinGroup.class);
        join.findViewById(R.id.submitButton).performClick();
        assertEquals("[Please enter a group name., OK]", AppDriver.dialog().toString());
        AppDriver.type(join, R.id.joingroup_txtGroupId, "No such group " + System.nanoTime());
        join.findViewById(R.id.submitButton).performClick();
        assertTrue(idleUntil(() -> AppDriver.dialog().contains("This group was not found."), 10000));
        assertTrue(!join.isFinishing());
    }

    @Test
    public void chatPushCountsUnreadPerConversationOnlyFromOthers() {
        String bob = register("Bob", "Brown");
        String ann = mail("ann");
        long annId = signUp(ann, "Ann", "Adams");
        befriend(ann, annId, bob);
        String name = "Duo" + System.nanoTime();
        String made = as(bob, "shoplomo.group-add", "<groupname>" + name + "</groupname><image><imageSource></imageSource></image><grouptype>T</grouptype>");
        long groupId = Long.parseLong(made.replaceAll("(?s).*<V3group id=\"(\\d+)\".*", "$1"));
        as(ann, "shoplomo.group-join", "<groupname>" + name + "</groupname><grouptype>T</grouptype>");
        reopen();
        say(bob, "U", annId, "to you");
        say(bob, "G", groupId, "to the group");
        say(ann, "U", id(bob), "from my other phone");
        push("new_chat_message");
        DataManager dm = new DataManager(app());
        assertTrue(idleUntil(() -> dm.getConversationTotalUnread() == 2, 10000));
        Conversation friend = dm.getConversation(id(bob), Conversation.ConversationType.Friend);
        assertEquals(1, friend.getTotalNewMessage());
        assertEquals("from my other phone", friend.getLastMessage());
        assertEquals(1, dm.getConversation(groupId, Conversation.ConversationType.Group).getTotalNewMessage());
        assertEquals(2, prefs().getInt("pref_noti_chat", 0));
        assertEquals("2", badge(0));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Bob Brown: to the group", shadowOf(shadowOf(nm).getNotification(PushService.NOTIFICATION_ID)).getContentText().toString());
    }

    // ---- driver helpers ----

    private static String mail(String who) {
        return who + System.nanoTime() + "@social.test";
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);
    }

    /** Another user of the stand-in, signed up from their own device; returns the e-mail. */
    private static String register(String given, String family) {
        String email = mail(given.toLowerCase());
        String reply = Utils.sendRequest(Constants.URL_SIGN_UP, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<lertParams type=\"ilertu.user-sign-up\"><common></common><user><name><given>" + given
                + "</given><family>" + family + "</family></name><phone>0811111111</phone><authen><username>" + email
                + "</username><password>" + AppDriver.PASSWORD + "</password></authen></user></lertParams>");
        assertTrue(reply, reply.contains("<user id="));
        IDS.put(email, Long.parseLong(reply.replaceAll("(?s).*?<user id=\"(\\d+)\".*", "$1")));
        return email;
    }

    private static final Map<String, Long> IDS = new HashMap<>();

    private static long id(String email) {
        return IDS.get(email);
    }

    /** The texts of every row of a list, as its adapter draws them. */
    private static List<String> rows(AbsListView list) {
        List<String> out = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> texts = AppDriver.texts(adapter.getView(i, null, list));
            if (!texts.isEmpty()) out.add(String.join(" | ", texts));
        }
        return out;
    }

    /** The device's user: signs up through the SignUp screen, keeps the MainTab it opens; returns the new id. */
    private long signUp(String email, String first, String last) {
        main = AppDriver.signUp(email, first, last);
        assertNotNull(main);
        return prefs().getLong("pref_user_id", 0);
    }

    /** Plays the other user's own device: one operation with that user's credentials, built as the app builds it. */
    private static String as(String email, String tag, String body) {
        return as(email, tag, "", body);
    }

    private static String as(String email, String tag, String cursor, String body) {
        SharedPreferences other = app().getSharedPreferences("other_device", Context.MODE_PRIVATE);
        other.edit().putString("pref_user_name", email).putString("pref_password", AppDriver.PASSWORD).commit();
        return Utils.sendRequest(Constants.URL_SEND_CHAT, Utils.generateRequest(tag, app(), other, cursor, body));
    }

    /** Ann (the device's user) and another user become friends; the device has not synced yet. */
    private static void befriend(String ann, long annId, String other) {
        as(ann, "shoplomo.friend-add", "<user id=\"" + id(other) + "\"></user>");
        as(other, "shoplomo.friend-accept", "<user id=\"" + annId + "\"><invite_flag>1</invite_flag></user>");
    }

    /** A text sent from another user's device. */
    private static void say(String from, String type, long target, String text) {
        String reply = as(from, "shoplomo.chat-send", "<message><message_type>T</message_type><message_text>" + text
                + "</message_text><target_gang_type>" + type + "</target_gang_type><target_gang_id>" + target
                + "</target_gang_id></message>");
        assertTrue(reply, reply.contains("<message id="));
    }

    /** A push as the push service hands it to the app. */
    private static void push(String type) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(data));
    }

    /** Opens the chat with the only friend from the friends tab. */
    private static Chat openChat(MainTab main) {
        TabU tab = (TabU) openTab(main, 1);
        ExpandableListView list = tab.getView().findViewById(R.id.lv_friends);
        clickChild(list, 2, 0);
        return AppDriver.launch(Chat.class, next());
    }

    /** Picks an entry of the friends tab's add menu; returns the Intent it starts. */
    private Intent menu(int which) {
        main.findViewById(R.id.title_right).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, 0);
        return next();
    }

    /** Hands a finished activity's result back to the one that started it, as the system does. */
    private static void handBack(Activity caller, Intent request, Activity done) {
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        AppDriver.settle(100);
    }

    /** The badge of a MainTab tab, or "" when hidden. */
    private String badge(int tab) {
        TabHost host = main.findViewById(android.R.id.tabhost);
        TextView view = host.getTabWidget().getChildTabViewAt(tab).findViewById(R.id.tabNotifications);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** A stored GMT time as the lists show it (HH:mm in the device's zone). */
    private static String local(String gmt) {
        try {
            SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            full.setTimeZone(TimeZone.getTimeZone("GMT"));
            return new SimpleDateFormat("HH:mm", Locale.US).format(full.parse(gmt));
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    private static long myId() {
        return prefs().getLong("pref_user_id", 0);
    }

    private static void conversation(DataManager dm, Conversation.ConversationType type, String time, String last, int unread) {
        Conversation c = new Conversation();
        c.setId(type == Conversation.ConversationType.Group ? 1001 : dm.getUser(2002) != null ? 2002 : 1001);
        c.setConversationType(type);
        c.setLastMessage(last);
        c.setTotalNewMessage(unread);
        dm.saveConversation(c);
        c.setLastRecieved(time);
        dm.saveConversation(c);
    }

    private static void store(DataManager dm, User sender, String text, String time) {
        dm.saveMessage(new ChatMessage("s" + text + System.nanoTime(), 2002, Conversation.ConversationType.Friend,
                MessageType.Text, MessageStatus.Sent, text, "", "", sender, time));
    }

    private static Object backend() {
        try {
            Object server = field(AppDriver.class, null, "server");
            return field(server.getClass(), server, "backend");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The push id the stand-in server holds for a user (nothing in the app reads it back). */
    private static String pushIdOf(String email) {
        try {
            Object backend = backend();
            Map<?, ?> users = (Map<?, ?>) field(backend.getClass(), backend, "users");
            for (Object u : users.values()) {
                if (email.equals(field(u.getClass(), u, "email"))) return (String) field(u.getClass(), u, "pushId");
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Class<?> cls, Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Starts the app again from its launcher: the login sync, then MainTab. */
    private MainTab reopen() {
        AppDriver.launch(Splash.class);
        main = AppDriver.followTo(MainTab.class, 20000);
        assertNotNull(main);
        return main;
    }

    private static Intent next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static Fragment openTab(MainTab main, int index) {
        TabHost host = main.findViewById(android.R.id.tabhost);
        host.getTabWidget().getChildTabViewAt(index).performClick();
        AppDriver.settle(200);
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
        AppDriver.settle(100);
    }

    private static void enter(EditText field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }
}
