/*
 * Runs the route lookup as a chain of messages on this handler. Message 1 settles the start point,
 * message 2 the end point, and message 3 opens the route page. Each step sends the next message
 * only once its point is set. The parser fills the public candidate lists before message 1 is
 * sent. The two QueryPoints are created anew on each message 1. The negative codes only show a
 * toast.
 */
package com.autonavi.localsearch.map;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.SearchActivity;
import com.autonavi.localsearch.SearchTabActivity;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.search.net.POIEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索页的路线查询（querytype 4）：ParseEntity.parseJsonToPOIEntity 填入起终点候选后发 1，
 * 失败发 -1，无网络发 -2。先定起点再定终点（多个候选时弹框选择），
 * 然后打开路线页（SearchTabActivity 第1页，routedirectly）。
 */
public class RoutePointsHandler extends Handler {

    /**
     * These lists are filled from outside before message 1 and read again when message 2 is
     * handled, so they must stay unchanged until the chain ends.
     */
    public List<POIEntity> mStartPoints = new ArrayList<POIEntity>();
    public List<POIEntity> mEndPoints = new ArrayList<POIEntity>();

    private SearchActivity mActivity;
    /**
     * Replaced on every message 1, filled by steps 1 and 2, and read only by openRoutePage.
     */
    private QueryPoint mStartPoint;
    private QueryPoint mEndPoint;

    public RoutePointsHandler(SearchActivity activity) {
        mActivity = activity;
    }

    /**
     * Before a new search: drops the candidates and any step still pending from the last one.
     */
    public void reset() {
        mStartPoints.clear();
        mEndPoints.clear();
        // Only messages 2 and 3 already in the queue are removed. A message obtained for an open
        // selection dialog is not queued until the user taps a row, so removeMessages does not
        // reach it.
        removeMessages(2);
        removeMessages(3);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                mStartPoint = new QueryPoint();
                mEndPoint = new QueryPoint();
                // Without a start candidate the route starts at my location, as on the route page.
                if (mStartPoints.size() == 0) {
                    mStartPoint.mKeyword = "我的位置";
                    // The E6 values are integer millionths of a degree; for example 39904200 / 1E6
                    // gives 39.9042.
                    mStartPoint.mLat = LBSApp.mMapData.mMyLocation.getLatitudeE6() / 1E6;
                    mStartPoint.mLng = LBSApp.mMapData.mMyLocation.getLongitudeE6() / 1E6;
                    mStartPoint.mType = QueryPoint.QueryType.MYLOCATION;
                    // Message 2 is sent rather than called directly, so step 2 runs later in the
                    // queue, the same way as on the candidate path.
                    sendEmptyMessage(2);
                } else {
                    handlePointsList(mStartPoints, mStartPoint, "请选择起点位置", 2);
                }
                break;
            case 2:
                if (mEndPoints.size() == 0) {
                    // The chain ends here without message 3, so the route page is not opened.
                    Toast.makeText(mActivity, "未找到匹配的终点", Toast.LENGTH_SHORT).show();
                } else {
                    handlePointsList(mEndPoints, mEndPoint, "请选择终点位置", 3);
                }
                break;
            case 3:
                openRoutePage();
                break;
            case -1:
                Toast.makeText(mActivity, "获取数据失败，请重试", Toast.LENGTH_SHORT).show();
                break;
            case -2:
                Toast.makeText(mActivity, mActivity.getString(R.string.network_error),
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * One candidate is taken at once; with several, the chain goes on when the user taps one.
     */
    private void handlePointsList(List<POIEntity> points, QueryPoint point, String title, int event) {
        // The next step's message is obtained now. It is sent immediately for a single candidate,
        // or later by the dialog, which therefore knows which step follows.
        Message omsg = obtainMessage(event);
        // A list of exactly one candidate is taken without asking. An empty list never reaches
        // this point, because both callers check the size first.
        if (points.size() == 1) {
            setPointCoord(point, points.get(0));
            omsg.sendToTarget();
        } else {
            showPointSelectDialog(title, points, point, omsg);
        }
    }

    private void setPointCoord(QueryPoint point, POIEntity item) {
        point.mKeyword = item.name;
        // getY becomes the latitude and getX the longitude.
        point.mLat = item.getY();
        point.mLng = item.getX();
        // PARAM marks a point taken from a candidate, as opposed to MYLOCATION in the no-start
        // case.
        point.mType = QueryPoint.QueryType.PARAM;
    }

    private void showPointSelectDialog(String title, final List<POIEntity> items,
            final QueryPoint queryPoint, final Message msg) {
        final Dialog dialog = new Dialog(mActivity);
        View viewList = mActivity.getLayoutInflater().inflate(R.layout.maplayerlist, null);
        Button cancelBtn = (Button) viewList.findViewById(R.id.map_layer_cancel_btn);
        // With Cancel hidden, the dialog can be left only by choosing a row or by cancelling the
        // dialog; cancelling sends no message, so the chain stops.
        cancelBtn.setVisibility(View.GONE);
        dialog.setContentView(viewList);
        dialog.setTitle(title);

        ListView lv = (ListView) viewList.findViewById(R.id.map_layer_list);
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for (POIEntity item : items) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", item.getName());
            // Each row shows the name and a distance string that ItemDetail computes from the
            // candidate's X and Y.
            map.put("distance", ItemDetail.setDistanceStr(item.X, item.Y));
            data.add(map);
        }
        lv.setAdapter(new SimpleAdapter(mActivity, data, R.layout.addressselect_view_item,
                new String[] { "name", "distance" },
                new int[] { R.id.addressselect_name, R.id.addressselect_distance }));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The point is filled before the message is sent, so the next step sees the user's
                // choice.
                setPointCoord(queryPoint, items.get(position));
                dialog.dismiss();
                msg.sendToTarget();
            }
        });
        dialog.show();
    }

    /**
     * The route page takes both points as settled (LineActivity.initData, routedirectly).
     */
    private void openRoutePage() {
        Intent intent = new Intent(mActivity, SearchTabActivity.class);
        Bundle bd = new Bundle();
        // Tab index 1 of SearchTabActivity.
        bd.putInt("currentTab", 1);
        bd.putBoolean("routedirectly", true);
        bd.putSerializable("startpoint", mStartPoint);
        bd.putSerializable("endpoint", mEndPoint);
        intent.putExtras(bd);
        mActivity.startActivity(intent);
    }
}
