/*
 * Lets the user edit profile fields that are loaded from stored user info and then upload them.
 * Tapping a field records it in mCurrentTextView and opens a text-input screen, a date screen or a
 * gender dialog; onActivityResult or the dialog writes the chosen value back into that field.
 * mFlagUpdate tracks unsaved edits: it decides whether back asks before leaving and is cleared
 * when an upload starts or succeeds. UpdateAsyncTask sends every field as a query string and, on
 * response code 0, writes the values back to stored user info and reloads userinfo.
 */
package com.autonavi.localsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.widget.AsyncImageUploader;
import com.autonavi.search.net.ParseItemEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class UserCompleteInfoActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Gender labels shown by showGenderSelectDialog; the tapped index selects the string written
	 * into mCurrentTextView.
	 */
	String[] GENGER = { "男", "女" };
	ImageView mImg;
	ImageView mHomeIv;
	Button mBtnTv;

	TextView mLocalName;
	TextView mNickName;
	TextView mPassword;
	TextView mEmail;
	TextView mBirthday;
	TextView mGender;
	TextView mMobileNum;
	/**
	 * Target of the next edit; it must be set before an input screen or the gender dialog opens,
	 * because the results are written here. Tapping user_name sets it but opens nothing.
	 */
	TextView mCurrentTextView;
	ProgressDialog mProgressDialog;
	/**
	 * Order as read by initData: 0 user name (also sent as uid), 1 nickname, 2 password, 3 email,
	 * 4 gender, 5 birthday, 6 mobile. A non-null list needs all seven entries.
	 */
	List<String> userinfo;

	/**
	 * Codes passed as the "type" extra to UseInfoChangeActivity to say which field is being
	 * edited.
	 */
	public static final int DEFAULT = -1;
	public static final int CELLPHONE = 1;
	public static final int EMAIL = 2;
	public static final int NICKNAME = 3;
	public static final int PSW = 4;
	/**
	 * Set by any RESULT_OK from an input screen and by a failed upload; cleared when an upload
	 * starts and when it succeeds.
	 */
	boolean mFlagUpdate = false;
	AlertDialog mAlertDialog = null;

	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.user_complete_info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initComponent() {
		mImg = (ImageView) findViewById(R.id.user_photo);
		mLocalName = (TextView) findViewById(R.id.user_name);
		mNickName = (TextView) findViewById(R.id.nickname);
		mPassword = (TextView) findViewById(R.id.pwd);
		mEmail = (TextView) findViewById(R.id.email);
		mBirthday = (TextView) findViewById(R.id.birthday);
		mGender = (TextView) findViewById(R.id.gender);
		mMobileNum = (TextView) findViewById(R.id.mobile_number);
		mHomeIv = (ImageView) findViewById(R.id.activity_home_return_iv);
		mBtnTv = (Button) findViewById(R.id.activity_title_addnewitem_btn);
		mBtnTv.setText("保存");

		mBtnTv.setOnClickListener(this);
		mHomeIv.setOnClickListener(this);
		mLocalName.setOnClickListener(this);
		mNickName.setOnClickListener(this);
		mPassword.setOnClickListener(this);
		mEmail.setOnClickListener(this);
		mBirthday.setOnClickListener(this);
		mGender.setOnClickListener(this);
		mMobileNum.setOnClickListener(this);
		mImg.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		userinfo = LBSApp.getApp().getUserInfoFromSharedPreference();
		if (userinfo != null) {
			// A null entry leaves the text from the layout in place.
			if (userinfo.get(0) != null) {
				mLocalName.setText(userinfo.get(0));
			}
			if (userinfo.get(1) != null) {
				mNickName.setText(userinfo.get(1));
			}
			if (userinfo.get(2) != null) {
				mPassword.setText(userinfo.get(2));
			}
			if (userinfo.get(3) != null) {
				mEmail.setText(userinfo.get(3));
			}
			if (userinfo.get(4) != null) {
				mGender.setText(userinfo.get(4));
			}
			if (userinfo.get(5) != null) {
				mBirthday.setText(userinfo.get(5));
			}
			if (userinfo.get(6) != null) {
				mMobileNum.setText(userinfo.get(6));
			}
		}
	}

	@Override
	public void saveBundle() {
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder bd = new AlertDialog.Builder(this);
		// OK starts an upload and then leaves the screen; cancel leaves without uploading. The
		// isFinishing checks keep doBack from running once the activity is already finishing.
		bd.setMessage("是否上传所做的更新?").setCancelable(true)
				.setPositiveButton(getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							
							public void onClick(DialogInterface dialog, int id) {
								new UpdateAsyncTask().execute();
								if(!isFinishing()){
									doBack();
								}
							}
						})
				.setNegativeButton(getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							
							public void onClick(DialogInterface dialog, int id) {
								if(!isFinishing()){
									doBack();
								}
							}

						});

		mAlertDialog = bd.create();
		// The dialog is built every time but shown only when there are unsaved edits; otherwise
		// back leaves at once.
		if (mFlagUpdate) {
			mAlertDialog.show();
		} else {
			if(!isFinishing()){
				doBack();
			}
		}

	}

	@Override
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_home_return_iv:
			openHomeActivity();
			break;
		case R.id.activity_title_addnewitem_btn:
			new UpdateAsyncTask().execute();
			break;
		case R.id.user_name:
			mCurrentTextView = mLocalName;
			break;
		case R.id.nickname:
			mCurrentTextView = mNickName;
			openChangeUserInfo("请输入昵称:", NICKNAME);
			break;
		case R.id.pwd:
			mCurrentTextView = mPassword;
			openChangeUserInfo("请输入新密码:", PSW);
			break;
		case R.id.email:
			mCurrentTextView = mEmail;
			openChangeUserInfo("请输入邮箱：", EMAIL);
			break;
		case R.id.gender:
			mCurrentTextView = mGender;
			showGenderSelectDialog();
			break;
		case R.id.birthday:
			mCurrentTextView = mBirthday;
			openDateSelectActivity();
			break;
		case R.id.mobile_number:
			mCurrentTextView = mMobileNum;
			openChangeUserInfo("请输入手机号:", CELLPHONE);
			break;
		default:
			break;
		}
	}

	private void openHomeActivity() {

		Intent i = new Intent(this, HomeActivity.class);
		startActivity(i);
		LBSApp.getApp().exit();
	}

	public void openChangeUserInfo(String hint, int type) {
		Intent i = new Intent(this, UseInfoChangeActivity.class);
		i.putExtra("hint", hint);
		i.putExtra("type", type);
		// Both input screens use request code 10; onActivityResult ignores the code and relies on
		// mCurrentTextView to know which field to fill.
		startActivityForResult(i, 10);
	}

	public void openDateSelectActivity() {
		Intent i = new Intent(this, DateSelectActivity.class);
		startActivityForResult(i, 10);
	}

	@Override
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK marks the screen as changed, even when the returned text is blank and no
		// field changes.
		switch (resultCode) {
		case RESULT_OK:
			mFlagUpdate = true;
			Bundle b = data.getExtras();
			if (b != null) {
				String str = b.getString("inputtext");
				// Blank or whitespace-only input keeps the field's current text.
				if (str.trim().length() > 0) {

					mCurrentTextView.setText(b.getString("inputtext"));

				}
			}
			break;

		default:
			break;
		}
	}

	/*
	 * 性别选择
	 */

	public void showGenderSelectDialog() {
		AlertDialog.Builder builder_csd = new AlertDialog.Builder(this);
		builder_csd.setTitle("请选择:");
		builder_csd.setItems(GENGER, new DialogInterface.OnClickListener() {
			@Override
			
			public void onClick(DialogInterface dialog, int item) {
				mCurrentTextView.setText(GENGER[item]);
				dialog.dismiss();
			}
		});
		AlertDialog csdlg = builder_csd.create();
		csdlg.show();
	}

	class UpdateAsyncTask extends AsyncTask<Object, Void, String> {
		@Override
		
		protected void onPreExecute() {
			// Cleared before the upload, so only a failed upload or a new edit sets it again.
			mFlagUpdate = false;
			super.onPreExecute();
			// Without network the task is cancelled before any request is made, and no progress
			// dialog is shown.
			if (checkNetwork()) {

				mProgressDialog = ProgressDialog.show(
						UserCompleteInfoActivity.this, null, "正在上传中...",
						true, true, new DialogInterface.OnCancelListener() {
							@Override
							
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog cancels the task with
								// interruption, so onPostExecute takes the cancelled branch.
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
		
		protected String doInBackground(Object... params) {
			// the query carries the passwords, so only the address is logged
			String uri = "http://203.0.113.1/userinfo";

			LBSApp.LOGGER.debug("request:" + uri);

			// The full request is the address, "?", and the query from completeURL.
			String result = AsyncImageUploader.uploadImageFile(
					uri + "?" + completeURL(),
					null);
			LBSApp.LOGGER.debug("response:" + "OF" + "+" + "request:" + uri + "::is::"
					+ result);
			return result;
		}

		/**
		 * Reads the current text of each field, so it reflects edits not yet saved. Values are
		 * UTF-8 form-encoded; for example, a space becomes "+". uid and oldpasswd come from
		 * userinfo entries 0 and 2, and images is a fixed value. If encoding throws, the
		 * parameters built up to that point are returned.
		 */
		public String completeURL() {
			String para = "";
	
			try {
				para += ("uid=" + URLEncoder.encode(userinfo.get(0), "utf-8"));
				para += ("&nickname=" + URLEncoder.encode(
						mNickName.getText().toString(), "utf-8"));
				para += ("&gender=" + URLEncoder.encode(mGender.getText()
						.toString(), "utf-8"));
				para += ("&birthday=" + URLEncoder.encode(mBirthday.getText()
						.toString(), "utf-8"));
				para += ("&phone=" + URLEncoder.encode(mMobileNum.getText()
						.toString(), "utf-8"));
				para += ("&mail="
						+ URLEncoder
								.encode(mEmail.getText().toString(), "utf-8"));
				para += ("&newpasswd=" + URLEncoder.encode(mPassword.getText()
						.toString(), "utf-8"));
				para += ("&oldpasswd=" + URLEncoder.encode(userinfo.get(2),
						"utf-8"));
				para += "&images=1.png/";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return para;
		}

		@Override
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Both branches dismiss the progress dialog, but only while the activity is not
			// finishing.
			if (isCancelled()) {
				if (!isFinishing()
						&& mProgressDialog != null
						) {
					mProgressDialog.dismiss();
				}
			} else {
				if (!isFinishing()
						&& mProgressDialog != null
						) {
					mProgressDialog.dismiss();
				}

				if (result != null) {

					int requestcode = ParseItemEntity
							.parseJsonHttpRequestCode(result);

					// Response code 0 means success. The stored info is then rewritten with
					// LBSApp.mUid as the first field, followed by the edited fields in the order
					// initData reads them.
					if (requestcode == 0) {
						LBSApp.getApp().setUserInfoSharedPreference(
								LBSApp.mUid, mNickName.getText().toString(),
								mPassword.getText().toString(),
								mEmail.getText().toString(),
								mGender.getText().toString(),
								mBirthday.getText().toString(),
								mMobileNum.getText().toString());
						// the next save sends this password as the old one
						userinfo = LBSApp.getApp().getUserInfoFromSharedPreference();
						Toast toast = Toast.makeText(
								UserCompleteInfoActivity.this, "上传成功",
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						mFlagUpdate = false;
					}

					else {
						// A non-zero code keeps the edits marked unsaved, so back will ask again.
						mFlagUpdate = true;
						Toast.makeText(UserCompleteInfoActivity.this, "更新失败",
								Toast.LENGTH_SHORT).show();
					}

				} else {
					// A null response is handled like a failed update: the edits stay marked
					// unsaved.
					mFlagUpdate = true;

					Toast.makeText(UserCompleteInfoActivity.this, "更新失败",
							Toast.LENGTH_SHORT).show();
				}

			}

		}

	}

}
