/*
 * Runs a five-tab screen where each tab keeps its own stack of fragments, and all tabs show their
 * fragments in one shared content container. Changing tabs either creates the tab's root fragment
 * or shows the fragment already on top of its stack again. Back first asks the top fragment, then
 * pops the stack. Fragments set up the header through the setTop*Listener methods. Badge counts
 * are read from shared preferences on resume, on local broadcasts and on activity results. Push
 * intents switch tabs and either open a chat or fetch a lert, whose XML reply opens the details
 * screen.
 */
package com.welvazo.baseilertu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;

import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.chat.Chat;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseTab;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.dto.LertMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.Conversation.ConversationType;
import com.welvazo.baseilertu.push.PushService.PushType;
import com.welvazo.baseilertu.tab.TabChat;
import com.welvazo.baseilertu.tab.TabLert;
import com.welvazo.baseilertu.tab.TabLertDetail;
import com.welvazo.baseilertu.tab.TabMore;
import com.welvazo.baseilertu.tab.TabU;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@SuppressWarnings("deprecation")
public class MainTab extends FragmentActivity implements AsyncListener {

	private TextView txtTitle;
	/**
	 * Static so that the static setNewNotifications(TabTag, int) can reach it; it is null until
	 * onCreate assigns it.
	 */
	private static TabHost mTabHost;
	/**
	 * Maps each TabTag text to that tab's fragment stack; the top element is the fragment shown
	 * for the tab, and the map holds one empty stack per tab after onCreate.
	 */
	private HashMap<String, Stack<Fragment>> mStacks;
	/**
	 * Holds the tag of the selected tab; only the tab-change listener sets it, and the back,
	 * broadcast and result handlers use it to pick a stack.
	 */
	private String mCurrentTab;

	private MainTabReceiver receiver;
	private ImageButton topLeft;
	private ImageButton topRight;
	private LinearLayout lnTopLeft;
	private LinearLayout lnTopRight;
	private TextView tvTopLeft;
	private TextView tvTopRight;
	/**
	 * Cleared in onPause and read in onPostResume to decide whether to jump to the chat tab.
	 */
	private boolean backFromChat = false;
	private SharedPreferences preferences;
	private final int SIGN_OUT = 1;
	private int currentTask = 0;
	/**
	 * Passed to the Utils dialog helpers for error and confirmation alerts.
	 */
	AlertDialog mAlertDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_maintab);

		txtTitle = (TextView) findViewById(R.id.title_center);
		topLeft = (ImageButton) findViewById(R.id.title_left);
		topRight = (ImageButton) findViewById(R.id.title_right);
		this.lnTopLeft = (LinearLayout) findViewById(R.id.ln_view_topleft);
		this.lnTopRight = (LinearLayout) findViewById(R.id.ln_view_topright);
		this.tvTopLeft = (TextView) findViewById(R.id.tv_topleft);
		this.tvTopRight = (TextView) findViewById(R.id.tv_topright);

		// The same preferences file holds the badge counters ("pref_noti_chat", "pref_noti_u",
		// "pref_noti_lert") and "pref_user_type".
		this.preferences = getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);

		// Listens for local broadcasts only; the receiver is unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter("com.welvazo.baseilertu.intent.action.MAINTAB");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MainTabReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

		// The stacks must exist before any tab is added, because the listener looks them up and
		// adding the first tab runs it.
		mStacks = new HashMap<String, Stack<Fragment>>();
		mStacks.put(TabTag.TabChat.getText(), new Stack<Fragment>());
		mStacks.put(TabTag.TabU.getText(), new Stack<Fragment>());
		mStacks.put(TabTag.TabLert.getText(), new Stack<Fragment>());
		mStacks.put(TabTag.TabLertDetail.getText(), new Stack<Fragment>());
		mStacks.put(TabTag.TabMore.getText(), new Stack<Fragment>());

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);

		// The listener is set before the tabs are added, so when TabHost makes the first added tab
		// current, that tab's root fragment is already created.
		mTabHost.setOnTabChangedListener(listener);
		mTabHost.setup();

		initializeTabs();

		// Both this check and the call below select index 2, so every build variant starts on the
		// TabLert tab.
		if (AppConstants.BUILD_VARIANT.equals("highway_ilertu"))
			mTabHost.setCurrentTab(2);

		mTabHost.setCurrentTab(2);

	}

	/**
	 * Tabs must be added in TabTag declaration order, because getIndex uses a constant's position
	 * to find its badge view, and the code elsewhere selects tabs by index (0 for chat, 3 for lert
	 * detail). Every tab returns the same realtabcontent view, and pushFragments fills that view
	 * with fragments.
	 */
	public void initializeTabs() {

		/* Setup your tab icons and content views. Nothing special in this. */
		TabHost.TabSpec chatTabSpec = mTabHost.newTabSpec(TabTag.TabChat
				.getText());
		chatTabSpec.setContent(new TabContentFactory() {
			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		});
		
		// Counts of zero or less leave the label empty, which createTabView treats as "no badge";
		// for example, 3 gives the badge "3".
		int chatNoti = preferences.getInt("pref_noti_chat", 0);
		String totalChatNoti = "";
		if(chatNoti > 0){
			totalChatNoti = String.valueOf(chatNoti);
		}
		
		chatTabSpec.setIndicator(this.createTabView(this,
				R.drawable.tab_chat_selector, totalChatNoti));
		mTabHost.addTab(chatTabSpec);

		TabHost.TabSpec uTabSpec = mTabHost.newTabSpec(TabTag.TabU.getText());
		uTabSpec.setContent(new TabContentFactory() {
			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		});
		
		int friendNoti = preferences.getInt("pref_noti_u", 0);
		String totalFriendNoti = "";
		if(friendNoti > 0){
			totalFriendNoti = String.valueOf(friendNoti);
		}
		uTabSpec.setIndicator(this.createTabView(this,
				R.drawable.tab_friend_selector, totalFriendNoti));
		
		mTabHost.addTab(uTabSpec);

		TabHost.TabSpec lertTabSpec = mTabHost.newTabSpec(TabTag.TabLert
				.getText());
		lertTabSpec.setContent(new TabContentFactory() {
			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		});
		// The lert and lert-detail tabs start with no badge.
		lertTabSpec.setIndicator(this.createTabView(this,
				R.drawable.tab_lert_selector, ""));
		mTabHost.addTab(lertTabSpec);

		TabHost.TabSpec lertDetailTabSpec = mTabHost.newTabSpec(TabTag.TabLertDetail
				.getText());
		lertDetailTabSpec.setContent(new TabContentFactory() {
			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		});
		lertDetailTabSpec.setIndicator(this.createTabView(this,
				R.drawable.tab_list_lert_selector, ""));
		mTabHost.addTab(lertDetailTabSpec);

		TabHost.TabSpec moreTabSpec = mTabHost.newTabSpec(TabTag.TabMore
				.getText());
		moreTabSpec.setContent(new TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		});
		moreTabSpec.setIndicator(this.createTabView(this,
				R.drawable.tab_more_selector, ""));

		mTabHost.addTab(moreTabSpec);
	}

	/**
	 * Inflates the tab layout without a parent, sets the icon, and shows the badge text only when
	 * noti is not empty; otherwise the badge keeps the visibility from the layout.
	 */
	@SuppressLint("InflateParams")
	private View createTabView(final Context context, final int image,
			final String noti) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.tab_layout, null, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.tabIcon);
		imageView.setImageDrawable(getResources().getDrawable(image));

		if (!noti.equals("")) {
			TextView txtNoti = (TextView) view
					.findViewById(R.id.tabNotifications);
			txtNoti.setText(noti);
			txtNoti.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * The first visit to a tab pushes a new root fragment; later visits show the top of the
	 * existing stack again without pushing. In the highway variant a guest still gets the root
	 * fragment on the first visit, but later visits go through disableTab.
	 */
	OnTabChangeListener listener = new OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			mCurrentTab = tabId;
			
			if(!AppConstants.BUILD_VARIANT.equals("highway_ilertu")){
				if (mStacks.get(tabId).size() == 0) {
					setTabChanged(tabId);
				} else {
					pushFragments(tabId, mStacks.get(tabId).lastElement(), false, false);
				}
			} else {
				if (mStacks.get(tabId).size() == 0) {
					setTabChangedHighway(tabId);
				} else {
					if(preferences.getString("pref_user_type", "").equals(getString(R.string.guest))){
						disableTab(tabId);
					} else {
						pushFragments(tabId, mStacks.get(tabId).lastElement(), false, false);
					}
				}
			}
		}
	};

	/**
	 * A null or empty title hides the title view instead of showing blank text.
	 */
	public void setTabTitle(String title) {
		if (title == null || title.isEmpty()) {
			txtTitle.setVisibility(View.GONE);
			return;
		}
		
		txtTitle.setText(title);
		txtTitle.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sets only the icon button; a null listener hides it.
	 */
	public void setTopRightListener(OnClickListener listener,int icon){
		if (listener != null) {
			topRight.setBackgroundResource(icon);
			topRight.setVisibility(View.VISIBLE);
			topRight.setOnClickListener(listener);
		} else {
			topRight.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets up the whole right-hand area: the container, its text and its icon share one listener.
	 * A null listener hides the icon and text and disables the container, but leaves its
	 * background as it was.
	 */
	public void setTopRightListener(OnClickListener listener, int background,int icon, String text) {
		if (listener != null) {
			lnTopRight.setEnabled(true);
			lnTopRight.setBackgroundResource(background);
			lnTopRight.setOnClickListener(listener);
			tvTopRight.setText(text);
			tvTopRight.setVisibility(View.VISIBLE);
			topRight.setBackgroundResource(icon);
			topRight.setOnClickListener(listener);
			topRight.setVisibility(View.VISIBLE);
		} else {
			topRight.setVisibility(View.GONE);
			tvTopRight.setVisibility(View.GONE);
			lnTopRight.setEnabled(false);
		}
	}

	public void setTopLeftListener(OnClickListener listener,int icon){
		if (listener != null) {
			topLeft.setBackgroundResource(icon);
			topLeft.setVisibility(View.VISIBLE);
			topLeft.setOnClickListener(listener);
		} else {
			topLeft.setVisibility(View.GONE);
		}
	}
	
	/**
	 * For a highway guest, the icon and text are hidden and no click listener is attached, yet the
	 * container is still enabled and gets the background and text.
	 */
	public void setTopLeftListener(OnClickListener listener, int background,int icon, String text) {
		if (listener != null) {
			if (AppConstants.BUILD_VARIANT.equals("highway_ilertu") && preferences.getString("pref_user_type", "").equals(getString(R.string.guest))){
				tvTopLeft.setVisibility(View.GONE);
				this.topLeft.setVisibility(View.GONE);
			} else { 
				this.tvTopLeft.setVisibility(View.VISIBLE);
				this.topLeft.setOnClickListener(listener);
				this.topLeft.setVisibility(View.VISIBLE);
				this.lnTopLeft.setOnClickListener(listener);
			} 
			this.lnTopLeft.setEnabled(true);
			this.lnTopLeft.setBackgroundResource(background);
			tvTopLeft.setText(text);
			this.topLeft.setBackgroundResource(icon);
		} else {
			topLeft.setVisibility(View.GONE); 
			tvTopLeft.setVisibility(View.GONE);
			lnTopLeft.setEnabled(false);
		}
	}
	
	/**
	 * With shouldAdd false, the fragment is only shown again and is expected to be on the stack
	 * already. Transactions are not added to the FragmentManager back stack, so mStacks alone
	 * records the navigation history.
	 */
	public void pushFragments(String tag, Fragment fragment, boolean shouldAnimate, boolean shouldAdd) {
		if (shouldAdd) {
			mStacks.get(tag).push(fragment);
		}

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		if (shouldAnimate) {
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		ft.replace(R.id.realtabcontent, fragment);
		ft.commit();
	}

	/**
	 * Reads the second-from-top fragment before popping, so the stack needs at least two entries;
	 * with three entries, index 1 is shown and two remain.
	 */
	public void popFragments(boolean shouldAnimate) {
		Fragment fragment = mStacks.get(mCurrentTab).elementAt(
				(mStacks.get(mCurrentTab).size() - 2));
		mStacks.get(mCurrentTab).pop();

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		if (shouldAnimate) {
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		ft.replace(R.id.realtabcontent, fragment);
		ft.commit();
	}

	/**
	 * Every fragment on a stack is cast to BaseTab, and a true return from its onBackPressed
	 * consumes the event. At a tab's root the task moves to the background instead of finishing
	 * the activity.
	 */
	@Override
	public void onBackPressed() {

		Utils.hideKeyboard(MainTab.this);

		if (!((BaseTab) mStacks.get(mCurrentTab).lastElement()).onBackPressed()) {
			if (mStacks.get(mCurrentTab).size() == 1) {
				moveTaskToBack(true);
			} else {
				popFragments(false);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Because pause clears the flag, setBackFromChat(true) only has effect when it is called
		// after onPause and before the next onPostResume.
		this.backFromChat = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		setNewNotifications();
	}

	public void setBackFromChat(boolean backFromChat) {
		this.backFromChat = backFromChat;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (backFromChat) {
			// Runs in onPostResume, once the activity and its fragments are resumed, and selects
			// index 0, the chat tab.
			mTabHost.setCurrentTab(0);
		}
	}

	/**
	 * When the broadcast carries a "messages" list and the chat tab has a fragment on top, the
	 * intent is handed to that fragment through onActivityResult with request code 1412, the same
	 * code used to start Chat. Badges are refreshed on every broadcast, even one with no extras.
	 */
	public class MainTabReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			
			if (extras != null) {
				ArrayList<?> messages = extras.getParcelableArrayList("messages");
				if(messages != null) {
					if(mStacks.get(mCurrentTab).size() > 0){
						Fragment fragment = mStacks.get(mCurrentTab).lastElement();
						if(mCurrentTab.equals(TabTag.TabChat.getText()))
							fragment.onActivityResult(1412, 1415, intent);
					}
				}
			}
			
			setNewNotifications();
		}
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Finds the badge view by the tab's position from TabTag.getIndex; it needs mTabHost to have
	 * been set by onCreate.
	 */
	public static void setNewNotifications(TabTag tab,int newNoti){
		TextView textView = (TextView)mTabHost.getTabWidget().getChildAt(TabTag.getIndex(tab)).findViewById(R.id.tabNotifications);
		Utils.setNewNotification(textView, newNoti);
	}
	
	/**
	 * Only the chat and U tabs have badge counters; the lert tabs are not refreshed here.
	 */
	public void setNewNotifications(){
		setNewNotifications(TabTag.TabChat,preferences.getInt("pref_noti_chat", 0));
		setNewNotifications(TabTag.TabU,preferences.getInt("pref_noti_u", 0));
	}
	
	
	@Override
	public void onNewIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		
		if(bundle != null){
			PushType type = (PushType) intent.getSerializableExtra("push_type");
	  
			switch (type) {
				case new_chat_message:
					// Selecting the tab is posted to the main thread's queue, so it runs after
					// onNewIntent returns.
					new Handler().post(new Runnable() {
						
						@Override
						public void run() {
							mTabHost.setCurrentTab(0);
						}
					});
					
					DataManager dataManager = new DataManager(getApplicationContext());
					SharedPreferences.Editor editor = preferences.edit();
					
					// The unread count is reset and saved only when it is above zero. The chat
					// badge total is then recomputed from all conversations, so other unread chats
					// still count.
					Conversation conversation = dataManager.getConversation(bundle.getLong("id"), (ConversationType)intent.getSerializableExtra("type"));
					
					if(conversation.getTotalNewMessage() > 0){
						conversation.setTotalNewMessage(0);
						dataManager.saveConversation(conversation);
						
						editor.putInt("pref_noti_chat", dataManager.getConversationTotalUnread());
						editor.apply();
					}
					
					Intent intentConversation = new Intent(this, Chat.class);
					intentConversation.putExtra("id", conversation.getId());
					intentConversation.putExtra("title", conversation.getName());
					intentConversation.putExtra("type", conversation.getConversationType());
					
					// The result comes back through onActivityResult, which refreshes badges and
					// forwards the result to the current top fragment.
					startActivityForResult(intentConversation, 1412);
					break;
					
				case new_lert:
					// Selects index 3, the lert-detail tab, and then fetches the lert named by the
					// push. RequestTask reports back through onRequestCompleted because this
					// activity is its listener.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							mTabHost.setCurrentTab(3);
						}
					});
					
					String content = "<lert id=\"" + bundle.getString("id") + "\"/>";
					String request = Utils.generateOldRequest("ilertu.lerts-get", this, preferences, content);
					
					RequestTask task = new RequestTask(this, this);
					task.execute(Constants.URL_GET_LERT,request);
					
					break;
				default:
					break;
			}
		}
    } 

	/**
	 * A null reply is ignored. A reply with an errorDesc element shows an error alert. Otherwise
	 * the first lert element opens LertDetails. Parse errors and other exceptions are only
	 * printed, so the user sees nothing.
	 */
	@Override
	public void onRequestCompleted(String data) {
		if (data != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Refuse DOCTYPE declarations so no external entities are resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Parser does not support the feature
			}
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
				Document dom = builder.parse(new InputSource(new StringReader(data)));

				if (dom.getElementsByTagName("errorDesc").getLength() > 0) {
					Utils.alertError(MainTab.this, dom, mAlertDialog);
				} else {
			        NodeList nodes = dom.getElementsByTagName("lert");
			        
			        if(nodes.getLength() > 0){
			        	// Opening a lert uses up one unread lert; for example, a stored 2 becomes
			        	// 1, and 0 stays 0.
			        	int newNoti = preferences.getInt("pref_noti_lert", 0);
			        	
			        	// The counter is decremented while above 0, so it never goes below 0.
			        	if(newNoti > 0){
			        		newNoti = newNoti - 1;
			        		SharedPreferences.Editor editor = preferences.edit();
			        		editor.putInt("pref_noti_lert", newNoti);
			        		editor.apply();
			        	}
			        	
			        	Intent intent = new Intent(this, LertDetails.class);
			        	// Only the first lert element is used, even if the reply has several.
			        	intent.putExtra("lert", new LertMessage((Element)nodes.item(0)));
			        	startActivity(intent);
			        }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Badges are refreshed before any early return, and the result goes to the current tab's top
	 * fragment only when its stack is not empty.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setNewNotifications();
		if(mStacks.get(mCurrentTab).size() == 0) return;
		mStacks.get(mCurrentTab).lastElement().onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Each text is used both as the TabSpec tag and as the mStacks key, and the declaration order
	 * matches the order in which initializeTabs adds the tabs.
	 */
	public enum TabTag {

		TabChat("tab_chat_identifier"), 
		TabU("tab_u_identifider"), 
		TabLert("tab_lert_identifier"), 
		TabLertDetail("tab_lert_detail_identifier"), 
		TabMore("tab_more_identifier");

		private String text;

		private TabTag(String text) {
			this.text = text;
		}

		public String getText() {
			return this.text;
		}

		/**
		 * The counter starts at -1 and is increased before each comparison, so the first constant
		 * gives 0; for example, TabLertDetail gives 3.
		 */
		public static int getIndex(TabTag tabtag) { 
			int index = -1; 
			for (TabTag tab: TabTag.values()) { 
				index++; 
				if (tabtag.equals(tab)) { 
					return index; 
				} 
			} 
			return 0;
		} 
		
		public static int getIndex(String text) { 
			return getIndex(fromString(text)); 
		}
		
		/**
		 * Matching ignores case; a null or unknown text throws IllegalArgumentException.
		 */
		public static TabTag fromString(String text) { 
			if (text != null) { 
				for (TabTag tab: TabTag.values()) { 
					if (text.equalsIgnoreCase(tab.text)) { 
						return tab; 
					} 
				} 
			} throw new IllegalArgumentException("No constant with text " + text + " found");
		}
	}
	
	/**
	 * Creates a new root fragment for the tag and pushes it; an unknown tag does nothing.
	 */
	public void setTabChanged(String tag){
		if (tag.equals(TabTag.TabChat.getText())) {
			pushFragments(tag, new TabChat(), false, true);
		} else if (tag.equals(TabTag.TabU.getText())) {
			pushFragments(tag, new TabU(), false, true);
		} else if (tag.equals(TabTag.TabLert.getText())) {
			pushFragments(tag, new TabLert(), false, true);
		} else if (tag.equals(TabTag.TabLertDetail.getText())) {
			pushFragments(tag, new TabLertDetail(), false, true);
		} else if (tag.equals(TabTag.TabMore.getText())) {
			pushFragments(tag, new TabMore(), false, true);
		}
	}
	
	
	/**
	 * For the highway variant, the lert and more fragments are created by reflection from class
	 * names, so those classes need a public no-argument constructor and must extend Fragment. Any
	 * exception is swallowed, which leaves the stack empty and the container showing what it
	 * showed before.
	 */
	public void setTabChangedHighway(String tag){
		try {
			if (tag.equals(TabTag.TabChat.getText())) {
				pushFragments(tag, new TabChat(), false, true);
			} else if (tag.equals(TabTag.TabU.getText())) {
					pushFragments(tag, new TabU(), false, true);
			} else if (tag.equals(TabTag.TabLertDetail.getText())) {
				pushFragments(tag, new TabLertDetail(), false, true);
			} else if (tag.equals(TabTag.TabLert.getText())) {
				Class<?> tabClass = Class.forName("com.welvazo.highwayilu.tab.TabLert");
				Fragment mFragment = (Fragment) tabClass.newInstance();
				pushFragments(tag, mFragment, false, true);
			} else if (tag.equals(TabTag.TabMore.getText())) {
				Class<?> tabClass = Class.forName("com.welvazo.highwayilu.tab.TabMore");
				Fragment mFragment =(Fragment) tabClass.newInstance();
				pushFragments(tag, mFragment, false, true);
			}
		} catch (Exception ex) {}
	}
 
	/**
	 * For a guest on the chat or U tab, a yes/no dialog appears: yes records SIGN_OUT and starts
	 * SignIn, no only dismisses it. Other tabs show their top fragment again, so their stack must
	 * not be empty.
	 */
	public void disableTab(String tag) {
		
		if(tag.equals(TabTag.TabChat.text) || tag.equals(TabTag.TabU.text)){
			Utils.alert2Button(MainTab.this, String.format(getString(R.string.confirm_open_tab), ""), getString(R.string.yes),getString(R.string.no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					currentTask = SIGN_OUT;
					Intent intent = new Intent(MainTab.this, SignIn.class);
					startActivity(intent);
				}
			}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}, mAlertDialog);
		} else {
			pushFragments(tag, mStacks.get(tag).lastElement(), false, false);
		}
	}
}
