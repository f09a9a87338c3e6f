/*
 * Searches bus stations or bus lines by a keyword that is typed, suggested or passed to
 * startSearch, then lists the results. The search button or startSearch runs GetDataAsyncTask,
 * which downloads a response, stores it in mResult and hands it to ParseEntity together with
 * mHandler. The handler parses the response into mTmpItems according to the search type, and on
 * message 1 CompleteListView moves those items into mItems and builds the list. Tapping a row
 * opens a line or station detail activity. saveBundle and initData carry the keyword and raw
 * response through the app's stack, so a restored page can show results again without a new
 * request.
 */
package com.autonavi.localsearch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.map.Constant;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.DbHelper;
import com.autonavi.localsearch.model.Record;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseEntity;
import com.autonavi.search.net.XMLFromServer;
import com.autonavi.search.util.RecognizeCallback;
import com.autonavi.search.util.voice.XunFeiVoiceUtil;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * 公交路线查询主页面
 */
public class BusActivity extends BaseActivity implements View.OnClickListener, RecognizeCallback {

	/**
	 * Results currently shown; row click positions index into this list, so it must change
	 * together with the adapter.
	 */
	private ArrayList<POIEntity> mItems = new ArrayList<POIEntity>();
	/**
	 * Buffer the parser fills; it is created when a type message arrives and set back to null when
	 * a search finds nothing.
	 */
	private ArrayList<POIEntity> mTmpItems = null;
	private SimpleAdapter mAdapter;
	private ArrayList<HashMap<String, Object>> mAdapterArray;

	private TextView mSearchDisplayView;
	private AutoCompleteTextView mSearchText;
	private ImageView mAudioReco;
	private ListView mResultListView;
	private Button mSearchBnt;
	TextWatchWidget mTextWatch;
	/**
	 * Set from arg1 of message 0. In the handler, 1 parses stations and 2 parses lines; the value
	 * also picks the row text and which detail page opens.
	 */
	private int mSearchType;
	private ProgressDialog mProgressDialog;
	/**
	 * Last non-null raw response, kept so saveBundle can store it.
	 */
	private String mResult;
	private String mKeyword;

	/**
	 * Message protocol on the UI thread: what 0 carries the search type in arg1 and starts parsing
	 * mResult into a fresh mTmpItems; -1 and -2 show failure toasts; 1 shows mTmpItems in the
	 * list. An arg1 other than 1 or 2 leaves mTmpItems empty and starts no parse.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mSearchType = msg.arg1;
				mTmpItems = new ArrayList<POIEntity>();
				if (msg.arg1 == 1) {
					ParseEntity.parseBusStationJsonToPOIEntity(mResult, mHandler, mTmpItems);
				} else if (msg.arg1 == 2) {
					ParseEntity.parseBusLineJsonToPOIEntity(mResult, mHandler, mTmpItems);
				}
				break;
			case -1:
				Toast.makeText(BusActivity.this, "\u83b7\u53d6\u6570\u636e\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(BusActivity.this, "\u65e0\u7f51\u7edc\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e", Toast.LENGTH_SHORT).show();
				break;
			// Relies on case 0 having created mTmpItems, since CompleteListView reads it directly.
			case 1:
				mResultListView.setVisibility(View.VISIBLE);
				CompleteListView();
				break;
			default:
				break;
			}
		};
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.autonavi.localsearch.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.autonavi.localsearch.BaseActivity#initComponent()
	 */
	@Override
	protected void initComponent() {
		mSearchDisplayView = (TextView) findViewById(R.id.bus_result_tv);
		mSearchText = (AutoCompleteTextView) findViewById(R.id.input_station_or_bus);
		mSearchBnt = (Button) findViewById(R.id.search_line);
		mAudioReco = (ImageView) findViewById(R.id.bus_audiorecognize);
		mAudioReco.setOnClickListener(this);
		mSearchBnt.setOnClickListener(this);
		// Typing in the box feeds TextWatchWidget, which gets the suggestion endpoint and its
		// query parameter name.
		mTextWatch = new TextWatchWidget(BusActivity.this, mSearchText, null,
				"http://203.0.113.10/lbsAdapter/showBuslbs.do", "input=", 3);
		mSearchText.addTextChangedListener(mTextWatch);
		mResultListView = (ListView) findViewById(R.id.bus_result_list);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.autonavi.localsearch.BaseActivity#initData()
	 */
	@Override
	protected void initData() {
		setGeoObj();
		// Extras under the keys saveBundle writes let a recreated page restore the keyword and, if
		// a response was saved, parse it again through the handler without a network request.
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			if (bd.containsKey("buskeyword")) {
				mSearchText.setText(bd.getString("buskeyword"));
			}
			if (bd.containsKey("busresult")) {
				mResult = bd.getString("busresult");
				if (!TextUtils.isEmpty(mResult)) {
					ParseEntity.getSearchType(mResult, mHandler);
				}
			}
		}
	}

	XunFeiVoiceUtil mVoiceUtil;

	@Override
	protected void onResume() {
		super.onResume();
		// Fetched again on each resume, with this activity passed as both the context and the
		// RecognizeCallback.
		mVoiceUtil = XunFeiVoiceUtil.getInstance(BusActivity.this, BusActivity.this, 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_line:
			if (TextUtils.isEmpty(mSearchText.getText().toString().trim())) {
				Toast.makeText(BusActivity.this, R.string.bus_line_search_keyword_null_toast_msg,
						Toast.LENGTH_SHORT).show();
			} else if (checkNetwork()) {
				mSearchDisplayView.setVisibility(View.VISIBLE);
				// mKeyword keeps the untrimmed text for the request and the history record, while
				// the header shows the trimmed text.
				mKeyword = mSearchText.getText().toString();
				mSearchDisplayView.setText(mSearchText.getText().toString().trim() + " \u641c\u7d22\u7ed3\u679c");
				new GetDataAsyncTask().execute();
			}
			break;
		case R.id.bus_audiorecognize:
			mVoiceUtil.start();
			break;
		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.autonavi.localsearch.BaseActivity#getContentAreaLayoutId()
	 */
	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.bus;
	}

	/**
	 * 将距离格式化成约X.X公里或约XXX米形式
	 * 
	 * @param len
	 *            :远近的距离
	 * @return 格式化后的距离，无法格式化时为空串
	 */
	private String formatLenString(String len) {
		// Worked examples: "0.35" has its dot at index 1 after a zero, so "35" goes into the metre
		// form. For "12.345", 4 < 6, so "12.3" goes into the kilometre form. For "12.3", 4 is not
		// < 4, so the whole string is kept. "123" has no dot and returns the empty string, as do
		// null and empty input.
		String ret = "";
		if (!(TextUtils.isEmpty(len))) {
			int idx = len.indexOf(".");
			if (idx != -1) {
				if ((idx == 1) && (len.charAt(0) == '0')) {
					ret = "\u7ea6" + len.substring(2) + "\u7c73";
				} else {
					if ((idx + 2) < len.length()) {
						ret = "\u7ea6" + len.substring(0, idx + 2) + "\u516c\u91cc";
					} else {
						ret = "\u7ea6" + len + "\u516c\u91cc";
					}
				}
			}
		}

		return ret;
	}

	/**
	 * 隐藏软键盘
	 */
	public void hidenSoftPad() {
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding needs a window token from the focused view, so nothing is hidden when no view has
		// focus.
		View focus = this.getCurrentFocus();
		if (focus == null) {
			return;
		}
		IBinder iBinder = focus.getWindowToken();
		inputMethodManager.hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * clear Listview
	 */
	public void clearListView() {
		mItems.clear();
		// Clearing the list that the current SimpleAdapter still references and then notifying it
		// empties the visible list; setting the field to null only drops this activity's
		// reference.
		if (mAdapterArray != null) {
			mAdapterArray.clear();
			mAdapterArray = null;
		}
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	/***
	 * 填充listview 返回的结果集合进行填充
	 */
	public void CompleteListView() {
		// An empty result shows a toast and also clears the results of the previous search.
		if (mTmpItems.size() <= 0) {
			Toast.makeText(BusActivity.this, "\u672a\u627e\u5230\u76f8\u5e94\u7ed3\u679c\uff0c\u8bf7\u91cd\u65b0\u67e5\u8be2", Toast.LENGTH_SHORT).show();
			mTmpItems = null;
			clearListView();
		} else {
			mItems.clear();
			mItems = null;
			// mItems now refers to the parsed buffer itself, so later click positions map onto
			// these entities.
			mItems = mTmpItems;
			if (mAdapterArray != null) {
				mAdapterArray.clear();
				mAdapterArray = null;
			}
			int size = mItems.size();
			// 保存查询关键字到数据库
			Record record_start = new Record(mKeyword);
			// The keyword is saved to history only when a search returns at least one result.
			DbHelper.getInstance().saveStation(record_start);
			mAdapterArray = new ArrayList<HashMap<String, Object>>();
			// 生成动态数组，并且转载数据
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Row numbers start at 1, while click positions stay 0-based to match mItems
				// indexes.
				map.put("index", i + 1);
				map.put("buslines", mItems.get(i).getName());// 获取路线名字
				if (mSearchType == 2)
					map.put("desc",// 线路查询时显示距离
							"(" + formatLenString(mItems.get(i).getDescription()) + ")");
				else
					map.put("desc", "(" + mItems.get(i).getLine() + ")");// 站点查询时显示线路信息
				mAdapterArray.add(map);
			}

			// The three keys map, in order, onto the three views of the row layout.
			mAdapter = new SimpleAdapter(this, mAdapterArray, R.layout.bus_line_adapter,
					new String[] { "index", "buslines", "desc" }, new int[] { R.id.line_logo_tv,
							R.id.line_name_tv, R.id.line_suggest_tv });// 与下面资源对应
			mResultListView.setAdapter(mAdapter);
			mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// 为listview单击绑定监听
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					openSpecLineActivity(pos);
				}

			});
		}
	}

	/**
	 * 根据公交车站查询还是公交车路线查询打开对应详情页
	 * 
	 * @param index
	 */
	public void openSpecLineActivity(int index) {
		Intent intent;

		// Line results pass the entity's route fields as separate extras; station results pass the
		// entity itself plus its ids.
		if (mSearchType == 2) {
			intent = new Intent(BusActivity.this, BusLineDetailActivity.class);
			intent.putExtra("buslinename", mItems.get(index).getName());
			intent.putExtra("stations", mItems.get(index).getStations());
			intent.putExtra("range", mItems.get(index).getRange());
			intent.putExtra("starttime", mItems.get(index).mStartTime);
			intent.putExtra("endtime", mItems.get(index).mEndTime);
			intent.putExtra("length", mItems.get(index).getDescription());

		} else {
			intent = new Intent(BusActivity.this, BusStationActivity.class);

			intent.putExtra("buslinename", mItems.get(index).getName());
			intent.putExtra("bustotal", mItems.get(index).getLine());
			intent.putExtra("ids", mItems.get(index).ids);
			intent.putExtra("stationpoi", mItems.get(index));
		}

		startActivity(intent);
	}

	/**
	 * 填充URL参数
	 * 
	 * @return URL参数
	 */
	public String completeURL() {
		String para = "";
		try {
			// mGeoObj comes from the base class; both values go into the query string as they are.
			para = String.format("keywords=%1$s&geoobj=%2$s", mKeyword, mGeoObj);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return para;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.autonavi.localsearch.BaseActivity#saveBundle()
	 */
	@Override
	public void saveBundle() {
		Pair<Class<?>, Bundle> pair = null;
		// The app keeps a stack of (activity class, bundle) pairs. In every branch the pair left
		// on top is for SearchTabActivity, with currentTab 2 and the bus keyword and raw result,
		// the keys initData reads back.
		if (LBSApp.getApp().getStackSize() > 0) {
			pair = LBSApp.getApp().pop();
		}
		if (pair != null) {
			// If the top entry is already the search tab, its bundle is extended and pushed back;
			// otherwise the popped pair is restored below a new search-tab pair.
			if (pair.first.equals(SearchTabActivity.class)) {
				// Intent extras are copied only when the activity was started with them.
				if (getIntent().getExtras() != null)
					pair.second.putAll(getIntent().getExtras());
				pair.second.putInt("currentTab", 2);
				pair.second.putString("buskeyword", new String(mSearchText.getText().toString()));
				pair.second.putString("busresult", mResult);
				LBSApp.getApp().push(pair);
			} else {
				LBSApp.getApp().push(pair);
				pair = new Pair<Class<?>, Bundle>(SearchTabActivity.class, new Bundle());
				if (getIntent().getExtras() != null)
					pair.second.putAll(getIntent().getExtras());
				pair.second.putInt("currentTab", 2);
				pair.second.putString("buskeyword", new String(mSearchText.getText().toString()));
				pair.second.putString("busresult", mResult);
				LBSApp.getApp().push(pair);
			}
		} else {
			pair = new Pair<Class<?>, Bundle>(SearchTabActivity.class, new Bundle());
			if (getIntent().getExtras() != null)
				pair.second.putAll(getIntent().getExtras());
			pair.second.putInt("currentTab", 2);
			pair.second.putString("buskeyword", new String(mSearchText.getText().toString()));
			pair.second.putString("busresult", mResult);
			LBSApp.getApp().push(pair);
		}

	}

	@Override
	public void startSearch(String keyword) {
		// Same path as the search button, except the given keyword is first put into the box,
		// which also fires the suggestion watcher.
		mSearchText.setText(keyword);

		if (TextUtils.isEmpty(mSearchText.getText().toString().trim())) {
			Toast.makeText(BusActivity.this, R.string.bus_line_search_keyword_null_toast_msg,
					Toast.LENGTH_SHORT).show();
		} else if (checkNetwork()) {
			mSearchDisplayView.setVisibility(View.VISIBLE);
			mKeyword = mSearchText.getText().toString();
			mSearchDisplayView.setText(mSearchText.getText().toString().trim() + " \u641c\u7d22\u7ed3\u679c");
			new GetDataAsyncTask().execute();
		}
	}

	class GetDataAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog can be cancelled. Cancelling it cancels the task with interruption, and
			// AsyncTask then skips onPostExecute if the task has not finished yet.
			mProgressDialog = ProgressDialog.show(BusActivity.this, null, getString(R.string.loading), true,
					true, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (!isCancelled()) {
								cancel(true);
							}
						}
					});
		}

		@Override
		protected String doInBackground(String... params) {
			// The request is the fixed bus-line endpoint plus the parameters from completeURL,
			// which are read on the worker thread when the task runs.
			String url = Constant.Query.querybuslineUrl;
			String url2 = completeURL();

			LBSApp.LOGGER.debug("request: geoobj" + url + url2);

			String xml = XMLFromServer.downloadXml(url, url2);
			LBSApp.LOGGER.debug("response + geoobj+" + xml + ":OF:" + "request: geoobj" + url + url2);
			return xml;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result keeps mResult's previous value and gets the failure message from
			// getSearchType.
			if (!isFinishing()) {
				mProgressDialog.dismiss();
				if (result != null) {
					mResult = result;
				}
				ParseEntity.getSearchType(result, mHandler);
				hidenSoftPad();
			}
		}

	}
}
