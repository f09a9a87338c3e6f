/*
 * Shows a paged list of hot items for a city and a time range, loaded from a server ten at a time.
 * initData reads the city and range from the parent tab activity's intent, or from the device's
 * city, then builds the adapter and starts GetDataAsyncTask. It relies on mCityChoose and
 * mRadioGroup, which initComponent sets. The task builds its query from mPage, mTimeRange and
 * mCityCode, then appends parsed items to mData, advances mPage and may lower MAX_ITEM. Reaching
 * the list end, changing the range or picking another city starts a new task. saveBundle records
 * the city and range for DiscoveryTabActivity on the app's stack.
 */
package com.autonavi.localsearch;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.autonavi.localsearch.imagecache.ImageCacheManager;
import com.autonavi.localsearch.listitemadapter.ItemDetailAdapter;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.search.net.ParseItemEntity;
import com.autonavi.search.net.XMLFromServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ItemHotActivity extends BaseActivity {

	/**
	 * Items loaded so far, passed to the adapter. Every change to it is followed by
	 * notifyDataSetChanged.
	 */
	public List<ItemDetail> mData = new ArrayList<ItemDetail>();

	public ListView mListview;

	public ItemDetailAdapter mAdapter;
	public Button mCityChoose;
	private RadioGroup mRadioGroup;
	private ImageView mLoadingIvInit;
	private Animation mAnima;

	/**
	 * Offset of the checked time-range button from btn1, 0 to 4. It is also sent as timerange in
	 * the query.
	 */
	private int mTimeRange = 0;
	/**
	 * Zero-based page to request next. It advances after every parsed response except an empty
	 * first page.
	 */
	private int mPage = 0;

	/**
	 * Upper bound on the list length, starting at 1000000. A short page turns it into the exact
	 * total: if page 3 returns 4 items, it becomes 3*10+4 = 34.
	 */
	int MAX_ITEM = 1000000;
	int ITEM_PER_PAGE = 10;

	/**
	 * Last visible list position, set in onScroll and compared with the adapter's last index when
	 * scrolling stops.
	 */
	int mVisibleLastIndex;
	int mVisibleItemCount;
	
	String mCityCode = "010";
	public String mCityName = "北京";

	/**
	 * Replaced by a new instance before every load, because an AsyncTask can be executed only
	 * once. A new one starts only when this one is cancelled or not running.
	 */
	GetDataAsyncTask mTask = new GetDataAsyncTask();

	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.item_list_common;
	}

	@Override
	protected void initData() {

		// 从DiscoveryTabActivity获得citycode
		Intent i = this.getParent().getIntent();
		Bundle bd = i.getExtras();
		// Without extras, the city code comes from the app's map data. The name comes from
		// ChooseCityActivity's list, or the fixed fallback name when the code is not found there.
		if(bd == null){
			mCityCode = LBSApp.mMapData.mMyCityCode;
			ChooseCityActivity.setCityList();
			int index = ChooseCityActivity.mCityCode.indexOf(mCityCode);
			mCityName = (index < 0 ? "城市" : ChooseCityActivity.mCityName
					.get(index));

			mCityChoose.setText(mCityName);			
		}
		else{
			if(bd.containsKey("citycode")){
				mCityCode = bd.getString("citycode");
			}
			if (bd.containsKey("cityname")) {
				mCityName = bd.getString("cityname");
				mCityChoose.setText(mCityName);
			}
			if (bd.containsKey("timerange")) {
				mTimeRange = bd.getInt("timerange");
			}
		}			
		// The radio ids are taken as consecutive, so range 2 checks btn1's id plus 2. If this
		// changes the checked button, the change listener runs now, skips the still-null adapter
		// and starts a load, so the check below finds it running.
		mRadioGroup.check(mTimeRange + R.id.item_list_common_radio_btn1);

		mAdapter = new ItemDetailAdapter(this, mData, MAX_ITEM, ITEM_PER_PAGE,
				CreateItemActivity.class, "添加特色美食");
		mListview.setAdapter(mAdapter);

		if (mTask.isCancelled() || mTask.getStatus() != AsyncTask.Status.RUNNING) {
			mTask = null;
			mTask = new GetDataAsyncTask();
			mTask.execute();
		}
	}

	@Override
	protected void initComponent() {
		// 加载中动画
		mAnima = AnimationUtils.loadAnimation(this, R.anim.gallery_loading);
		mLoadingIvInit = (ImageView) findViewById(R.id.item_list_common_loading_iv);
		mLoadingIvInit.setVisibility(View.VISIBLE);
		mLoadingIvInit.setImageResource(R.drawable.image_for_rotation);
		mLoadingIvInit.setAnimation(mAnima);
		mLoadingIvInit.bringToFront();

		mListview = (ListView) findViewById(R.id.item_listview);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Clicks on positions beyond the loaded items are ignored.
				if (position < mData.size())
					openItemDetailActivity(position);
			}
		});
		mListview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
				int itemsLastIndex = mAdapter.getCount() - 1;
				int lastIndex = itemsLastIndex;
				Log.i("LOADMORE111","loading...");
				// A page is requested only when scrolling stops with the adapter's last row
				// visible. For example, with 20 rows, visible positions 15 to 19 trigger it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& mVisibleLastIndex == lastIndex) {
					Log.i("LOADMORE","loading...");
					if (mTask.isCancelled()
							|| mTask.getStatus() != AsyncTask.Status.RUNNING) {
						mTask = null;
						mTask = new GetDataAsyncTask();
						mTask.execute();
					}
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mVisibleItemCount = visibleItemCount;
				// For example, first visible 12 with 8 visible gives a last index of 19.
				mVisibleLastIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});

		mRadioGroup = (RadioGroup) findViewById(R.id.item_list_radio_group);
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup arg0,
							int checkedId) {
						// Any range change restarts paging: the list, page counter and total are
						// reset before the task is replaced.
						mPage = 0;
						mData.clear();
						MAX_ITEM = 1000000;
						if (mAdapter != null) {
							mAdapter.setMaxNum(MAX_ITEM);
							mAdapter.notifyDataSetChanged();
						}
						switch (checkedId) {

						case R.id.item_list_common_radio_btn1:
							if (!mTask.isCancelled())
								mTask.cancel(true);
							mTimeRange = 0;
							break;
						case R.id.item_list_common_radio_btn2:
							if (!mTask.isCancelled())
								mTask.cancel(true);
							mTimeRange = 1;
							break;
						case R.id.item_list_common_radio_btn3:
							if (!mTask.isCancelled())
								mTask.cancel(true);
							mTimeRange = 2;
							break;
						case R.id.item_list_common_radio_btn4:
							if (!mTask.isCancelled())
								mTask.cancel(true);
							mTimeRange = 3;
							break;
						case R.id.item_list_common_radio_btn5:
							if (!mTask.isCancelled())
								mTask.cancel(true);
							mTimeRange = 4;
							break;
						default:
							break;
						}
						// For the five known buttons the task was just cancelled, so this always
						// starts a fresh load for the new range.
						if (mTask.isCancelled()
								|| mTask.getStatus() != AsyncTask.Status.RUNNING) {
							mTask = null;
							mTask = new GetDataAsyncTask();
							mTask.execute();
						}
					}
				});
		
					
		mCityChoose = (Button) findViewById(R.id.item_list_common_city_btn);
		mCityChoose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openCityChooseActivity(mCityCode, mCityName);

			}
		});
	}

	public void openItemDetailActivity(int position) {
		Intent i = new Intent(this, ItemDetailActivity.class);
		ItemDetail item = mData.get(position);
		i.putExtra("item", item);
		this.startActivity(i);
	}

	public void openCityChooseActivity(String cityCode, String cityName) {
		Intent i = new Intent(this, ChooseCityActivity.class);
		i.putExtra("citycode", cityCode);
		i.putExtra("cityname", cityName);
		// The chosen city comes back through onActivityResult.
		this.startActivityForResult(i, 10);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is acted on. The returned name is always shown, but the list is reset and
		// reloaded only when the city code differs, ignoring case.
		switch (resultCode) {
		case RESULT_OK:
			Bundle b = data.getExtras();
			String cityname = b.getString("cityname");
			mCityChoose.setText(cityname);
			if (!mCityCode.equalsIgnoreCase(b.getString("citycode"))) {
				
				mCityCode = b.getString("citycode");
				mCityName = cityname;
				mData.clear();
				mPage=0;
				MAX_ITEM = 1000000;
				mAdapter.setMaxNum(MAX_ITEM);
				mLoadingIvInit.bringToFront();
				mLoadingIvInit.setImageResource(R.drawable.image_for_rotation);
				mLoadingIvInit.setVisibility(View.VISIBLE);
				mLoadingIvInit.startAnimation(mAnima);
				mAdapter.notifyDataSetChanged();
				if (mTask.isCancelled() || mTask.getStatus() != AsyncTask.Status.RUNNING) {
					mTask = null;
					mTask = new GetDataAsyncTask();
					mTask.execute();
				}
			}
		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		ImageCacheManager.getInstance().cleanCache();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void saveBundle() {

		// Stores state for DiscoveryTabActivity. If the popped top entry is for that class, its
		// bundle is updated and pushed back. Otherwise the popped entry is restored and a new
		// entry is pushed above it. The keys match those read in initData, and currentTab 0
		// selects the hot tab.
		Pair<Class<?>, Bundle> pp = null;
		if (LBSApp.getApp().getStackSize() > 0) {
			pp = LBSApp.getApp().pop();
		}
		if (pp != null) {
			if (pp.first.equals(DiscoveryTabActivity.class)) {
				pp.second.putInt("currentTab", 0);
				pp.second.putString("cityname", new String(mCityName));
				pp.second.putString("citycode", new String(mCityCode));
				pp.second.putInt("timerange", mTimeRange);
				LBSApp.getApp().push(pp);

			} else {
				LBSApp.getApp().push(pp);
				Pair<Class<?>, Bundle> ppp = new Pair<Class<?>, Bundle>(
						DiscoveryTabActivity.class, new Bundle());
				ppp.second.putInt("currentTab", 0);
				ppp.second.putString("cityname", new String(mCityName));
				ppp.second.putString("citycode", new String(mCityCode));
				ppp.second.putInt("timerange", mTimeRange);
				LBSApp.getApp().push(ppp);
			}
		} else {

			Pair<Class<?>, Bundle> ppp = new Pair<Class<?>, Bundle>(
					DiscoveryTabActivity.class, new Bundle());
			ppp.second.putInt("currentTab", 0);
			ppp.second.putString("cityname", new String(mCityName));
			ppp.second.putString("citycode", new String(mCityCode));
			ppp.second.putInt("timerange", mTimeRange);
			LBSApp.getApp().push(ppp);
		}
	}

	class GetDataAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!isCancelled()) {
				// With MAX_ITEM 34 and mPage 4, 4 >= 3, so the task cancels itself. With the
				// initial 1000000 the limit is page 100000.
				if (mPage >= MAX_ITEM / ITEM_PER_PAGE) {
					this.cancel(true);
				} else {
					// The loading image is shown only for the first page; later pages load without
					// it.
					if (mPage == 0) {
						mLoadingIvInit
								.setImageResource(R.drawable.image_for_rotation);
						mLoadingIvInit.setVisibility(View.VISIBLE);
						mLoadingIvInit.setAnimation(mAnima);

						mLoadingIvInit.bringToFront();
					}
				}
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			// Cancellation is checked before and after the download, so a cancelled task yields
			// null instead of a result.
			if (isCancelled()) {
				result = null;
			} else {
				String request = "http://203.0.113.1/hotrecommend" + completeURL();
				LBSApp.LOGGER.debug("request:" + request);
				result = XMLFromServer.downloadTagXmlEx("http://203.0.113.1/hotrecommend",
						completeURL(), "" + mTimeRange);
				if (isCancelled()) {
					result = null;
				} else {
					LBSApp.LOGGER.debug("response:" + result + ":OF" + request);
				}
			}
			return result;
		}

		public String completeURL() {
			String para = "";
			try {

				String uid = LBSApp.mUid;
								
				// Any failure in this block, such as a null location, is printed and leaves the
				// query as the empty string.
				LBSApp.getApp().recoverLocation();
				// Converts E6 integer coordinates to degrees, for example 39900000 to 39.9.
				double lat = LBSApp.mMapData.mMyLocation.getLatitudeE6() / 1E6;
				double lon = LBSApp.mMapData.mMyLocation.getLongitudeE6() / 1E6;

				String y = Double.toString(lat);
				String x = Double.toString(lon);

				// count is fixed at 10, matching ITEM_PER_PAGE. x carries longitude and y
				// latitude.
				para = String
						.format("uid=%1$s&x=%2$s&y=%3$s&timerange=%4$s&page=%5$s&count=%6$s&citycode=%7$s",
								uid, x, y, mTimeRange, mPage, 10, mCityCode);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return para;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The indicator is hidden for every outcome, before the cancellation check.
			mLoadingIvInit.clearAnimation();
			mLoadingIvInit.setVisibility(View.GONE);
			if (!isCancelled()) {
				if (result != null) {
					List<ItemDetail> tempList = new ArrayList<ItemDetail>();
					try {
						// Items are parsed only for response code 0. For any other code, or a JSON
						// error, tempList stays empty and is handled as an empty page.
						int errorCode = ParseItemEntity
								.parseJsonHttpRequestCode(result);
						switch (errorCode) {
						case 0:
							ParseItemEntity.parseJsonToItemList(result,
									tempList);
							break;
						default:
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// An empty first page shows the add image, which opens CreateItemActivity when
					// tapped, plus a centred toast. mPage stays 0.
					if (tempList.size() == 0 && mPage == 0) {
						mLoadingIvInit.clearAnimation();
						mLoadingIvInit
								.setImageResource(R.drawable.please_add_image);
						mLoadingIvInit.setVisibility(View.VISIBLE);
						mLoadingIvInit.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent i = new Intent(ItemHotActivity.this,
										CreateItemActivity.class);
								ItemHotActivity.this.startActivity(i);
							}
						});
						Toast toast = Toast.makeText(ItemHotActivity.this,
								"还没有人上传哦～快来添加吧", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else if (tempList.size() == ITEM_PER_PAGE) {
						mData.addAll(tempList);
						mAdapter.notifyDataSetChanged();
						mPage++;
					} else if (tempList.size() < ITEM_PER_PAGE) {
						// A short page, including an empty later page, fixes the total so that
						// onPreExecute stops further loads.
						MAX_ITEM = mPage * ITEM_PER_PAGE + tempList.size();
						mAdapter.setMaxNum(MAX_ITEM);
						mData.addAll(tempList);
						mAdapter.notifyDataSetChanged();
						mPage++;
					}

				} else {
					// A null result only shows a toast. mPage is unchanged, so the next trigger
					// retries the same page.
					Toast.makeText(ItemHotActivity.this, "获取列表失败，请重试",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}
}
