package com.welvazo.baseilertu.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.SyncUtils;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.User;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class PushService extends FirebaseMessagingService {
	public static final int NOTIFICATION_ID = 77;
	private NotificationManager mNotificationManager;
	private PushReceiver receiver;
	public static final String TAG = "GCM";
	public enum PushType{
		new_user_in_group,
		new_chat_message,
		invite_friend,
		accept_request_friend,
		new_lert
	}

	protected DataManager dataManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager)  getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Logger.logInfo("onMessageReceived");
		super.onMessageReceived(remoteMessage);
		Map<String, String> params = remoteMessage.getData();
		if(params!=null)handleNotification(params);
		else{
			Logger.logInfo("onMessageReceived");
			RemoteMessage.Notification notification = remoteMessage.getNotification();
			String body = notification.getBody();
		}
	}

	protected void handle(Map<String, String> params){
		//TODO override in sub class to handle
	}

	private void handleNotification(Map<String, String> params) {
		try {
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("pref_ilu",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			if(dataManager==null){
				dataManager = new DataManager(getApplicationContext());
			}
			long myId = prefs.getLong("pref_user_id",0);

			final SyncUtils syncUtils = new SyncUtils(this, prefs, dataManager);
			final BaseILertU app = (BaseILertU) getApplication();
			String type = params.get("type");
			final PushType pushType = PushType.valueOf(type);
			switch (pushType) {
				case new_user_in_group:
					syncUtils.syncUser(new SyncUtils.SyncCallback() {
						@Override
						public void onSyncFinished(Object... result) {
							syncUtils.syncGroup(null);
						}
					});
					break;
				case new_chat_message: {
					syncUtils.syncMessage(new SyncUtils.SyncCallback() {
						@Override
						public void onSyncFinished(Object... result) {
							ArrayList<ChatMessage> list = (ArrayList<ChatMessage>) result[0];
							if(list==null)return;
							String message = "";
							ChatMessage lastMessage = new ChatMessage();
							if(app.isDeeperThanChat()){
								Intent intent = new Intent();
								intent.setAction("com.welvazo.baseilertu.intent.action.DEEPER_THAN_CHAT");
								intent.setPackage(getPackageName());
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putParcelableArrayListExtra("messages", list);
								LocalBroadcastManager.getInstance(PushService.this).sendBroadcast(intent);
							}else if(app.isChatting()){
								Intent intent = new Intent();
								intent.setAction("com.welvazo.baseilertu.intent.action.CHAT");
								intent.setPackage(getPackageName());
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putParcelableArrayListExtra("messages", list);
								LocalBroadcastManager.getInstance(PushService.this).sendBroadcast(intent);
							}else{
								for (int i = 0; i < list.size(); i++) {
									ChatMessage cm = list.get(i);
									Conversation checkConv = dataManager.getConversation(cm.getConversationId(), cm.getConversationType());
									if (checkConv == null) {
										checkConv = new Conversation();
										checkConv.setId(cm.getConversationId());
										checkConv.setConversationType(cm.getConversationType());
									}
									if(cm.getSender().getId()!=myId){
										int totalnew = checkConv.getTotalNewMessage();
										checkConv.setTotalNewMessage(totalnew + 1);
									}
									checkConv.setLastMessage(cm.getMessage());
									checkConv.setLastRecieved(cm.getSendTime());
									dataManager.saveConversation(checkConv);
									if(cm.getSender().getId()!=myId) {
										message = Utils.getUserName(cm.getSender()) + ": " + cm.getMessage();
										lastMessage = cm;
									}
								}
								editor.putInt("pref_noti_chat", dataManager.getConversationTotalUnread());
								if(app.isMainTabActive()){
									Intent intent = new Intent();
									intent.setAction("com.welvazo.baseilertu.intent.action.MAINTAB");
									intent.setPackage(getPackageName());
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putParcelableArrayListExtra("messages", list);
									LocalBroadcastManager.getInstance(PushService.this).sendBroadcast(intent);
								}
							}
							editor.apply();

							if(!message.isEmpty()){
								Intent intent = new Intent(PushService.this, MainTab.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("id", lastMessage.getConversationId());
								intent.putExtra("type", lastMessage.getConversationType());
								intent.putExtra("push_type", pushType);
								sendNotification(prefs, message, intent);
							}
						}
					}, app);
				}
				break;
				case invite_friend:
				case accept_request_friend:
					syncUtils.syncUser(null);
					break;
				case new_lert:
					editor.putInt("pref_noti_lert", prefs.getInt("pref_noti_lert", 0)+1);
					editor.apply();
					if(app.isMainTabActive()){
						Intent intent = new Intent();
						intent.setAction("com.welvazo.baseilertu.intent.action.MAINTAB");
						intent.setPackage(getPackageName());
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						LocalBroadcastManager.getInstance(PushService.this).sendBroadcast(intent);
					}
					JSONObject lert = new JSONObject(params.get("lert"));
					JSONObject user = new JSONObject(params.get("user"));
					User from = new User();
					from.setFirstName(user.getString("given"));
					from.setLastName(user.getString("family"));

					String message = getString(R.string.new_lert) + ": " + Utils.getUserName(from);
					Intent intent = new Intent(PushService.this, MainTab.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("id",lert.getString("lert_id"));
					intent.putExtra("push_type", pushType);
					sendNotification(prefs, message, intent);
					break;
				default:
					break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// Put the message into a notification and post it.
	private void sendNotification(SharedPreferences prefs, String msg, Intent i) {
		boolean noti_sound = prefs.getBoolean("pref_notification_sound", true);
		boolean noti_vibrate = prefs.getBoolean("pref_notification_vibrate", true);
		boolean noti_led = prefs.getBoolean("pref_notification_led", true);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A channel keeps its sound once made, so with the sound off the notification goes to a silent channel.
			NotificationChannel chan = new NotificationChannel(noti_sound ? "ID" : "ID_silent", "Name", NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if(!noti_sound)chan.setSound(null, null);
			chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			chan.setShowBadge(false);
			manager.createNotificationChannel(chan);
			mBuilder = new NotificationCompat.Builder(this, chan.getId());
		}else {
			mBuilder = new NotificationCompat.Builder(this);
		}
			mBuilder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(msg)
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_HIGH)
				.setSound(noti_sound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null)
				.setContentIntent(contentIntent)
				.setVisibility(Notification.VISIBILITY_PUBLIC);

		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

		if(noti_vibrate)mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

		if(noti_led)mBuilder.setLights(Color.YELLOW, 1000, 300).build();

		if(noti_sound){
			mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.refrigerator_2));
		}

		if(noti_vibrate){
			mBuilder.setVibrate(new long[] { 0, 500, 1000});
		}

		if(noti_led){
			mBuilder.setLights(Color.GREEN, 3000, 3000);
		}


		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("PushMessagingService", "Destroy");
	}
}
