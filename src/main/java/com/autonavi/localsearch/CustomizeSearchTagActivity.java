/*
 * Lets the user pick a tag to search by, either typed or chosen from recommendations. initData
 * starts GetTagsAsyncTask, which downloads tags for the user's uid and city code while a loading
 * image spins. When the response parses into at least one tag, the image is hidden and the tags
 * fill a grid, and tapping a cell copies that tag into the input. The search button accepts text
 * that passes CharacterFilter.checkTag and has at most 5 characters, and finishes with RESULT_OK,
 * "type" 1 and "keyword".
 */
package com.autonavi.localsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.autonavi.localsearch.listitemadapter.CustomSearchTagTextAdapter;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.search.net.ParseItemEntity;
import com.autonavi.search.net.XMLFromServer;
import com.autonavi.search.util.CharacterFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CustomizeSearchTagActivity extends BaseActivity implements View.OnClickListener {
	Button mSearchBt;
	AutoCompleteTextView mSearchET;
	GridView mTagGridView;
    /*标签搜索推荐*/
	List<String> mTags = new ArrayList<String>();
	/**
	 * 顶部Title栏
	 */
	ActivityTitleView mActivityTitle;
    @Override
    public void onBackPressed() {
        
        finish();
    }
    
    private Animation            mAnima;         //加载中的条
    private ImageView            mLoadingIvInit; //加载的图标
    @Override
	protected int getContentAreaLayoutId() {
		return R.layout.customziesearchtagactivity;
	}
	@Override
	protected void initData() {
		// Needs initComponent to have set up mLoadingIvInit, mTagGridView and mSearchET, because
		// onPostExecute uses them.
		new GetTagsAsyncTask().execute();
	}
	@Override
	protected void initComponent() {
		mSearchET = (AutoCompleteTextView)findViewById(R.id.custom_searchtag_keyword);
		mSearchBt = (Button)findViewById(R.id.custom_searchtag_bt);
		mTagGridView = (GridView)findViewById(R.id.custom_searchtag_gridview);
		
		mActivityTitle = new ActivityTitleView(this);

		mSearchBt.setOnClickListener(this);	
		
		mAnima = AnimationUtils.loadAnimation(this,
				R.anim.gallery_loading);
    	//显示加载中动画
    	mLoadingIvInit = (ImageView)findViewById(R.id.custom_tag_loading_init_iv);
    	mLoadingIvInit.setVisibility(View.VISIBLE);
    	mLoadingIvInit.setAnimation(mAnima);
    	// Raises the loading image above the grid, which stays empty until the tags arrive.
    	mLoadingIvInit.bringToFront();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		    case R.id.custom_searchtag_bt:
		    	Intent i = new Intent();
		    	String str = mSearchET.getText().toString();
		    	if(str!= null && str.length() !=0)
				{
					str = str.trim();
					if(CharacterFilter.checkTag(str))
					{
						// Counts UTF-16 characters, so a three-character Chinese tag passes and
						// "abcdef", at 6, is rejected.
						if(str.length()<=5)
						{
							i.putExtra("type",1);
							i.putExtra("keyword",str);
							setResult(Activity.RESULT_OK, i);
							finish();
						}
						else
						{
							Toast toast = Toast.makeText(this, "标签长度大于5，请重输", 500);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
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
	@Override
	public void saveBundle() {
		
	}
	
	/**
	 * 获取推荐标签
	 */
	private class GetTagsAsyncTask extends AsyncTask<String,Void,String>
	{

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String result) {
			try {
				ParseItemEntity.parseJsonToTagRecommend(result,mTags);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// When no tag parses, the loading image stays visible and the grid stays empty.
			if(mTags.size()>0)
			{	
				// The copy goes into a final array so the click listener below can capture it;
				// arg2 indexes it in the same order the adapter shows.
				final String[] tagstmp = new String[mTags.size()];
                mTags.toArray(tagstmp);
                final String[] tags = tagstmp;
                
			  	//隐藏加载动画
		    	mLoadingIvInit.clearAnimation();
		    	mLoadingIvInit.setVisibility(View.GONE);
		    	
				CustomSearchTagTextAdapter adapter = new CustomSearchTagTextAdapter(CustomizeSearchTagActivity.this, tags, mSearchET);
			    mTagGridView.setAdapter(adapter);
				mTagGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						mSearchET.setText(tags[arg2]);
					}
				});
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// This string is built only for the debug log; the request itself passes the base
			// address and query separately.
			String str = "request:http://203.0.113.10/tagrecommend?"
					+ completeURL();
			LBSApp.LOGGER.debug(str);
			String result = XMLFromServer.downloadTagXml("http://203.0.113.10/tagrecommend", completeURL());
			LBSApp.LOGGER.debug("response:" + result + str);
			return result;
		}
		
		public String completeURL()
		{
			// For example, uid U and city code C give "uid=U&citycode=C&count=30".
			StringBuffer sb = new StringBuffer();
			String uid = LBSApp.mUid;
			sb.append("uid=").append(uid); 	
			sb.append("&citycode=").append(LBSApp.getApp().mMapData.mMyCityCode);
            sb.append("&count=").append("30");
			return sb.toString();
		}
		
	}
}
