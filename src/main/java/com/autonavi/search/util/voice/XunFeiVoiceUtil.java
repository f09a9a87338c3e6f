/*
 * Wraps an iFlytek RecognizerDialog to turn speech into a search keyword, which a server can then
 * correct. getInstance hands out one shared instance and re-runs init on every call, which
 * replaces the dialog, context, callback and type and empties both lists; start then shows the
 * dialog. When results arrive, the first recognized text becomes the keyword. For types 0 and 1 it
 * goes to the voice search URL on a worker thread, and the JSON reply is parsed into mFilterResult
 * on the UI thread. showResultSelectDialog then searches at once or lets the user pick a result or
 * retry. FilterResult and mDefaultHandler do the same round trip through a Handler message.
 */
package com.autonavi.search.util.voice;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.autonavi.localsearch.BaseActivity;
import com.autonavi.localsearch.R;
import com.autonavi.localsearch.map.Constant;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.search.net.XMLFromServer;
import com.autonavi.search.util.RecognizeCallback;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class XunFeiVoiceUtil {
	// 单例对象
	private static XunFeiVoiceUtil mInstance = null;
	private BaseActivity mContext = null;
	/**
	 * 0 and 1 send the keyword to the server with type=0 or type=1; any other value skips the
	 * server and offers the raw keyword.
	 */
	private int mType = 0;
	// 该对象获取识别的结果
	private ArrayList<String> mResult = null;
	// 该对象获取纠错后的识别的结果
	private ArrayList<String> mFilterResult = null;
	// 科大讯飞语音识别对话框
	private RecognizerDialog mRegDialog = null;
	// 回调接口
	private RecognizeCallback mCallback = null;

	/**
	 * Construct Function.
	 */
	private XunFeiVoiceUtil() {
		// Field initializers have already run, so both lists are always created here. After this
		// they are only cleared and refilled, so dialogs and parsers share the same list objects
		// across sessions.
		if (mResult == null) {
			mResult = new ArrayList<String>(10);
		}
		if (mFilterResult == null) {
			mFilterResult = new ArrayList<String>(10);
		}
	}

	/**
	 * Get the object of this class
	 * 
	 * @param context
	 *            activity context
	 * @param callback
	 *            callback to response search request
	 * @param type
	 *            type of recognize, signed explicit and implicit
	 * @return object of this class.
	 */
	public static XunFeiVoiceUtil getInstance(BaseActivity context,
			RecognizeCallback callback, int type) {
		// Every call re-initialises even an existing instance, so the latest caller's context,
		// callback and type replace earlier ones.
		if (mInstance == null) {
			mInstance = new XunFeiVoiceUtil();
		}
		mInstance.init(context, callback, type);
		return mInstance;
	}

	/**
	 * Initialize the voice recognizer.
	 * 
	 * @param context
	 *            activity context
	 * @param callback
	 *            search callback
	 */
	private void init(BaseActivity context, RecognizeCallback callback,
			int type) {
		mContext = context;
		mType = type;
		// An earlier caller's dialog is cancelled before it is replaced, so it cannot stay open
		// and report to the new callback.
		if (mRegDialog != null) {
			mRegDialog.cancel();
			mRegDialog = null;
		}
		if (mCallback != null) {
			mCallback = null;
		}
		if (mResult != null) {
			mResult.clear();
		}
		if (mFilterResult != null) {
			mFilterResult.clear();
		}
		mCallback = callback;
		// A new dialog is built on each init and wired to the shared mListener, so all sessions
		// report through the same handler code.
		mRegDialog = new RecognizerDialog(mContext,
				"appid=YOUR_APP_ID,server_url=http://demo.voicecloud.cn/index.htm,search_best_url=false");
		mRegDialog.setListener(mListener);
		String engine = "autonavi";
		String area = "area=116.40;39.98;010";
		mRegDialog.setEngine(engine, area, null);
		mRegDialog.setSampleRate(SpeechConfig.RATE.rate16k);
	}

	/**
	 * Begin recognize
	 */
	public void start() {
		// mRegDialog is always set because instances are only handed out after init. The retry
		// button calls this again and reuses the same dialog.
		mRegDialog.show();
	}

	/**
	 * listener for voice recognize.
	 */
	private RecognizerDialogListener mListener = new RecognizerDialogListener() {
		/**
		 * triggered when the recognition session ends
		 */
		@Override
		public void onEnd(SpeechError arg0) {
			// Ending a session, with or without an error, only logs; the callback is not notified.
			Log.e("voice error", "sdfd");
		}

		/**
		 * triggered when recognize success.
		 */
		@Override
		public void onResults(ArrayList<RecognizerResult> results,
				boolean isLast) {
			// Each batch replaces mResult. isLast is not checked, so every batch starts its own
			// search flow.
			mResult.clear();
			for (RecognizerResult aresult : results) {
				mResult.add(aresult.text);
			}
			if (mResult.size() > 0) {
				// Only the first candidate is used; the others are ignored.
				String keywords = mResult.get(0);
				String url = null;
				boolean tryAgain = true;
				// Both branches build the same query and differ only in the trailing type. For
				// example, keyword "x", geoobj G and city C give
				// "keywords=x&geoobj=G&citycode=C&type=0".
				if (mType == 0) {
					String qry = "keywords=" + keywords + "&" + "geoobj="
							+ mContext.mGeoObj + "&" + "citycode="
							+ LBSApp.getApp().mMapData.mMyCityCode + "&" + "type=0";
					url = qry;
				} else if (mType == 1) {
					String qry = "keywords=" + keywords + "&" + "geoobj="
							+ mContext.mGeoObj + "&" + "citycode="
							+ LBSApp.getApp().mMapData.mMyCityCode + "&" + "type=1";
					url = qry;
				}

				if (mType == 0 || mType == 1) {
					// 有附加参数的请求, off the UI thread
					final String body = url;
					// The download runs off the UI thread. Its result then goes back through
					// runOnUiThread because the selection dialog must be built on the UI thread.
					new Thread() {
						@Override
						public void run() {
							final String ss = XMLFromServer.downloadXmlEx(
									Constant.Query.voiceSearchUrl, body, false);
							// parseCorrectWord is evaluated before showResultSelectDialog runs, so
							// mFilterResult is already refilled when the dialog reads it, and both
							// happen on the UI thread.
							mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// parse result
									showResultSelectDialog("您说的是:", mFilterResult, parseCorrectWord(ss));
								}
							});
						}
					}.start();
				} else {
					// process result
					mFilterResult.clear();
					// Without server correction the raw keyword is the only item and tryAgain
					// stays true, so the dialog always appears instead of searching at once.
					mFilterResult.add(keywords);
					showResultSelectDialog("您说的是:", mFilterResult, tryAgain);
				}
			}
		}

	};

	/**
	 * Show the result view dialog
	 */
	private void showResultSelectDialog(String title, final List<String> items,
			boolean tryAgain) {
		// A search starts directly only when there is exactly one item and no retry was asked for.
		// Otherwise a list is shown, for example two tips with code "0000", or an empty list
		// offering only cancel and retry.
		int size = items.size();
		if (size == 1 && !tryAgain) {
			mCallback.startSearch(items.get(0));
		} else {
			final Dialog mDialog = new Dialog(mContext);
			View viewList = mContext.getLayoutInflater().inflate(
					R.layout.voicesearchlist, null);
			Button cancle = (Button) viewList
					.findViewById(R.id.map_layer_cancel_btn);
			Button ok = (Button) viewList
					.findViewById(R.id.map_layer_again_btn);
			mDialog.setContentView(viewList);
			mDialog.setTitle(title);
			cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			// Retry closes this list and shows the recognizer dialog again through start.
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					start();
				}
			});
			ListView lv = (ListView) viewList.findViewById(R.id.map_layer_list);
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			// Each item goes into a map under "name" so that SimpleAdapter binds it to
			// recognizeresult_name.
			for (int i = 0; i < size; i++) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", items.get(i));
				data.add(map);
			}

			SimpleAdapter simpleAdataper = new SimpleAdapter(mContext, data,
					R.layout.recognzieresult_item, new String[] { "name" },
					new int[] { R.id.recognizeresult_name });
			lv.setAdapter(simpleAdataper);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// arg2 is the clicked position. It indexes the live list rather than a copy,
					// so the list must not change while the dialog is open.
					mCallback.startSearch(items.get(arg2));
					mDialog.dismiss();
				}
			});
			mDialog.show();
		}
	}

	/**
	 * 解析返回的带附加信息的json字符串
	 */
	private boolean parseCorrectWord(String jstring) {
		// Returns true only when tips are non-empty and a "code" other than "0000"
		// (case-insensitive) is present. Empty or bad JSON, missing tips, or a missing code give
		// false. The list is cleared first, so a failed parse leaves it empty, which then shows an
		// empty choice list.
		boolean tryAgain = false;
		try {
			mFilterResult.clear();
			if (!TextUtils.isEmpty(jstring)) {
				JSONObject jobj = new JSONObject(jstring);
				if (jobj.has("str")) {
					JSONObject jsontip = jobj.getJSONObject("str");
					if (jsontip.has("tips")) {
						JSONArray tips = jsontip.getJSONArray("tips");
						if (tips.length() > 0) {
							for (int i = 0; i < tips.length(); i++) {
								String atip = tips.getString(i);
								mFilterResult.add(atip);
							}

							if (jsontip.has("code")) {
								if (jsontip.getString("code").equalsIgnoreCase(
										"0000")) {
									tryAgain = false;
								} else {
									tryAgain = true;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return tryAgain;
	}

	/**
	 * Same round trip as the server branch of onResults but without a type parameter. The reply is
	 * handled by mDefaultHandler instead of runOnUiThread.
	 */
	public void FilterResult(final String keywords) {
		Thread trd = new Thread() {
			@Override
			public void run() {
				String qry;
				qry = "input=" + keywords + "&" + "geoobj="
						+ mContext.mGeoObj + "&" + "citycode="
						+ LBSApp.getApp().mMapData.mMyCityCode;

				String ss = XMLFromServer.downloadXmlEx(
						Constant.Query.voiceSearchUrl, qry, false);
				// The message is sent only for a non-empty reply, so an empty download produces no
				// dialog.
				Message msg = mDefaultHandler.obtainMessage();
				if (msg != null) {
					if (!TextUtils.isEmpty(ss)) {
						msg.what = 0;
						msg.obj = ss;
						msg.sendToTarget();
					}
				}
			}
		};
		trd.start();
	}

	/**
	 * 默认的用来处理消息的Handler 输入的内容是一个Json串
	 */
	private Handler mDefaultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the looper of the thread that created the instance. It parses the reply as
			// parseCorrectWord does but opens the dialog itself, and only when tips are non-empty
			// and a code is present; otherwise nothing is shown.
			int what = msg.what;
			try {
				switch (what) {
				case 0:
					// The list is cleared first so that tips from an earlier reply are not mixed
					// into this one.
					mFilterResult.clear();
					String jstring = (String) msg.obj;
					if (!TextUtils.isEmpty(jstring)) {
						JSONObject jobj = new JSONObject(jstring);
						if (jobj.has("str")) {
							JSONObject jsontip = jobj.getJSONObject("str");
							if (jsontip.has("tips")) {
								JSONArray tips = jsontip.getJSONArray("tips");
								if (tips.length() > 0) {
									for (int i = 0; i < tips.length(); i++) {
										String atip = tips.getString(i);
										mFilterResult.add(atip);
									}

									if (jsontip.has("code")) {
										if (jsontip.getString("code")
												.equalsIgnoreCase("0000")) {
											showResultSelectDialog(
													"您说的是",
													mFilterResult,
													false);
										} else {
											showResultSelectDialog(
													"您说的是",
													mFilterResult,
													true);
										}
									}
								}
							}
						}
					}
					break;
				}
			} catch (Exception e) {
			}
		}
	};// default handler
}
