/*
 * Wraps the AudioRecoderAPI voice recognizer: the constructor configures the engine, registers a
 * result listener and a state listener, and starts recording at once. Both listeners only build
 * Message objects and post them to mHandler, so all dialog and toast work happens on the handler's
 * thread. On success the handler parses the recognized text into mResultList and either searches
 * directly with a single entry or shows a pick list for several, handing the chosen string to
 * RecognizeCallback.startSearch in both cases. Error codes become offset message codes that lead
 * to a retry dialog, a toast, or no action. stop() ends a session early.
 */
package com.autonavi.search.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.autonavi.localsearch.R;
import com.lantevik.entity.Result;
import com.lantevik.listener.OnGetResultListener;
import com.lantevik.listener.OnStateChangeListener;
import com.lantevik.voiceapi.AudioRecoderAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class AudioRecognizeUtil.<br>
 * 
 * @Description: [语音识别公用类，负责启动识别、处理识别结果并让用户选择结果后发起搜索]. <br>
 *
 */
public class AudioRecognizeUtil {
	/** The m context. */
	public Activity mContext;

	/** The m callback. */
	public RecognizeCallback mCallback;

	/** The m result list. */
	public List<String> mResultList = new ArrayList<String>();

	/** The m tip dialog. */
	public Dialog mTipDialog;
	
	/** The AUDIORESULTCODE. */
	public final int AUDIORESULTCODE = 10;
	
	/** The AUDIOCOLLECT. */
	public final int AUDIOCOLLECT = 100;
	
	/**
	 * Instantiates a new audio recognize util and starts recognition.
	 * 
	 * @param context
	 *            the context
	 * @param callback
	 *            the callback
	 */
	public AudioRecognizeUtil(Activity context, RecognizeCallback callback) {
		mContext = context;
		mCallback = callback;
		// Recognition starts as soon as the object is built, so context and callback must be
		// assigned first; mHandler is a field initializer and therefore already exists when the
		// listeners below are registered.
		initAudioRecognize();
	}
	
	/**
	 * Show dialog.
	 * 
	 * @param hintStr
	 *            the hint str
	 */
	public void showDialog(String hintStr) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder
				.setTitle(hintStr + ",请选择：")
				.setPositiveButton(
						"重试",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancels the pending session first, then starts a new one with
								// argument 3, unlike the 1 passed by initAudioRecognize.
								AudioRecoderAPI.cancel();
								AudioRecoderAPI
										.start(3);
								dialog.dismiss();
							}
						})
				.setNegativeButton(
						"取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancelling releases the recognizer instead of retrying, ending
								// the session.
								AudioRecoderAPI.release();
								dialog.dismiss();
							}
						});
		// 创建AlertDialog对象
		AlertDialog alertDialog = alertDialogBuilder.create();

		// 显示对话框
		alertDialog.show();
	}
	
	/**
	 * Inits the audio recoderapi.
	 */
	public void initAudioRecognize() {
		AudioRecoderAPI.initWithOrigin(mContext, "YOUR_VERSION_ID",
				"YOUR_ORIGIN_ID", "");
		AudioRecoderAPI.setEngine(AudioRecoderAPI.KEY_PICKOUTTIME, 3000);
		AudioRecoderAPI.setEngine(AudioRecoderAPI.KEY_DIALOG, 1);
		AudioRecoderAPI.setEngine(AudioRecoderAPI.KEY_RECORDTIMELENGTH, 10000);
		// Error code 0 posts AUDIORESULTCODE (10) with the raw result text; any other code posts
		// 10 plus the code, so code 2 becomes 12, which mHandler turns into the recognition-failed
		// retry dialog.
		AudioRecoderAPI.recognizeResultLoaded(new OnGetResultListener() {
			public void OnGetResult(Result result) {
				Log.e("voicerecognize", "error:" + result.getErrorCode()
						+ "  result:" + result.getTheResult());
				Message msg = new Message();
				switch (result.getErrorCode()) {
				case 0:
					msg.what = AUDIORESULTCODE;
					msg.obj = (result.getTheResult());
					break;
				default:
					msg.what = AUDIORESULTCODE + result.getErrorCode();
					break;
				}
				mHandler.sendMessage(msg);
			}
		});

		// States 0, 1 and 2 are posted as AUDIOCOLLECT plus the state, giving 100 to 102.
		AudioRecoderAPI.recognizeStateChange(new OnStateChangeListener() {
			public void OnStateChange(int state) {
				Message msg = new Message();
				switch (state) {
				case 0:
					Log.e("recognizestate", "free......");
					msg.what = AUDIOCOLLECT;
					break;
				case 1:
					msg.what = AUDIOCOLLECT + 1;
					break;
				case 2:
					msg.what = AUDIOCOLLECT + 2;
					break;
				}
				mHandler.sendMessage(msg);
			}
		});
		// Recording begins only after both listeners are registered.
		AudioRecoderAPI
				.start(1);
	}
	
	/**
	 * A Handler built with the no-argument constructor binds to the Looper of the thread creating
	 * this object, so AudioRecognizeUtil must be created on a thread with a Looper, normally the
	 * UI thread, which the dialogs and toasts below rely on.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AUDIORESULTCODE:
				// Releases the recognizer once a result arrives; parseToRecognizeResult then fills
				// mResultList from the raw text.
				AudioRecoderAPI.release();
				ParseRecognizeResult.parseToRecognizeResult((String)msg.obj, mResultList);
				// More than one candidate opens a pick list, exactly one searches at once, and an
				// empty list leads to no action.
				if (mResultList.size() > 1) {
					showResultSelectDialog("您说的是:", mResultList);
				} else if (mResultList.size() == 1) {
					mCallback.startSearch(mResultList.get(0));
				}
				break;
			// Codes 12 to 15 keep the recognizer alive so the dialog's retry button can restart
			// it; only 11 releases it and shows a network-error toast with no retry. Codes not
			// listed here are ignored.
			case AUDIORESULTCODE + 2:
				showDialog("识别失败");
				break; 
			case AUDIORESULTCODE + 1:
				AudioRecoderAPI.release();
				Toast.makeText(mContext, "网络错误,请检查网络后再试", Toast.LENGTH_SHORT)
						.show();
				break;
			case AUDIORESULTCODE + 4:
				showDialog("录音错误");
				break;
			case AUDIORESULTCODE + 5:
				showDialog("SD卡无法访问");
				break;
			case AUDIORESULTCODE + 3:
				showDialog("未知错误");
				break;
			}
		}
	};
	
	/**
	 * 选择搜索结果.
	 * 
	 * @param title
	 *            the title
	 * @param poiList
	 *            the recognized results
	 */
	private void showResultSelectDialog(String title,
			final List<String> poiList) {
		// Reuses the map-layer list layout as a pick list and hides its cancel button, so the
		// dialog closes by picking an entry or through the dialog's default cancel handling.
		final Dialog mDialog = new Dialog(mContext);
		LayoutInflater inflater = mContext.getLayoutInflater();
		View viewList = inflater.inflate(R.layout.maplayerlist, null);
		Button buttonCancel = (Button) viewList
				.findViewById(R.id.map_layer_cancel_btn);
		buttonCancel.setVisibility(View.GONE);
		mDialog.setContentView(viewList);
		mDialog.setTitle(title);

		ListView lv = (ListView) viewList.findViewById(R.id.map_layer_list);
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		int count = poiList.size();
		Map<String, String> map;
		// Each candidate becomes a one-entry map under "name", which SimpleAdapter binds to
		// recognizeresult_name, so list positions match poiList indices.
		for (int i = 0; i < count; i++) {
			map = new HashMap<String, String>();
			map.put("name", poiList.get(i));
			data.add(map);
		}

		SimpleAdapter simpleAdataper = new SimpleAdapter(mContext, data,
				R.layout.recognzieresult_item, new String[] { "name" },
				new int[] { R.id.recognizeresult_name });
		lv.setAdapter(simpleAdataper);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Searches with the tapped string, looked up by position in poiList, then closes
				// the dialog.
				mCallback.startSearch(poiList.get(position));
				mDialog.dismiss();
			}
		});
		mDialog.show();
	}
	public void stop(){
		// Stops recording before releasing the engine, so a session in progress is ended first.
		AudioRecoderAPI.stop();
		AudioRecoderAPI.release();
	}
}
