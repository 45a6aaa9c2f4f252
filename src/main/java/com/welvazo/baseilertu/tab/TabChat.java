/*
 * Lists the stored conversations and keeps their unread counts and order up to date. The list
 * comes from dataManager, and the adapter shares that same List object. Tapping a row clears its
 * unread count and saves it, refreshes the pref_noti_chat total, and opens the Chat screen.
 * Results coming back from that screen either merge new messages into the list in place or reload
 * it. onResume reloads the list every time the tab is shown again.
 */
package com.welvazo.baseilertu.tab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.adapter.ConversationsAdapter;
import com.welvazo.baseilertu.chat.Chat;
import com.welvazo.baseilertu.common.BaseTab;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.Group;
import com.welvazo.baseilertu.entity.User;

import java.util.List;

import org.json.JSONObject;

public class TabChat extends BaseTab {
	ListView mListView;
	ConversationsAdapter adapter;
	/**
	 * This is the same List object the adapter displays, so a clicked row position indexes
	 * straight into it.
	 */
	List<Conversation> conversations;
	DbHandler db;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mListView = (ListView) view.findViewById(R.id.lv_conversations);
		getConversations();
		return view;
	}
	
	public void getConversations() {

		// A new adapter and click listener are created on each call, so this also serves as a full
		// reload.
		conversations = dataManager.getConversations();
		adapter = new ConversationsAdapter(getActivity(), conversations);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Conversation conversation = conversations.get(position);
				// Only a conversation with unread messages is touched: its count is zeroed and
				// saved, and the overall unread total is stored under pref_noti_chat.
				if (conversation.getTotalNewMessage() > 0) {
					conversation.setTotalNewMessage(0);
					dataManager.saveConversation(conversation);
					adapter.notifyDataSetChanged();
					
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("pref_noti_chat", dataManager.getConversationTotalUnread());
					editor.apply();
				}
				
				Intent intent = new Intent(getActivity(), Chat.class);
				intent.putExtra("id", conversation.getId());
				intent.putExtra("title", conversation.getName());
				intent.putExtra("type", conversation.getConversationType());
				// Started through the hosting activity with request code 1412, and the extras
				// carry the conversation's id, name and type.
				getActivity().startActivityForResult(intent, 1412);
				
			}
		});
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled result returns here before the intent's extras are read.
		if(resultCode == Activity.RESULT_CANCELED)
			return;
				
		Bundle bundle = data.getExtras();
		// Dispatch uses the result code set by the returning screen, not the request code: 1415
		// merges messages, 1416 and 1419 change nothing, and any other code reloads the whole
		// list.
		switch (resultCode) {
		case 1419:
			break;
			
		case 1416:
			break;
			
		case 1415:
			if(bundle!=null){
				List<ChatMessage> messages = bundle.getParcelableArrayList("messages");
				if(messages != null){
					for (ChatMessage message : messages) {
						

						// The conversation is looked up by id and type; when none is stored, a
						// bare one with only those two fields is built.
						Conversation conversation = dataManager.getConversation(message.getConversationId(), message.getConversationType());

						if (conversation == null) {
							conversation = new Conversation();
							conversation.setId(message.getConversationId());
							conversation.setConversationType(message.getConversationType());
						}

					
						// Matching uses Conversation.equals. A listed match gets one more unread
						// message, the new text and time, and moves to the top; e.g. one at index
						// 3 with 2 unread ends at index 0 with 3.
						if (conversations.contains(conversation)) { 
						
							Conversation c = conversations.get(conversations.indexOf(conversation));
							c.setTotalNewMessage(c.getTotalNewMessage() + 1);
							c.setLastMessage(message.getMessage());
							c.setLastRecieved(message.getSendTime());

							conversations.remove(c);
							conversations.add(0, c);
						} else {
							
							// A conversation not yet listed takes its name and images from the
							// user for Friend type, otherwise from the group, and is inserted
							// first.
							if (conversation.getConversationType().equals(Conversation.ConversationType.Friend)) { 
								User user = dataManager.getUser(conversation.getId());
								conversation.setName(user.getFirstName() + " " + user.getLastName());
								conversation.setImagePath(user.getImagePath());
								conversation.setImageUrl(user.getImageUrl());

							} else { 
								Group group = dataManager.getGroup(conversation.getId());
								conversation.setName(group.getGroupName());
								conversation.setImagePath(group.getImagePath());
								conversation.setImageUrl(group.getImageUrl());
							}
							
							conversations.add(0, conversation);
						}
					}

					// The adapter is notified once, after every message has been applied.
					adapter.notifyDataSetChanged();

				}
			}
			break;
			
		default:
			getConversations();
			break;
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		conversations = dataManager.getConversations();
		// switchItems hands the fresh list to the adapter, so onItemClick positions and the
		// adapter rows again refer to one list.
		adapter.switchItems(conversations);
	}
	

	@Override
	protected String getTabTitle() { 
		db = new DbHandler(getContext());
	
		// sign_in is the fallback title when the chat JSON or its title_chat key cannot be read.
		String title = this.getString(R.string.sign_in);
		String p1 = db.getLanguage(0).getChat();
		try {
			JSONObject j1 = new JSONObject(p1);
			title = j1.getString("title_chat");               
		} catch (Exception e) {
			Log.d("error title", "error"+e);
		}
		return title; 
	} 
	@Override
	protected int getLayoutId() {
		return R.layout.tab_chat;
	}
}
