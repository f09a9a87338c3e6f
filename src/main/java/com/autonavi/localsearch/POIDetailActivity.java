/*
 * Shows one point of interest, taken from the launching intent's "poi" extra, with its name,
 * distance, address, category icon, bookmark star and a web page of extra details. Two item lists
 * are fetched page by page by two AsyncTasks: one reads the "native" key of the server reply, the
 * other the "near" key. Both build their query from the POI and a page counter. Scrolling a list
 * to its last row while idle starts the next page. initData uses the view fields that
 * initComponent binds, so initComponent has to run first; saveBundle later pushes this screen's
 * class and extras to the app object.
 */
package com.autonavi.localsearch;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.imagecache.ImageCacheManager;
import com.autonavi.localsearch.listitemadapter.ItemDetailAdapter;
import com.autonavi.localsearch.map.Constant;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.DbHelper;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.PoiCategories;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseEntity;
import com.autonavi.search.net.ParseItemEntity;
import com.autonavi.search.net.XMLFromServer;
import com.autonavi.search.util.ClientInfoUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class POIDetailActivity extends BaseActivity implements
		OnClickListener {
	private ImageView mPOIIcon;
	private ImageView mPOIBookmark;
	private TextView mPOIName;
	private TextView mPOIAddress;
	private Button mTelBtn;
	private Button mLocationBtn;
	private Button mLineBtn;
	private Button mNearbyBtn;
	/**
	 * The collapsed/expanded pair and the near top/bottom pair act as toggles: the self list is
	 * visible exactly when mSelfBtnExpanded is visible, and the near list exactly when mNearTopBtn
	 * is visible.
	 */
	private Button mSelfBtnCollapsed;
	private Button mSelfBtnExpanded;
	private Button mNearTopBtn;
	private Button mNearBottomBtn;
	private WebView mWebview_details;
	private POIEntity mPoi;

	/**
	 * One spinning animation, loaded in initComponent, shared by both tasks for the first-page
	 * loading image.
	 */
	private Animation mAnima;
	/**
	 * Placeholder images: they show a spinner while page 0 loads, then switch to the "please add"
	 * image and are hidden, and are shown again only when the matching no-data flag is set.
	 */
	private ImageView mAddIv;
	private ImageView mAddIvNear;

	private ListView mSelfListView;
	private List<ItemDetail> mSelfItemlist;
	private ItemDetailAdapter mSelfAdapter;
	/**
	 * Set when the first self page comes back with status 10; after that the toggles show mAddIv
	 * together with the self list.
	 */
	private boolean mNoSelfFlag = false;

	private ListView mNearListView;
	private List<ItemDetail> mNearItemlist;
	private ItemDetailAdapter mNearAdapter;
	/**
	 * Set when the first near page parses to zero items; after that the toggles show mAddIvNear
	 * together with the near list.
	 */
	private boolean mNoNearFlag = false;

	public final int SELF_ITEM_PER_PAGE = 10;
	/**
	 * Upper bound on self items; a short page lowers it to the exact total, and onPreExecute
	 * cancels once the page counter reaches this value divided by 10.
	 */
	public int SELF_MAX_ITEM = 10000;
	/**
	 * Same role for the near list; with 50 the near task stops after 5 pages of 10.
	 */
	public int NEAR_MAX_ITEM = 50;
	public final int NEAR_ITEM_PER_PAGE = 10;

	private Button mMoreBtn;
	/**
	 * Number of the next page to request for each list; it starts at 0 and advances only in
	 * onPostExecute after a parsed page.
	 */
	private int mSelfPage = 0;
	private int mNearPage = 0;

	/**
	 * Placeholder instances; each fetch replaces them with a new task, because an AsyncTask can
	 * only be executed once.
	 */
	private NearItemAsynTask mTaskNear = new NearItemAsynTask();

	private SelfItemAsynTask mTaskSelf = new SelfItemAsynTask();

	/**
	 * Written by each list's onScroll and read by its onScrollStateChanged to tell whether the
	 * last row is on screen.
	 */
	int mVisibleItemCount1;
	int mVisibleLastIndex1;
	int mVisibleItemCount2;
	int mVisibleLastIndex2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initData() {
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			if (bd.containsKey("poi")) {
				mPoi = (POIEntity) bd.getSerializable("poi");
			}
		}
		if (mPoi != null) {
			// fillDistance replaces this text right after with the name followed by the distance.
			mPOIName.setText(mPoi.getName());
			mPOIAddress.setText(mPoi.getAddress());
			fillDistance();
			setCateIcon();
			freshBookmarkImage();
			showDepthInfo();
		}
		if (mPoi != null) {
			// Constructed only for its effect on the title area; the instance is not kept.
			new ActivityTitleView(this, mPoi);
			mSelfItemlist = new ArrayList<ItemDetail>();
			mNearItemlist = new ArrayList<ItemDetail>();
			// The adapters hold the same list objects that the tasks append to, so addAll followed
			// by notifyDataSetChanged is enough to show new rows.
			mSelfAdapter = new ItemDetailAdapter(this, mSelfItemlist,
					SELF_MAX_ITEM, SELF_ITEM_PER_PAGE,
					DiscoveryTabActivity.class, "想看更多...");
			mNearAdapter = new ItemDetailAdapter(this, mNearItemlist,
					NEAR_MAX_ITEM, NEAR_ITEM_PER_PAGE,
					DiscoveryTabActivity.class, "想看更多...");
			mSelfListView.setAdapter(mSelfAdapter);
			mNearListView.setAdapter(mNearAdapter);
			mSelfListView.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
					int itemsLastIndex = mSelfAdapter.getCount() - 1; // 数据集最后一项的索引
					int lastIndex = itemsLastIndex;
					Log.i("LOADMORE111", "loading...");
					// A new page loads only when scrolling stops with the last adapter row
					// visible, e.g. first visible 5 and 6 visible gives index 10, which matches an
					// adapter count of 11.
					if (arg1 == OnScrollListener.SCROLL_STATE_IDLE
							&& mVisibleLastIndex1 == lastIndex) {
						Log.i("LOADMORE", "loading...");
						// Skips the request while a fetch is running, so at most one self request
						// is in flight; a finished or cancelled task is replaced by a new one.
						if (mTaskSelf.isCancelled()
								|| mTaskSelf.getStatus() != Status.RUNNING) {
							mTaskSelf = null;
							mTaskSelf = new SelfItemAsynTask();
							mTaskSelf.execute();
						}
					}
				}

				@Override
				public void onScroll(AbsListView arg0, int arg1, int arg2,
						int arg3) {
					mVisibleItemCount1 = arg2;
					// Index of the last visible row: first visible position plus visible count
					// minus one.
					mVisibleLastIndex1 = arg1 + arg2 - 1;
				}
			});
			mNearListView.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
					int itemsLastIndex = mNearAdapter.getCount() - 1; // 数据集最后一项的索引
					int lastIndex = itemsLastIndex;
					Log.i("LOADMORE111", "loading...");
					if (arg1 == OnScrollListener.SCROLL_STATE_IDLE
							&& mVisibleLastIndex2 == lastIndex) {
						Log.i("LOADMORE", "loading...");
						if (mTaskNear.isCancelled()
								|| mTaskNear.getStatus() != Status.RUNNING) {
							mTaskNear = null;
							mTaskNear = new NearItemAsynTask();
							mTaskNear.execute();
						}
					}
				}

				@Override
				public void onScroll(AbsListView arg0, int arg1, int arg2,
						int arg3) {
					mVisibleItemCount2 = arg2;
					mVisibleLastIndex2 = arg1 + arg2 - 1;
				}
			});

			mSelfListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Positions at or past the list size are ignored, so only rows backed by a
					// fetched item open a detail page.
					if (position < mSelfItemlist.size()) {
						ItemDetail i = mSelfItemlist.get(position);
						openItemDetailActivity(i);
					}
				}
			});

			mNearListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					if (position < mNearItemlist.size()) {
						ItemDetail i = mNearItemlist.get(position);
						openItemDetailActivity(i);
					}
				}

			});

		}

		// Starts page 0 of both lists; the same running check as the scroll listeners avoids a
		// second concurrent request.
		setPhoneIcon();

		if (mTaskSelf.isCancelled()
				|| mTaskSelf.getStatus() != Status.RUNNING) {
			mTaskSelf = null;
			mTaskSelf = new SelfItemAsynTask();
			mTaskSelf.execute();
		}
		if (mTaskNear.isCancelled()
				|| mTaskNear.getStatus() != Status.RUNNING) {
			mTaskNear = null;
			mTaskNear = new NearItemAsynTask();
			mTaskNear.execute();
		}

	}

	/**
	 * 打开条目详情页面
	 * */
	public void openItemDetailActivity(ItemDetail item) {
		{
			Intent i = new Intent(this, ItemDetailActivity.class);
			// A copy of the item is put in the intent rather than the list entry itself.
			ItemDetail temp = new ItemDetail(item);
			i.putExtra("item", temp);
			startActivity(i);
		}
	}

	private void setCateIcon() {
		String cate = mPoi.getCate();
		// Maps the POI's category string to a drawable resource id.
		int id = PoiCategories.getIconId(cate);
		mPOIIcon.setImageResource(id);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Turns WebView platform notifications back on; saveBundle turns them off when leaving.
		android.webkit.WebView.enablePlatformNotifications();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void setPhoneIcon() {
		// A null or empty phone number greys out the call button; otherwise the background from
		// the layout stays.
		if (mPoi.tel == null) {
			mTelBtn.setBackgroundResource(R.drawable.p_tel_cant_click);
		} else {
			if (TextUtils.isEmpty(mPoi.tel)) {
				mTelBtn.setBackgroundResource(R.drawable.p_tel_cant_click);
			}
		}
	}

	private void fillDistance() {
		// Computes a distance only when the POI does not carry one. The E6 location values are
		// integer millionths of a degree, so dividing by 1E6 gives degrees, and X and Y are passed
		// as longitude and latitude.
		if (TextUtils.isEmpty(mPoi.distance)) {

			double lat = LBSApp.getApp().mMapData.mMyLocation.getLatitudeE6() / 1E6;
			double lng = LBSApp.getApp().mMapData.mMyLocation.getLongitudeE6() / 1E6;
			Double dis = ParseEntity.distance(mPoi.X, mPoi.Y, lng, lat);
			int d = dis.intValue();
			// Values above 100 are rounded down to whole hundreds, e.g. 1234 becomes 1200, which
			// is over 1000 and shows as "约1.2公里"; 87 stays "约87米", and exactly 1000 shows as
			// "约1000米".
			if (d > 100) {
				d = d / 100;
				d = d * 100;
			}
			if (d > 1000) {
				dis = d / 1000.0;
				mPoi.setDistance("约" + dis + "公里");
			} else {
				mPoi.setDistance("约" + d + "米");
			}
		}
		mPOIName.setText(mPoi.getName() + "   " + mPoi.getDistance());
	}

	private void freshBookmarkImage() {
		// The bookmark lookup needs name, address and id all non-empty; otherwise, or when the POI
		// is not bookmarked, the star keeps its layout background.
		if (TextUtils.isEmpty(mPoi.getAddress())
				|| TextUtils.isEmpty(mPoi.getName())
				|| TextUtils.isEmpty(mPoi.getPOIId())) {

		} else {
			if (DbHelper.getInstance().hasPoiBookmarked(mPoi.getName(),
					mPoi.getAddress(), mPoi.getPOIId())) {
				mPOIBookmark.setBackgroundResource(R.drawable.star);
			}
		}
	}

	@Override
	protected void initComponent() {
		mAnima = AnimationUtils.loadAnimation(this, R.anim.gallery_loading);
		mAddIv = (ImageView) this.findViewById(R.id.poi_detail_image_please_add);
		mAddIv.setOnClickListener(this);
		mAddIv.setVisibility(View.GONE);
		mAddIvNear = (ImageView) this.findViewById(R.id.poi_detail_image_please_add_near);
		mAddIvNear.setOnClickListener(this);
		mAddIvNear.setVisibility(View.GONE);
		mSelfBtnCollapsed = (Button) this.findViewById(R.id.poi_detail_self_btn_collapsed);
		mSelfBtnCollapsed.setOnClickListener(this);
		mSelfBtnExpanded = (Button) this.findViewById(R.id.poi_detail_self_btn_expanded);
		mSelfBtnExpanded.setOnClickListener(this);
		mNearTopBtn = (Button) this.findViewById(R.id.poi_detail_near_btn_top);
		mNearTopBtn.setOnClickListener(this);
		mNearBottomBtn = (Button) this.findViewById(R.id.poi_detail_near_btn_bottom);
		mNearBottomBtn.setOnClickListener(this);
		mSelfListView = (ListView) this.findViewById(R.id.poi_detail_self_itemlist);
		mNearListView = (ListView) this.findViewById(R.id.poi_detail_near_itemlist);

		mPOIIcon = (ImageView) this.findViewById(R.id.poi_head_poi_icon);
		mPOIBookmark = (ImageView) this.findViewById(R.id.bookmark_bnt);
		mPOIName = (TextView) this.findViewById(R.id.poi_name);
		mPOIAddress = (TextView) this.findViewById(R.id.poi_address);
		mTelBtn = (Button) this.findViewById(R.id.p_tel_btn);
		mLocationBtn = (Button) this.findViewById(R.id.p_map_btn);
		mLineBtn = (Button) this.findViewById(R.id.p_line_btn);
		mNearbyBtn = (Button) this.findViewById(R.id.p_nearby_btn);
		mWebview_details = (WebView) this.findViewById(R.id.webview_details);

		mTelBtn.setOnClickListener(this);
		mLocationBtn.setOnClickListener(this);
		mLineBtn.setOnClickListener(this);
		mNearbyBtn.setOnClickListener(this);
		mPOIBookmark.setOnClickListener(this);
		mWebview_details = (WebView) findViewById(R.id.webview_details);

		// Builds the two tabs after the views are bound, since the tab contents are looked up by
		// view id.
		createTabHost();
	}

	/**
	 * 详情
	 */
	public void showDepthInfo() {
		// The adcode page takes precedence when both adcode and level are set; with neither those
		// nor a poiid, nothing is loaded but the clients are still installed.
		if (!TextUtils.isEmpty(mPoi.adcode) && !TextUtils.isEmpty(mPoi.level)) {
			mWebview_details.loadUrl(Constant.Query.adcodeDetailsUrl + "&uid="
					+ ClientInfoUtil.getInstance().getDeviceIdEx() + "&adcode="
					+ mPoi.adcode);
		} else if (!TextUtils.isEmpty(mPoi.poiid)) {
			mWebview_details.loadUrl(Constant.Query.poiDetailsUrl + "&uid="
					+ ClientInfoUtil.getInstance().getDeviceIdEx() + "&poiid="
					+ mPoi.poiid);
		}

		mWebview_details.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
			}
		});
		mWebview_details.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// http and www links open an external VIEW intent; returning false also lets the
				// WebView itself go on loading the same URL.
				if (url.startsWith("http://") || url.startsWith("www")) {
					Intent i = new Intent("android.intent.action.VIEW",
							Uri.parse(url));
					startActivityForResult(i, 0);
					return false;
				} else if (url.startsWith("tel:")) {
					Intent i = new Intent("android.intent.action.DIAL",
							Uri.parse(url));
					startActivityForResult(i, 0);
					return true;
				}
				return false;
			};
		});

	}

	/**
	 * id 为布局文件的资源id
	 */
	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.poi_detail;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.p_map_btn:
			Intent intent = new Intent(this, MapViewActivity.class);
			Bundle bd = new Bundle();
			// Sets type and source type on the shared mPoi before copying it, so these changes
			// stay on this screen's POI too.
			mPoi.setType("0");
			bd.putString("from", "searchpage.locate");
			mPoi.setSrcType("poi");
			POIEntity tmp = new POIEntity(mPoi);
			bd.putSerializable("poi", tmp);
			intent.putExtras(bd);
			startActivity(intent);
			break;
		case R.id.p_line_btn:
			routeTo();
			break;
		case R.id.p_nearby_btn:
			// Nearby search opens SearchTabActivity on tab 0 with a PARAM query point at the POI's
			// coordinates (Y as latitude, X as longitude).
			intent = new Intent(this, SearchTabActivity.class);

			// 设置搜索点
			QueryPoint point = new QueryPoint();
			point.mKeyword = mPoi.name;
			point.mLat = mPoi.Y;
			point.mLng = mPoi.X;
			point.mType = QueryPoint.QueryType.PARAM;
			intent.putExtra("currentTab", 0);
			intent.putExtra("localsearch", 1);
			intent.putExtra("point", point);
			startActivity(intent);
			break;
		case R.id.footview_end_btn:
			Intent i2 = new Intent(this, DiscoveryTabActivity.class);
			startActivity(i2);
			break;
		case R.id.p_tel_btn:
			// An empty phone number makes the tap do nothing, matching the greyed icon from
			// setPhoneIcon.
			if (!TextUtils.isEmpty(mPoi.getTel())) {
				intent = new Intent("android.intent.action.DIAL",
						Uri.parse("tel:" + mPoi.getTel()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		// Expanded and near-bottom both switch to the near list; collapsed and near-top switch
		// back to the self list.
		case R.id.poi_detail_self_btn_expanded:
			mSelfBtnCollapsed.setVisibility(View.VISIBLE);
			mSelfBtnExpanded.setVisibility(View.GONE);

			mNearTopBtn.setVisibility(View.VISIBLE);
			mSelfListView.setVisibility(View.GONE);
			mAddIv.setVisibility(View.GONE);
			mNearListView.setVisibility(View.VISIBLE);
			if (mNoNearFlag) {
				mAddIvNear.setVisibility(View.VISIBLE);
			}
			mNearBottomBtn.setVisibility(View.GONE);
			break;
		case R.id.poi_detail_self_btn_collapsed:
			mSelfBtnCollapsed.setVisibility(View.GONE);
			mSelfBtnExpanded.setVisibility(View.VISIBLE);

			mNearTopBtn.setVisibility(View.GONE);
			mSelfListView.setVisibility(View.VISIBLE);
			if (mNoSelfFlag) {
				mAddIv.setVisibility(View.VISIBLE);
			}
			mNearListView.setVisibility(View.GONE);
			mAddIvNear.setVisibility(View.GONE);
			mNearBottomBtn.setVisibility(View.VISIBLE);
			break;
		case R.id.poi_detail_near_btn_top:
			mSelfBtnCollapsed.setVisibility(View.GONE);
			mSelfBtnExpanded.setVisibility(View.VISIBLE);

			mNearTopBtn.setVisibility(View.GONE);
			mSelfListView.setVisibility(View.VISIBLE);
			if (mNoSelfFlag) {
				mAddIv.setVisibility(View.VISIBLE);
			}
			mNearListView.setVisibility(View.GONE);
			mNearBottomBtn.setVisibility(View.VISIBLE);
			break;
		case R.id.poi_detail_near_btn_bottom:
			mSelfBtnCollapsed.setVisibility(View.VISIBLE);
			mSelfBtnExpanded.setVisibility(View.GONE);

			mNearTopBtn.setVisibility(View.VISIBLE);
			mSelfListView.setVisibility(View.GONE);
			mAddIv.setVisibility(View.GONE);
			mNearListView.setVisibility(View.VISIBLE);
			if (mNoNearFlag) {
				mAddIvNear.setVisibility(View.VISIBLE);
			}
			mNearBottomBtn.setVisibility(View.GONE);
			break;
		case R.id.poi_detail_image_please_add:
			// The POI is passed to CreateItemActivity so a new item can be attached to it.
			Intent i = new Intent(this, CreateItemActivity.class);
			i.putExtra("poi", mPoi);
			startActivity(i);
			break;
		case R.id.bookmark_bnt:
			onBookmark();
			break;

		}
	}

	public void onBookmark() {
		// Toggles the bookmark: an existing entry is deleted and the star turns to star_c,
		// otherwise the POI is saved and the star turns to star; if any of the three keys is
		// empty, nothing happens.
		if (TextUtils.isEmpty(mPoi.getAddress())
				|| TextUtils.isEmpty(mPoi.getName())
				|| TextUtils.isEmpty(mPoi.getPOIId())) {

		} else {
			if (DbHelper.getInstance().hasPoiBookmarked(mPoi.name,
					mPoi.address, mPoi.poiid)) {
				DbHelper.getInstance().deleteFavoritePOI(mPoi.name,
						mPoi.address, mPoi.poiid);
				mPOIBookmark.setBackgroundResource(R.drawable.star_c);
				Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
			} else {
				DbHelper.getInstance().savePOI(mPoi);
				mPOIBookmark.setBackgroundResource(R.drawable.star);
				Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void routeTo() {
		// Route search opens SearchTabActivity on tab 1, passing the POI as a "routepoint" with
		// the same coordinate mapping as the nearby search.
		Bundle bd = new Bundle();
		QueryPoint routepoint = new QueryPoint();
		routepoint.mKeyword = mPoi.name;
		routepoint.mLat = mPoi.getY();
		routepoint.mLng = mPoi.getX();
		routepoint.mType = QueryPoint.QueryType.PARAM;
		bd.putSerializable("routepoint", routepoint);
		Intent i = new Intent(this, SearchTabActivity.class);
		bd.putInt("currentTab", 1);
		i.putExtras(bd);
		startActivity(i);
	}

	private void createTabHost() {
		TabHost tabHost = (TabHost) findViewById(R.id.tabhost_detail);
		tabHost.setup();
		// 创建第一个选项卡
		TabSpec localTabSpec = tabHost.newTabSpec("tab1");
		LinearLayout tabView = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.search_tabs_layout, null);
		tabView.setBackgroundResource(R.drawable.poidetail_tab_bg_webview_selector);
		// The first tab shows the details WebView, the second the character_list view.
		tabView.setWeightSum(3);
		localTabSpec.setIndicator(tabView);
		tabHost.addTab(localTabSpec.setContent(R.id.webview_details));

		// 创建第二个选项卡
		localTabSpec = tabHost.newTabSpec("tab2");
		tabView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.search_tabs_layout, null);
		tabView.setBackgroundResource(R.drawable.poidetail_tab_bg_recommend_selector);
		localTabSpec.setIndicator(tabView);
		tabHost.addTab(localTabSpec.setContent(R.id.character_list));

		// Index 1 is the second tab, so the screen opens on the list tab rather than the web
		// details.
		tabHost.setCurrentTab(1);
	}

	/**
	 * Builds only the query part, with no base address; requesttype 1 asks for this POI's own
	 * items and 2 for nearby ones. The page number is read when the string is built.
	 */
	private String completeSelfItemURL() {
		StringBuffer sb = new StringBuffer();
		sb.append("poiid=");
		sb.append(mPoi.poiid);
		sb.append("&x=");
		sb.append(mPoi.X);
		sb.append("&y=");
		sb.append(mPoi.Y);
		sb.append("&uid=");
		sb.append(LBSApp.getApp().mUid);
		sb.append("&page=");
		sb.append(mSelfPage);
		sb.append("&count=");
		sb.append(SELF_ITEM_PER_PAGE);
		sb.append("&requesttype=");
		sb.append("1");
		return sb.toString();
	}

	private String completeNearItemURL() {
		StringBuffer sb = new StringBuffer();
		sb.append("poiid=");
		sb.append(mPoi.poiid);
		sb.append("&x=");
		sb.append(mPoi.X);
		sb.append("&y=");
		sb.append(mPoi.Y);
		sb.append("&uid=");
		sb.append(LBSApp.getApp().mUid);
		sb.append("&page=");
		sb.append(mNearPage);
		sb.append("&count=");
		sb.append(NEAR_ITEM_PER_PAGE);
		sb.append("&requesttype=");
		sb.append("2");
		return sb.toString();
	}

	class SelfItemAsynTask extends AsyncTask<Object, Void, String> {

		@Override
		protected String doInBackground(Object... params) {

			// This joined string is only logged; the download receives the base and query
			// separately and rebuilds the query, which gives the same page because mSelfPage
			// changes only in onPostExecute.
			String requestUrl = "http://203.0.113.10/poirecommend"
					+ completeSelfItemURL();

			LBSApp.LOGGER.debug("request:" + requestUrl);
			String rdata = XMLFromServer.downloadTagXml("http://203.0.113.10/poirecommend",
					completeSelfItemURL());
			LBSApp.LOGGER.debug("response:" + rdata + ":OF:" + requestUrl);
			return rdata;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stops paging once the counter reaches SELF_MAX_ITEM / 10, e.g. a total of 24 gives
			// 2, so the task on page 3 cancels itself.
			if (mSelfPage >= SELF_MAX_ITEM / 10) {
				this.cancel(true);
			} else if (mSelfPage == 0
					&& mSelfBtnExpanded.getVisibility() == View.VISIBLE) {
				mAddIv.setImageResource(R.drawable.image_for_rotation);
				mAddIv.startAnimation(mAnima);
				mAddIv.setVisibility(View.VISIBLE);

			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The placeholder is reset before checking the result, so the spinner stops whatever
			// the outcome.
			mAddIv.clearAnimation();
			mAddIv.setVisibility(View.GONE);
			mAddIv.setImageResource(R.drawable.please_add_image);
			super.onPostExecute(result);
			if (!isCancelled()) {
				LBSApp.LOGGER.debug("poidetailActivity selfitemlist onPostExecute");

				if (result != null) {
					int statusCode = -1;
					ArrayList<ItemDetail> tempList = new ArrayList<ItemDetail>();
					LBSApp.LOGGER.debug(result);
					try {
						statusCode = ParseItemEntity
								.parseJsonHttpRequestCode(result);
						switch (statusCode) {
						case 0:
							ParseItemEntity.parseJsonToItemListWithKey(result,
									tempList, "native");
							// A full page of 10 is appended and the counter advances. A short page
							// fixes the total, e.g. 4 items on page 2 give 2*10+4 = 24, which the
							// adapter then receives as its maximum.
							if (tempList.size() == SELF_ITEM_PER_PAGE) {

								mSelfItemlist.addAll(tempList);
								mSelfPage++;
								mSelfAdapter.notifyDataSetChanged();
							} else if (tempList.size() < SELF_ITEM_PER_PAGE) {
								SELF_MAX_ITEM = mSelfPage * SELF_ITEM_PER_PAGE
										+ tempList.size();
								mSelfPage++;
								mSelfAdapter.setMaxNum(SELF_MAX_ITEM);
								mSelfItemlist.addAll(tempList);
								mSelfAdapter.notifyDataSetChanged();
							}
							break;
						case 10:
							// tempList is filled only in case 0, so here it is empty and only the
							// page check decides. With no items on page 0, the near list is shown
							// in place of the self list, much like tapping the expanded button.
							if (mSelfPage == 0 && tempList.size() == 0) {
								mNoSelfFlag = true;
								mSelfBtnCollapsed.setVisibility(View.VISIBLE);
								mSelfBtnExpanded.setVisibility(View.GONE);

								mNearTopBtn.setVisibility(View.VISIBLE);
								mSelfListView.setVisibility(View.GONE);
								mNearListView.setVisibility(View.VISIBLE);
								mNearBottomBtn.setVisibility(View.GONE);
							}
							break;
						default:
							break;
						}
					} catch (JSONException e) {

						e.printStackTrace();
					}
				} else {
					// A null reply means the download failed; a toast asks the user to retry and
					// no paging state changes.
					Toast.makeText(POIDetailActivity.this, "获取列表失败，请重试",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	class NearItemAsynTask extends AsyncTask<Object, Void, String> {

		@Override
		protected String doInBackground(Object... params) {

			String requestUrl = "http://203.0.113.10/poirecommend"
					+ completeNearItemURL();

			LBSApp.LOGGER.debug("request:" + requestUrl);
			String rdata = XMLFromServer.downloadTagXml(
					"http://203.0.113.10/poirecommend", completeNearItemURL());
			LBSApp.LOGGER.debug("response:" + rdata + ":OF:" + requestUrl);
			return rdata;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With NEAR_MAX_ITEM at 50, the task cancels on page 5 or later; a short page lowers
			// the limit as in the self task.
			if (mNearPage >= NEAR_MAX_ITEM / 10) {
				this.cancel(true);
			}
			// The spinner is shown only for page 0 and only while the near list is the visible
			// one.
			if (mNearPage == 0 && mNearTopBtn.getVisibility() == View.VISIBLE) {
				mAddIvNear.setImageResource(R.drawable.image_for_rotation);
				mAddIvNear.startAnimation(mAnima);
				mAddIvNear.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			mAddIvNear.clearAnimation();
			mAddIvNear.setImageResource(R.drawable.please_add_image);
			mAddIvNear.setVisibility(View.GONE);
			super.onPostExecute(result);
			if (!isCancelled()) {
				LBSApp.LOGGER.debug("poidetailactivity nearitemlist onPostExecute");
				if (result != null) {
					int mSearchState = -1;
					ArrayList<ItemDetail> tempList = new ArrayList<ItemDetail>();
					try {
						mSearchState = ParseItemEntity
								.parseJsonHttpRequestCode(result);
						switch (mSearchState) {
						case 0:
							ParseItemEntity.parseJsonToItemListWithKey(result,
									tempList, "near");
							// An empty first page only sets the flag: nothing is appended and the
							// page counter stays at 0.
							if (tempList.size() == 0 && mNearPage == 0) {
								mNoNearFlag = true;
							} else if (tempList.size() == NEAR_ITEM_PER_PAGE) {
								mNearItemlist.addAll(tempList);
								mNearAdapter.notifyDataSetChanged();
								mNearPage++;
							} else if (tempList.size() < NEAR_ITEM_PER_PAGE) {
								NEAR_MAX_ITEM = mNearPage * NEAR_ITEM_PER_PAGE
										+ tempList.size();
								mNearAdapter.setMaxNum(NEAR_MAX_ITEM);
								mNearItemlist.addAll(tempList);
								mNearAdapter.notifyDataSetChanged();
								mNearPage++;
							}
							break;
						default:
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(POIDetailActivity.this, "获取列表失败，请重试",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	@Override
	public void saveBundle() {
		// Turns off WebView platform notifications and clears the image cache before the screen is
		// saved.
		android.webkit.WebView.disablePlatformNotifications();
		mWebview_details.disablePlatformNotifications();
		ImageCacheManager.getInstance().cleanCache();
		mSelfAdapter.notifyDataSetChanged();
		mNearAdapter.notifyDataSetChanged();

		Pair<Class<?>, Bundle> pair = new Pair<Class<?>, Bundle>(
				POIDetailActivity.class, new Bundle());
		// The new bundle starts empty, so when this object's class is POIDetailActivity itself,
		// the launching extras, including "poi", are copied in before the pair is pushed to
		// LBSApp.
		if (pair != null && pair.first.equals(this.getClass())
				&& pair.second.isEmpty())
			pair.second.putAll(getIntent().getExtras());
		if (pair != null)
			LBSApp.getApp().push(pair);
	}
}
