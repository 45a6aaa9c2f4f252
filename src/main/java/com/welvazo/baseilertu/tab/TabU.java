/*
 * Shows a searchable, expandable contact list split into sections for friend requests, U users,
 * groups and friends, loaded from dataManager and labelled from JSON language text kept in a local
 * database. onCreateView wires the search box, then initData builds the adapter and tap handling
 * over the shared items list, and getItems fills that list. Tapping a request opens an
 * accept/reject dialog whose answer is posted through RequestTask; onRequestCompleted then syncs
 * users and reloads the list if friends changed. Tapping a group or friend finds or creates a
 * Conversation and opens Chat, and results from chat and the add/join screens return through
 * onActivityResult.
 */
package com.welvazo.baseilertu.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.activity.AddFriend;
import com.welvazo.baseilertu.activity.AddGroup;
import com.welvazo.baseilertu.activity.JoinGroup;
import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.adapter.CustomAdapter;
import com.welvazo.baseilertu.adapter.FriendsAdapter;
import com.welvazo.baseilertu.chat.Chat;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseTab;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.SyncUtils;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.Group;
import com.welvazo.baseilertu.entity.Language;
import com.welvazo.baseilertu.entity.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncListener so that the RequestTask started in responseToRequest reports back
 * through onRequestCompleted.
 */
public class TabU extends BaseTab implements AsyncListener {

	/**
	 * Each value tags one list section and is switched on in onChildClick; U has no case there, so
	 * tapping a U child does nothing but still consumes the click.
	 */
	public enum ListType {
		Request, Group, U, Friend
	};

	FriendsAdapter adapter;
	ExpandableListView mListView;
	EditText txtSearch;
	/**
	 * The same list instance is handed to FriendsAdapter and refilled in place by getItems, so the
	 * adapter sees new rows after notifyDataSetChanged; assigning a new list here would detach it
	 * from the adapter.
	 */
	List<Item> items;
	/**
	 * Holds whichever dialog was shown last, the request dialog or the options menu, so onPause
	 * can dismiss it.
	 */
	AlertDialog mAlertDialog;
	SyncUtils syncUtils;
	private DbHandler db;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on resultCode, not on
	 * these.
	 */
	private final int ADD_GROUP = 1;
	private final int JOIN_GROUP = 2;
	private final int ADD_FRIEND = 3;
	private final int CHAT = 4;

	/**
	 * Sent as the invite_flag value in responseToRequest.
	 */
	private final int ACCEPT_FLAG = 1;
	private final int REJECT_FLAG = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		// get search box
		txtSearch = (EditText) view.findViewById(R.id.u_txtSearch);
		txtSearch.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter runs the search, so one press does not search
				// twice; returning true consumes the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {

					getItems(txtSearch.getText().toString());

					// hide virtual keyboard
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

					return true;
				}
				return false;
			}
		});

		mListView = (ExpandableListView) view.findViewById(R.id.lv_friends);
		// initData must run before getItems, because getItems clears items and notifies the
		// adapter, and both are created in initData.
		initData();
		getItems("");

		// Created after the first getItems; it is used only in later callbacks and in onPause.
		syncUtils = new SyncUtils(getActivity(), preferences, dataManager);

		return view;
	}

	// Khởi tạo dữ liệu
	public void initData() {

		// get language
		db = new DbHandler(getContext());
		// Language row 0 holds JSON text per screen section; if parsing or the ph_search key
		// fails, the hint keeps its layout value.
		Language language = db.getLanguage(0);
		String friend = language.getFriend();

		try {
			JSONObject jsonObject = new JSONObject(friend);
			txtSearch.setHint(jsonObject.getString("ph_search"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		items = new ArrayList<Item>();
		adapter = new FriendsAdapter(getActivity(), items);
		mListView.setAdapter(adapter);
		mListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						Conversation c;
						// Only used to stamp lastRecieved on a newly created conversation, in GMT
						// with milliseconds.
						SimpleDateFormat f = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
						f.setTimeZone(TimeZone.getTimeZone("GMT"));

						// groupPosition indexes items directly because the adapter is built over
						// the same list.
						switch (items.get(groupPosition).getType()) {
						case Request:
							handleRequest(items.get(groupPosition).getUsers()
									.get(childPosition));
							break;
						case Group:
							Group g = items.get(groupPosition).getGroups()
									.get(childPosition);
							c = dataManager.getConversation(g.getId(),
									Conversation.ConversationType.Group);
							// A missing conversation is created with an empty last message and the
							// current time and saved before opening chat; an existing one with
							// unread messages has its count reset to zero and saved.
							if (c == null) {
								c = new Conversation();
								c.setId(g.getId());
								c.setName(g.getGroupName());
								c.setConversationType(Conversation.ConversationType.Group);
								c.setLastMessage("");
								c.setLastRecieved(f.format(new Date()));
								dataManager.saveConversation(c);
							} else if (c.getTotalNewMessage() > 0) {
								c.setTotalNewMessage(0);
								dataManager.saveConversation(c);
							}
							openChat(c);
							break;
						case Friend:
							User u = items.get(groupPosition).getUsers()
									.get(childPosition);
							c = dataManager.getConversation(u.getId(),
									Conversation.ConversationType.Friend);
							if (c == null) {
								c = new Conversation();
								c.setId(u.getId());
								c.setName(Utils.getUserName(u));
								c.setConversationType(Conversation.ConversationType.Friend);
								c.setLastMessage("");
								c.setLastRecieved(f.format(new Date()));
								dataManager.saveConversation(c);
							} else {
								if (c.getTotalNewMessage() > 0) {
									c.setTotalNewMessage(0);
									dataManager.saveConversation(c);
								}
							}
							openChat(c);
							break;
						}

						return true;
					}
				});
	}

	// mở activity để chat
	public void openChat(Conversation conversation) {
		// Chat receives the id, title and type as extras and is started with request code CHAT.
		Intent i = new Intent(getActivity(), Chat.class);
		i.putExtra("id", conversation.getId());
		i.putExtra("title", conversation.getName());
		i.putExtra("type", conversation.getConversationType());
		startActivityForResult(i, CHAT);
	}

	// xử lý khi có lời mời
	public void handleRequest(final User user) {
		// Resource labels are the fallback; they are replaced only if all three JSON keys are
		// read, since getString throws before the new array is assigned. Index order matters: 0
		// accepts, 1 rejects, 2 only dismisses.
		String[] items = { getString(R.string.accept),
				getString(R.string.reject), getString(R.string.cancel) };
		// get language
		db = new DbHandler(getContext());
		Language language = db.getLanguage(0);
		String common = language.getCommon();
		// get text Common
		try {
			JSONObject jsonObject = new JSONObject(common);
			items = new String[] { jsonObject.getString("btn_accept"),
					jsonObject.getString("btn_reject"),
					jsonObject.getString("btn_cancel") };

		} catch (Exception e) {
			Log.d("error title", "error" + e);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Utils.getUserName(user));
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				switch (which) {
				case 0:
					responseToRequest(user.getId(), ACCEPT_FLAG);
					break;
				case 1:
					responseToRequest(user.getId(), REJECT_FLAG);
					break;
				}
			}

		});

		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	// gửi trả lời khi có yêu cầu
	public void responseToRequest(long uId, int inviteFlag) {
		// Builds a small XML body, e.g. uId 42 accepted gives <user
		// id="42"><invite_flag>1</invite_flag></user>.
		String data = "<user id=\"" + uId + "\">";
		data += "<invite_flag>" + inviteFlag + "</invite_flag>";
		data += "</user>";

		String contents = Utils.generateRequest(
				"shoplomo.friend-accept", getActivity(), preferences,
				"", data);

		// The response is delivered to onRequestCompleted.
		new RequestTask(getActivity(), this).execute(
				Constants.URL_RESPONSE, contents);
	}

	// Lấy dữ liệu
	public void getItems(String keywords) {
		// Cleared first so repeated searches replace the sections instead of appending duplicates.
		items.clear();

		// get language
		db = new DbHandler(getContext());
		Language language = db.getLanguage(0);
		String friend = language.getFriend();
		String common = language.getCommon();
		String str_group = getString(R.string.group);
		String str_friend = getString(R.string.friend);
		String str_request = getString(R.string.requests);
		// If a key is missing, labels already read keep their JSON values and the rest keep their
		// resource defaults.
		try {
			JSONObject jsonFriend = new JSONObject(friend);
			JSONObject jsonObject = new JSONObject(common);
			str_group = jsonFriend.getString("lb_group");
			str_friend = jsonFriend.getString("lb_friend");
			str_request = jsonObject.getString("lb_request");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<User> requests = dataManager.getUsers(User.UserType.Request,
				keywords);
		// The request, group and friend sections are added even when empty; the U section only
		// when it has users, so there are three or four sections.
		items.add(new Item(ListType.Request, str_request, requests));

		List<User> uUsers = dataManager.getUsers(User.UserType.U, keywords);
		if (uUsers.size() > 0)
			items.add(new Item(ListType.U, getString(R.string.tab_u), uUsers));

		// The Item constructor only takes users, so the group section starts with null users and
		// gets its groups set afterwards.
		Item gi = new Item(ListType.Group, str_group, null);
		gi.setGroups(dataManager.getGroups(keywords));
		items.add(gi);

		items.add(new Item(ListType.Friend, str_friend, dataManager.getUsers(
				User.UserType.Friend, keywords)));

		adapter.notifyDataSetChanged();

		// expand all
		int groupCount = this.adapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			mListView.expandGroup(i);
		}

	}

	@Override
	public void onRequestCompleted(String data) {
		// A null response skips the sync. Otherwise users are synced, and the list is rebuilt with
		// an empty keyword only when friends changed, which drops any search text.
		if (data != null) {
			syncUtils.syncUser(new SyncUtils.SyncCallback() {

				@Override
				public void onSyncFinished(Object... fails) {
					if (syncUtils.isFriendsChanged()) {
						getItems("");
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than cancel is handled; codes without a case below reload the
		// unfiltered list.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (resultCode) {
			// returned from the chat window
			case 1418:
				((MainTab) getActivity()).setBackFromChat(true);
				break;
			// joined a group
			case 1419:
				// The group sync runs inside the user sync callback, so it starts only after users
				// finish; the list reloads only if groups changed.
				syncUtils.syncUser(new SyncUtils.SyncCallback() {

					@Override
					public void onSyncFinished(Object... fails) {
						syncUtils.syncGroup(new SyncUtils.SyncCallback() {

							@Override
							public void onSyncFinished(Object... fails) {
								if (syncUtils.isGroupsChanged()) {
									getItems("");
								}
							}
						});
					}
				});
				break;

			default:
				getItems("");
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing here keeps a dialog from outliving the paused screen, and any sync in
		// progress through syncUtils is cancelled.
		if (mAlertDialog != null)
			mAlertDialog.dismiss();
		syncUtils.cancel();
	}

	/**
	 * One list section: Request, U and Friend sections use users, the Group section uses groups,
	 * and the unused list stays null.
	 */
	public class Item {

		private ListType type;
		private String title;
		private List<User> users;
		private List<Group> groups;

		public Item(ListType type, String title, List<User> users) {
			super();
			this.type = type;
			this.title = title;
			this.users = users;
			this.groups = null;
		}

		public ListType getType() {
			return type;
		}

		public void setType(ListType type) {
			this.type = type;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public List<User> getUsers() {
			return users;
		}

		public void setUsers(List<User> users) {
			this.users = users;
		}

		public List<Group> getGroups() {
			return groups;
		}

		public void setGroups(List<Group> groups) {
			this.groups = groups;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.tab_u;
	}

	/**
	 * Reads title_friends from the language JSON and falls back to the friends resource string on
	 * any exception.
	 */
	@Override
	protected String getTabTitle() {
		// get language
		db = new DbHandler(getContext());
		Language language = db.getLanguage(0);
		String title = getString(R.string.friends);
		// get text Friend
		String friend = language.getFriend();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(friend);
			title = jsonObject.getString("title_friends");
		} catch (Exception e) {
			Log.d("error title", "error" + e);
		}
		return title;
	}

	@Override
	public int getTopRightIconResourceId() {
		return R.drawable.icon_add;
	}

	@Override
	public View.OnClickListener getTopRightListener() {
		// The add icon in the top bar opens the options menu.
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showOptions();
			}
		};
	}

	// hiển thị các menu
	public void showOptions() {

		// get language
		db = new DbHandler(getContext());
		Language language = db.getLanguage(0);
		String iGroup = language.getiGroup();
		// Defaults are empty strings, so if the JSON cannot be read the first three menu rows and
		// the title show blank.
		String stringAddGroup = "";
		String stringJoinGroup = "";
		String stringAddFriend = "";
		String stringMenuTitle = "";

		// get text iGroup
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(iGroup);
			stringAddGroup = jsonObject.getString("bt_add_group");
			stringJoinGroup = jsonObject.getString("bt_join_group");
			stringAddFriend = jsonObject.getString("bt_add_friend");
			stringMenuTitle = jsonObject.getString("title_group");

		} catch (Exception e) {
			Log.d("error title", "error" + e);
		}
		// Row positions map to which in the click handler; the fourth row is cancel with icon 0,
		// and choosing it only dismisses.
		CustomAdapter.Item[] items = {
				new CustomAdapter.Item(stringAddGroup,
						R.drawable.add_group_chat),
				new CustomAdapter.Item(stringJoinGroup,
						R.drawable.add_group_chat),
				new CustomAdapter.Item(stringAddFriend,
						R.drawable.add_group_chat),
				new CustomAdapter.Item(
						Utils.Common(getContext(), "btn_cancel"), 0) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(stringMenuTitle);
		builder.setAdapter(CustomAdapter.getAdapter(getActivity(), items),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent i;

						// Each screen is started for result so onActivityResult can reload or sync
						// when it returns.
						switch (which) {
						case 0:
							i = new Intent(getActivity(), AddGroup.class);
							startActivityForResult(i, ADD_GROUP);
							break;
						case 1:
							i = new Intent(getActivity(), JoinGroup.class);
							startActivityForResult(i, JOIN_GROUP);
							break;
						case 2:
							i = new Intent(getActivity(), AddFriend.class);
							startActivityForResult(i, ADD_FRIEND);
							break;
						}
					}
				});
		mAlertDialog = builder.create();
		mAlertDialog.show();

	}
}
