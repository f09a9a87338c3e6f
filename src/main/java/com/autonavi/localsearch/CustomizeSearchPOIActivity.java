/*
 * Collects a free-text place keyword and returns it to the caller. initComponent attaches a
 * TextWatchWidget to the input for suggestions drawn from Constant.Query.promptUrl. It fills an
 * ExpandableListView of search types through CustomSearchTypeAdapter, which is given the same
 * input field. The search button checks the text with CharacterFilter, then finishes with
 * RESULT_OK, "type" 0 and "keyword".
 */
package com.autonavi.localsearch;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.autonavi.localsearch.adapter.CustomSearchTypeAdapter;
import com.autonavi.localsearch.map.Constant;
import com.autonavi.search.util.CharacterFilter;

public class CustomizeSearchPOIActivity extends BaseActivity implements View.OnClickListener {
	private AutoCompleteTextView    mSearchET;      // 输入框
	private Button                  mStartSearch;	// 开始搜索
	private TextWatchWidget mSearchTextWatch;
	private ExpandableListView mListView;
	/**
	 * 顶部Title栏
	 */
	ActivityTitleView mActivityTitle;	

	@Override
	public void onBackPressed() {
		
		finish();
	}

	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.customziesearchpoiactivity;
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initComponent() {
		mSearchET = (AutoCompleteTextView)findViewById(R.id.custom_poi_acitivity_searchkeyword);
    	
		// 建立监听关系
		mSearchTextWatch = new TextWatchWidget(this, mSearchET, null, 
				  Constant.Query.promptUrl, "input=", 1);
    	
    	// Drops any highlighted suggestion before the text watcher is attached.
    	mSearchET.clearListSelection();
    	mSearchET.addTextChangedListener(mSearchTextWatch);
    	
    	mStartSearch = (Button)findViewById(R.id.custome_poi_search_btn);
    	
    	mListView = (ExpandableListView)findViewById(R.id.search_type_list);
    	// Passing null removes the default expand and collapse arrow from the groups.
    	mListView.setGroupIndicator(null);
    	mListView.setAdapter(new CustomSearchTypeAdapter(this, mSearchET));
    	
    	mActivityTitle = new ActivityTitleView(this);
    	
    	mStartSearch.setOnClickListener(this);
	}

	@Override
	public void saveBundle() {
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.custome_poi_search_btn:
			Intent i = new Intent();
			String str = mSearchET.getText().toString();
			// Emptiness is checked before trimming, so input of only spaces passes this test and
			// reaches the character check as an empty string.
			if(str!= null && str.length() !=0)
			{
				str = str.trim();
				if(CharacterFilter.checkCustomSearchPOIKeyword(str))
				{
					// Type 0 marks a keyword search; the tag screen returns type 1 under the same
					// keys.
					i.putExtra("type",0);
					i.putExtra("keyword",str);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
				else
				{
					Toast toast = Toast.makeText(this, "非法字符，请重输", 500);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this, "输入内容为空", 500);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		}
	}
}
