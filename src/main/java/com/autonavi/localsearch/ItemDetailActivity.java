/*
 * Shows and edits one user item: its title, address, tags, photo gallery and four mutually
 * exclusive marks (fav, good, common, bad) with their counts. setItemDetail fills every view from
 * an ItemDetail taken from the launching intent, which GetDataAsynTask may then refresh from the
 * server. User edits only change local state: new local photo paths go into mReadyBitmapsDir, new
 * tags into mReadyTags, and a mark change sets mFlagUpdate while adjusting counts in mThisItem.
 * updateItem runs from the add button or on back, and sends all pending changes in one multipart
 * request through UpdateItemAsynTask, which clears the pending lists only when the server answers
 * with code 0.
 */
package com.autonavi.localsearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.cache.HttpResultCache;
import com.autonavi.localsearch.listitemadapter.GalleryImageAdapter;
import com.autonavi.localsearch.map.Constant;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.ImageInfo;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.widget.AsyncImageUploader;
import com.autonavi.localsearch.widget.AutoFitTextViewGroup;
import com.autonavi.localsearch.widget.AutoMarqueeTextView;
import com.autonavi.localsearch.widget.FlingGallery;
import com.autonavi.localsearch.widget.ImageCapture;
import com.autonavi.localsearch.widget.OnGalleryChangeListener;
import com.autonavi.search.log.FormFile;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseItemEntity;
import com.autonavi.search.net.XMLFromServer;
import com.autonavi.search.util.CharacterFilter;
import com.autonavi.search.util.TaskStack;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * initData relies on initComponent having run first, because setItemDetail writes into the views
 * and the gallery created there.
 */
public class ItemDetailActivity extends BaseActivity implements View.OnClickListener{
	// Layout views
	private ImageView mReturnHomeiv;
	private Button mAddNewItembtn;
	private TextView mBadCounttv;
	private TextView mCommonCounttv;
	private TextView mGoodCounttv;
	private TextView mFavCounttv;
	private TextView mItemTitle;

	private ImageButton mHeartBtn;
	private ImageButton mThumpUpBtn;
	private ImageButton mThumpDownBtn;
	private ImageButton mThumpBtn;
	
	private AutoMarqueeTextView mPOIAdress;
	private AutoMarqueeTextView mPOIName;
	
    AutoFitTextViewGroup mTagsLinearView;
    
    private GalleryImageAdapter mAdapter;
    private FlingGallery mGallery;
    RelativeLayout mGalleryLayout;
    RelativeLayout mItem_detail_poi;
    
    ImageCapture mImageCapture;
    
    private EditText mInputTag;
    private Button mAddtagBtn;
    
    private ImageButton mToMapBtn;
    
    private TextView mGalleryText;
    
    public POIEntity mPoiEntity;

    public GestureDetector mGestureDetctor;

	private ImageView mArrow;

	
	private ProgressDialog mProgressDialog;

	private Context mContext;

	private TaskStack mTask;
    // Data
    private List<String> mImageURLs;
    boolean mFlagCanNotComment = false;
    /**
     * Set by any mark change, by deleting a picture and by adding or replacing one; cleared when
     * an upload starts. After a failed upload it is set again, so the next back press or add tap
     * retries.
     */
    private boolean mFlagUpdate = false;
    /**
     * The user's current mark: "fav", "good", "common" or "bad" once set, otherwise the item's
     * mUserState or empty. setCommontCountNum decrements from it, and CompleteItemDetailURL sends
     * it as the comment.
     */
    private String mUserComment = "";
    private Bitmap mBitmap;
    private byte[] mContent;
    /**用来标识图片位置和图片URL
     */
    private List<ImageInfo> mImageInfos = new ArrayList<ImageInfo>();
    /**
     * Every local image path added on this screen, newest first; it is only ever appended to here.
     */
    private List<String> mUserUpdateBitmapsDIR = new ArrayList<String>();//the local dir of the user load image;//用作加入的图片 
    /**
     * Local image paths still waiting to be uploaded. A path is removed when its gallery image is
     * deleted or replaced, and the whole list is cleared after a successful upload.
     */
    private List<String> mReadyBitmapsDir = new ArrayList<String>();//the local dir of the user load image;//用作加入的图片 
    
    /**
     * Tags added on this screen, newest first. They are passed to AutoFitTextViewGroup together
     * with mThisItem.mTags, and refresh is called after each add.
     */
    private List<String> mNewTags = new ArrayList<String>();//新加的标签
    /**
     * Tags still to be sent; they are joined into the tags parameter and cleared after a
     * successful upload.
     */
    private List<String> mReadyTags = new ArrayList<String>();//用作加入的标签
    
    /**
     * -1 means the next chosen picture becomes a new gallery entry; any other value is the gallery
     * index whose entry the picture replaces. onActivityResult sets it back to -1 on every way
     * out.
     */
    private int mNeedDelete = -1;
    /**
     * Index of the gallery entry now shown, kept current by the gallery change listener and read
     * by the tap handler and by the delete/change dialog.
     */
    private int mCurrentPos=0;
    // Extras
    public ItemDetail mThisItem;


	/**
	 * With pending images, tags or a mark change, the upload task is started first and then the
	 * screen goes back; with nothing pending it goes back directly. Both branches skip doBack if
	 * the activity is already finishing.
	 */
	@Override
	public void onBackPressed(){
		
		if ( mReadyBitmapsDir.size() == 0
				&& mReadyTags.size() == 0 && !mFlagUpdate) {
			if (!isFinishing()) {
				doBack();
			}
		} else {

			updateItem();
			if (!isFinishing()) {
				doBack();
			}
		}
	}

	
	/**
	 * Dialog id for the choice offered when a picture added on this screen (type 1) is tapped;
	 * list item 0 deletes it and 1 replaces it.
	 */
	public static final int DELET_OR_CHANGE_IMAGE=0;
	public static final CharSequence[] delete_or_change = {"删除图片","更改图片"};
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		switch(id){
		case DELET_OR_CHANGE_IMAGE:
			AlertDialog.Builder builder_csd = new AlertDialog.Builder(this);
			builder_csd.setTitle("选项");
			builder_csd.setItems(delete_or_change, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int item) {
					if(item == 0){
						//如果是0，则代表删除，否则就是修改
						mFlagUpdate = true;

						
						// remove(mCurrentPos) returns the removed ImageInfo, so its path also
						// leaves the upload queue. Example: gallery [local A, server B, plus] at
						// position 0 becomes [B, plus], and A is no longer uploaded.
						mReadyBitmapsDir.remove(mImageInfos.remove(mCurrentPos).mImageUrl);
						// A new adapter is built over the same list so the gallery redraws with
						// the shortened entries.
						mAdapter = new GalleryImageAdapter(ItemDetailActivity.this, mImageInfos);
						mGallery.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
					}
					else if(item == 1){
						//记下要替换的位置，再重新选图
						mNeedDelete = mCurrentPos;
						// The picked picture arrives in onActivityResult, which sees mNeedDelete
						// set and overwrites this entry instead of inserting a new one.
						captureImage();
					}
				}
			});
			
			AlertDialog csdlg = builder_csd.create();
			dialog = csdlg;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}


    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.item_detail;
    }

    /**
     * Finds the views and wires listeners; the FlingGallery is created in code and added to
     * gallery_rl rather than inflated.
     */
    @Override
    protected void initComponent() {
    	mContext = this;
    	mReturnHomeiv = (ImageView) findViewById(R.id.item_detail_home_return_bt);
    	mAddNewItembtn = (Button) findViewById(R.id.item_detail_addnewitem_all);
    	
    	mReturnHomeiv.setOnClickListener(this);
    	mAddNewItembtn.setOnClickListener(this);
    	
		mBadCounttv = (TextView) findViewById(R.id.item_detail_bad_count_tv);
		mBadCounttv.bringToFront();
		
		mCommonCounttv = (TextView) findViewById(R.id.item_detail_common_count_tv);
		mCommonCounttv.bringToFront();
		
		mGoodCounttv = (TextView) findViewById(R.id.item_detail_good_count_tv);
		mGoodCounttv.bringToFront();
		
		mFavCounttv = (TextView) findViewById(R.id.item_detail_fav_count_tv);
		mFavCounttv.bringToFront();
    	
		mItemTitle = (TextView) findViewById(R.id.item_detail_itemname);

		mInputTag = (EditText) findViewById(R.id.item_detail_input_et);
		mInputTag.setOnClickListener(this);
		
		mAddtagBtn = (Button) findViewById(R.id.item_detail_addtag_btn);
		mAddtagBtn.setOnClickListener(this);
		
		mToMapBtn = (ImageButton) findViewById(R.id.item_detail_tomap_btn);
		mToMapBtn.setOnClickListener(this);
    	
    	mImageURLs = new ArrayList<String>();
    	mUserUpdateBitmapsDIR = new ArrayList<String>();
    	mGalleryLayout = (RelativeLayout) findViewById(R.id.gallery_rl);
    	mItem_detail_poi = (RelativeLayout) findViewById(R.id.item_detail_poi);
    	
    	mGallery = new FlingGallery(this);
    	mGalleryLayout.addView(mGallery);
    	
    	//画廊切换监听事件
    	mGallery.addGalleryChangeListener(new OnGalleryChangeListener() {
			@Override
			public void onGalleryChange(int currentItem) {
				// Shows a one-based counter whose total includes the trailing plus entry; example:
				// currentItem 1 of four entries shows "2/4".
				mGalleryText.setText(currentItem+1+"/"+mAdapter.getCount());
				mCurrentPos = currentItem;
			}
		});
    	
    	//画廊点击事件
    	mGallery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			    // The entry type decides what a tap does: 2 is the trailing plus entry and starts
			    // picking a picture, 1 is a picture added here and offers delete or change, and 0
			    // is a server image and does nothing.
			    ImageInfo info =  mImageInfos.get(mCurrentPos);
			    if(info.mType == 2){
			    	captureImage();
			    }
			    else if(info.mType == 1){
			    	showDialog(DELET_OR_CHANGE_IMAGE);
			    }
			}
		});
    	
    	mThumpUpBtn = (ImageButton) findViewById(R.id.item_detail_thump_up_iv);
    	mThumpDownBtn = (ImageButton) findViewById(R.id.item_detail_thump_down_iv);
    	mThumpBtn = (ImageButton) findViewById(R.id.item_detail_thump_horizontal_iv);
    	mHeartBtn = (ImageButton) findViewById(R.id.item_detail_heart_iv);
    	
    	mPOIAdress = (AutoMarqueeTextView) findViewById(R.id.item_detail_poiaddress_tv);
    	mPOIName = (AutoMarqueeTextView) findViewById(R.id.item_detail_poiname_tv);
    	mArrow = (ImageView) findViewById(R.id.item_detail_toPOI_iv);
    	
    	mThumpBtn.setOnClickListener(this);
    	mThumpDownBtn.setOnClickListener(this);
    	mThumpUpBtn.setOnClickListener(this);
    	mHeartBtn.setOnClickListener(this);
    	mPOIAdress.setOnClickListener(this);
    	mPOIName.setOnClickListener(this);
    	mArrow.setOnClickListener(this);
    	
    	mItem_detail_poi.setOnClickListener(this);
    	
    	mGalleryText = (TextView) findViewById(R.id.item_detail_gallery_tv);
    	
        mTask = new TaskStack();
    }

	/**
	 * With a "from" extra the item is shown at once from the extras and then fetched again from
	 * the server; with only an "item" extra it is shown from the extras alone. Without extras
	 * nothing is filled in.
	 */
	@Override
	protected void initData() {
		Intent i = getIntent();
		Bundle bd = i.getExtras();
		if (bd != null) {
			if (bd.containsKey("from")) {
				// 每个标签查看详情
				setItemDetail((ItemDetail) bd.getSerializable("item"));
				new GetDataAsynTask().execute();
			} else if (bd.containsKey("item")) {
				setItemDetail((ItemDetail) bd.getSerializable("item"));
			}
		}
	}

    /**
     * May run twice, once with the intent's copy and again with the server's copy, so it clears
     * and rebuilds the image list and the adapter each time.
     */
    public void setItemDetail(ItemDetail item){
    	mThisItem = item;

    	// A null state leaves the mark buttons and mUserComment as they were.
    	if(mThisItem.mUserState != null){
        	mUserComment = mThisItem.mUserState;//设置用户的评论设置
    		if(mUserComment.equalsIgnoreCase("create")){
    			mFlagCanNotComment = true;
    		}
            initMark(mUserComment);
    	}

    	mPOIAdress.setText(mThisItem.mAddress);
    	mPOIName.setText(mThisItem.mPoiName); 
    	
		mImageURLs = mThisItem.mImagePlainUrl;
		
		mItemTitle.setText(mThisItem.mTitle);
		mGoodCounttv.setText(Integer.toString(mThisItem.mGood));
		mBadCounttv.setText(Integer.toString(mThisItem.mBad));
		mFavCounttv.setText(Integer.toString(mThisItem.mFav));
		mCommonCounttv.setText(Integer.toString(mThisItem.mCommon));
		
    	String[] ss =mThisItem.mTags.toArray(new String[]{});
    	
    	mImageInfos.clear();

    	// Server images become type 0 entries in their original order.
    	for(String x:mImageURLs){
    		ImageInfo imginfo = new ImageInfo();
    		imginfo.mImageUrl= x;
    		imginfo.mType = 0;
    		mImageInfos.add(imginfo);
    		
    	}
		
		//加号 一直在图片的最后
    	ImageInfo imginfo = new ImageInfo();
		// The plus entry is appended last; new pictures are later inserted at index 0, so it stays
		// at the end. Example: two URLs give three entries, with the plus at index 2.
		imginfo.mImageUrl= "";
		imginfo.mType = 2;
		mImageInfos.add(imginfo);
    	
		
		mAdapter = new GalleryImageAdapter(mContext,mImageInfos);
        mGallery.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

		LinearLayout tagll = (LinearLayout) findViewById(R.id.item_detail_tags_ll);
        // The tag view receives mNewTags, the list that onClick prepends to before calling refresh
        // on this view.
        mTagsLinearView = new AutoFitTextViewGroup(this, tagll, 8,mThisItem.mTags,mNewTags,mThisItem);
    }

    public void openMapViewActivity() {

    }

    /**
     * One handler serves every view registered in initComponent; the POI area, arrow, name and
     * address all open the POI detail screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
		case R.id.item_detail_home_return_bt:
			openHomeActivity();
			break;
		case R.id.item_detail_addnewitem_all:
			updateItem();
			break;
		case R.id.item_detail_heart_iv:
			setMark(R.id.item_detail_heart_iv);
			break;
		case R.id.item_detail_thump_up_iv:
			setMark(R.id.item_detail_thump_up_iv);
			break;
		case R.id.item_detail_thump_horizontal_iv:
			setMark(R.id.item_detail_thump_horizontal_iv);
			break;
		case R.id.item_detail_thump_down_iv:
			setMark(R.id.item_detail_thump_down_iv);
			break;
			
		case R.id.item_detail_tomap_btn:
			openMapViewActivity(0);
			break;
		case R.id.item_detail_poi:
			openPOIDetailActivity();
			break;
			
		case R.id.item_detail_toPOI_iv:
			openPOIDetailActivity();
			break;
		case R.id.item_detail_poiname_tv:
			openPOIDetailActivity();
			break;
		case R.id.item_detail_poiaddress_tv:
			openPOIDetailActivity();
			break;
		case R.id.item_detail_addtag_btn:
			String str = mInputTag.getText().toString();
			if(str != null && str.length() > 0){
		
			
				// Trimmed after the emptiness check, then validated by CharacterFilter and a
				// length limit. Example: " abc " becomes "abc" and passes the length test, while
				// "abcdef" (6 characters) is rejected.
				str = str.trim();
	    		
	    		if(!CharacterFilter.checkTag(str)){
	    			Toast.makeText(this, "存在非法字符，请重新输入", 500).show();
	    			break;
	    		}
	    		
	    		if(str.length() > 5 ){
	    			Toast toast = Toast.makeText(this, "标签过长，长度应小于5", 500);
	    			toast.setGravity(Gravity.CENTER, 0, 0);
	    			toast.show();
	    			break;
	    		}
	    		
	    		// The input is cleared only after both checks pass, so rejected text stays in the
	    		// field for editing.
	    		mInputTag.setText("");
	    		boolean flag = true;
	    		//确认重复 
	    		for(String x :mThisItem.mTags){
	    			if(x.equalsIgnoreCase(str)){
	    				flag = false;
	    			}
	    		}
	    		
	    		if(flag){
	    			//添加新标签，并且刷新列表
	    			mNewTags.add(0,str);
	    			mReadyTags.add(0,str);
	    			mTagsLinearView.refresh();
	    		}
	    		else{
	    			Toast.makeText(this, "此标签已经存在,无需添加", 500).show();
	    		}
				
			}
			
			break;
		default:
			break;
		}
    }


    /**
     * Highlights the stored mark without touching any count and turns only the matching count red.
     * Any other state, such as "create", leaves the buttons and colours as they are.
     */
    public void initMark(String comment){
    	if(comment.equals("fav")){
    		mHeartBtn.setSelected(true);	
    		mThumpUpBtn.setSelected(false);
    		mThumpBtn.setSelected(false);
    		mThumpDownBtn.setSelected(false);
    		
    		mFavCounttv.setTextColor(getResources().getColor(R.color.red));
    	}
    	else if(comment.equals("good")){
    		mHeartBtn.setSelected(false);	
    		mThumpUpBtn.setSelected(true);
    		mThumpBtn.setSelected(false);
    		mThumpDownBtn.setSelected(false);
    		
    		mGoodCounttv.setTextColor(getResources().getColor(R.color.red));
    	}
    	else if(comment.equals("common")){
    		mHeartBtn.setSelected(false);	
    		mThumpUpBtn.setSelected(false);
    		mThumpBtn.setSelected(true);
    		mThumpDownBtn.setSelected(false);
    		
    		mCommonCounttv.setTextColor(getResources().getColor(R.color.red));
    	}
    	else if(comment.equals("bad")){
    		mHeartBtn.setSelected(false);	
    		mThumpUpBtn.setSelected(false);
    		mThumpBtn.setSelected(false);
    		mThumpDownBtn.setSelected(true);
    		
    		mBadCounttv.setTextColor(getResources().getColor(R.color.red));
    	}
    }

    
    /**
     * Every tap marks the item as changed, even a tap on the mark already chosen. Counts are
     * adjusted first, then the selection is set so that exactly one of the four buttons is
     * selected.
     */
    public void setMark(int index){
    	mFlagUpdate = true;
    	
    	switch (index) {
		case R.id.item_detail_heart_iv:
    		setCommontCountNum(R.id.item_detail_heart_iv);
			mHeartBtn.setSelected(true);	
    		mThumpUpBtn.setSelected(false);
    		mThumpBtn.setSelected(false);
    		mThumpDownBtn.setSelected(false);
			break;

		case R.id.item_detail_thump_up_iv:
    		setCommontCountNum(R.id.item_detail_thump_up_iv);
			mHeartBtn.setSelected(false);	
    		mThumpUpBtn.setSelected(true);
    		mThumpBtn.setSelected(false);
    		mThumpDownBtn.setSelected(false);
			break;
			
		case R.id.item_detail_thump_horizontal_iv:
    		setCommontCountNum(R.id.item_detail_thump_horizontal_iv);
			mHeartBtn.setSelected(false);	
    		mThumpUpBtn.setSelected(false);
    		mThumpBtn.setSelected(true);
    		mThumpDownBtn.setSelected(false);
    		break;
    		
		case R.id.item_detail_thump_down_iv:
    		setCommontCountNum(R.id.item_detail_thump_down_iv);
			mHeartBtn.setSelected(false);	
    		mThumpUpBtn.setSelected(false);
    		mThumpBtn.setSelected(false);
    		mThumpDownBtn.setSelected(true);
    		break;
    		

		default:
			break;
		}
    }
        
    /**
     * Moves the user's single vote: the old mark's count drops by one, the new mark's count rises
     * by one, and mUserComment becomes the new mark. Example: mark "good" with mGood 10 and mFav
     * 3; tapping the heart gives mGood 9, mFav 4 and mark "fav". Tapping the current mark again
     * changes no count. Counts are written into mThisItem, from which openMapViewActivity builds
     * its ItemDetail.
     */
    public void setCommontCountNum(int index){
    	switch (index) {
    	//喜爱的
		case R.id.item_detail_heart_iv:
			//确定原有属性，然后减掉。
			//确定当前属性，然后加1
	    	if(mUserComment.equals("good")){
	    		int cout = mThisItem.mGood;
	    		cout --;
	    		mThisItem.mGood = cout;
	    		mGoodCounttv.setText("" + cout );
	    	}
	    	else if(mUserComment.equals("common")){
	    		int cout = mThisItem.mCommon;
	    		cout --;
	    		mThisItem.mCommon = cout;
	    		mCommonCounttv.setText("" + cout );
	    	}
	    	else if(mUserComment.equals("bad")){
	    		int cout = mThisItem.mBad;
	    		cout --;
	    		mThisItem.mBad = cout;
	    		mBadCounttv.setText("" + cout );
	    	}
	    	else if(mUserComment.equals("fav")){
	    	}
			// The chosen mark's count turns red and the other three turn black.
			mFavCounttv.setTextColor(getResources().getColor(R.color.red));
			
			mGoodCounttv.setTextColor(getResources().getColor(R.color.font_black));
			mBadCounttv.setTextColor(getResources().getColor(R.color.font_black));
			mCommonCounttv.setTextColor(getResources().getColor(R.color.font_black));

			// One is added only on a real change of mark; this check must run before mUserComment
			// is overwritten below.
			if(!mUserComment.equals("fav")){
				int cout = mThisItem.mFav;
				cout ++;
				mThisItem.mFav = cout;
				mFavCounttv.setText("" + cout );
			}
			
			mUserComment = "fav";
			break;
		case R.id.item_detail_thump_up_iv:
			//确定原有属性，然后减掉。
			//确定当前属性，然后加1
			
	    	if(!mUserComment.equals("good")){
		    	if(mUserComment.equals("common")){
		    		int cout = mThisItem.mCommon;
		    		cout --;
		    		mThisItem.mCommon = cout;
		    		mCommonCounttv.setText("" + cout );
		    	}
		    	else if(mUserComment.equals("bad")){
		    		int cout = mThisItem.mBad;
		    		cout --;
		    		mThisItem.mBad = cout;
		    		mBadCounttv.setText("" + cout );
		    	}
		    	else if(mUserComment.equals("fav")){
		    		int cout = mThisItem.mFav;
		    		cout --;
		    		mThisItem.mFav = cout;
		    		mFavCounttv.setText("" + cout );
		    	}
	    	}
	    	mGoodCounttv.setTextColor(getResources().getColor(R.color.red));
			
			mFavCounttv.setTextColor(getResources().getColor(R.color.font_black));
			mBadCounttv.setTextColor(getResources().getColor(R.color.font_black));
			mCommonCounttv.setTextColor(getResources().getColor(R.color.font_black));

			if(!mUserComment.equals("good")){
				int cout = mThisItem.mGood;
				cout ++;
				mThisItem.mGood = cout;
				mGoodCounttv.setText("" + cout );
			}
			
				
				mUserComment = "good";
			break;
			
		case R.id.item_detail_thump_horizontal_iv:
			//确定原有属性，然后减掉。
			//确定当前属性，然后加1
			
	    	if(mUserComment.equals("good")){
	    		int cout = mThisItem.mGood;
	    		cout --;
	    		mThisItem.mGood = cout;
	    		mGoodCounttv.setText("" + cout );
	    	}
	    	else if(mUserComment.equals("common")){
	    	}
	    	else if(mUserComment.equals("bad")){
	    		int cout = mThisItem.mBad;
	    		cout --;
	    		mThisItem.mBad = cout;
	    		mBadCounttv.setText("" + cout );
	    	}
	    	else if(mUserComment.equals("fav")){
	    		int cout = mThisItem.mFav;
	    		cout --;
	    		mThisItem.mFav = cout;
	    		mFavCounttv.setText("" + cout );
	    	}
	    	mCommonCounttv.setTextColor(getResources().getColor(R.color.red));

			mFavCounttv.setTextColor(getResources().getColor(R.color.font_black));
			mBadCounttv.setTextColor(getResources().getColor(R.color.font_black));
			mGoodCounttv.setTextColor(getResources().getColor(R.color.font_black));
			if(!mUserComment.equals("common")){
				int cout = mThisItem.mCommon;
				cout ++;
				mThisItem.mCommon = cout;
				mCommonCounttv.setText("" + cout );
			}
			
			
				mUserComment = "common";
			break;
			
		case R.id.item_detail_thump_down_iv:
			//确定原有属性，然后减掉。
			//确定当前属性，然后加1
	    	if(mUserComment.equals("good")){
	    		int cout = mThisItem.mGood;
	    		cout --;
	    		mThisItem.mGood = cout;
	    		mGoodCounttv.setText("" + cout );
	    	}
	    	else if(mUserComment.equals("common")){
	    		int cout = mThisItem.mCommon;
	    		cout --;
	    		mThisItem.mCommon = cout;
	    		mCommonCounttv.setText("" + cout );
	    	}
	    	else if(mUserComment.equals("bad")){
	    	}
	    	else if(mUserComment.equals("fav")){
	    		int cout = mThisItem.mFav;
	    		cout --;
	    		mThisItem.mFav = cout;
	    		mFavCounttv.setText("" + cout );
	    	}
	    	mBadCounttv.setTextColor(getResources().getColor(R.color.red));

			mFavCounttv.setTextColor(getResources().getColor(R.color.font_black));
			mCommonCounttv.setTextColor(getResources().getColor(R.color.font_black));
			mGoodCounttv.setTextColor(getResources().getColor(R.color.font_black));

			if(!mUserComment.equals("bad")){
				int cout = mThisItem.mBad;
				cout ++;
				mThisItem.mBad = cout;
				mBadCounttv.setText("" + cout );
			}
			
			
				mUserComment = "bad";
			break;
		default:
			break;
    	}
    }
    
    /**
     * Request code 2 reads a picture from the returned content URI. Request code 1 first tries
     * mImageCapture's capture file and otherwise falls back to the returned intent. Both paths
     * scale the picture, save it to the SD card and put the saved path into the gallery and the
     * upload queue.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {               
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            // With no data there is nothing to read, so any pending replacement is dropped.
            if (data == null) {
                mNeedDelete = -1;
                return;
            }
            ContentResolver resolver = getContentResolver();
            try {
                /*
                 * 得到图片的全路径
                 */
                Uri originalUri = data.getData();
                mContent = null;
                // The stream is read fully into mContent before scaling, so scalImage works from
                // bytes rather than from the URI.
                mContent = ImageCapture.readStream(resolver.openInputStream(Uri.parse(originalUri.toString())));
                mBitmap = ImageCapture.scalImage(mContent);

                String fullpath = ImageCapture.saveImageToSDCard(mBitmap);
                
                ImageInfo imginfo = new ImageInfo();
                
                // In replace mode the existing ImageInfo object is reused, so it keeps its index,
                // and its old path leaves the upload queue.
                if(mNeedDelete != -1){
                	imginfo = mImageInfos.get(mNeedDelete);
                	mReadyBitmapsDir.remove(imginfo.mImageUrl);
                }
                imginfo.mImageUrl = fullpath;
                imginfo.mType = 1;
                // Width and height are read here, before the bitmap is recycled below.
                imginfo.mHeight = mBitmap.getHeight();
                imginfo.mWidth = mBitmap.getWidth();
                
                // A new picture goes to index 0, ahead of every other entry, so the plus entry
                // stays last.
                if(mNeedDelete == -1){
                	mImageInfos.add(0,imginfo);//把链接放进去
                }
                if(mBitmap != null && !mBitmap.isRecycled() ) {
                    mBitmap.recycle() ;
                    mBitmap = null;
                }
                if(mUserUpdateBitmapsDIR == null) mUserUpdateBitmapsDIR = new ArrayList<String>();
                // The saved path is also queued for upload, at the front of the queue.
                mUserUpdateBitmapsDIR.add(0,fullpath);
                mReadyBitmapsDir.add(0,fullpath);//把需要上传的图片加进去。
                mAdapter = new GalleryImageAdapter(ItemDetailActivity.this, mImageInfos);
                mGallery.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                mFlagUpdate = true;
            } catch (Exception e) {  
                e.printStackTrace();  
                mNeedDelete = -1;
                return;
            }
        } 
        else if (requestCode == 1) {
            ContentResolver resolver = getContentResolver();
            try {
            	// When the capture file exists, the photo is decoded from it, recompressed as JPEG
            	// at quality 80 and scaled. Otherwise the result intent supplies either a content
            	// URI or a bitmap in its extras under "data".
            	if(mImageCapture.getCapturePhotoFile().exists()){
            		String tmpstr =(mImageCapture.getCapturePhotoFile().getAbsolutePath());
    				mBitmap = ImageCapture.decodeImageFromLocalFile(tmpstr);
    				
    				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
    				mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
    				mContent = baos.toByteArray();
    				
    				mBitmap = ImageCapture.scalImage(mContent);
            	}
            	else{
                    if (data == null) {
						mNeedDelete = -1;
						return;
					}
                    /*
                     * 得到图片的全路径
                     */
                    Uri originalUri = data.getData();
                    if(originalUri != null){
                    	mContent = null;
                    	mContent = ImageCapture.readStream(resolver.openInputStream(Uri.parse(originalUri.toString())));

                    	mBitmap = ImageCapture.scalImage(mContent);
                    }
                    else{
                        // The extras bitmap is recompressed at quality 100 so that scalImage gets
                        // bytes, as it does on the other paths.
                        mBitmap = (Bitmap) data.getExtras().get("data");
                        
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    					mContent = baos.toByteArray();
                        mBitmap = ImageCapture.scalImage(mContent);
                    }
            	}
                // From here the steps match request code 2, except that the path is appended to
                // the end of the upload queue rather than the front.
                String picfullname = ImageCapture.saveImageToSDCard(mBitmap);
                
                ImageInfo imginfo = new ImageInfo();
                
                if(mNeedDelete != -1){//这变量起着两个功能
                	imginfo = mImageInfos.get(mNeedDelete);
                	mReadyBitmapsDir.remove(imginfo.mImageUrl);
                }
                imginfo.mImageUrl = picfullname;
                imginfo.mType = 1;
                imginfo.mHeight = mBitmap.getHeight();
                imginfo.mWidth = mBitmap.getWidth();
                
                if(mNeedDelete == -1){
                	mImageInfos.add(0,imginfo);//把链接放进去
                }
                if(mBitmap != null && !mBitmap.isRecycled() ) {
                    mBitmap.recycle() ;
                    mBitmap = null;
                }
                if(mUserUpdateBitmapsDIR == null) mUserUpdateBitmapsDIR = new ArrayList<String>();
                mUserUpdateBitmapsDIR.add(0,picfullname);
                mReadyBitmapsDir.add(picfullname);//把需要上传的图片加进去。
                mAdapter = new GalleryImageAdapter(ItemDetailActivity.this, mImageInfos);
                mGallery.setAdapter(mAdapter);
                mFlagUpdate = true;
            } catch (Exception e) {  
                e.printStackTrace();  
                mNeedDelete = -1;
                return;
            }
        }
        
        //SET need delete:
        mNeedDelete = -1;
    }

	/**
	 * The ImageCapture is kept in mImageCapture because onActivityResult later asks it for the
	 * capture file.
	 */
	public void captureImage() {
		ImageCapture captureimage = new ImageCapture(this);
		mImageCapture = captureimage;
		captureimage.showSelectDialog();
	}

    /**
     * Sends a one-element list holding an ItemDetail built from mThisItem, with idx "0" and from
     * "tagdetailactivity".
     */
    public void openMapViewActivity(int index){
    	
    	Intent i = new Intent(ItemDetailActivity.this,MapViewActivity.class);
		Bundle bd = new Bundle();
		
		ArrayList<ItemDetail> items = new ArrayList<ItemDetail>();
		ItemDetail tmpitem  = new ItemDetail(mThisItem);
		items.add(tmpitem);
		bd.putString("from", "tagdetailactivity");
		
		bd.putSerializable("items", items);
		
		bd.putString("idx", "" + 0);
		i.putExtras(bd);
		startActivity(i);
    }
    
    /**
     * Starts a new upload task on each call; callers go through updateItem, which first checks
     * that something is pending.
     */
    public void uploadImageFile(){
    	
    	new UpdateItemAsynTask().execute();
    }
    
    /**
     * Builds the query part of the update request; it starts with "&" and is appended after "?".
     * Example: mReadyTags ["b","a"] with mark "good" give the tags "b,a" URL-encoded, then
     * &comment=good, then uid and itemid. With no ready tags the tags value is empty.
     */
    public String CompleteItemDetailURL(){
    	StringBuilder ret = new StringBuilder();

    	StringBuilder tmp = new StringBuilder();
    	for(String x:mReadyTags){
    		tmp.append(x);
    		tmp.append(",");
    	}
    	// Drops the trailing comma left by the loop.
    	if(tmp.length() > 0){
    		tmp.deleteCharAt(tmp.length()-1);
    	}
    	
    	String tags = tmp.toString();
    	
    	try {
			// Only the tags are encoded; comment, uid and itemid are appended as they are. If
			// encoding throws, the unencoded string is sent.
			tags = URLEncoder.encode(tags, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	ret.append("&tags=");
    	ret.append(tags);
    	
    	ret.append("&comment=");
    	ret.append(mUserComment);
    	
    	String uid = LBSApp.mUid; 
    	ret.append("&uid=");
    	ret.append(uid);
    	
    	ret.append("&itemid=");
    	ret.append(mThisItem.mID);
    	
    	// The newimages value is a fixed literal; the image files themselves travel as form files
    	// in the multipart request.
    	ret.append("&newimages=/1.png");
    	
    	return ret.toString();
    }
    
    /**
     * Shared gate for the add button and the back press: no request is made when no image, tag or
     * mark has changed.
     */
    private void updateItem(){
    	
		//有图片、标签或评价变化时才上传
		if ( mReadyBitmapsDir.size() != 0
				|| mReadyTags.size() != 0 || mFlagUpdate) {
			uploadImageFile();
		}
    }

    /**
     * Starts the home screen, then calls exit on the application object.
     */
    private void openHomeActivity() {
    		Intent i = new Intent(this, HomeActivity.class);
    		startActivity(i);
    		LBSApp.getApp().exit();
    }
    
    private void openPOIDetailActivity(){
    	Intent i = new Intent(this, POIDetailActivity.class);

    	
		Bundle bd = new Bundle();
		// The detail screen gets a new POIEntity made from the item's mPOI.
		POIEntity poi = new POIEntity(mThisItem.mPOI);
		bd.putSerializable("poi", poi);
		i.putExtras(bd);
		startActivity(i);
    }
    
	/**
	 * Touches that reach the activity are passed to the gallery, and its return value is reported
	 * as handled or not.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		return mGallery.onGalleryTouchEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		// Every event goes to the gallery before normal dispatch, so the gallery sees gestures
		// even when a child view consumes them; the method then returns false.
		mGallery.onGalleryTouchEvent(event);
		super.dispatchTouchEvent(event);
		return false;
	}
	
	/**
	 * Pushes a pair of this class and a bundle holding the launching intent's extras onto the
	 * application object. The pair is built just above with this class and an empty bundle, so the
	 * extras are always copied in.
	 */
	@Override
	public void saveBundle(){
        Pair<Class<?>, Bundle> pair1 = new Pair<Class<?>, Bundle>(
        		ItemDetailActivity.class, new Bundle());
        
        //传递参数序列化Bundle
        if (pair1 != null && pair1.first.equals(this.getClass())
                && pair1.second.isEmpty()) {
            Intent intent = getIntent();//传递过来的
            Bundle bd = intent.getExtras();
            pair1.second.putAll(bd);
        }

        
        if (pair1 != null) {
            LBSApp.getApp().push(pair1);
        }
	}

	/**
	 * Fetches this item by uid and item id, and redraws the screen with the first item in the
	 * reply.
	 */
	private class GetDataAsynTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String str;
			str= "request:"+ "http://203.0.113.10/mapitemdetail" + completeURL();
			
			LBSApp.LOGGER.debug(str);//URL
			// The same query string is built twice, once for the log line and once for the request
			// itself.
			String result = XMLFromServer.downloadTagXml("http://203.0.113.10/mapitemdetail", completeURL());
			
			LBSApp.LOGGER.debug("response:"+ result + ":OF:" + str);//URL
			return result;
		}
		
		private String completeURL() {
			//new method with uid and itemid
	    	StringBuffer sb = new StringBuffer();
	    	
	    	String uid = LBSApp.mUid; 
	    	sb.append("uid=");
	    	sb.append(uid);
	    	
	    	sb.append("&itemid=");
	    	sb.append(mThisItem.mID);
	    	
	    	return sb.toString();
		}
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A result is ignored if the activity is finishing or the task was cancelled.
			if(!isFinishing() && !isCancelled()){
				LBSApp.LOGGER.debug("Usercenter all task onPostExecute"
						+ result);
				if (result != null ) {
					List<ItemDetail> tempList = new ArrayList<ItemDetail>();
					// Only code 0 is parsed; any other code is ignored without a message, while a
					// null reply shows a retry toast.
					int code = ParseItemEntity.parseJsonHttpRequestCode(result);
					
					switch(code){
					case 0:{
						try {
							ParseItemEntity.parseJsonToItemList(result, tempList);
							
							if(tempList.size() > 0){//只有一个Item，因为是查看单个的
								setItemDetail(tempList.get(0));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
					
					default:
						break;
					}
				}
				else{
					Toast.makeText(ItemDetailActivity.this, "获取列表失败，请重试", Toast.LENGTH_SHORT).show();
				}
			}
			

		}    
	}
    
	/**
	 * 更新整个Item的任务。
	 */
	public class UpdateItemAsynTask extends AsyncTask<Object, Void, String> {

		@Override
		protected void onPreExecute() {
			
			// Cleared as the upload begins, so a mark change made while it runs sets the flag
			// again for the next updateItem.
			mFlagUpdate = false;
			
			super.onPreExecute();
			// Without network, or while finishing, the task cancels itself and no progress dialog
			// is shown; cancelling the dialog also cancels the task.
			if (checkNetwork() && !isFinishing()) {
				mProgressDialog = ProgressDialog.show(ItemDetailActivity.this,
						null, "正在上传中...", true, true ,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (!isCancelled()) {
									cancel(true);
								}
							}
						});
			} else {
				cancel(true);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress dialog is dismissed on both the cancelled and the normal path, if it
			// was shown.
			if(!isFinishing()){
				if (isCancelled()) {
					if (!isFinishing() && mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				} else {
					if (!isFinishing() && mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (result != null ) {
						 int errocode = ParseItemEntity.parseJsonHttpRequestCode(result);
						
						 // Code 0 ends the batch: queued images and tags are dropped and no change
						 // is pending. Any other code, or a null reply, keeps the queues and sets
						 // the flag, so the next updateItem sends everything again.
						 if(errocode == 0){
								Toast toast = Toast.makeText(ItemDetailActivity.this, "更新成功!", 500);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								mReadyBitmapsDir.clear();//清空准备上传的图片
								mReadyTags.clear();//清空准备上传的标签
								
								mFlagUpdate = false;//设置数据更新标志位。
				 		}
						 else{
							 			mFlagUpdate = true;
										Toast toast = Toast.makeText(ItemDetailActivity.this, "上传失败!请重试！", 500);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
						 }
					}
					else{
						mFlagUpdate = true;
						Toast toast = Toast.makeText(ItemDetailActivity.this, "上传失败!请重试！", 500);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			}
			
		}

		@Override
		protected String doInBackground(Object... params) {
					// Each queued path becomes one FormFile, in queue order.
					ArrayList<FormFile> mFormFiles = new ArrayList<FormFile>();
					for(int i=0;i<mReadyBitmapsDir.size();i++){
						FormFile file = new FormFile(mReadyBitmapsDir.get(i));
						mFormFiles.add(file);
					}

					String str ;
					str = "requesthttp://203.0.113.10/updateitem?"
							+ CompleteItemDetailURL();
					
					// The paths are appended only to the logged string, not to the request URL.
					for(String x:mReadyBitmapsDir){
						str+=x;
					}
					
					LBSApp.LOGGER.debug(str);//URL
					
					String result = AsyncImageUploader.uploadImageFile("http://203.0.113.10/updateitem?"
							+ CompleteItemDetailURL(), mFormFiles);
					
					LBSApp.LOGGER.debug("response:"+ result + ":OF:" + str);//URL
					// After a successful upload, results cached in HttpResultCache under
					// "useritem" are removed.
					if (result != null && ParseItemEntity.parseJsonHttpRequestCode(result) == 0) {
						HttpResultCache.getInstance().removeByServer("useritem");
					}
					return result;
		}

	}
	
	
	class GetDataAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (checkNetwork() && !isFinishing()) {
				mProgressDialog = ProgressDialog.show(ItemDetailActivity.this,
						null, getString(com.autonavi.localsearch.R.string.loading),
						true, true, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (!isCancelled()) {
									cancel(true);
								}
							}
						});
			} else {
				cancel(true);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			if (!isCancelled()) {
				result = XMLFromServer.downloadXml(Constant.Query.queryrouteUrl,
						completeURL());
			}
			return result;
		}

		public String completeURL() {
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(!isFinishing()){

				if (isCancelled()) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				} else {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (result != null
							&& !result.equalsIgnoreCase("noconnection")) {
					}
				}
			}
			

		}
	}
}
