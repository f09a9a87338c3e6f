/*
 * Lets the user pick a start and an end point, a travel mode (0, 1 or 2, shown on two toggle
 * buttons), and open the route results screen. Each point is a QueryPoint that may already hold
 * coordinates (my location, a map pick, or points passed in the launch extras) or may only hold
 * typed text that needs a server lookup. onSearch validates the input, then either opens the
 * results at once or starts GetDataAsyncTask. That task fills mStartPoints and mEndPoints, and
 * mHandler resolves the start, then the end, then opens the results. saveBundle stores the current
 * points and mode on the app stack under SearchTabActivity.
 */
package com.autonavi.localsearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.autonavi.localsearch.common.KeyWordUtil;
import com.autonavi.localsearch.map.Constant;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.DbHelper;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.localsearch.model.Record;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseEntity;
import com.autonavi.search.net.XMLFromServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineActivity  extends BaseActivity implements View.OnClickListener{
	private ImageButton mCarBtn, mBusBtn;
	private AutoCompleteTextView mStartCompleteTextView;
	private AutoCompleteTextView mEndCompleteTextView;
	private String mStartStr;
	private String mEndStr;
	private ImageButton mStartBnt, mEndBnt;
	private Button mSearchBtn;
	private QueryPoint mStartPoint;
	private QueryPoint mEndPoint;
	private ProgressDialog mProgressDialog;
	/**
	 * True while the start point's coordinates must still come from the server lookup. False means
	 * the coordinates it holds are used as they are.
	 */
	private boolean mNeedHandleStartPoint = true;
	private boolean mNeedHandleEndPoint = true;
	/**
	 * When true, onSearch skips the lookup and goes straight to the results, because both points
	 * came with usable coordinates.
	 */
	private boolean mHandleDirectly = false;
	/**
	 * Index 0 (my location) and index 1 (pick on the map) match the cases in
	 * showSelectTypeDialog's click handler.
	 */
	private CharSequence[] SELECT_ACTION = new CharSequence[] { "使用我的位置", "在地图上选取" };
	/**
	 * Route mode: 0 drive, 1 bus, 2 walk. It defaults to bus and is sent to the results screen.
	 */
	private int mModeType = 1;
	private TextWatchWidget mEndViewWatch;
	private TextWatchWidget mStartViewWatch;
	private ImageButton mExchangeBtn;
	/**
	 * Candidate lists filled by ParseEntity in onPostExecute and read by mHandler when it resolves
	 * each point.
	 */
	public List<POIEntity> mStartPoints;
	public List<POIEntity> mEndPoints;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected void initComponent() {
		mSearchBtn = (Button) findViewById(R.id.plan_line);
		mStartCompleteTextView = (AutoCompleteTextView) findViewById(R.id.input_start);
		mEndCompleteTextView = (AutoCompleteTextView) findViewById(R.id.input_end);
		mStartCompleteTextView.setDropDownVerticalOffset(12);
		mStartCompleteTextView.setDropDownHorizontalOffset(-10);
		mEndCompleteTextView.setDropDownVerticalOffset(10);
		mEndCompleteTextView.setDropDownHorizontalOffset(-10);
		
		// Each touch attaches the watcher to the field again. Text set by code before any touch,
		// or after the watcher is removed, does not reach it.
		mEndCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				mEndCompleteTextView.addTextChangedListener(mEndViewWatch);
				return false;
			}
		});
		
		mStartCompleteTextView.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				mStartCompleteTextView.addTextChangedListener(mStartViewWatch);
				return false;
			}

		});
		
		mCarBtn = (ImageButton) findViewById(R.id.self_drive);
		mBusBtn = (ImageButton) findViewById(R.id.public_transmit);

		mSearchBtn.setOnClickListener(this);
		mCarBtn.setOnClickListener(this);
		mBusBtn.setOnClickListener(this);
		// Both watchers get the same prompt URL and the same fixed query prefix. Only the field
		// they watch differs.
		mStartViewWatch = new TextWatchWidget(this,
				mStartCompleteTextView, null, Constant.Query.promptUrl, "citycode=010&input=", 1);
		mEndViewWatch = new TextWatchWidget(this,
				mEndCompleteTextView, null, Constant.Query.promptUrl, "citycode=010&input=", 1);
		
		mStartBnt = (ImageButton) findViewById(R.id.start_pao_btn);
		mEndBnt = (ImageButton) findViewById(R.id.end_pao_btn);
		mStartBnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Clears direct handling, so a point picked by hand makes onSearch take the normal
				// route.
				if(mHandleDirectly){
					mHandleDirectly = false;
				}
				// 1 and 2 mean start and end in onMyLocationSelect, onMapSelect and
				// onActivityResult.
				showSelectTypeDialog("设置起点", 1);
			}
		});
		mEndBnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(mHandleDirectly){
					mHandleDirectly = false;
				}
				showSelectTypeDialog("设置终点", 2);
			}
		});
		
		mExchangeBtn = (ImageButton)findViewById(R.id.toggle_start_end_btn);
		mExchangeBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				onExchange();
			}
		});
	}

	@Override
	protected void initData() {
		setGeoObj();
		mHandleDirectly = false;
		// get data from bundle
		final Bundle bd = getIntent().getExtras();
		// With no extras at all, mStartPoint and mEndPoint start empty.
		if (bd != null) {
			// Any value other than 0, 1 or 2 is stored but leaves both mode buttons unchanged in
			// the selection block below.
			if (bd.containsKey("mode")) {
				mModeType = bd.getInt("mode");
			}
			if (bd.containsKey("handledirectly")) {
				mHandleDirectly = bd.getBoolean("handledirectly");

			}
			// A request from a single place: the start becomes the current location. The passed
			// point becomes the end with its lookup turned off, unless "ignore" is present, in
			// which case the end is left empty.
			if (bd.containsKey("routepoint")) {
				// routepage start point default is mylocation
				mStartPoint = new QueryPoint();
				mStartPoint.mKeyword = "我的位置";
				mStartPoint.mLat = LBSApp.getApp().mMapData.mMyLocation
						.getLatitudeE6() / 1E6;
				mStartPoint.mLng = LBSApp.getApp().mMapData.mMyLocation
						.getLongitudeE6() / 1E6;
				mStartPoint.mType = QueryPoint.QueryType.MYLOCATION;
				if(!bd.containsKey("ignore")){
					mEndPoint = (QueryPoint) bd.getSerializable("routepoint");
					mNeedHandleEndPoint = false;
				}
				else{
					mEndPoint = new QueryPoint();
				}
				// Watchers come off before refreshAutoCompleteTextView fills the fields, so
				// setting the text in code does not reach them.
				mStartCompleteTextView.removeTextChangedListener(mStartViewWatch);
				mEndCompleteTextView.removeTextChangedListener(mEndViewWatch);
				refreshAutoCompleteTextView();
			} else if (bd.containsKey("routedirectly")
					&& bd.containsKey("startpoint")
					&& bd.containsKey("endpoint")) {
				mStartPoint = (QueryPoint) bd.getSerializable("startpoint");
				mEndPoint = (QueryPoint) bd.getSerializable("endpoint");
				mHandleDirectly = true;
				mStartCompleteTextView.removeTextChangedListener(mStartViewWatch);
				mEndCompleteTextView.removeTextChangedListener(mEndViewWatch);
				refreshAutoCompleteTextView();
			}
			else if (bd.containsKey("rotuePath")) {
				
				// Only the end point keeps its passed name. The start is labelled as my location,
				// and missing coordinates default to 0.
				bd.getString("startPointName");
				double startPointLat = bd.getDouble("startPointLat", 0);
				double startPointLng = bd.getDouble("startPointLng", 0);
				
				String endPointName = bd.getString("endPointName");
				double endPointLat = bd.getDouble("endPointLat", 0);
				double endPointLng = bd.getDouble("endPointLng", 0);
				
				mEndPoint = new QueryPoint();
				mEndPoint.mKeyword = endPointName;
				mEndPoint.mLat = endPointLat;
				mEndPoint.mLng = endPointLng;
				mEndPoint.mType = QueryPoint.QueryType.PARAM;
				
				mStartPoint = new QueryPoint();
				mStartPoint.mKeyword = "我的位置";
				mStartPoint.mLat =  startPointLat;
				mStartPoint.mLng = startPointLng;
				mStartPoint.mType = QueryPoint.QueryType.PARAM;
				
				mHandleDirectly = true;
				mStartCompleteTextView.removeTextChangedListener(mStartViewWatch);
				mEndCompleteTextView.removeTextChangedListener(mEndViewWatch);
				refreshAutoCompleteTextView();
			}
			else if (bd.containsKey("startpoint") && bd.containsKey("endpoint")) {
				mStartPoint = (QueryPoint) bd.getSerializable("startpoint");
				mEndPoint = (QueryPoint) bd.getSerializable("endpoint");
				mHandleDirectly = true;
				mStartCompleteTextView.removeTextChangedListener(mStartViewWatch);
				mEndCompleteTextView.removeTextChangedListener(mEndViewWatch);
				refreshAutoCompleteTextView();
			} else {
				// Extras without any recognised key give two empty points, the same as having no
				// extras.
				mStartPoint = new QueryPoint();
				mEndPoint = new QueryPoint();
			}
		} else {
			mStartPoint = new QueryPoint();
			mEndPoint = new QueryPoint();
		}
		if (mModeType == 1) {
			// 0-驾车, 1-公交 ,2-步行
			mBusBtn.setSelected(true);
			mCarBtn.setSelected(false);

		} else if (mModeType == 2) {
			mBusBtn.setSelected(false);
			mCarBtn.setSelected(false);
		} else if (mModeType == 0) {
			mBusBtn.setSelected(false);
			mCarBtn.setSelected(true);
		}
		
	}
	
	private void showSelectTypeDialog(String title, final int which) {
		AlertDialog.Builder builder = new AlertDialog.Builder(LineActivity.this);
		builder.setTitle(title);
		builder.setItems(SELECT_ACTION, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int num) {
				// num is the position in SELECT_ACTION, and which is the 1 or 2 given by the
				// caller.
				switch (num) {
				case 0:
					onMyLocationSelect(which);
					break;
				case 1:
					onMapSelect(which);
					break;
				default:
					break;
				}
			}
		});
		builder.create().show();
	}
	
	private void onMapSelect(int which) {
		// MapViewActivity gets the which value back with its result, so onActivityResult knows
		// which point to replace.
		Intent i = new Intent(LineActivity.this, MapViewActivity.class);
		Bundle bd = new Bundle();
		bd.putString("from", "routepage");
		bd.putInt("which", which);
		i.putExtras(bd);
		startActivityForResult(i, 10);

	}

	private void onMyLocationSelect(int idx) {
		QueryPoint point = null;
		// Only 1 and 2 pick a point. Other values leave point null.
		if (idx == 1) {
			point = mStartPoint;
		} else if (idx == 2) {
			point = mEndPoint;
		}
		// Copies both fields' text into the keywords first. The chosen point is then overwritten
		// with the current location, which is stored in E6 form and divided by 1E6 to give
		// degrees.
		resetQueryPoint();
		point.mKeyword = "我的位置";
		point.mLat = LBSApp.getApp().mMapData.mMyLocation.getLatitudeE6() / 1E6;
		point.mLng = LBSApp.getApp().mMapData.mMyLocation.getLongitudeE6() / 1E6;
		point.mType = QueryPoint.QueryType.MYLOCATION;
		refreshAutoCompleteTextView();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Matches on the result code 10. The request code is not checked, and the returned "which"
		// decides which point is replaced.
		switch (resultCode) {

		case 10:

			Bundle bd = data.getExtras();

			if (bd != null && bd.containsKey("which")
					&& bd.containsKey("point")) {
				int which = bd.getInt("which");
				QueryPoint point = (QueryPoint) bd.getSerializable("point");
				if (which == 1) {
					mStartPoint = point;
				} else if (which == 2) {
					mEndPoint = point;
				}
				refreshAutoCompleteTextView();
			}
			break;
		}
	}

	private void onExchange() {
		mStartCompleteTextView.removeTextChangedListener(mStartViewWatch);
		mEndCompleteTextView.removeTextChangedListener(mEndViewWatch);
		// Without direct handling, text typed into the fields is written into the points first, so
		// the swap carries the edits across.
		if(mHandleDirectly == false){
			resetQueryPoint();
		}
		QueryPoint tmp = mStartPoint;
		mStartPoint = mEndPoint;
		mEndPoint = tmp;
		// The lookup flags swap too, so each flag stays with its point: after the swap, a fixed
		// end point becomes a fixed start point.
		boolean needHandle = mNeedHandleEndPoint;
		mNeedHandleEndPoint = mNeedHandleStartPoint;
		mNeedHandleStartPoint = needHandle;
		
		refreshAutoCompleteTextView();
	}

	/**
	 * Both points must be non-null. A null or empty keyword shows an empty field.
	 */
	private void refreshAutoCompleteTextView() {
		if (!TextUtils.isEmpty(mStartPoint.mKeyword)) {
			mStartCompleteTextView.setText(mStartPoint.mKeyword);
		} else {
			mStartCompleteTextView.setText("");
		}
		if (!TextUtils.isEmpty(mEndPoint.mKeyword)) {
			mEndCompleteTextView.setText(mEndPoint.mKeyword);
		} else {
			mEndCompleteTextView.setText("");
		}
	}

	// 用输入框文字更新关键字，除“我的位置”和“地图上的点”外，需处理的点坐标置为无效
	private void resetQueryPoint() {
		mStartPoint.mKeyword = mStartCompleteTextView.getText().toString();
		// "地图上的点" is the map-pick label; together with "我的位置" it keeps its coordinates. A field
		// edited to "天安门" with lookup needed gets -1, -1 here.
		if (!mStartPoint.mKeyword.equalsIgnoreCase("我的位置")
				&& !mStartPoint.mKeyword.equalsIgnoreCase("地图上的点") && mNeedHandleStartPoint) {
			mStartPoint.mLat = -1;
			mStartPoint.mLng = -1;
		}

		mEndPoint.mKeyword = mEndCompleteTextView.getText().toString();
		if (!mEndPoint.mKeyword.equalsIgnoreCase("我的位置")
				&& !mEndPoint.mKeyword.equalsIgnoreCase("地图上的点") && mNeedHandleEndPoint) {
			mEndPoint.mLat = -1;
			mEndPoint.mLng = -1;
		}
	}

	// 隐藏软键盘
	public void hidenSoftPad() {
		new KeyWordUtil().hidenSoftPad(this);
	}

	public void setModeChange(int index) {
		// 0-驾车, 1-公交 ,2-步行
		switch (index) {
		case 0:
			mBusBtn.setSelected(false);
			mCarBtn.setSelected(true);
			break;
		case 1:
			mBusBtn.setSelected(true);
			mCarBtn.setSelected(false);
			break;
		case 2:
			mBusBtn.setSelected(false);
			mCarBtn.setSelected(false);
			break;
		}
	}
	
	/**
	 * Repairs or rejects the two special labels. "我的位置" with invalid coordinates is refilled from
	 * the current location. "地图上的点" with invalid coordinates fails with a toast. A failing start
	 * returns at once, so the end is only checked when the start passes.
	 */
	public boolean checkPoint(){
		boolean ret = true;
		if(mStartPoint != null && !TextUtils.isEmpty(mStartPoint.mKeyword)){
			if(mStartPoint.mKeyword.equalsIgnoreCase("我的位置") && mStartPoint.validate() == false){
				mStartPoint.mLat = LBSApp.getApp().mMapData.mMyLocation.getLatitudeE6() / 1E6;
				mStartPoint.mLng = LBSApp.getApp().mMapData.mMyLocation.getLongitudeE6() / 1E6;
				mStartPoint.mType = QueryPoint.QueryType.MYLOCATION;					
			}
			if(mStartPoint.mKeyword.equalsIgnoreCase("地图上的点") && mStartPoint.validate() == false){
				Toast.makeText(this, "输入有误，请从地图选择起点", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		if(mEndPoint != null && !TextUtils.isEmpty(mEndPoint.mKeyword)){
			if(mEndPoint.mKeyword.equalsIgnoreCase("我的位置") && mEndPoint.validate() == false){
				mEndPoint.mLat = LBSApp.getApp().mMapData.mMyLocation.getLatitudeE6() / 1E6;
				mEndPoint.mLng = LBSApp.getApp().mMapData.mMyLocation.getLongitudeE6() / 1E6;
				mEndPoint.mType = QueryPoint.QueryType.MYLOCATION;					
			}
			if(mEndPoint.mKeyword.equalsIgnoreCase("地图上的点") && mEndPoint.validate() == false){
				Toast.makeText(this, "输入有误，请从地图选择终点", Toast.LENGTH_SHORT).show();
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Needs mStartStr and mEndStr from checkInput, which onSearch runs first. If a field no longer
	 * matches its point's keyword (say "我的位置" was edited to "西单"), the point is cleared and marked
	 * for lookup, and direct handling is turned off.
	 */
	public void checkForPassedPoint(){
		if (!TextUtils.isEmpty(mStartPoint.mKeyword)
				&& !mStartStr.equalsIgnoreCase(mStartPoint.mKeyword)) {
			mStartPoint.clear();
			mHandleDirectly = false;
			mNeedHandleStartPoint = true;
		}
		if (!TextUtils.isEmpty(mEndPoint.mKeyword)
				&& !mEndStr.equalsIgnoreCase(mEndPoint.mKeyword)) {
			mEndPoint.clear();
			mHandleDirectly = false;
			mNeedHandleEndPoint = true;
		}

	}

	public void onSearch() {
		
		// Because || short-circuits, checkInput runs only when checkPoint passes.
		if((checkPoint() == false || checkInput() == false)){
			return;
		}
		checkForPassedPoint();

		// When both points already have coordinates, or need no lookup, the server is skipped.
		if (mStartPoint.mType == QueryPoint.QueryType.MAPSELECT
				|| mStartPoint.mType == QueryPoint.QueryType.MYLOCATION
				|| mNeedHandleStartPoint == false) {
			if (mEndPoint.mType == QueryPoint.QueryType.MAPSELECT
					|| mEndPoint.mType == QueryPoint.QueryType.MYLOCATION
					|| mNeedHandleEndPoint == false) {
				checkDistance();
				return;
			}
		}

		if (mHandleDirectly) {
			checkDistance();
			return;
		}
		// When the network check fails, nothing is started here.
		if(checkNetwork()){
			GetDataAsyncTask getDataAsyncTask = new GetDataAsyncTask();
			getDataAsyncTask.execute(new String[] { "start" });
		}
	}
	
	@Override
	public  void onClick(View v) {
		// The mode buttons set only mModeType and the selection. Walking (2) is only set from
		// showChangeModeDialog.
		switch (v.getId()) {
			case R.id.self_drive:
				mModeType = 0;
				setModeChange(mModeType);
				break;
	
			case R.id.public_transmit:
				mModeType = 1;
				setModeChange(mModeType);
				break;
	
			case R.id.plan_line:
				hidenSoftPad();
				onSearch();
				
				break;
		}
	}
	
	/**
	 * Toasts only the first problem found: empty start, then empty end, then equal text. Equal
	 * text is rejected unless both fields read "地图上的点". For example, two "我的位置" fields fail, while
	 * two map-pick labels pass on to checkPoint's coordinate checks.
	 */
	private boolean checkInput() {
		boolean ret = true;
		mStartStr = mStartCompleteTextView.getText().toString();
		mEndStr = mEndCompleteTextView.getText().toString();

		if (TextUtils.isEmpty(mStartStr)) {
			Toast.makeText(this, "起点不能为空", Toast.LENGTH_SHORT).show();
			ret = false;
		}
		else if (TextUtils.isEmpty(mEndStr)) {
			Toast.makeText(this, "终点不能为空", Toast.LENGTH_SHORT).show();
			ret = false;
		}
		else if ((mStartStr.equals(mEndStr) && !mStartStr.equalsIgnoreCase("地图上的点"))
				|| (mStartStr.equals(mEndStr) && mStartStr
						.equalsIgnoreCase("我的位置"))) {
			Toast.makeText(this, "起终点相同,请重新输入", Toast.LENGTH_SHORT).show();
			ret = false;
		}

		return ret;
	}
	
	/**
	 * Does not measure a distance. It saves each keyword typed by the user (not empty and not one
	 * of the two special labels) as a history Record, then opens the results.
	 */
	private void checkDistance() {
		if ((!TextUtils.isEmpty(mStartPoint.mKeyword))
				&& (!mStartPoint.mKeyword.equalsIgnoreCase("我的位置"))
				&& (!mStartPoint.mKeyword.equalsIgnoreCase("地图上的点"))) {
			Record record_start = new Record(mStartPoint.mKeyword);
			DbHelper.getInstance().save(record_start);
		}
		if (!TextUtils.isEmpty(mEndPoint.mKeyword)
				&& !mEndPoint.mKeyword.equalsIgnoreCase("我的位置")
				&& !mEndPoint.mKeyword.equalsIgnoreCase("地图上的点")) {
				Record record_end = new Record(mEndPoint.mKeyword);
				DbHelper.getInstance().save(record_end);
		}
		displaySolutionActivity();

	}
		
	private void displaySolutionActivity() {
		// Both points must pass validate(); a point still at -1, -1 after the lookup stops here
		// with a toast.
		if(!mStartPoint.validate()) {
			Toast.makeText(this, "未找到匹配的起点", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!mEndPoint.validate()) {
			Toast.makeText(this, "未找到匹配的终点", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(LineActivity.this, LineResultTabActivity.class);
		Bundle bd = new Bundle();
		bd.putSerializable("startpoint", mStartPoint);
		bd.putSerializable("endpoint", mEndPoint);
		// The mode goes under "modetype" here, while displaySolutionDetailActivity uses "mode" and
		// also sends "idx".
		bd.putInt("modetype", mModeType);
		i.putExtras(bd);
		startActivity(i);
	}
	
	/**
	 * Both buttons open the results. Confirming first switches to walking.
	 */
	public void showChangeModeDialog(int distance) {
		AlertDialog.Builder builder = new AlertDialog.Builder(LineActivity.this);
		builder.setMessage("距离为" + distance + "米,您是否选择步行？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				mModeType = 2;
				setModeChange(mModeType);
				dialog.dismiss();
				displaySolutionActivity();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();
				displaySolutionActivity();
			}
		});
		builder.create().show();
	}

	public void displaySolutionDetailActivity(int planIndex, int mode) {
		if(!mStartPoint.validate()) {
			Toast.makeText(this, "未找到匹配的起点", Toast.LENGTH_SHORT).show();
		}
		else if(!mEndPoint.validate()) {
			Toast.makeText(this, "未找到匹配的终点", Toast.LENGTH_SHORT).show();
		}
		else {
			Intent i = new Intent(LineActivity.this, LineResultTabActivity.class);
			Bundle bd = new Bundle();
			bd.putSerializable("startpoint", mStartPoint);
			bd.putSerializable("endpoint", mEndPoint);
			bd.putInt("mode", mode);
			bd.putInt("idx", planIndex); // plan id
			i.putExtras(bd);
			startActivity(i);
		}
	}
	
	private void handleStartPoint(List<POIEntity> points, 
			QueryPoint point, String title, Handler handler, int event){

		// When no lookup is needed, the next step's message is sent at once and the candidate list
		// is ignored.
		if(mNeedHandleStartPoint == false){
			Message omsg = handler.obtainMessage();
			omsg.what = event;
			omsg.sendToTarget();
		}
		else{
			handlePointsList(points, point, title, handler, event);
		}
	}
	
	private void handleEndPoint(List<POIEntity> points, 
			QueryPoint point, String title, Handler handler, int event){
		if(mNeedHandleEndPoint == false){
			Message omsg = handler.obtainMessage();
			omsg.what = event;
			omsg.sendToTarget();
		}
		else{
			handlePointsList(points, point, title, handler, event);
		}
	}
	
	private void handlePointsList(List<POIEntity> points, 
			QueryPoint point, String title, Handler handler, int event){
				
		// With no candidates the point is left unchanged, so validate() in displaySolutionActivity
		// decides what happens with it.
		if (points.size() == 0) {
			Message omsg = handler.obtainMessage();
			omsg.what = event;
			omsg.sendToTarget();
		}
		else if (points.size() == 1) {
			POIEntity item = points.get(0);
			setPointCoord(point, item);
			Message omsg = handler.obtainMessage();
			omsg.what = event;
			omsg.sendToTarget();
		}
		else if (points.size() > 1) {
			Message omsg = handler.obtainMessage();
			omsg.what = event;
			showPointSelectDialog(title, points, point, omsg);
		}
		else{
			Message omsg = handler.obtainMessage();
			omsg.what = event;
			omsg.sendToTarget();
		}
	}
	
	private void setPointCoord(QueryPoint point, POIEntity item)
	{
		point.mKeyword = item.name;
		// The POI's Y is used as latitude and X as longitude.
		point.mLat = item.getY();
		point.mLng = item.getX();
	}
	
	private void showPointSelectDialog(String title, final List<POIEntity> items, final QueryPoint queryPoint, final Message msg)
	{
	
		final Dialog mDialog = new Dialog(LineActivity.this);
	
		View viewList = getLayoutInflater().inflate(R.layout.maplayerlist, null);
		Button cancelBtn = (Button)viewList.findViewById(R.id.map_layer_cancel_btn);
		// The cancel button is hidden so the list can only be closed by choosing an item.
		cancelBtn.setVisibility(View.GONE);
		mDialog.setContentView(viewList);
		mDialog.setTitle(title);
	
		ListView lv = (ListView)viewList.findViewById(R.id.map_layer_list);
	
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		Map<String, String> map;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			map = new HashMap<String, String>();
			map.put("name", items.get(i).getName());
			// Each row shows the POI name and a distance text built from its X and Y.
			map.put("distance", ItemDetail.setDistanceStr(items.get(i).X,
					items.get(i).Y));
			data.add(map);
		}
		SimpleAdapter simpleAdataper = new SimpleAdapter(LineActivity.this, data,
				R.layout.addressselect_view_item, new String[] { "name",
						"distance" }, new int[] { R.id.addressselect_name,
						R.id.addressselect_distance });
		lv.setAdapter(simpleAdataper);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// arg2 is the clicked row, and rows follow the order of items, so items.get(arg2)
				// is the chosen POI.
				setPointCoord(queryPoint, items.get(arg2));
				mDialog.dismiss();
				msg.sendToTarget();
			}
		});
		mDialog.show();
	}
	
	
	/**
	 * 异步任务类，用于和后台交互,双坐标
	 */
	class GetDataAsyncTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancelling the dialog cancels the task. A cancelled AsyncTask does not run
			// onPostExecute, so no parsing or point handling follows.
			mProgressDialog = ProgressDialog.show(LineActivity.this, null,
					getString(R.string.loading), true, true,
					new DialogInterface.OnCancelListener() {
	
						public void onCancel(DialogInterface dialog) {
							if (!isCancelled()) {
								cancel(true);
							}
						}
	
					});
		}
	
		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread. The query is the route URL plus the parameters from
			// completeURL.
			return XMLFromServer.downloadXml(Constant.Query.queryrouteUrl, completeURL());
		}
	
		/*
		 * 用起终点输入和地理范围组成请求参数
		 */
		public String completeURL() {
			String para = "";
			try {
				// The three values are put into the string as they are, giving a string of the
				// form "from=X&to=Y&geoobj=Z".
				para=String.format("from=%1$s&to=%2$s&geoobj=%3$s", mStartStr,mEndStr,mGeoObj);				
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			return para;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			// A missing result or the "noconnection" marker ends the search with no message to the
			// user.
			if (result == null || result.equalsIgnoreCase("noconnection")) {
				return;
			} 
			// Fresh lists are made on each run, so candidates from an earlier search are never
			// reused.
			mStartPoints = new ArrayList<POIEntity>();
			mEndPoints = new ArrayList<POIEntity>();
			ParseEntity.parseJsonToPOIEntityImp(result, mHandler,mStartPoints,mEndPoints);
			
		}
	}
	

	/**
	 * 消息处理，处理后台返回的消息，并决策采用集中数据处理方式
	 */
	Handler mHandler = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {
	
			// Each step passes itself and the next step's number: 1 resolves the start and posts
			// 2, 2 resolves the end and posts 3, and 3 opens the results.
			switch (msg.what) {
				case 1:
					handleStartPoint(mStartPoints,mStartPoint,"请选择起点位置", this, 2);
					break;
				case 2:
					handleEndPoint(mEndPoints,mEndPoint,"请选择终点位置", this, 3);
					break;
				case 3:
					checkDistance();
					break;
			}
		}
	};
	

	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.line;
	}
	
	@Override
	public void saveBundle() {
		// 从栈中取得对象

		Pair<Class<?>, Bundle> pair = null;
		// Looks only at the top entry. It is popped, and then either updated and pushed back or
		// pushed back under a new entry.
		if (LBSApp.getApp().getStackSize() > 0) {

			pair = LBSApp.getApp().pop();
		}

		if (pair != null) {

			if (pair.first.equals(SearchTabActivity.class)) {
				// The existing entry keeps the points as they are, while a new entry first copies
				// the field text into the keywords. Extras are copied only when present.
				if (getIntent().getExtras() != null) {
					// putAll runs before the explicit puts, so a launch extra named "startpoint",
					// "endpoint" or "mode" is replaced by the current values.
					pair.second.putAll(getIntent().getExtras());
				}
				pair.second.putInt("currentTab", 1);
				pair.second.putSerializable("startpoint", mStartPoint);
				pair.second.putSerializable("endpoint", mEndPoint);
				pair.second.putInt("mode", mModeType);
				LBSApp.getApp().push(pair);
			} else {
				LBSApp.getApp().push(pair);

				// Pushed above the popped entry, so the search tab entry is the next one taken
				// from the stack.
				pair = new Pair<Class<?>, Bundle>(SearchTabActivity.class,
						new Bundle());

				if (getIntent().getExtras() != null) {
					pair.second.putAll(getIntent().getExtras());
				}
				pair.second.putInt("currentTab", 1);
				mStartPoint.mKeyword = mStartCompleteTextView.getEditableText()
						.toString();
				mEndPoint.mKeyword = mEndCompleteTextView.getEditableText()
						.toString();
				pair.second.putSerializable("startpoint", mStartPoint);
				pair.second.putSerializable("endpoint", mEndPoint);
				pair.second.putInt("mode", mModeType);

				LBSApp.getApp().push(pair);
			}
		} else {

			// With an empty stack, a new search tab entry is built the same way as in the branch
			// above.
			pair = new Pair<Class<?>, Bundle>(SearchTabActivity.class,
					new Bundle());

			if (getIntent().getExtras() != null) {
				pair.second.putAll(getIntent().getExtras());
			}

			pair.second.putInt("currentTab", 1);
			mStartPoint.mKeyword = mStartCompleteTextView.getEditableText()
					.toString();
			mEndPoint.mKeyword = mEndCompleteTextView.getEditableText()
					.toString();
			pair.second.putSerializable("startpoint", mStartPoint);
			pair.second.putSerializable("endpoint", mEndPoint);
			pair.second.putInt("mode", mModeType);

			LBSApp.getApp().push(pair);
		}
	}

}
