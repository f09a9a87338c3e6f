/*
 * Loads the uid's items with commentstate 2 from the useritem service in pages of ten and shows
 * them in item_listview. The list, adapter and GetFavAsyncTask share mData, mPage and MAX_ITEM:
 * initData starts page 0, a scroll that stops on the last row starts the next page, and each
 * result is parsed, appended and counted. A page shorter than ten fixes MAX_ITEM to the real
 * total, after which new tasks cancel in onPreExecute. Clicking a loaded row opens
 * ItemDetailActivity with that ItemDetail, and saveBundle leaves a UserCenterActivity entry with
 * currentTab 0 on top of the app stack.
 */
package com.autonavi.localsearch;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

/**
 * @ClassName: UserCenterFavActivity
 * 
 */
public class UserCenterFavActivity extends BaseActivity {

	/**
	 * Zero-based page sent in the next request; advanced only after a parsed page is added.
	 */
	private int mPage = 0;
	List<ItemDetail> mData = new ArrayList<ItemDetail>();
	ItemDetailAdapter mAdapter;
	ListView mListView;
	public final int ITEM_PER_PAGE = 10;
	/**
	 * Upper bound on items; mutable because a short page replaces it with the actual count.
	 */
	public int MAX_ITEM = 10000;

	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.item_listview;
	}

	public void openItemDetailActivity(int index) {
		Intent i = new Intent(this, ItemDetailActivity.class);
		// The chosen ItemDetail travels to ItemDetailActivity as the "item" extra.
		ItemDetail detail = mData.get(index);
		i.putExtra("item", detail);
		this.startActivity(i);
	}

	@Override
	protected void initData() {
		// The adapter is built over this same list, so later addAll calls plus
		// notifyDataSetChanged show new rows.
		mData = new ArrayList<ItemDetail>();
		mAdapter = new ItemDetailAdapter(this, mData, MAX_ITEM, ITEM_PER_PAGE);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Rows past the loaded data, if the adapter reports any, do nothing on click.
				if (arg2 < mData.size()) {
					openItemDetailActivity(arg2);
				}
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int itemsLastIndex = mAdapter.getCount() - 1; // 数据集最后一项的索引
				int lastIndex = itemsLastIndex;
				Log.i("LOADMORE111", "loading...");
				// Fetching is only triggered at rest on the last adapter position, not during a
				// fling.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& mVisibleLastIndex == lastIndex) { // 如果是自动加载,可以在这里放置异步加载数据的代码
					Log.i("LOADMORE", "loading...");
					// Skips starting a task while one is still running, so a page is not fetched
					// twice in parallel.
					if (mTask.isCancelled()
							|| mTask.getStatus() != AsyncTask.Status.RUNNING) {
						mTask = null;
						mTask = new GetFavAsyncTask();
						mTask.execute();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mVisibleItemCount = visibleItemCount;
				// Last visible position equals first visible plus visible count minus one, e.g. 0
				// + 8 - 1 = 7.
				mVisibleLastIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
		// The task created with the field has never run, so this first check always starts the
		// page 0 request.
		if (mTask.isCancelled()
				|| mTask.getStatus() != AsyncTask.Status.RUNNING) {
			mTask = null;
			mTask = new GetFavAsyncTask();
			mTask.execute();
		}
	}

	@Override
	protected void initComponent() {
		mListView = (ListView) findViewById(R.id.item_listview);
	}

	GetFavAsyncTask mTask = new GetFavAsyncTask();
	private int mVisibleLastIndex; // 最后的可视项索引
	private int mVisibleItemCount; // 当前窗口可见项总数

	/**
	 * mPage and ITEM_PER_PAGE are read at call time, so the query reflects the page being
	 * requested.
	 */
	public String completeURL() {
		StringBuffer sb = new StringBuffer();
		String uid = LBSApp.mUid;
		sb.append("uid=").append(uid);
		sb.append("&").append("commentstate=")
				.append("2");
		sb.append("&").append("page=").append(mPage);
		sb.append("&").append("count=").append(ITEM_PER_PAGE);
		return sb.toString();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The image cache is cleared on stop and the adapter notified so rows reload their images.
		ImageCacheManager.getInstance().cleanCache();
		mAdapter.notifyDataSetChanged();
	}

	private class GetFavAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Example: after MAX_ITEM becomes 14, the limit is 14/10 = 1, so a task for page 2
			// cancels before loading.
			if (mPage >= MAX_ITEM / ITEM_PER_PAGE) {
				this.cancel(true);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "request:http://203.0.113.10/useritem" + completeURL();
			LBSApp.LOGGER.debug(url);
			String response = XMLFromServer.downloadTagXml(
					"http://203.0.113.10/useritem", completeURL());
			LBSApp.LOGGER.debug("response:" + response + ":OF:" + url);
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Results of a cancelled task are ignored.
			if (!isCancelled()) {
				LBSApp.LOGGER.debug("UserFav task onPostExecute" + result);
				if (result != null) {
					int requestCode = ParseItemEntity
							.parseJsonHttpRequestCode(result);

					// Responses whose code is not 0 fall through with no change and no toast.
					switch (requestCode) {
					case 0:
						List<ItemDetail> tempList = new ArrayList<ItemDetail>();
						try {
							ParseItemEntity.parseJsonToItemListWithKey(result,
									tempList, "items");

							// Exactly ten items: the list grows and the next page becomes the next
							// request.
							if (tempList.size() == ITEM_PER_PAGE) {
								mData.addAll(tempList);
								mPage++;
								mAdapter.notifyDataSetChanged();
							} else if (tempList.size() < ITEM_PER_PAGE) {
								// Example: page 1 returning 4 items gives MAX_ITEM = 1*10+4 = 14,
								// which the adapter is also told.
								MAX_ITEM = mPage * ITEM_PER_PAGE + tempList.size();
								mAdapter.setMaxNum(MAX_ITEM);
								mData.addAll(tempList);
								mAdapter.notifyDataSetChanged();
								mPage++;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
				} else {
					// A null response only shows a failure toast; mPage stays put for a retry.
					Toast.makeText(UserCenterFavActivity.this, "获取列表失败，请重试",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void saveBundle() {
		Pair<Class<?>, Bundle> pair = null;
		// The top of the app stack is read only when the stack is not empty.
		if (LBSApp.getApp().getStackSize() > 0) {
			pair = LBSApp.getApp().pop();
		}
		if (pair != null) {
			// An existing UserCenterActivity entry on top is reused, with its tab set to 0.
			if (pair.first.equals(UserCenterActivity.class)) {
				pair.second.putInt("currentTab", 0);
				LBSApp.getApp().push(pair);
			} else {
				// The popped entry is restored before the new UserCenterActivity entry is pushed
				// above it.
				LBSApp.getApp().push(pair);

				pair = new Pair<Class<?>, Bundle>(UserCenterActivity.class,
						new Bundle());
				pair.second.putInt("currentTab", 0);
				LBSApp.getApp().push(pair);
			}
		} else {
			pair = new Pair<Class<?>, Bundle>(UserCenterActivity.class,
					new Bundle());
			pair.second.putInt("currentTab", 0);
			LBSApp.getApp().push(pair);
		}
	}

}
