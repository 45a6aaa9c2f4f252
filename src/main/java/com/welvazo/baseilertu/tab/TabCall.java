/*
 * Shows a grid of phone numbers and dials the one the user taps, after a confirmation dialog.
 * onCreateView calls initIcall, which pairs the icall_telno and icall_telname resource arrays into
 * TelNo items. A TelNoAdapter then binds those items to the grid, and a click on any cell calls
 * call(). call() and getTabTitle both read their labels from the iCall JSON of the first stored
 * language in DbHandler. Each falls back to nulls or a resource string when that JSON cannot be
 * read.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.BaseTab;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.common.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TabCall extends BaseTab{
	/**
	 * Kept in a field so the positive-button handler can pass this dialog to Utils.alert when the
	 * device reports no telephony.
	 */
	AlertDialog mAlertDialog;
	/**
	 * Filled by initIcall and handed to the adapter as the same list object, so the grid cells
	 * follow its order.
	 */
	List<TelNo> items;
	private DbHandler db;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		items = new ArrayList<TabCall.TelNo>();
		// The items are added before the adapter is attached, so the grid shows them on first
		// layout without any change notification.
		initIcall();
		GridView list_i_call = (GridView)view.findViewById(R.id.list_i_call);
        TelNoAdapter adapter = new TelNoAdapter(getActivity(),items);
        list_i_call.setAdapter(adapter);

		return view;
	}
	
	protected int getLayoutId() {
		return R.layout.tab_call;
	}
	public class TelNoAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		private List<TelNo> items = new ArrayList<TelNo>();

		
		public TelNoAdapter(Context context, List<TelNo> items) {
			layoutInflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public TelNo getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final TelNo item = items.get(position);
			// Rows are recycled: a cell is inflated only when none is handed back, and its child
			// views are cached in a ViewHolder tag so later binds skip findViewById.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.gv_more, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.more_title);
				holder.image = (ImageView) convertView.findViewById(R.id.more_image);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(item.getName());
			holder.image.setBackgroundResource(R.drawable.icon_call);
			// The listener is set again on every bind, so a recycled cell always dials the item it
			// now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					call(item.getName(),item.getTelNo());
				}
			});
			return convertView;
		}

		private class ViewHolder {
			TextView name;
			ImageView image;
		}

		
}
	
	class TelNo
	{	
		public TelNo(String telNo , String name) {
			this.telNo = telNo;
			this.name = name;
		}
		private String telNo;
		private String name;
		
		public String getTelNo() {
			return telNo;
		}
		public void setTelNo(String telNo) {
			this.telNo = telNo;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
	}



	public void call(String name,String telNo)
	{
		// Only digits, '+' and '|' survive, since '|' inside a character class is literal; e.g.
		// "(02) 123-4567" becomes "tel:021234567".
		final String uri = "tel:" + telNo.replaceAll("[^0-9|\\+]", "");
		String callmsg =null;
		String cancelLabel=null; 
		db = new DbHandler(getContext());
			String p1 = db.getLanguage(0).getiCall();
	
		// Keys are read in order and any failure is only logged, so a missing key leaves its label
		// and every later one null.
		try {
			JSONObject j1 = new JSONObject(p1);
				callmsg = j1.getString("bt_call");
				j1.getString("mss_call_police");
				cancelLabel = j1.getString("bt_cancel");	
			                
          } catch (Exception e) {
            Log.d("error title", "error"+e);
          }	
		// As on the Call screen: without CALL_PHONE it is asked for and no dialog appears.
		if (!permissions.checkPermissionsCallphone()) return;
		mAlertDialog = new AlertDialog.Builder(getActivity()).setTitle("").setMessage(callmsg+" "+name)
				.setPositiveButton(callmsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_CALL is sent only when the package manager reports telephony;
						// otherwise the can_not_call string is shown instead.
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
	
	@Override 
	protected String getTabTitle() { 
		db = new DbHandler(getContext());
		// sign_in is the fallback title whenever the JSON or its title_call key cannot be read.
		String title = this.getString(R.string.sign_in);
		String p1 = db.getLanguage(0).getiCall();
		try { 
			JSONObject j1 = new JSONObject(p1);
			title = j1.getString("title_call")   ;             
          } catch (Exception e) {
            Log.d("error title", "error"+e);
          }
        return title; 
       
    } 
	
	
	private void initIcall() {
		db = new DbHandler(getContext());
		
		String p1 = db.getLanguage(0).getiCall();
		try {
			JSONObject j1 = new JSONObject(p1);

			j1.getString("ph_police");

			                
          } catch (Exception e) {
            Log.d("error title", "error"+e);
          }
		
		// The i-th number is paired with the i-th name, and the loop runs over the length of the
		// number array.
		String itelno[] = getResources().getStringArray(R.array.icall_telno);
		String itelname[] = getResources().getStringArray(R.array.icall_telname);
		
		for(int i=0;i<itelno.length;i++)
		{
			TelNo item = new TelNo(itelno[i],itelname[i]);
			items.add(item);
		}
	}
}
