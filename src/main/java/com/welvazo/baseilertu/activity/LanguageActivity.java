/*
 * Language picker that lists language codes in a RecyclerView, with a parallel list of flags that
 * marks the entry equal to Constants.Device_Languages as selected. Pressing the submit button sets
 * Constants.On_SELECT, stores Constants.Device_Languages in the "my_language" preferences and
 * through LanguageHelper, then restarts at Splash as a new task. The heading text depends on
 * whether the device language is "TH".
 */
package com.welvazo.baseilertu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.adapter.LanguageAdapter;
import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.DbHandler;
import com.welvazo.baseilertu.entity.LanguageHelper;

import java.util.ArrayList;
import java.util.List;

public class LanguageActivity extends Activity {

    /**
     * Display codes. The data list holds one selected flag per code, at the same index.
     */
    List<String> dataset = new ArrayList<String>();
    List<Boolean> data = new ArrayList<Boolean>();
    RecyclerView mRecyclerView;
    LanguageAdapter mAdapter;
    Button Choose;
    private DbHandler db;
    TextView tvLanguage;
    private SharedPreferences shared;
    /**
     * Name of the preferences file that holds the chosen language under the key "language".
     */
    private static final String MY_Language = "my_language";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mRecyclerView = (RecyclerView) findViewById(R.id.list_language);
        setContentView(R.layout.activity_language);
        shared = getSharedPreferences(MY_Language, Context.MODE_PRIVATE);

        // Only one code is offered.
        dataset.add("TH");

        // mark the entry matching the device language as selected
        for( int i = 0; i < dataset.size(); ++i){
        	// With Device_Languages "TH" the flags become [true]; any other value gives [false].
        	if( dataset.get(i).equals(Constants.Device_Languages)){
        		 data.add(i, true);
        	}else{
        	    data.add(i, false);
        	}
        }

        setupRecycler();
        
        Choose = (Button) findViewById(R.id.submit);
		Choose.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 	Constants.On_SELECT = "true";
				 	// Saves whatever value Constants.Device_Languages holds at click time.
				 	selectLanguage(shared);
				 	Intent intent = new Intent(LanguageActivity.this, Splash.class);
		        	// CLEAR_TASK together with NEW_TASK drops every activity in the task, so
		        	// Splash becomes its root and back cannot return here.
		        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);   
		            startActivity(intent);
		            finish();
			     }

		});
		
		tvLanguage = (TextView)findViewById(R.id.tvlanguage);
		if( Constants.Device_Languages.equals("TH")){
 			tvLanguage.setText("เลือกภาษา");
		}else{
			tvLanguage.setText("Select Language");
		}
		
    }

    private void setupRecycler() {
        mRecyclerView = (RecyclerView) findViewById(R.id.list_language);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new LanguageAdapter(this, dataset, data);
        mAdapter.notifyDataSetChanged();
        mRecyclerView.setAdapter(mAdapter);
        
        
    }
    
    public void selectLanguage(SharedPreferences pre){
		SharedPreferences.Editor editor = pre.edit();
		editor.putString("language", Constants.Device_Languages);						
		// commit writes synchronously, so the choice is stored before Splash starts.
		editor.commit();
		LanguageHelper.getInstance(this).saveLanguage(Constants.Device_Languages);
		LanguageHelper.getInstance(this).saveLastUpdateLanguage("");
    }

}
