/*
 * Shows a paged list of lerts fetched from the server as XML. onCreate attaches a header holding
 * the empty-list text and a loading footer to the list view, binds an adapter to the shared lerts
 * list, then asks for page 0. Each reply arrives in onRequestCompleted, which appends parsed
 * LertMessage objects and records whether more pages exist. The scroll listener asks for the next
 * page when the list's end is on screen, gated by isLoading and hasMoreToLoad so no new page is
 * asked for while one is in flight. Rows open LertDetails or start a phone call.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.common.XMLUtils;
import com.welvazo.baseilertu.dto.LertMessage;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Lerts extends BaseActivity implements AsyncListener {

	ListView mListView;

	ImageView mImageView;

	AlertDialog mAlertDialog;

	View header;

	View footer;

	/**
	 * The same list object the adapter reads; replies only append to it, so pages pile up in the
	 * order they arrive.
	 */
	private List<LertMessage> lerts;

	private LertsAdapter adapter;

	/**
	 * Zero-based page index sent as lastPageNumber; raised before each scroll request and lowered
	 * again when that reply fails.
	 */
	private int page = 0;

	/**
	 * Starts true so scrolling cannot ask for another page before the first reply is handled;
	 * getLerts sets it and onRequestCompleted clears it.
	 */
	private boolean isLoading = true;

	/**
	 * Taken from haveMoreItems of the last good reply; an error reply leaves the old value, which
	 * lets the same page be retried.
	 */
	private boolean hasMoreToLoad = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mListView = (ListView) findViewById(R.id.lv_lerts);
		header = getLayoutInflater().inflate(R.layout.header_no_lert,
				mListView, false);
		footer = getLayoutInflater().inflate(R.layout.footer_loading,
				mListView, false);

		// Passing false makes header and footer unselectable; both still count in the
		// totalItemCount that onScroll sees.
		mListView.addHeaderView(header, null, false);
		mListView.addFooterView(footer, null, false);

		lerts = new ArrayList<LertMessage>();

		// The adapter gets the activity's own list, not a copy, so appending to lerts and
		// notifying is enough to show new rows.
		adapter = new LertsAdapter(this, lerts);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(onScrollListener);

		getLerts();
	}

	private OnScrollListener onScrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (hasMoreToLoad) {

				// Fires when the last row, header and footer included, is visible: with a header,
				// 10 lerts and a footer, totalItemCount is 12, so firstVisibleItem 5 plus 7
				// visible rows reaches 12.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if (!isLoading) {
						if (Utils.checkConnection(Lerts.this)) {
							// The page is raised only when a request really goes out; with no
							// connection nothing changes and a later scroll event tries again.
							page++;
							getLerts();
						}
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitle() {
		return getString(R.string.tab_lert);
	}

	@Override
	public OnClickListener getTopLeftListener() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_lerts;
	}

	/**
	 * Asks for the page held in page with direction in; the reply comes back asynchronously
	 * through onRequestCompleted because this activity is the task's listener.
	 */
	public void getLerts() {
		// create keyword part of request
		String keywords = "<keywords>";
		keywords += "<direction>in</direction>";
		keywords += "<lastPageNumber>" + page + "</lastPageNumber>";
		keywords += "</keywords>";

		// create request to get lerts
		String request = Utils
				.generateOldRequest("ilertu.lerts-list", this,
						preferences, keywords);

		// Cleared when the reply comes back. After an error reply or a parse exception the page is
		// stepped back, so a later scroll asks for it again.
		isLoading = true;

		// start request task
		RequestTask task = new RequestTask(Lerts.this, this);
		task.setShowProgressDialog(false);
		task.execute(Constants.URL_GET_LERTS, request);
	}

	@Override
	public void onRequestCompleted(String result) {
		// Hidden before parsing so an error reply leaves no spinner; it is shown again only when
		// another page exists.
		footer.setVisibility(View.GONE);
		if (result != null) {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			try {
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

				Document doc = dBuilder.parse(new InputSource(new StringReader(
						result)));

				// check for error
				int iNumError = doc.getElementsByTagName("errorDesc")
						.getLength();
				// Any errorDesc element marks the reply as failed: nothing is added and isLoading
				// stays true for the step-back below.
				if (iNumError > 0) {
					// error occurred
					Utils.alertError(this, doc, mAlertDialog);
				} else {

					// when no error occurs
					NodeList nList = doc.getElementsByTagName("lert");

					// initial list that will access by adapter
					for (int i = 0; i < nList.getLength(); i++) {

						Element eLert = (Element) nList.item(i);
						LertMessage lert = new LertMessage(eLert);

						lerts.add(lert);
					}

					// check if there are next item
					hasMoreToLoad = XMLUtils.getBoolean(doc, "haveMoreItems");

					adapter.notifyDataSetChanged();
					isLoading = false;
					if (hasMoreToLoad) {
						footer.setVisibility(View.VISIBLE);
					} else {
						// The empty text shows only after the last page when nothing was ever
						// added, e.g. a first reply with no lert elements and haveMoreItems false.
						if (lerts.size() == 0) {
							header.findViewById(R.id.header_no_lert_text_view)
									.setVisibility(View.VISIBLE);
						}
						// Removing the footer ends paging: with hasMoreToLoad false, onScroll
						// never requests again.
						mListView.removeFooterView(footer);
					}
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
			// An error reply or a failed parse: the page is asked for again on the next scroll.
			if (isLoading) {
				// Example: page 1 was asked for and the reply held errorDesc, so isLoading is
				// still true here; page drops back to 0 and the next scroll to the end asks for
				// page 1 again.
				isLoading = false;
				page--;
			}
		}
	}

	/**
	 * Binds each LertMessage to an lv_lerts row, reusing row views through a ViewHolder kept in
	 * the view's tag.
	 */
	public class LertsAdapter extends BaseAdapter {

		private List<LertMessage> items = new ArrayList<LertMessage>();

		private LayoutInflater layoutInflater;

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
			// Positions serve as ids; they stay stable because items are only appended.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final LertMessage item = items.get(position);

			ViewHolder holder;

			// A new row is inflated and its child views looked up once; recycled rows get them
			// back from the tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.lv_lerts, parent,
						false);

				holder = new ViewHolder();
				holder.userImage = (ImageView) convertView
						.findViewById(R.id.lert_user_image);
				holder.username = (TextView) convertView
						.findViewById(R.id.lert_username);
				holder.userTel = (ImageView) convertView
						.findViewById(R.id.lert_icon_call);
				holder.datePosted = (TextView) convertView
						.findViewById(R.id.lert_date_posted);
				holder.lertMessage = (TextView) convertView
						.findViewById(R.id.lert_message);
				holder.lertImage = (ImageView) convertView
						.findViewById(R.id.lert_image);
				holder.likeCommentInfo = (TextView) convertView
						.findViewById(R.id.lert_like_comment_info);
				holder.stationName = (TextView) convertView
						.findViewById(R.id.lert_station_name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Rows are recycled, so the placeholder is set first to clear a previous item's photo
			// before any new load.
			holder.userImage.setImageResource(R.drawable.default_user);
			if (!item.getUserImageUrl().equals("")) {
				imageLoader.displayImage(holder.userImage,
						item.getUserImageUrl());
			}

			// Visibility is set in both branches because a recycled row may still be in the other
			// state.
			if (!item.getLertImageUrl().equals("")) {
				holder.lertImage.setVisibility(View.VISIBLE);
				// Listeners are made anew on each bind so they capture the current item, not the
				// one the recycled row showed before.
				holder.lertImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent().setClass(Lerts.this,
								LertDetails.class);
						intent.putExtra("lert", item);
						startActivityForResult(intent, 0);

					}
				});
				imageLoader.displayImage(holder.lertImage,
						item.getLertImageUrl());
			} else {
				holder.lertImage.setVisibility(View.GONE);
			}

			holder.username.setText(item.getUsername());

			holder.datePosted.setText(item.getSharedDatetime());

			// Text comes from the note detail, then the plain note, then a default string; a
			// failing toDisplay also falls back to the default.
			if (item.getNoteDetail() != null) {
				try {
					String display = item.getNoteDetail().toDisplay();

					holder.lertMessage.setText(display);

				} catch (Exception e) {
					holder.lertMessage
							.setText(getString(R.string.default_lert_message));

					e.printStackTrace();
				}
			} else if (!item.getNote().equals("")) {
				holder.lertMessage.setText(item.getNote());
			} else {
				holder.lertMessage
						.setText(getString(R.string.default_lert_message));
			}

			holder.userTel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The poster's number is used unless a note detail exists, whose number then
					// wins.
					String phoneNumber = item.getUserTel();
					if (item.getNoteDetail() != null) {
						phoneNumber = item.getNoteDetail().getTel();
					}
					// When the permission check returns false the tap does nothing more.
					if (!permissions.checkPermissionsCallphone()) return;
					// A device without telephony has nothing to take the intent.
					if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						Utils.alert(Lerts.this, getString(R.string.can_not_call), mAlertDialog);
						return;
					}
					// ACTION_CALL places the call at once instead of opening the dialer, and
					// Android grants it only with the call-phone permission checked above.
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + phoneNumber));
					startActivity(intent);
				}
			});

			// like comment
			holder.likeCommentInfo.setText(item.getLastRepliedStatus() + " >");
			holder.likeCommentInfo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent().setClass(Lerts.this,
							LertDetails.class);
					intent.putExtra("lert", item);
					startActivityForResult(intent, 0);
				}
			});

			holder.stationName.setText(item.getStationName());

			return convertView;
		}

		/**
		 * Caches a row's child views so getView skips findViewById on recycled rows.
		 */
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
}
