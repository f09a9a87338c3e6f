/*
 * Lets the user pick a city from a fixed list and returns its name and code to the calling screen.
 * initData shows the current city from the "cityname" extra, refills the shared static lists
 * through setCityList and shows the names in the list. A tap sends back the name and code at that
 * position with RESULT_OK and closes the screen.
 */
package com.autonavi.localsearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChooseCityActivity extends BaseActivity {

    TextView mCurrentCity;
    ListView mListView;
    /*
     * 热门城市列表
     */
    public static List<String> mCityName = new ArrayList<String>();
    /**
     * Parallel to mCityName: the code at index i belongs to the name at index i, so both lists
     * must keep the same length and order.
     */
    public static List<String> mCityCode = new ArrayList<String>();

    @Override
    public void onBackPressed() {
        // Finishing without setResult returns RESULT_CANCELED to the caller.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.city_list;
    }

    @Override
    protected void initComponent() {
        mListView = (ListView) findViewById(R.id.city_lv);
        mCurrentCity = (TextView) findViewById(R.id.current_city_tv);
    }

    @Override
    protected void initData() {

        Bundle bd = getIntent().getExtras();

        if (bd != null) {
            mCurrentCity.setText(bd.getString("cityname"));
        }

        setCityList();

        // The adapter shows mCityName itself, so the list order is the order setCityList adds
        // names in.
        mListView.setAdapter(new ArrayAdapter<String>(this,
                R.layout.city_item_adapter, mCityName));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                openItemHotActivity(arg2);
            }
        });
    }

    /**
     * 设置热门城市，含编码
     */
    public static void setCityList() {
        // Each list is cleared before it is refilled, so repeated calls keep fifteen entries in
        // each rather than adding duplicates.
        mCityName.clear();
        mCityName.add("北京");
        mCityName.add("上海");
        mCityName.add("深圳");
        mCityName.add("广州");
        mCityName.add("天津");
        mCityName.add("武汉");
        mCityName.add("南京");
        mCityName.add("沈阳");
        mCityName.add("西安");
        mCityName.add("成都");
        mCityName.add("杭州");
        mCityName.add("青岛");
        mCityName.add("大连");
        mCityName.add("宁波");
        mCityName.add("重庆");
        mCityCode.clear();
        mCityCode.add("010");
        mCityCode.add("021");
        mCityCode.add("0755");
        mCityCode.add("020");
        mCityCode.add("022");
        mCityCode.add("027");
        mCityCode.add("025");
        mCityCode.add("024");
        mCityCode.add("029");
        mCityCode.add("028");
        mCityCode.add("0571");
        mCityCode.add("0532");
        mCityCode.add("0411");
        mCityCode.add("0574");
        mCityCode.add("023");
    }

    /**
     * 返回所选城市的名称和编码
     */
    public void openItemHotActivity(int type) {

        Intent i = new Intent();
        Bundle b = new Bundle();
        // type is the tapped position; position 2, for example, returns "深圳" with code "0755".
        b.putString("citycode", mCityCode.get(type));
        b.putString("cityname", mCityName.get(type));
        i.putExtras(b);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Nothing is pushed for this screen.
     */
    @Override
    public void saveBundle() {

    }
}
