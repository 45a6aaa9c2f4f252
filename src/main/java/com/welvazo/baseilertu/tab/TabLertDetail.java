/*
 * Shows incoming alert messages ("lerts") in a paged list that loads more as the user scrolls.
 * getLerts posts an XML request for the current page through RequestTask, and this class, as the
 * AsyncListener, receives the reply in onRequestCompleted. The reply is parsed with DOM into
 * LertMessage rows that are appended to the list shared with LertsAdapter. Three fields coordinate
 * the scroll listener and the replies: page, isLoading and hasMoreToLoad. A footer shows that a
 * page is loading, and a header shows a no-lerts note. Each row can dial the poster or open
 * LertDetails, and call() offers the same confirm-and-dial dialog used by the call tab.
 */
package com.welvazo.baseilertu.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.activity.LertDetails;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseTab;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.common.XMLUtils;
import com.welvazo.baseilertu.dto.LertMessage;
import com.welvazo.baseilertu.entity.LanguageHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TabLertDetail extends BaseTab implements AsyncListener{
	LertsAdapter adapter;
	ListView mListView;
	AlertDialog mAlertDialog;
	private List<LertMessage> lerts;
	View header;
	View footer;
	/**
	 * page is the zero-based number sent as lastPageNumber, and it is reset in onCreateView.
	 */
	private int page = 0;
	/**
	 * Starts true, so no scroll can request a page before the first reply arrives; it stays true
	 * while a request is outstanding.
	 */
	private boolean isLoading = true;
	/**
	 * Taken from the server's haveMoreItems, and false until the first reply, so scrolling alone
	 * starts no request before then.
	 */
	private boolean hasMoreToLoad = false;
	private DbHandler db;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		header = getActivity().getLayoutInflater().inflate(R.layout.header_no_lert, mListView, false);
		footer = getActivity().getLayoutInflater().inflate(R.layout.footer_loading, mListView, false);
		page = 0;
		mListView = (ListView) view.findViewById(R.id.lv_lerts);
		
		// Header and footer are added before setAdapter, which older Android versions require;
		// false marks them unselectable.
		mListView.addHeaderView(header, null, false);
		mListView.addFooterView(footer, null, false);
		lerts = new ArrayList<LertMessage>();
		adapter = new LertsAdapter(getActivity(), lerts);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(onScrollListener); 
		
		
		
		
		// The first page, page 0, is requested as soon as the view exists.
		getLerts();
		return view;
	}

	public void call(String name,String telNo)
	{
		// The same filter as in the call tab: only digits, '+' and '|' are kept in the tel: URI.
		final String uri = "tel:" + telNo.replaceAll("[^0-9|\\+]", "");
		String callmsg =null;
		String cancelLabel=null; 
		db = new DbHandler(getContext());
		String p1 = db.getLanguage(0).getiCall();
	
		// Labels are read in order and failures only logged, so a missing key leaves its label and
		// any later one null.
		try {
			JSONObject j1 = new JSONObject(p1);
			callmsg = j1.getString("bt_call");
			j1.getString("bt_call");
			cancelLabel = j1.getString("bt_cancel");	
		} catch (Exception e) {
			Log.d("error title", "error"+e);
		}	
		if (!permissions.checkPermissionsCallphone()) return;
		mAlertDialog = new AlertDialog.Builder(getActivity()).setTitle("").setMessage(callmsg+" "+name)
				.setPositiveButton(callmsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (getActivity().getPackageManager().hasSystemFeature(
								PackageManager.FEATURE_TELEPHONY)) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
							startActivity(intent);
						}else
						Utils.alert(getActivity(), getString(R.string.can_not_call),mAlertDialog);
					}
				}
						)
				.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		mAlertDialog.show();
	}

	// Loads the next page once the last row is visible
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the header and footer. With a header, 9 lerts and a footer
			// (11 rows), a first visible item of 5 and 6 visible rows sum to 11, the last row.
			if (hasMoreToLoad && firstVisibleItem + visibleItemCount == totalItemCount) {
				if (!isLoading) {
					if(Utils.checkConnection(getActivity())){
						// page is advanced before the request; onRequestCompleted steps it back if
						// the reply brings no lerts.
						page++;
						getLerts();
					}
				}
			}
		}
	};
	
	public class LertsAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		/**
		 * Replaced in the constructor by the fragment's lerts list, so rows appended there appear
		 * after notifyDataSetChanged.
		 */
		private List<LertMessage> items = new ArrayList<LertMessage>();
		private ImageLoader imageLoader;
		public LertsAdapter(Context context, List<LertMessage> items) {
			layoutInflater = LayoutInflater.from(context);
			this.items = items;
			imageLoader = new ImageLoader(context, R.drawable.noimg);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public LertMessage getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			ViewHolder holder;
			final LertMessage item = items.get(position);
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.lv_lerts, parent, false);

				holder = new ViewHolder();
				holder.userImage = (ImageView) convertView.findViewById(R.id.lert_user_image);
				holder.username = (TextView) convertView.findViewById(R.id.lert_username);
				holder.userTel = (ImageView)convertView.findViewById(R.id.lert_icon_call);
				holder.datePosted = (TextView) convertView.findViewById(R.id.lert_date_posted);
				holder.lertMessage = (TextView) convertView.findViewById(R.id.lert_message);
				holder.lertImage = (ImageView) convertView.findViewById(R.id.lert_image);
				holder.likeCommentInfo = (TextView) convertView.findViewById(R.id.lert_like_comment_info);
				holder.stationName= (TextView) convertView.findViewById(R.id.lert_station_name);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reset first so a recycled row does not keep the previous user's picture while the
			// new one loads or when the URL is empty.
			holder.userImage.setImageResource(R.drawable.default_user);
			if (!item.getUserImageUrl().equals("")) {			
				imageLoader.displayImage(holder.userImage, item.getUserImageUrl());
			}
			
			// The lert image appears only when its URL is non-empty; otherwise it is GONE, so no
			// blank space is left.
			if (!item.getLertImageUrl().equals("")) {
				holder.lertImage.setVisibility(View.VISIBLE);
				holder.lertImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					
						Intent intent = new Intent(getActivity(), LertDetails.class);
						intent.putExtra("lert", item);
						startActivityForResult(intent, 0);
					}
				});
				imageLoader.displayImage(holder.lertImage, item.getLertImageUrl());
			}else{
				holder.lertImage.setVisibility(View.GONE);
			}

			holder.username.setText(item.getUsername());
			holder.datePosted.setText(item.getSharedDatetime());
			
			// A note detail takes precedence and shows its toDisplay text, or the default message
			// if that throws; otherwise the plain note shows, or the default when it is empty.
			if(item.getNoteDetail() != null){
				try {
					String note = item.getNoteDetail().toDisplay();
					holder.lertMessage.setText(note);
				} catch (Exception e) {
					holder.lertMessage.setText(getString(R.string.default_lert_message));
					e.printStackTrace();
				}
			}
			else{
      		  if (!item.getNote().equals("")) {
      			holder.lertMessage.setText(item.getNote());
      		  } else {
      		  	holder.lertMessage.setText(getString(R.string.default_lert_message));
      		  }
      	  }

			
			holder.userTel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// A number in the note detail overrides the user's number, and it goes into
					// the URI as stored, without the filter used in call().
					String tel = item.getUserTel();
					if(item.getNoteDetail() != null){
						tel = item.getNoteDetail().getTel();
					}
					
					if (!permissions.checkPermissionsCallphone()) return;
					// As in call(): a device without telephony has nothing to take the intent.
					if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						Utils.alert(getActivity(), getString(R.string.can_not_call), mAlertDialog);
						return;
					}
					Intent intent = new Intent(Intent.ACTION_CALL);
			        intent.setData(Uri.parse("tel:"+tel));
			        startActivity(intent);
			        
				}

			});
			
			// For the TH language, six known English statuses map to localized strings and any
			// other status is shown as received; " >" is appended in every case.
			if(LanguageHelper.getInstance(getContext()).getDefaultLanguage().equals("TH")){
				
				String status = item.getLastRepliedStatus();
			
				switch (status) {
				case "Wait for Response":
					holder.likeCommentInfo.setText(getResources().getString(R.string.txt_response)+" >");
					break;
				case "Request":
					holder.likeCommentInfo.setText(getResources().getString(R.string.txt_request)+" >");
					break;
				case "At the Scene":
					holder.likeCommentInfo.setText(getResources().getString(R.string.txt_scene)+" >");
					break;
				case "Cancel":
					holder.likeCommentInfo.setText(getResources().getString(R.string.txt_cancel)+" >");
					break;
				case "Finish":
					holder.likeCommentInfo.setText(getResources().getString(R.string.txt_finish)+" >");
					break;
				case "Close":
					holder.likeCommentInfo.setText(getResources().getString(R.string.txt_close)+" >");
					break;
				default:
					holder.likeCommentInfo.setText(status + " >");
					break;
				}
				
			}else{
				holder.likeCommentInfo.setText(item.getLastRepliedStatus() + " >");
			}
		
				// Tapping the status text opens LertDetails for this item, as the lert image does.
				holder.likeCommentInfo.setOnClickListener(new View.OnClickListener() {
				
				@Override 
				public void onClick(View v) {

					Intent intent = new Intent(getActivity(), LertDetails.class);
					intent.putExtra("lert", item);
					startActivityForResult(intent, 0);
				}
			});

  			holder.stationName.setText(item.getStationName());

			return convertView;
		}

		private class ViewHolder {
			ImageView userImage;
			TextView username;
			ImageView userTel;
			TextView datePosted;
			TextView lertMessage;
			ImageView lertImage;
			TextView likeCommentInfo;
			TextView stationName;
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.act_lerts;
	}
	
	@Override
	public void onRequestCompleted(String response) {
		// The footer is hidden first and shown again only when more pages remain.
		footer.setVisibility(View.GONE);
		
		// A null response only hides the footer, and the paging flags are left as they were.
		if (response != null) {
			DocumentBuilderFactory docBuilderFactory = null;
			DocumentBuilder docBuilder = null;
			Document document = null;
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				docBuilder = docBuilderFactory.newDocumentBuilder();
				document = docBuilder.parse(new InputSource(new StringReader(response)));

				// An errorDesc element marks an error reply: it is shown through Utils.alertError
				// and no rows are added.
				if (document.getElementsByTagName("errorDesc").getLength() > 0) {
					Utils.alertError(getActivity(), document, mAlertDialog);
				} else {
					NodeList elements = document.getElementsByTagName("lert");
					for (int i = 0; i < elements.getLength(); i++) {
						// Each lert element becomes a LertMessage appended after earlier pages in
						// the list shared with the adapter.
						lerts.add(new LertMessage((Element) elements.item(i)));
					}
					
					hasMoreToLoad = XMLUtils.getBoolean(document, "haveMoreItems");
					adapter.notifyDataSetChanged();
										
					// Cleared only after a page is applied, so an error reply or a parse exception
					// reaches the block below with isLoading still true.
					isLoading = false;
					
					if(hasMoreToLoad)
						footer.setVisibility(View.VISIBLE);
					else {
						// With nothing more to load, the footer is removed; the header note
						// appears only when no lert arrived at all.
						if (lerts.size() == 0)
							header.findViewById(R.id.header_no_lert_text_view).setVisibility(View.VISIBLE);
						mListView.removeFooterView(footer);	
					}

				}
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			// An error reply or a failed parse: the page is asked for again on the next scroll.
			if (isLoading) {
				isLoading = false;
				page--;
			}
		}
	}

	@Override 
	protected String getTabTitle() { 
		db = new DbHandler(getContext());
		String title = this.getString(R.string.sign_in);
		// sign_in is the fallback title when the lert JSON or its title_response key cannot be
		// read.
		String p1 = db.getLanguage(0).getLert();
		try { 
			JSONObject j1 = new JSONObject(p1);
			title = j1.getString("title_response") ; 
			                
          } catch (Exception e) {
            Log.d("error title", "error"+e);
          }
        return title; 
       
    }
	public void getLerts() {

		// For page 1 the body is
		// "<keywords><direction>in</direction><lastPageNumber>1</lastPageNumber></keywords>"
		// before Utils.generateOldRequest wraps it as "ilertu.lerts-list".
		String requestXML = "<keywords>";
		requestXML += "<direction>in</direction>";	
		requestXML += ("<lastPageNumber>" + page + "</lastPageNumber>");
		requestXML += "</keywords>";

		requestXML = Utils.generateOldRequest("ilertu.lerts-list", getActivity(), preferences, requestXML);
		// Set before execute, so onScroll starts no second request while this one is pending.
		isLoading = true;
		RequestTask task = new RequestTask(getActivity(), this); 
		// No progress dialog is shown; the list footer is the only loading indicator.
		task.setShowProgressDialog(false);
		task.execute(Constants.URL_GET_LERTS, requestXML);
	}
}
