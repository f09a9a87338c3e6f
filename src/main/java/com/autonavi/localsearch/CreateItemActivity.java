/*
 * Lets a user create an item by attaching photos, giving it a title and up to three tags, and
 * uploading them with a place to a server. initData picks the place from intent extras or the
 * current location and sets mItemType, which later decides which POI id and coordinates
 * CompleteItemURL sends. Photos arrive through onActivityResult and are kept in two lists that
 * move together, newest first: mImageInfos feeds the gallery and mUserUpdateBitmapsDIR holds the
 * upload paths. Pressing OK runs FillItemDetail to validate the form and fill mThisItem.
 * uploadImageFile then starts UpLoadItemAsynTask, which posts the files with a query built from
 * mThisItem.
 */
package com.autonavi.localsearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.cache.HttpResultCache;
import com.autonavi.localsearch.listitemadapter.GalleryImageAdapter;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.ImageInfo;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.localsearch.model.SimpleDic;
import com.autonavi.localsearch.widget.AddedTagManager;
import com.autonavi.localsearch.widget.AsyncImageUploader;
import com.autonavi.localsearch.widget.AutoCompleteTagManager;
import com.autonavi.localsearch.widget.CustomGallery;
import com.autonavi.localsearch.widget.CustomGalleryScrollBar;
import com.autonavi.localsearch.widget.ImageCapture;
import com.autonavi.search.log.FormFile;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseItemEntity;
import com.autonavi.search.util.CharacterFilter;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * initComponent must run before initData, because initData reads the tag layouts and the gallery
 * found there. The listeners set in initComponent use the tag managers and suggestion list that
 * initData creates, but only when events fire.
 */
public class CreateItemActivity extends BaseActivity implements View.OnClickListener {

    /**
     * True when the item is tied to a POI entity, either from the "poi" extra or the
     * current-location POI. False when only coordinates are known. When true, CompleteItemURL
     * sends type=0 with the POI's id and X/Y; when false it sends type=1, poiid=0 and mParaPoint.
     */
    private boolean mItemType = true;
    // 保存点的坐标等信息
    private QueryPoint mParaPoint = new QueryPoint();

    // 保存图片的URL，注意，这里的URL是已经压缩成了N像素的图片了。
    public List<String> mUserUpdateBitmapsDIR = new ArrayList<String>();
    /**
     * Gallery model whose entries match the upload paths by mImageUrl. New photos go in at index
     * 0, so the mType 2 add-photo placeholder added in initData ends up after them.
     */
    private List<ImageInfo> mImageInfos = new ArrayList<ImageInfo>();
    private GalleryImageAdapter mGalleryAdapter;

    Button mAddPhotoBtn;
    // uiwidget
    private CustomGalleryScrollBar mGallryScrollBar;
    private CustomGallery mGallery;

    ImageView mImageView;

    public ItemDetail mThisItem;

    TextView mAddress;

    TextView mPOIname;

    // 标签布局
    RelativeLayout mAddedTagLayout;
    RelativeLayout mAutoComLayout;
    EditText mTitleInput;
    EditText mTagInput;

    // 按钮
    Button mAddTagBtn;
    Button mOKBtn;
    Button mCancleBtn;

    // 标签管理器
    AddedTagManager mAddedTagManger;
    AutoCompleteTagManager mAutoComManger;

    /**
     * Tags chosen by the user, capped at three by addTag. FillItemDetail hands this same list
     * object to mThisItem.mTags rather than a copy.
     */
    ArrayList<String> mAddedTagStrings;
    /**
     * Current suggestions for the tag input, refilled by autoComplete and drawn by mAutoComManger.
     */
    ArrayList<String> mAutoComString;

    // 全集合
    ArrayList<String> mAllautocompleteStrings;

    /**
     * Dialog ids for showDialog. onCreateDialog matches DELET_OR_CHANGE_IMAGE through the literal
     * case 0.
     */
    public static final int PLEASE_LOG_IN = 1;
    public static final int DELET_OR_CHANGE_IMAGE = 0;

    /**
     * Order matters: onCreateDialog treats index 0 as delete and index 1 as replace.
     */
    public static final CharSequence[] delete_or_change = {"删除图片", "更改图片"};

    ProgressDialog mProgressDialog;

    /**
     * The place the item is attached to, set in initData and read by CompleteItemURL. It may be
     * the shared current-location POI object, whose name and coordinates initData overwrites.
     */
    private POIEntity mPOIEntity;

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.create_item_activity;
    }

    /**
     * Called on the first showDialog for an id; the Activity keeps and reuses the dialog after
     * that. For this reason the listeners read the gallery selection at click time, not at build
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 0 : {
                AlertDialog.Builder builder_csd = new AlertDialog.Builder(this);
                // 设置对话框标题
                builder_csd.setTitle("选项");

                builder_csd.setItems(delete_or_change,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int item) {
                                if (item == 0) {
                                    // The position comes from the gallery's current selection. The
                                    // entry is removed by index from mImageInfos, and its URL is
                                    // then removed by value from the path list.
                                    int pos = mGallery
                                            .getSelectedItemPosition();
                                    // The image leaves the gallery and the upload path list.
                                    mUserUpdateBitmapsDIR.remove(mImageInfos.remove(pos).mImageUrl);
                                    mGalleryAdapter.notifyDataSetChanged();
                                } else if (item == 1) {
                                    // delete and capture
                                    mNeedDelete = mGallery
                                            .getSelectedItemPosition();
                                    // mNeedDelete now holds the old photo's index.
                                    // onActivityResult removes that entry only after a new image
                                    // has been decoded and saved.
                                    captureImage();
                                }
                            }
                        });
                AlertDialog csdlg = builder_csd.create();
                dialog = csdlg;
                break;
            }
            case PLEASE_LOG_IN : {
                // Not cancelable with the back key. Yes finishes this activity, and No only closes
                // the dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        CreateItemActivity.this);
                builder.setMessage(
                        "高德本地建议您给账户设定密码，否则若您重装高德本地即无法登录自己的帐号，现在去设定密码么?")
                        .setCancelable(false)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        @SuppressWarnings("unused")
                                        Intent intent = new Intent(
                                                CreateItemActivity.this,
                                                UserCenterActivity.class);
                                        finish();

                                    }
                                })
                        .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                dialog = alert;
                break;
            }

            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * 
     * @Title: uploadImageFile
     * @Description: 上传图片主函数，先做一些基本的校验，然后调用uploaditems线程
     * @return void 返回类型
     */
    public void uploadImageFile() {

        // Both guards show the same prompt. The OK button calls this only after FillItemDetail
        // passes, so a missing photo is reported only once the title and tags are valid.
        if (mUserUpdateBitmapsDIR == null) {
            Toast.makeText(CreateItemActivity.this, "请至少添加一张图片", 500).show();
            return;
        }
        if (mUserUpdateBitmapsDIR.size() == 0) {
            Toast.makeText(CreateItemActivity.this, "请至少添加一张图片", 500).show();
            return;
        }
        // The task reads mThisItem and the path list on its worker thread while the UI thread
        // stays live.
        new UpLoadItemAsynTask().execute();
    }

    /**
     * Uploads the photos with the item fields on a worker thread and reports the server's answer.
     * The result is the raw string returned by AsyncImageUploader, and a null result is treated as
     * failure.
     */
    public class UpLoadItemAsynTask extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With no network the task is marked cancelled and no dialog is shown. Otherwise a
            // cancelable progress dialog appears, and cancelling it cancels the task with
            // interruption allowed.
            if (checkNetwork()) {
                mProgressDialog = ProgressDialog.show(CreateItemActivity.this,
                        null, "正在上传中...", true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (!UpLoadItemAsynTask.this.isCancelled()) {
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
            // For a cancelled task this only dismisses the dialog and shows no toast.
            if (isCancelled()) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                return;
            }
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (result != null) {
                // The reply is parsed for a request code, and 0 means success. Any other code, or
                // a null reply, shows the retry toast and keeps the form filled so OK can be
                // pressed again.
                int i = ParseItemEntity.parseJsonHttpRequestCode(result);
                if (i == 0) {
                    Toast toast = Toast.makeText(CreateItemActivity.this,
                            "上传成功!", 500);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // On success the cache entry under this key is removed before leaving the
                    // screen through onBackPressed.
                    HttpResultCache.getInstance().removeByServer(
                            "hotrecommend0");
                    onBackPressed();
                } else {
                    Toast toast = Toast.makeText(CreateItemActivity.this,
                            "上传失败!请重试！", 500);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(CreateItemActivity.this,
                        "上传失败!请重试！", 500);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        }

        @Override
        protected String doInBackground(Object... params) {
            // One FormFile is made per path, in upload-list order, so the newest photo comes
            // first.
            ArrayList<FormFile> mFormFiles = new ArrayList<FormFile>();
            for (int i = 0; i < mUserUpdateBitmapsDIR.size(); i++) {
                FormFile file = new FormFile(mUserUpdateBitmapsDIR.get(i));
                mFormFiles.add(file);
            }
            // This first string, with every path appended, is only logged. The URL actually sent
            // is built again below with a second CompleteItemURL call.
            StringBuilder l_s = new StringBuilder();
            l_s.append("request :http://203.0.113.10/uploaditem");
            l_s.append("?");
            l_s.append(CompleteItemURL());
            String tmp = l_s.toString();

            for (String x : mUserUpdateBitmapsDIR) {
                tmp += x;

            }
            LBSApp.LOGGER.debug(tmp);

            StringBuilder l_sb = new StringBuilder();
            l_sb.append("http://203.0.113.10/uploaditem");
            l_sb.append("?");
            l_sb.append(CompleteItemURL());
            // Blocks this worker thread until the upload returns. The returned string goes
            // unchanged to onPostExecute.
            String renturncode = AsyncImageUploader.uploadImageFile(
                    l_sb.toString(), mFormFiles);

            LBSApp.LOGGER.debug("response:" + renturncode + ":OF:" + tmp);
            return renturncode;
        }

    }

    /**
     * Index in mImageInfos of the photo to replace, or -1 for a plain add. It is set before
     * captureImage and reset to -1 once onActivityResult has removed that entry.
     */
    private int mNeedDelete = -1; // 原本要更换的图片的编号

    /**
     * Only finds views and wires listeners. Tag managers, suggestion lists and the gallery adapter
     * are created in initData, and the listeners below use them only when events fire.
     */
    @Override
    protected void initComponent() {

        // 添加图片
        mAddPhotoBtn = (Button) findViewById(R.id.create_item_activity_addphoto_btn);
        mAddPhotoBtn.setOnClickListener(this);
        List<ImageInfo> l_ldp = new ArrayList<ImageInfo>();

        mGallery = (CustomGallery) findViewById(R.id.create_item_galley);
        mGallryScrollBar = (CustomGalleryScrollBar) findViewById(R.id.create_item_gallery_scroll);
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                // A placeholder click clears any pending replacement before capturing. A photo
                // click opens dialog 0 to delete or replace it.
                ImageInfo l_cdp = mImageInfos.get(position);

                // 2: 添加图片的占位项，1: 已添加的图片
                if (l_cdp.mType == 2) {
                    mNeedDelete = -1;
                    captureImage();
                } else if (l_cdp.mType == 1) {
                    showDialog(0);
                }
            }
        });
        mAddress = (TextView) findViewById(R.id.poi_head_poi_address);
        mPOIname = (TextView) findViewById(R.id.poi_head_poi_name);

        // 标签们
        mAddedTagLayout = (RelativeLayout) findViewById(R.id.added_tags_llayout1).getParent();
        // getParent is used so each tag manager gets the RelativeLayout that holds the view with
        // that id, not the view itself.
        mAutoComLayout = (RelativeLayout) findViewById(R.id.auto_complete_tags_llayout1).getParent();

        // 所输入的POI名字
        mTitleInput = (EditText) findViewById(R.id.create_item_activity_title_et);
        mTitleInput.setOnClickListener(this);
        // Any focus change of the title, gained or lost, clears the tag input and the suggestions.
        // The listener reads mTagInput, which is set just below, and mAutoComManger, which
        // initData creates.
        mTitleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mTagInput.setText("");
                mAutoComString.clear();
                mAutoComManger.refresh();
            }
        });
        mTagInput = (EditText) findViewById(R.id.create_item_activity_tag_et);
        mTagInput.setOnClickListener(this);

        // 构建一个监控器，监控标签输入变化
        mTagInput.addTextChangedListener(watcher);

        mAddTagBtn = (Button) findViewById(R.id.create_item_activity_addtag_btn);
        mAddTagBtn.setOnClickListener(this);

        mOKBtn = (Button) findViewById(R.id.create_item_activity_OK_btn);
        mOKBtn.setOnClickListener(this);
        mCancleBtn = (Button) findViewById(R.id.create_item_activity_Cancle_btn);
        mCancleBtn.setOnClickListener(this);
    }

    @Override
    public void saveBundle() {

    }

    /**
     * Creates the tag managers over the layouts found in initComponent and seeds the gallery with
     * the add-photo placeholder. It then picks the place in one of three ways, depending on the
     * intent extras.
     */
    @Override
    protected void initData() {

        // 标签
        mAddedTagStrings = new ArrayList<String>();
        // The managers are given the list objects themselves. addTag shows a new tag by adding it
        // to mAddedTagStrings and calling refresh. The auto-complete manager also receives the
        // added-tag manager.
        mAddedTagManger = new AddedTagManager(mAddedTagStrings,
                mAddedTagLayout.getChildCount(), mAddedTagLayout, this);

        mAutoComString = new ArrayList<String>();
        mAutoComManger = new AutoCompleteTagManager(mAutoComString,
                mAutoComLayout.getChildCount(), mAutoComLayout, this,
                mAddedTagManger);

        mGallryScrollBar.init(mGallery);

        // The placeholder has an empty URL and mType 2. Photos are later inserted in front of it
        // at index 0.
        ImageInfo imginfo = new ImageInfo();
        imginfo.mImageUrl = "";
        imginfo.mType = 2;
        mImageInfos.add(imginfo);

        mGalleryAdapter = new GalleryImageAdapter(this, mImageInfos);
        mGallery.setAdapter(mGalleryAdapter);

        // 初始化全部标签
        mAllautocompleteStrings = new ArrayList<String>();
        // 判断数据，包括传递进来的POI、LOC等等

        Intent i = getIntent();
        Bundle bd = i.getExtras();

        // Default place before the extras are checked; every branch below sets mPOIEntity again.
        mPOIEntity = LBSApp.mMapData.mMyLocationPOI;
        // A "poi" extra wins. The passed POI is used as is, with its own name and address, and
        // mItemType stays true.
        if ((bd != null) && bd.containsKey("poi")) {
            mPOIEntity = new POIEntity();

            POIEntity tempPOIEntity = (POIEntity) bd
                    .getSerializable("poi");
            mPOIEntity = tempPOIEntity;

            mAddress.setText(mPOIEntity.address);
            mPOIname.setText(mPOIEntity.name);
            mItemType = true;

        } else if ((bd != null) && bd.containsKey("loc")) {
            // With a "loc" extra, the current-location POI is used if one exists: it is renamed to
            // its own address and mItemType stays true. Otherwise only the raw location is used
            // and mItemType becomes false.
            mPOIEntity = LBSApp.mMapData.mMyLocationPOI;
            if (mPOIEntity != null) {

                mPOIEntity.setName(mPOIEntity.address);
                mPOIname.setText(mPOIEntity.name);
                mAddress.setText(mPOIEntity.address);
                mItemType = true;

            } else {
                double lat, lng;
                // E6 values are integer degrees times one million, so for example 30500000 becomes
                // 30.5. The cast to double comes before the division, so the fraction is kept.
                lat = ((double) LBSApp.mMapData.mMyLocation.getLatitudeE6() / 1000000);
                lng = ((double) LBSApp.mMapData.mMyLocation.getLongitudeE6() / 1000000);

                mParaPoint = new QueryPoint();
                mPOIEntity = new POIEntity();

                mParaPoint.mLat = lat;
                mParaPoint.mLng = lng;
                // Longitude goes to X and latitude to Y, matching the x and y parameters that
                // CompleteItemURL sends.
                mPOIEntity.X = mParaPoint.mLng;
                mPOIEntity.Y = mParaPoint.mLat;
                mPOIEntity.setName(mPOIEntity.address);
                mPOIname.setText(mPOIEntity.name);
                mAddress.setText(mPOIEntity.address);
                mItemType = false;

            }
        } else {
            // With no extras, mItemType is false, so the upload uses the raw location in
            // mParaPoint even when a current-location POI exists. That POI only supplies the
            // displayed name and address, and its X and Y are overwritten here.
            double lat, lng;
            lat = ((double) LBSApp.mMapData.mMyLocation.getLatitudeE6() / 1000000);
            lng = ((double) LBSApp.mMapData.mMyLocation.getLongitudeE6() / 1000000);

            mParaPoint = new QueryPoint();
            mPOIEntity = LBSApp.mMapData.mMyLocationPOI;
            if (mPOIEntity == null) {
                mPOIEntity = new POIEntity();
            }
            mParaPoint.mLat = lat;
            mParaPoint.mLng = lng;
            mPOIEntity.X = mParaPoint.mLng;
            mPOIEntity.Y = mParaPoint.mLat;
            mPOIEntity.setName(mPOIEntity.address);
            mPOIname.setText(mPOIEntity.name);
            mAddress.setText(mPOIEntity.address);
            mItemType = false;
        }
    }

    /**
     * 
     * @Title: openNewItemDetail
     * @Description: 打开新的item
     * @return void 返回类型
     */
    public void openNewItemDetail() {
        // Passes mThisItem as the "item" extra, so FillItemDetail should have run first. If
        // mThisItem is still null, the extra holds null.
        Intent i = new Intent(this, ItemDetailActivity.class);
        // 添加新的条目

        ItemDetail tmp = new ItemDetail();
        tmp = mThisItem;
        i.putExtra("item", tmp);
        startActivity(i);

    }

    /**
     * Validates the form and copies it into mThisItem. It returns false after one toast for the
     * first rule that fails: empty title, no tag, trimmed title over 10 characters, then
     * characters rejected by CharacterFilter.checkItemTitle.
     */
    private boolean FillItemDetail() {

        String str = mTitleInput.getText().toString();
        Log.d("ct", str);
        Log.d("creatitem", mTitleInput.getText().toString());
        // The empty check uses the untrimmed text. A title of only spaces passes this check and
        // reaches checkItemTitle as an empty string. A 12-character title with two spaces at each
        // end trims to 8 characters and passes the length rule.
        if ((mTitleInput.getText() == null)
                || (mTitleInput.getText().toString().length() == 0)) {
            Toast.makeText(this, "请给图片添加名字", 1000).show();
            return false;
        }
        if (mAddedTagStrings.size() == 0) {
            Toast.makeText(this, "请添加至少一个标签", 1000).show();
            return false;
        }
        if (mThisItem == null) {
            mThisItem = new ItemDetail();
        }
        if (mTitleInput.getText().toString().trim().length() > 10) {
            Toast toast = Toast.makeText(CreateItemActivity.this,
                    "名称长度大于10,请重新输入", 500);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        } else if (!CharacterFilter.checkItemTitle(mTitleInput.getText()
                .toString().trim())) {
            Toast toast = Toast.makeText(CreateItemActivity.this,
                    "存在非法字符，请重新输入", 500);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            return false;
        }

        // The stored title is untrimmed, even though the checks used the trimmed text. mTags and
        // mImagePlainUrl share the live lists. mTag1 and mTag2 take the first two tags, and mTag2
        // is set only when a second tag exists.
        mThisItem.mTitle = mTitleInput.getText().toString();
        mThisItem.mTags = mAddedTagStrings;
        mThisItem.mTag1 = mAddedTagStrings.get(0);
        if (mAddedTagStrings.size() > 1) {
            mThisItem.mTag2 = mAddedTagStrings.get(1);
        }
        // The header TextViews were filled in initData, so the address and POI name come from the
        // chosen place.
        mThisItem.mAddress = (String) mAddress.getText();
        mThisItem.mPoiName = (String) mPOIname.getText();
        mThisItem.mImagePlainUrl = mUserUpdateBitmapsDIR;
        new ItemDetail();
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.create_item_activity_addphoto_btn) :
                mNeedDelete = -1;
                captureImage();
                break;
            // Tapping the title does the same reset as its focus listener, which covers taps while
            // it already has focus.
            case (R.id.create_item_activity_title_et) :
                mTagInput.setText("");
                mAutoComString.clear();
                mAutoComManger.refresh();
                break;
            case (R.id.create_item_activity_addtag_btn) :
                addTag();
                break;
            case (R.id.create_item_activity_OK_btn) :

                // The upload starts only when validation succeeds, and uploadImageFile then checks
                // that at least one photo exists.
                if (FillItemDetail()) {
                    // 填充
                    // 封装好以后发送
                    uploadImageFile();
                }
                break;
            case (R.id.create_item_activity_Cancle_btn) :
                doBack();
            default :
                break;
        }

    }

    /**
     * 
     * @Title: addTag
     * @Description: 添加tag：检查非法字符，检查长度，检查是否重复。
     * @return void 返回类型
     */
    public void addTag() {

        String str = mTagInput.getText().toString();
        if (str == null) {
            return;
        }
        // Blank input is ignored without a toast. After trimming, the checks run in order:
        // CharacterFilter.checkTag, length over 5, duplicate, then the cap of three tags.
        str = str.trim();
        if (str.length() == 0) {
            return;
        }

        if (!CharacterFilter.checkTag(str)) {
            Toast toast = Toast.makeText(CreateItemActivity.this,
                    "存在非法字符，请重新输入", 500);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        if (str.length() > 5) {
            Toast toast = Toast.makeText(CreateItemActivity.this,
                    "标签长度大于5，请重入", 500);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        boolean flag = true;
        // The duplicate check is case-insensitive against the manager's mTagsString. With "Cafe"
        // already added, the input " cafe " trims to "cafe", matches, is rejected, and the input
        // is cleared.
        for (String x : mAddedTagManger.mTagsString) {
            if (x.equalsIgnoreCase(str)) {
                flag = false;
            }
        }
        if (!flag) {
            Toast toast = Toast.makeText(CreateItemActivity.this,
                    "该标签已存在", 500);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            mTagInput.setText("");
            return;
        }
        if ((str != null) && (str.length() > 0)) {

            // A tag is added only while fewer than three exist. On a fourth attempt the text stays
            // in the input and the limit toast is shown.
            if (mAddedTagStrings.size() < 3) {
                mAddedTagStrings.add(str);
                mAddedTagManger.refresh();
                mTagInput.setText("");

            } else {
                Toast toast = Toast.makeText(CreateItemActivity.this,
                        "超过可输入标签上限", 500);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

    }

    /**
     * Refills the suggestions from LBSApp.mTagDic for the current tag text, sorted by
     * String.compareTo, which compares UTF-16 code units. The list is cleared first, so blank
     * text, a missing dictionary or no matches leave it empty. refresh runs only on the path where
     * matches were found.
     */
    public void autoComplete(String str) {
        mAutoComString.clear();
        if ((str == null) || (str.length() == 0) || (LBSApp.mTagDic == null)) {
            return;
        }

        List<SimpleDic.Word> wordlist = LBSApp.mTagDic.getMatches(str);
        if ((wordlist == null) || (wordlist.size() <= 0)) {
            return;
        }

        // Collections.sort reorders the list returned by getMatches in place.
        Collections.sort(wordlist, new Comparator<SimpleDic.Word>() {
            @Override
            public int compare(SimpleDic.Word lhs, SimpleDic.Word rhs) {
                SimpleDic.Word tmplhs = lhs;
                SimpleDic.Word tmprhs = rhs;

                return tmplhs.word.compareTo(tmprhs.word);
            }
        });
        for (SimpleDic.Word x : wordlist) {
            mAutoComString.add(x.word);
        }
        mAutoComManger.refresh();

    }

    /**
     * Only afterTextChanged does anything. Every edit to the tag field recomputes the suggestions,
     * including the setText("") calls in addTag.
     */
    private TextWatcher watcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            String str = s.toString();
            autoComplete(str);

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }
    };

    /**
     * Encoded bytes of the latest image and its decoded bitmap, shared by the branches of
     * onActivityResult. In the album and camera branches, mBitmap is recycled once its size has
     * been read.
     */
    private byte[] mContent;
    private Bitmap mBitmap;

    /**
     * Kept from the last captureImage so the camera branch of onActivityResult can find the photo
     * file it wrote.
     */
    ImageCapture mImageCapture;

    /**
     * Handles three request codes. Each turns the image into a saved file and puts its path at the
     * front of mUserUpdateBitmapsDIR and a new ImageInfo at the front of mImageInfos. Each also
     * removes the entry marked by mNeedDelete and selects index 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2) {// 如果是直接从相册获取

            if (data != null) {
                ContentResolver resolver = getContentResolver();

                try {
                    Uri originalUri = data.getData(); // 获得图片的uri

                    mContent = null;
                    // The picked image is read fully into memory and passed through
                    // ImageCapture.scalImage before saving. The saved file, and so the upload,
                    // uses the scaled image.
                    mContent = ImageCapture.readStream(resolver
                            .openInputStream(Uri.parse(originalUri
                                    .toString())));

                    mBitmap = ImageCapture.scalImage(mContent);

                    // 更新提交图片的列表
                    String fullpath = ImageCapture
                            .saveImageToSDCard(mBitmap);

                    ImageInfo imginfo = new ImageInfo();
                    imginfo.mImageUrl = fullpath;

                    // The size is read before recycle. After recycle the Bitmap must not be used,
                    // which is why mBitmap is set to null.
                    imginfo.mHeight = mBitmap.getHeight();
                    imginfo.mWidth = mBitmap.getWidth();
                    imginfo.mType = 1;
                    if (null != mBitmap) {
                        if (!mBitmap.isRecycled()) {
                            mBitmap.recycle();
                            mBitmap = null;
                        }
                    }

                    if (mUserUpdateBitmapsDIR == null) {
                        mUserUpdateBitmapsDIR = new ArrayList<String>();
                    }
                    mUserUpdateBitmapsDIR.add(0, fullpath);
                    // 传进来的整数表示需要删除本来的东西。

                    if (mNeedDelete != -1) {
                        // The old entry must be removed by index before the new ImageInfo goes in
                        // at 0, or every index would shift by one and the wrong photo would be
                        // removed. Example: replacing index 1 of [A, B, placeholder] removes B,
                        // then inserting N gives [N, A, placeholder], and the path list drops B by
                        // value.
                        mUserUpdateBitmapsDIR.remove(mImageInfos.remove(mNeedDelete).mImageUrl);
                        mNeedDelete = -1;
                    }

                    mImageInfos.add(0, imginfo);
                    mGalleryAdapter.notifyDataSetChanged();
                    // Selecting 0 shows the newest photo.
                    mGallery.setSelection(0, true);

                } catch (Exception e) {
                    // Any exception is only printed, with no message to the user.
                    e.printStackTrace();
                }

            }

        } else if (requestCode == 1) { // 如果是使用相机拍摄
            final ContentResolver resolver = getContentResolver();

            try {

                super.onActivityResult(requestCode, resultCode, data);

                // If the camera wrote the photo file, it is decoded, recompressed to JPEG at
                // quality 80 and scaled. Otherwise the result intent is used, either as a content
                // URI or as a bitmap in the "data" extra that is recompressed at quality 100.
                if (mImageCapture.getCapturePhotoFile().exists()) {

                    String tmpstr = mImageCapture.getCapturePhotoFile()
                            .getAbsolutePath();
                    mBitmap = ImageCapture.decodeImageFromLocalFile(tmpstr);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    mContent = baos.toByteArray();
                    mBitmap = ImageCapture.scalImage(mContent);

                } else {

                    if (data == null)
                        return;
                    Uri originalUri = data.getData(); // 获得图片的uri

                    if (originalUri != null) {
                        mContent = null;
                        mContent = ImageCapture.readStream(resolver
                                .openInputStream(Uri.parse(originalUri
                                        .toString())));
                        mBitmap = ImageCapture.scalImage(mContent);
                    } else {
                        Bundle extras = data.getExtras();

                        mBitmap = (Bitmap) extras.get("data");

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                        mContent = baos.toByteArray();

                        mBitmap = ImageCapture.scalImage(mContent);
                    }

                }

                String picfullname = ImageCapture
                        .saveImageToSDCard(mBitmap);

                ImageInfo imginfo = new ImageInfo();
                imginfo.mImageUrl = picfullname;
                imginfo.mType = 1;
                imginfo.mHeight = mBitmap.getHeight();
                imginfo.mWidth = mBitmap.getWidth();
                if (null != mBitmap) {
                    if (!mBitmap.isRecycled()) {
                        mBitmap.recycle();
                        mBitmap = null;
                    }
                }
                if (mNeedDelete != -1) {
                    mUserUpdateBitmapsDIR.remove(mImageInfos.remove(mNeedDelete).mImageUrl);
                    mNeedDelete = -1;
                }

                if (mUserUpdateBitmapsDIR == null) {
                    mUserUpdateBitmapsDIR = new ArrayList<String>();
                }
                mUserUpdateBitmapsDIR.add(0, picfullname);
                mImageInfos.add(0, imginfo);
                mGalleryAdapter.notifyDataSetChanged();
                mGallery.setSelection(0, true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 3) { // 裁切图片
            // The crop result arrives as a bitmap in the "data" extra and is saved without
            // scaling. This ImageInfo gets no height or width, and mBitmap is not recycled in this
            // branch.
            if (null == data) {
                return;
            }
            Bundle extras = data.getExtras();
            if (null != extras) {
                mBitmap = null;
                mBitmap = (Bitmap) extras.getParcelable("data");

                String picfullname = ImageCapture
                        .saveImageToSDCard(mBitmap);

                // 图片的保存
                if (mUserUpdateBitmapsDIR == null) {
                    mUserUpdateBitmapsDIR = new ArrayList<String>();
                }
                mUserUpdateBitmapsDIR.add(0, picfullname);

                ImageInfo imginfo = new ImageInfo();
                imginfo.mImageUrl = picfullname;
                imginfo.mType = 1;

                if (mNeedDelete != -1) {
                    mUserUpdateBitmapsDIR.remove(mImageInfos.remove(mNeedDelete).mImageUrl);
                    mNeedDelete = -1;
                }

                mImageInfos.add(0, imginfo);
                mGalleryAdapter.notifyDataSetChanged();
                mGallery.setSelection(0, true);
            }
        }
    }

    /**
     * 获取路径下图片的信息
     */
    private void getImageInfo(ContentResolver resolver, Uri uri) {
        // Reads the first row of the query result and logs columns 1 to 3 by position. No
        // projection is given, so which fields these are depends on the provider's column order.
        final Cursor cursor = resolver.query(uri,
                null,
                null,
                null,
                null);
        cursor.moveToFirst();
        cursor.getString(0);
        String imgPath = cursor.getString(1);
        LBSApp.LOGGER.debug("get from file imagpath" + imgPath);

        String imgSize = cursor.getString(2);
        LBSApp.LOGGER.debug("get from file imgSize" + imgSize);

        String imgName = cursor.getString(3);
        LBSApp.LOGGER.debug("get from file imgName" + imgName);
    }

    // 开始拍摄图片
    public void captureImage() {

        // Each call creates a new ImageCapture and replaces the previous one, so the camera branch
        // reads the file of the latest capture.
        ImageCapture captureimage = new ImageCapture(this);
        mImageCapture = captureimage;
        captureimage.showSelectDialog();
    }

    /**
     * Builds the query string of the upload request from mThisItem, mPOIEntity or mParaPoint, and
     * app-wide values. It reads mThisItem without a null check, so FillItemDetail must have filled
     * it first.
     */
    public String CompleteItemURL() {

        StringBuilder l_urlItem = new StringBuilder();

        StringBuilder tmp = new StringBuilder();

        // Tags are joined with commas and the trailing comma is removed. For ["a b","c"] this
        // gives "a b,c", which URLEncoder turns into "a+b%2Cc". With no tags the string stays
        // empty.
        for (String x : mThisItem.mTags) {
            tmp.append(x);
            tmp.append(",");
        }
        if (tmp.length() > 0) {
            tmp.deleteCharAt(tmp.length() - 1);
        }
        String tags = tmp.toString();
        String title = mThisItem.mTitle;
        String address = mThisItem.mAddress;
        String poiname = mThisItem.mPoiName;
        // All four encodings share one try block. If one throws, that value and the ones after it
        // are sent unencoded.
        try {
            tags = URLEncoder.encode(tags, "utf-8");
            title = URLEncoder.encode(title, "utf-8");
            address = URLEncoder.encode(address, "utf-8");
            poiname = URLEncoder.encode(poiname, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        l_urlItem.append("uid=");
        l_urlItem.append(LBSApp.mUid);

        l_urlItem.append("&poiid=");

        // In POI mode the POI's id is sent, or 0 when there is no POI entity. In coordinate mode
        // the id is 0.
        if (mItemType) {
            if (mPOIEntity != null) {
                l_urlItem.append(mPOIEntity.poiid);
            } else {
                l_urlItem.append(0);
            }
        } else {
            l_urlItem.append(0);

        }
        l_urlItem.append("&x=");
        if (mItemType) {
            if (mPOIEntity != null) {
                l_urlItem.append(mPOIEntity.X);
            } else {
                // Fixed fallback coordinates, used only in POI mode when mPOIEntity is null.
                l_urlItem.append("116.301332");
            }
        } else {
            l_urlItem.append(mParaPoint.mLng);
        }
        l_urlItem.append("&y=");
        if (mItemType) {
            if (mPOIEntity != null) {
                l_urlItem.append(mPOIEntity.Y);
            } else {
                l_urlItem.append("39.989283");
            }
        } else {
            l_urlItem.append(mParaPoint.mLat);
        }

        l_urlItem.append("&citycode=");
        l_urlItem.append(LBSApp.mMapData.mMyCityCode);

        l_urlItem.append("&tags=" + tags);
        l_urlItem.append("&title=" + title);
        l_urlItem.append("&address=" + address);
        l_urlItem.append("&poiname=" + poiname);
        l_urlItem.append("&type=");
        if (mItemType) {
            l_urlItem.append("0");
        } else {
            l_urlItem.append("1");
        }
        // The images parameter is a fixed value. The photos themselves go as the FormFiles that
        // doInBackground passes to AsyncImageUploader along with this URL.
        l_urlItem.append("&images=/1.png");
        return l_urlItem.toString();
    }

}
