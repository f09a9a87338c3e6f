/*
 * Feeds an AutoCompleteTextView with suggestions. On each text change it first shows matching
 * local records from DbHelper, then queries a server on a new thread. The server reply goes to the
 * caller's Handler when one is given; otherwise mDefaultHandler merges it behind the local
 * records. The database value picks the record query. mFinishPrompt, set when the user picks an
 * item, makes the default handler drop late replies, and setPromptState(false) skips suggestions
 * for the next text change only.
 */
package com.autonavi.localsearch;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.autonavi.localsearch.model.DbHelper;
import com.autonavi.search.net.XMLFromServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TextWatchWidget implements TextWatcher
{
    private BaseActivity mContext;
    private AutoCompleteTextView mTextView;
    private Handler mHandler;
    /**
     * Merge buffer keyed by display order: history rows sit at keys 0 to n-1 and server rows at n
     * + i. It is emptied after each merge.
     */
    private HashMap<Integer, String> mHashMap = new HashMap<Integer, String>();
    /**
     * 1, 2 or 3 selects the DbHelper query; any other value gives no local records.
     */
    private int database;
    private String mUrl;
    private String mQuery;
    /**
     * True after an item pick; it becomes false again on a click or a text change.
     */
    private boolean mFinishPrompt = false;
    /**
     * One-shot switch: false suppresses one afterTextChanged call, which sets it back to true.
     */
    private boolean mNeedPopup = true;
    private boolean mNeedHistoryPopup = true;

    /**
     * Local records from the latest change; the default handler puts them ahead of the server
     * results.
     */
    private String[] mHistoryItem;

    public TextWatchWidget(BaseActivity context, AutoCompleteTextView textview, Handler handler, String url, String query,
            int data)
    {
        mContext = context;
        mTextView = textview;
        mHandler = handler;
        database = data;
        mUrl = url;
        mQuery = query;
        // Tapping the box shows stored records before any typing.
        mTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mNeedHistoryPopup)
                    showHistoryPrompt(mTextView);
                mFinishPrompt = false;
            }
        });
        mTextView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                mFinishPrompt = true;
            }
        });
    }

    public void setPromptState(boolean needpop)
    {
        mNeedPopup = needpop;
    }

    private void showHistoryPrompt(AutoCompleteTextView teview)
    {
        String input = teview.getText().toString();
        List<String> resultList = new ArrayList<String>();
        // With database 1 the records are not filtered by the input; with 2 and 3 they are.
        if (database == 1)
            resultList = DbHelper.getInstance().findQuanRecords();
        else if (database == 2)
            resultList = DbHelper.getInstance().findBusRecords(input);
        else if (database == 3)
            resultList = DbHelper.getInstance().findStationRecords(input);
        // With no records nothing is shown, and the previous adapter stays in place.
        if (resultList != null && resultList.size() > 0)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.simpletextwidget, resultList);
            teview.setAdapter(adapter);
            if (resultList.size() > 0)
            {
                teview.showDropDown();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        mFinishPrompt = false;
        // The change that follows setPromptState(false) shows no suggestions; the next change
        // does.
        if (!mNeedPopup)
        {
            mNeedPopup = true;
            return;
        } else
        {
            // 本地
            List<String> resultList = new ArrayList<String>();
            if (database == 1)
                resultList = DbHelper.getInstance().findRecords(s.toString());
            else if (database == 2)
                resultList = DbHelper.getInstance().findBusRecords(s.toString());
            else if (database == 3)
                resultList = DbHelper.getInstance().findStationRecords(s.toString());
            // Kept for mDefaultHandler, which merges these records ahead of the server's.
            mHistoryItem = resultList.toArray(new String[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.simpletextwidget, mHistoryItem);
            mTextView.setAdapter(adapter);
            // 网络
            final String keyword = s.toString();
            // Each text change starts its own thread for the server query.
            new Thread()
            {
                public void run()
                {
                    Message msg;
                    // The query is mQuery with the raw keyword appended, plus the context's geoobj
                    // value.
                    String qry = mQuery + keyword;
                    qry += "&geoobj=" + mContext.mGeoObj;
                    String ss = XMLFromServer.downloadXml(mUrl, qry);
                    if (mHandler != null)
                        msg = mHandler.obtainMessage();
                    else
                        msg = mDefaultHandler.obtainMessage();
                    // An empty reply sends no message.
                    if (msg != null && !TextUtils.isEmpty(ss))
                    {
                        msg.what = 0;
                        msg.obj = ss;
                        msg.sendToTarget();
                    }
                };
            }.start();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    /**
     * Created without a Looper, so it binds to the looper of the thread that constructs the
     * widget; handleMessage sets adapters, so the widget must be built on the UI thread.
     */
    private Handler mDefaultHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                try
                {
                    // A reply that arrives after an item pick is dropped.
                    if (mFinishPrompt)
                        return;
                    String jstring = (String) msg.obj;
                    if (!TextUtils.isEmpty(jstring))
                    {
                        JSONObject jobj = new JSONObject(jstring);
                        String[] stringFromServer = null;
                        // "str" holds comma-separated suggestions; an empty string leaves
                        // stringFromServer null.
                        if (jobj.has("str"))
                        {
                            String ss = jobj.getString("str");
                            if (ss.length() > 0)
                                stringFromServer = ss.split(",");
                        }
                        // History rows are keyed by their index, and values already in the map are
                        // skipped.
                        if (mHistoryItem != null && mHistoryItem.length > 0 && mHistoryItem[0].length() > 0)
                        {
                            for (int i = 0; i < mHistoryItem.length; i++)
                            {
                                if (mHashMap.containsValue(mHistoryItem[i]))
                                    continue;
                                mHashMap.put(i, mHistoryItem[i]);
                            }
                        }
                        if (stringFromServer != null && stringFromServer.length > 0)
                        {
                            int count = stringFromServer.length;
                            int historyCount = mHistoryItem.length;
                            for (int i = 0; i < count; i++)
                            {
                                // Entries equal to "null" and duplicates are skipped. For history
                                // [a, b] and server "b,c", c gets key 2 + 1 = 3, giving {0:a, 1:b,
                                // 3:c}.
                                if (stringFromServer[i].equalsIgnoreCase("null")
                                        || mHashMap.containsValue(stringFromServer[i]))
                                {
                                    continue;
                                }
                                mHashMap.put(historyCount + i, stringFromServer[i]);
                            }
                        }
                        if (mHashMap.size() > 0)
                        {
                            // 按键排序：历史记录在前，服务器提示在后
                            Object[] key = mHashMap.keySet().toArray();
                            // The sorted keys 0, 1, 3 give the list [a, b, c], with history first.
                            Arrays.sort(key);
                            int length = key.length;
                            String[] a = new String[length];
                            for (int i = 0; i < length; i++)
                            {
                                String ss = mHashMap.get(key[i]);
                                a[i] = ss;
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                                    R.layout.simpletextwidget, a);
                            if (mTextView != null)
                            {
                                mTextView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                            // Cleared after display so the next reply starts fresh; history rows
                            // are added again from mHistoryItem.
                            mHashMap.clear();
                        }
                    }
                } catch (Exception e)
                {
                    // Malformed JSON or any other exception is printed, and the current adapter
                    // stays.
                    e.printStackTrace();
                }
            }
        }
    };

}
