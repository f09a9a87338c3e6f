/*
 * Shows each route plan held in LBSApp.mRoutes as one row of a ListView, inside a tab of
 * LineResultTabActivity. The parent calls fillContext when a route query returns routes, and
 * clearContext when it returns none. fillContext splits each route overview into a solution line
 * and a distance line, then refills mSegments in place behind a single adapter. Tapping a row
 * opens LinesDetailActivity with that row's index and mode. saveBundle writes the parent's query
 * state onto the LBSApp stack, so the tab page can be rebuilt later without querying again.
 */
package com.autonavi.localsearch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.autonavi.localsearch.adapter.LineResultBusAdapter;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.SimpleLineSegment;
import com.mapabc.mapapi.Route;

import java.util.ArrayList;

public class LineBusResultActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tab index received from the parent in fillContext; it is only read back when saveBundle
     * stores "currentTab".
     */
    private int mCurrentTab = 0;
    private ListView mSolutionView;
    /**
     * Backing list shared with mAdapter; it is cleared and refilled in place, so
     * notifyDataSetChanged is enough for the adapter to see new rows.
     */
    private ArrayList<SimpleLineSegment> mSegments = new ArrayList<SimpleLineSegment>();
	private LineResultBusAdapter mAdapter;
    private String mStartKeyWord,mEndKeyWord;
    private int mMode;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * fillContext uses mSolutionView when it first creates the adapter, so this must run before
	 * the first fillContext call.
	 */
	public void initComponent() {
		mSolutionView = (ListView)findViewById(R.id.listview_lv);
		mSolutionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				displaySolutionDetailActivity(position, mMode);
			}
		});
	}

	protected void initData() {
		return;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			return;
		}
	}

	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.line_result_bus;
	}
	
	/**
	 * Keeps the keywords so displaySolutionDetailActivity can pass them on to the detail screen.
	 */
	public void setData(int mode,String startKey,String endKey){
		mMode = mode;
		mStartKeyWord = startKey;
		mEndKeyWord = endKey;
	}
	
	/**
	 * Both members are null-checked because this can run before any fillContext has created the
	 * adapter.
	 */
	public void clearContext(){
		if(mSegments != null)
			mSegments.clear();
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	public void fillContext(int mode,String startKey,String endKey,int currenttab){
		setData(mode,startKey,endKey);		
		ArrayList<Route> routes = new ArrayList<Route>();
		// When mRoutes is empty the current rows stay as they are, but mCurrentTab is still
		// updated below.
		if (LBSApp.getApp().mRoutes.size() > 0)
		{
			int count = LBSApp.getApp().mRoutes.size();
			mSegments.clear();
			for (int ii = 0; ii < count; ii++)
			{
				SimpleLineSegment sl = new SimpleLineSegment();
				// Label is a fixed prefix plus a 1-based index, so the third route gets suffix 3.
				sl.mId = "方案"+(ii+1);
				Route route = LBSApp.getApp().mRoutes.get(ii);
				String tmp = route.getOverview();
				// For example, overview "A\nB" gives solution "A" and distance "B"; "A" alone, or
				// "A\nB\nC", becomes the whole solution with an empty distance.
				String[] bd = tmp.split("\n");
				if(bd.length == 2){
					sl.mSolution = bd[0];
					sl.mDistance = bd[1];
				}else {
					sl.mSolution = tmp;
					sl.mDistance = "";
				}
				mSegments.add(sl);
			}	
			// The adapter is created once and bound to the list; later calls only notify it,
			// because it already wraps mSegments.
			if(mAdapter == null){
				mAdapter = new LineResultBusAdapter(this,mSegments);
				mSolutionView.setAdapter(mAdapter);
			}else {
				mAdapter.notifyDataSetChanged();
			}	
		}
		mCurrentTab = currenttab;
	}
	
	/**
	 * idx is the list position, which equals the route's index in mRoutes because rows are built
	 * in that order. getParent() must be non-null, so this only works while the activity is hosted
	 * as a tab.
	 */
	public void displaySolutionDetailActivity(int idx,int mode) {
		Intent i = new Intent(this, LinesDetailActivity.class);
		Bundle bd = new Bundle();
		bd.putSerializable("startkeyword", mStartKeyWord);
		bd.putSerializable("endkeyword", mEndKeyWord);
		// The end point is read from the parent's launch extras, not from a field of this class.
		bd.putSerializable("endpoint", this.getParent().getIntent().getExtras().getSerializable("endpoint"));
		bd.putInt("mode", mode);
		bd.putInt("idx", idx);
		i.putExtras(bd);
        startActivity(i);
	}
	
		
	/**
	 * Ensures the top of the LBSApp stack is a LineResultTabActivity entry carrying start and end
	 * points, mode type, mode and current tab, with mNeedAccessWork false so restoring it reuses
	 * the stored routes instead of querying again.
	 */
	public void saveBundle(){
		 Pair<Class<?>,Bundle> pair = null;
         // Only the top entry is examined, and it is popped only when the stack is non-empty.
         if(LBSApp.getApp().getStackSize() > 0){
              pair = LBSApp.getApp().pop();
         }
         if(pair != null){
			if (pair.first.equals(LineResultTabActivity.class)) // 若栈顶已是该页面
			{
				LineResultTabActivity pr = (LineResultTabActivity) this
				.getParent();
				Bundle tmp =new Bundle();
				tmp.putSerializable("startpoint", pr.mStartPoint);
				tmp.putSerializable("endpoint", pr.mEndPoint);
				tmp.putInt("modetype", pr.mModeType);
				if (tmp != null)
					pair.second.putAll(tmp);
				// Written after putAll, so these values replace any older mode, flag or tab left
				// in the popped entry.
				pair.second.putInt("mode", mMode);
                pair.second.putBoolean("mNeedAccessWork", false);
                pair.second.putInt("currentTab", mCurrentTab);
				LBSApp.getApp().push(pair);
			} else {// 若栈顶不是该页面
				// The popped entry is pushed back first, so it stays beneath the new
				// LineResultTabActivity entry.
				LBSApp.getApp().push(pair);
				Class<?> cls = LineResultTabActivity.class;
				Bundle bd = new Bundle();
				Pair<Class<?>, Bundle> tmppair = new Pair<Class<?>, Bundle>(
						cls, bd);
				LineResultTabActivity pr = (LineResultTabActivity) this
				.getParent();
				Bundle tmp =new Bundle();
				tmp.putSerializable("startpoint", pr.mStartPoint);
				tmp.putSerializable("endpoint", pr.mEndPoint);
				tmp.putInt("modetype", pr.mModeType);
				if (tmp != null)
					tmppair.second.putAll(tmp);
				tmppair.second.putInt("mode", mMode);
                tmppair.second.putBoolean("mNeedAccessWork", false);
                tmppair.second.putInt("currentTab", mCurrentTab);
				LBSApp.getApp().push(tmppair);
			}
		}else{
			// Empty stack: the new entry becomes the only one.
			Class<?> cls = LineResultTabActivity.class;
			Bundle bd = new Bundle();
			Pair<Class<?>, Bundle> tmppair = new Pair<Class<?>, Bundle>(
					cls, bd);
			LineResultTabActivity pr = (LineResultTabActivity) this
			.getParent();
			Bundle tmp =new Bundle();
			tmp.putSerializable("startpoint", pr.mStartPoint);
			tmp.putSerializable("endpoint", pr.mEndPoint);
			tmp.putInt("modetype", pr.mModeType);
			if (tmp != null)
				tmppair.second.putAll(tmp);
			tmppair.second.putInt("mode", mMode);
            tmppair.second.putBoolean("mNeedAccessWork", false);
            tmppair.second.putInt("currentTab", mCurrentTab);
			LBSApp.getApp().push(tmppair);
		}
	}

}
