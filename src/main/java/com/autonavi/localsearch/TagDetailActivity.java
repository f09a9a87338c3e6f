/*
 * Shows a paged list of items for one tag, fetched from a server by a background task and reloaded
 * when the user picks a distance range or scrolls to the end. initData reads the tag, search type,
 * range and address from the launching intent, builds the adapter over the shared mData list and
 * starts the first GetDataAsyncTask. The scroll and radio listeners start a new task only when the
 * current one is cancelled or not running. Each task reads mPage, mDisRange and mSearchType to
 * build its query and, on success, appends to mData and advances mPage. The map button sends every
 * loaded item with a zoom level and center to the map screen, and saveBundle pushes this class
 * with the current tag and range to the app object before stopping.
 */
package com.autonavi.localsearch;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.imagecache.ImageCacheManager;
import com.autonavi.localsearch.listitemadapter.ItemDetailAdapter;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.TagDetail;
import com.autonavi.search.net.ParseItemEntity;
import com.autonavi.search.net.XMLFromServer;
import com.autonavi.search.util.ZoomHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class TagDetailActivity extends BaseActivity implements OnClickListener{
	
	/**
	 * Items loaded so far, in page order; the adapter, click handler, map launcher and task all
	 * share this one list, and the task appends to it on the UI thread.
	 */
	public ArrayList<ItemDetail> mData = new ArrayList<ItemDetail>();
	/**
	 * Used both to pick the radio button (btn1 plus this offset) and as the disrange query value;
	 * the listener sets it to 0 to 4.
	 */
	private int mDisRange = 0;//距离范围，对应单选按钮的顺序
	
	/**
	 * Zero-based page to request next; bumped after each page that parses with code 0, reset to 0
	 * when the range changes.
	 */
	private int mPage = 0;
	/**
	 * Item cap checked in onPreExecute; replaced by the server count after the first page, and set
	 * to 10000 on a range change until then.
	 */
	int MAX_ITEM = 1000000;
	int ITEM_PER_PAGE = 10;
	
	/**
	 * 0 selects the clicktagdetail request with a tag parameter; any other value selects
	 * searchtagdetail with a keyword parameter.
	 */
	int mSearchType = 0;
	
	private Button mToMap;
	
	public ListView mListview;
	private ImageView mLoadingIvInit;
	public ItemDetailAdapter mAdapter;
	int mVisibleItemCount;
	int mVisibleLastIndex;
	
	private RadioGroup mRadioGroup;
	
	private TextView mTitle;
	private TextView mScore;
	
	private ImageView mAddNew;
	
	/**
	 * An AsyncTask instance runs only once, so every new load replaces this with a fresh instance.
	 */
	GetDataAsyncTask mTask = new GetDataAsyncTask();
	
	private TagDetail mThistag;
	
	String mAddressBandeStr;//查看xx附近
	private Animation mAnima;
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.tag_detail;
	}
	
	@Override
	protected void initData() {
		Intent i = getIntent();
		if(i!=null){
			Bundle d = i.getExtras();
			if(d!=null){
				if(d.containsKey("tag")){
					mThistag = (TagDetail)d.getSerializable("tag");
					// The adapter gets mData itself, so rows added later appear after
					// notifyDataSetChanged.
					mAdapter = new ItemDetailAdapter(this, mData, MAX_ITEM, ITEM_PER_PAGE, CreateItemActivity.class, "添加新内容");
					mListview.setAdapter(mAdapter);
				}
				mSearchType = d.getInt("searchtype",0);
				mDisRange = d.getInt("disrange",0);
				mTitle.setText(mThistag.mTagName);
				if(d.containsKey("address")){
					mAddressBandeStr = d.getString("address")+"附近";
				}
				// Shows count and score; onPostExecute rewrites it with the server's values.
				mScore.setText("共"+mThistag.mCount+"项|"+mThistag.mScore+"分");
			}
		}
		
		// Relies on the five radio ids being consecutive, so disrange 2 checks btn3.
		mRadioGroup.check(R.id.tag_detail_radio_btn1+mDisRange);
		
		// Starts a load unless the current task is running and not cancelled, which keeps at most
		// one request in flight.
		if(mTask.isCancelled()|| mTask.getStatus()!=Status.RUNNING){
			mTask = null;
			mTask = new GetDataAsyncTask();
			mTask.execute();
		}
		
	}

	@Override
	protected void initComponent() {
		// The rotating image stays up until the first task's onPostExecute hides it.
		mAnima = AnimationUtils.loadAnimation(this, R.anim.gallery_loading);
		mLoadingIvInit = (ImageView) findViewById(R.id.tag_detail_loadinginit_iv);
		mLoadingIvInit.setImageResource(R.drawable.image_for_rotation);
		mLoadingIvInit.setVisibility(View.VISIBLE);
		mLoadingIvInit.setAnimation(mAnima);
		mLoadingIvInit.bringToFront();

		mToMap = (Button)findViewById(R.id.tag_detail_map);
		
		mTitle = (TextView)findViewById(R.id.tag_detail_title_tv);
		mScore = (TextView)findViewById(R.id.tag_detail_count_tv);
		
		mToMap.setOnClickListener(this);
		
		mListview = (ListView) findViewById(R.id.tag_detail_listview);
		mListview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows at or past mData.size(), which the adapter may show beyond the loaded
				// items, are ignored.
				if(position<mData.size())
					openItemDetailActivity(position);
			}
			
		});
		mListview.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int lastindex = mAdapter.getCount()-1;
				
				Log.i("LOADMORE111","loading...");
				// Loads the next page only when scrolling stops with the adapter's last row
				// visible; with adapter count 11, rows 3 to 10 on screen give last index 10 and
				// trigger it.
				if(scrollState == OnScrollListener.SCROLL_STATE_IDLE&&mVisibleLastIndex==lastindex){
					Log.i("LOADMORE","loading...");
					if(mTask.isCancelled()|| mTask.getStatus()!=Status.RUNNING){
						mTask = null;
						mTask = new GetDataAsyncTask();
						mTask.execute();
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For firstVisibleItem 5 and 6 visible rows, the last visible index is 10.
				mVisibleItemCount = visibleItemCount;
				// 可见范围的最后一项 
				mVisibleLastIndex = firstVisibleItem+visibleItemCount-1;
			}
		});
		
		mRadioGroup = (RadioGroup)findViewById(R.id.tag_detail_radio_group);
		
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkId) {
				// A new range restarts paging from page 0 with an empty list and a temporary cap
				// of 10000 until the first page reports the count.
				mPage=0;
				mData.clear();
				MAX_ITEM = 10000;
				
				mAdapter.setMaxNum(MAX_ITEM);
				mLoadingIvInit.setVisibility(View.GONE);
				mLoadingIvInit.startAnimation(mAnima);
				if(mAdapter!=null)
					mAdapter.notifyDataSetChanged();
				
				// Each known button cancels the current task so its stale page is dropped, then
				// records the new range.
				switch (checkId) {
				case R.id.tag_detail_radio_btn1:
					if(!mTask.isCancelled())
						mTask.cancel(true);
					mDisRange = 0;
					break;
				case R.id.tag_detail_radio_btn2:
					if(!mTask.isCancelled())
						mTask.cancel(true);
					mDisRange = 1;
					break;
				case R.id.tag_detail_radio_btn3:
					if(!mTask.isCancelled())
						mTask.cancel(true);
					mDisRange = 2;
					break;
				case R.id.tag_detail_radio_btn4:
					if(!mTask.isCancelled())
						mTask.cancel(true);
					mDisRange = 3;
					break;
				case R.id.tag_detail_radio_btn5:
					if(!mTask.isCancelled())
						mTask.cancel(true);
					mDisRange = 4;
					break;

				default:
					break;
				}
				// After cancel(true), isCancelled is true, so for the five known buttons a fresh
				// task always starts.
				if(mTask.isCancelled()|| mTask.getStatus()!=Status.RUNNING){
					mTask = null;
					mTask = new GetDataAsyncTask();
					mTask.execute();
				}
			}
		});
		new ActivityTitleView(this);
	}
	
	/**
	 * The index must be below mData.size(); the click listener ensures this.
	 */
	public void openItemDetailActivity(int index){
		Intent i = new Intent(this, ItemDetailActivity.class);
		ItemDetail d = mData.get(index);
		
		i.putExtra("item", d);
		startActivity(i);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tag_detail_map:
			openMapViewActivity(0);
			break;
		}
	}
	
	public void openMapViewActivity(int index){
		
		// Y is used as latitude and X as longitude; the bounds of all loaded items feed ZoomHelper
		// for the zoom level and center.
		if(mData.size()<=0){
			Toast.makeText(this, "无显示的内容", Toast.LENGTH_SHORT).show();
			return;
		}
		int len = mData.size();
		
		double latarray[] = new double[mData.size()];
		double lngarray[] = new double[mData.size()];
		for(int i=0;i<len;i++){
			latarray[i] = mData.get(i).Y;
			lngarray[i] = mData.get(i).X;
		}
		
		// Each result is {max, min}, so ZoomHelper gets max lat, min lat, max lng, min lng.
		double latminmax[] = getMaxAndMin(latarray);
		double lngminmax[] = getMaxAndMin(lngarray);

		int zoomlever = ZoomHelper.getZoomLevel(latminmax[0], latminmax[1], lngminmax[0], lngminmax[1]);
		int center[] = ZoomHelper.getCenter(latminmax[0], latminmax[1], lngminmax[0], lngminmax[1]);
		Intent i = new Intent(this, MapViewActivity.class);
		Bundle bd = new Bundle();
		bd.putString("from", "tagdetailactivity");
		bd.putSerializable("items", mData);
		bd.putInt("zoomlever",zoomlever);
		bd.putIntArray("center",center);
		bd.putString("idx", "0");
		i.putExtras(bd);
		startActivity(i);
	}
	
	/**
	 * 获取max min    0max  1min
	 * @param array
	 * @return
	 */
	public double[] getMaxAndMin(double[] array){
		
		// One pass starting from max 0 and min 10000; for {30.5, 31.2} it returns {31.2, 30.5},
		// and an empty array returns {0, 10000}, which openMapViewActivity avoids by returning
		// early.
		double temp[] = new double[2];
		double min = 10000;
		double max = 0;
		int len = array.length;
		for(int i=0;i<len;i++){
			if(array[i]>max)
				max = array[i];
			if(array[i]<min){
				min = array[i];
			}
		}
		temp[0]=max;
		temp[1]=min;
		return temp;
	}
	
	@Override
	public void saveBundle() {
		// Clears the image cache, then refreshes the adapter so rows redraw.
		ImageCacheManager.getInstance().cleanCache();
		mAdapter.notifyDataSetChanged();
		Pair<Class<?>,Bundle> pair1 = new Pair<Class<?>, Bundle>(TagDetailActivity.class, new Bundle());
		
		// The pair is built just above, so this holds; it copies the launching extras, then
		// overwrites tag with a copy holding the latest score and count and disrange with the
		// current range, the keys initData reads back.
		if(pair1!=null && pair1.first.equals(getClass()) && pair1.second.isEmpty()) {
			TagDetail tmp = new TagDetail(mThistag);
			Bundle bundle = new Bundle();
			if(getIntent()!=null)
				bundle = getIntent().getExtras();
			if(bundle!=null){
				pair1.second.putAll(bundle);
			}
			pair1.second.putSerializable("tag", tmp);
			pair1.second.putInt("disrange", mDisRange);
		}
		if(pair1!=null)
			LBSApp.getApp().push(pair1);
		// Calls super.onStop directly.
		super.onStop();
	}
	
	/**
	 * Loads one page: onPreExecute may cancel at the cap, doInBackground downloads, onPostExecute
	 * parses and appends on the UI thread.
	 */
	class GetDataAsyncTask extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!isCancelled()){
					// Paging stops once the pages asked for cover MAX_ITEM. For example, MAX_ITEM 25
					// with 10 per page allows pages 0, 1 and 2. A task cancelled here never downloads.
					if(mPage*ITEM_PER_PAGE>=MAX_ITEM){
						cancel(true);
					}else{
						// The spinner is shown only for the first page; later pages load without
						// it.
						if(mPage==0){
							mLoadingIvInit.setImageResource(R.drawable.image_for_rotation);
							mLoadingIvInit.setVisibility(View.VISIBLE);
							mLoadingIvInit.setAnimation(mAnima);
							mLoadingIvInit.bringToFront();
						}
				}
			}
			
		}

		@Override
		protected String doInBackground(String... params) {
			// Cancellation is checked before and after the blocking download; AsyncTask hands a
			// cancelled task's result to onCancelled, not onPostExecute.
			if(isCancelled())
				return null;
			String result="";
			if(mSearchType==0){
				LBSApp.LOGGER.debug( "request:" + "http://203.0.113.10/clicktagdetail?"+completeURL());
				result = XMLFromServer.downloadTagXml("http://203.0.113.10/clicktagdetail",completeURL());
				if(isCancelled())
					return null;
				LBSApp.LOGGER.debug( "response:" + result+":OF:"+ "http://203.0.113.10/clicktagdetail?"+completeURL());
			}else{
				LBSApp.LOGGER.debug( "request:" + "http://203.0.113.10/searchtagdetail?"+completeURL());
				result = XMLFromServer.downloadTagXml("http://203.0.113.10/searchtagdetail",completeURL());
				if(isCancelled())
					return null;
				LBSApp.LOGGER.debug( "response:" + result+":OF:"+ "http://203.0.113.10/searchtagdetail?"+completeURL());
			}
			
			if(isCancelled())
				return null;
			return result;
		}

		/**
		 * Builds the query from uid, the tag's coordinates, range, page, a fixed count of 10, the
		 * tag name under tag or keyword, and the city code; returns an empty string if any lookup
		 * throws.
		 */
		public String completeURL(){
			String para = "";
			try {
				String uid = LBSApp.mUid;
				String my = Double.toString(mThistag.Y);
				String mx = Double.toString(mThistag.X);
				if(mSearchType==0)
					para = String.format("uid=%1$s&x=%2$s&y=%3$s&disrange=%4$s&page=%5$s&count=%6$s&tag=%7$s&citycode=%8$s",uid,mx,my,mDisRange,mPage,10,mThistag.mTagName,LBSApp.mMapData.mMyCityCode);
				else
					para = String.format("uid=%1$s&x=%2$s&y=%3$s&disrange=%4$s&page=%5$s&count=%6$s&keyword=%7$s&citycode=%8$s",uid,mx,my,mDisRange,mPage,10,mThistag.mTagName,LBSApp.mMapData.mMyCityCode);
			}catch(Exception e){
				e.printStackTrace();
			}
			return para;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The spinner is hidden whatever the outcome.
			mLoadingIvInit.clearAnimation();
			mLoadingIvInit.setVisibility(View.GONE);
			if(!isCancelled()){
				HashMap<String, ArrayList<ItemDetail>> ret = new HashMap<String, ArrayList<ItemDetail>>();
				
				if(result!=null){
					List<ItemDetail> tempList = new ArrayList<ItemDetail>();
					try {
						// Code 0 means success; other codes show a retry toast, and a null result
						// shows a network toast.
						int code = ParseItemEntity.parseJsonHttpRequestCode(result);
						
						if(code==0){
							// Fills tempList and returns the score and count when the response has
							// them.
							Map<String,Integer> map = ParseItemEntity.parseJsonToTagDetail(result,tempList);
							if(map.containsKey("score")){
								mThistag.mScore = map.get("score");
							}
							if(map.containsKey("count")){
								mThistag.mCount = map.get("count");
							}
							mScore.setText("共"+mThistag.mCount+"项|"+mThistag.mScore+"分");
							
							// An empty first page replaces the spinner with a clickable image that
							// opens CreateItemActivity.
							if(mPage==0&&tempList.size()==0){
								Toast toast = Toast.makeText(TagDetailActivity.this, "还没有人上传哦～快来添加吧", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								mLoadingIvInit.clearAnimation();
								mLoadingIvInit.setImageResource(R.drawable.please_add_image);
								mLoadingIvInit.setVisibility(View.VISIBLE);
								mLoadingIvInit.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Intent i = new Intent(TagDetailActivity.this, CreateItemActivity.class);
										startActivity(i);
									}
								});
							}else if(mPage==0&&tempList.size()<ITEM_PER_PAGE){
								// A short first page caps paging at the server count; with count 7
								// and 7 items, mPage becomes 1 and the next onPreExecute sees 10
								// >= 7 and cancels.
								MAX_ITEM = mThistag.mCount;
								mPage++;
								mData.addAll(tempList);
								mAdapter.setMaxNum(MAX_ITEM);
								mAdapter.notifyDataSetChanged();
							}else if(mPage==0&&tempList.size()==ITEM_PER_PAGE){
								// A full first page also takes the server count; with 25, pages 1
								// and 2 load and page 3 is cancelled since 30 >= 25.
								MAX_ITEM = mThistag.mCount;
								//正好等于
								mData.addAll(tempList);
								mAdapter.setMaxNum(MAX_ITEM);
								mAdapter.notifyDataSetChanged();
								mPage++;
							}else if(tempList.size()<ITEM_PER_PAGE){
								mData.addAll(tempList);
								mAdapter.notifyDataSetChanged();
								mPage++;
							}else if(tempList.size()==ITEM_PER_PAGE){
								//正好等于
								mData.addAll(tempList);
								mPage++;
								mAdapter.notifyDataSetChanged();
							}
							
						}else{
							Toast.makeText(TagDetailActivity.this, "下载列表失败，请重试", 1000).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(TagDetailActivity.this, "网络链接失败，请检查网络链接并重试", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	
}
