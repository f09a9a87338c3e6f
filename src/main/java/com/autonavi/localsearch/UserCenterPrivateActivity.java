/*
 * Shows the signed-in user's items as a list that loads one page at a time from the server as the
 * user scrolls. initData binds an ItemDetailAdapter to mData, wires the click and scroll
 * listeners, and starts the first GetPrivateAsyncTask. Each task requests page mPage with
 * ITEM_PER_PAGE items, appends what it parses to mData and moves mPage on. A short page fixes
 * MAX_ITEM to the real total, which stops later requests. saveBundle leaves a UserCenterActivity
 * entry on the app's stack, set to tab 4.
 */
package com.autonavi.localsearch;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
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

public class UserCenterPrivateActivity extends BaseActivity {

	/**
	 * Zero-based page index sent as the page parameter; it only moves forward after a page has
	 * been parsed and appended.
	 */
	private int mPage = 0;

	ListView mListView;
	ItemDetailAdapter mAdapter;
	List<ItemDetail> mData = new ArrayList<ItemDetail>();
	public final int ITEM_PER_PAGE = 10;
	/**
	 * Caps paging: onPreExecute cancels once mPage reaches MAX_ITEM / ITEM_PER_PAGE, which is 1000
	 * pages with the default. After a short page it holds the exact item count.
	 */
	public int MAX_ITEM = 10000;// 默认是这个数
	private int mVisibleItemCount;
	private int mVisibleLastIndex;
	/**
	 * AsyncTask instances run only once, so each load builds a new task. This initial instance is
	 * never executed; its PENDING status is what lets initData start the first load.
	 */
	GetPrivateAsyncTask mTask = new GetPrivateAsyncTask();

	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.listview;
	}

	public void openItemDetailActivity(int position) {

		Intent i = new Intent(this, ItemDetailActivity.class);
		ItemDetail item = mData.get(position);
		i.putExtra("item", item);
		startActivity(i);

	}

	@Override
	protected void initData() {

		mData = new ArrayList<ItemDetail>();
		mAdapter = new ItemDetailAdapter(this, mData, MAX_ITEM,
				ITEM_PER_PAGE);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent,
			
					View view, int position, long id) {

				// Only positions backed by a loaded item open the detail screen; any other row the
				// adapter reports is ignored.
				if (position < mData.size()) {
					openItemDetailActivity(position);
				}
			}
		});

		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int lastIndex = mAdapter.getCount() - 1;
				Log.i("LOADMORE111", "loading...");

				// More is loaded only when scrolling has stopped and the adapter's last row is
				// visible, using the index that onScroll last recorded.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& mVisibleLastIndex == lastIndex) {
					Log.i("LOADMORE", "loading...");
					// A new task starts only if the previous one is not still running, so the same
					// mPage is never requested twice at once.
					if (mTask.isCancelled()
							|| mTask.getStatus() != AsyncTask.Status.RUNNING) {
						mTask = null;
						mTask = new GetPrivateAsyncTask();
						mTask.execute();
					}
				}

			}

			@Override
		
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				mVisibleItemCount = visibleItemCount;
				// For example, with row 5 first on screen and 8 rows visible, the last visible
				// index is 12.
				mVisibleLastIndex = firstVisibleItem + visibleItemCount - 1;
			}

		});
		
		if (mTask.isCancelled()
				|| mTask.getStatus() != AsyncTask.Status.RUNNING) {
			mTask = null;
			mTask = new GetPrivateAsyncTask();
			mTask.execute();
		}

	}

	@Override
	protected void initComponent() {
		mListView = (ListView) findViewById(R.id.listview_lv);

	}

	/**
	 * With mPage 2 the query ends in "&commentstate=1&page=2&count=10"; mPage is read at call
	 * time, so the task must call it before onPostExecute advances the page.
	 */
	public String completeURL() {
		StringBuffer sb = new StringBuffer();
		String uid = LBSApp.mUid;
		sb.append("uid=").append(uid).append("&commentstate=").append(1)
				.append("&page=").append(mPage).append("&count=")
				.append(ITEM_PER_PAGE);
		return sb.toString();
	}

	private class GetPrivateAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Example: a short page of 4 items on page 3 sets MAX_ITEM to 34; mPage then becomes
			// 4, and 34 / 10 = 3, so every later task is cancelled here.
			if (mPage >= MAX_ITEM / ITEM_PER_PAGE) {

				cancel(true);
			}

		}

		@Override
		protected String doInBackground(String... params) {
			String uri = "http://203.0.113.1/useritem"
					+ completeURL();

			LBSApp.LOGGER.debug("request:" + uri);
			// uri is built only for logging; the download gets the address and the query as
			// separate arguments.
			String result = XMLFromServer.downloadTagXml(
					"http://203.0.113.1/useritem", completeURL());
			LBSApp.LOGGER.debug("response:" + result + ":OF:request:" + uri);
			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Results of a cancelled task are dropped, so mData and mPage stay unchanged.
			if (!isCancelled()) {
				LBSApp.LOGGER.debug("UserFav task onPostExecute" + result);
				if (result != null) {
					List<ItemDetail> tempList = new ArrayList<ItemDetail>();
					try {

						ParseItemEntity.parseJsonToItemListWithKey(result,
								tempList, "items");
						// 解析出json没有出现错误
						if (tempList.size() == ITEM_PER_PAGE) {

							mData.addAll(tempList);
							mPage++;

							mAdapter.notifyDataSetChanged();
						} else if (tempList.size() < ITEM_PER_PAGE) {

							// Example: on mPage 3 with 4 items, MAX_ITEM = 3 * 10 + 4 = 34, and
							// the adapter is told this total.
							MAX_ITEM = mPage * ITEM_PER_PAGE + tempList.size();
							mAdapter.setMaxNum(MAX_ITEM);

							mData.addAll(tempList);
							mAdapter.notifyDataSetChanged();

							mPage++;
						}

					} catch (JSONException e) {
						// A parse failure leaves mPage unchanged, so the next scroll to the end
						// requests the same page again.
						e.printStackTrace();
					}
				} else {
					Toast.makeText(UserCenterPrivateActivity.this,
							"获取列表失败，请重试", Toast.LENGTH_SHORT).show();
				}

			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cached images are cleared when the screen stops, and the adapter is notified so that its
		// rows are rebound.
		ImageCacheManager.getInstance().cleanCache();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void saveBundle() {
		Pair<Class<?>, Bundle> pair = null;
		if (LBSApp.getApp().getStackSize() > 0) {
			pair = LBSApp.getApp().pop();
		}

		if (pair != null) {
			if (pair.first.equals(UserCenterActivity.class)) {
				pair.second.putInt("currentTab", 4);
				LBSApp.getApp().push(pair);
			} else {
				LBSApp.getApp().push(pair);
				pair = new Pair<Class<?>, Bundle>(UserCenterActivity.class,
						new Bundle());
				pair.second.putInt("currentTab", 4);
				LBSApp.getApp().push(pair);
			}
		} else {
			pair = new Pair<Class<?>, Bundle>(UserCenterActivity.class,
					new Bundle());
			pair.second.putInt("currentTab", 4);
			LBSApp.getApp().push(pair);
		}
	}

}
