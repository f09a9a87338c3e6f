/*
 * Logs a user in with a name and password, prefilling both from the values LBSApp keeps in shared
 * preferences. A tap on the login button first checks that both fields are non-empty.
 * LoginAsyncTask then sends them and maps the reply's request code to an outcome. Success stores
 * the user info and opens UserCenterActivity; anything else shows an error toast.
 */
package com.autonavi.localsearch;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.search.net.ParseItemEntity;
import com.autonavi.search.net.XMLFromServer;

import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	Button mLoginBtn;
	TextView mLoginName, mPassword;
	String mName, mPwd;

	private ProgressDialog mProgressDialog;

	/**
	 * Back opens UserCenterActivity instead of simply closing this screen.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, UserCenterActivity.class);
		startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			mName = mLoginName.getText().toString();
			mPwd = mPassword.getText().toString();
			// Both fields must be non-empty. When both are empty, only the missing-name message is
			// shown.
			if (mName.length() > 0 && mPwd.length() > 0) {
				new LoginAsyncTask().execute();
			} else if (mName.length() == 0) {
				Toast.makeText(this, "用户名不能为空",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "密码不能为空",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}

	class LoginAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog can be cancelled by the user, which cancels the task; a cancelled
			// AsyncTask does not run onPostExecute.
			mProgressDialog = ProgressDialog.show(LoginActivity.this, null,
					getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (isCancelled() == false)
								LoginAsyncTask.this.cancel(true);
						}
					});
		}

		@Override
		protected String doInBackground(String... params) {
			String result = XMLFromServer.downloadTagXml("http://203.0.113.10/login",
					completeURL());
			return result;
		}

		public String completeURL() {
			String para = "";
			try {
				para = String.format(
						"loginname=" + "%1$s" + "&password=" + "%2$s", mName,
						mPwd);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return para;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mProgressDialog.cancel();
			if (result != null) {

				int requestcode = ParseItemEntity.parseJsonHttpRequestCode(result);
				// Code 0 is success, 1 means email verification is still pending and 2 means a
				// wrong name or password. Any other code is ignored silently.
				switch (requestcode) {
				case 0:
					List<String> userinfo = ParseItemEntity.parseJsonToUserInfo(result);
					// Stores six fields from the reply, with the typed password as the third
					// value. initData reads the name and password back from positions 0 and 2 of
					// that same list.
					LBSApp.getApp().setUserInfoSharedPreference(userinfo.get(0),
							userinfo.get(1), mPwd, userinfo.get(2),
							userinfo.get(3), userinfo.get(4), userinfo.get(5));
					openUserCenterActivity();
					break;
				case 1:
					Toast.makeText(LoginActivity.this, "请完成邮箱验证",
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(LoginActivity.this, "用户名或密码错误",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			} else {
				Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
			}

		}

	}

	public void openUserCenterActivity() {
		Intent i = new Intent(this, UserCenterActivity.class);
		startActivity(i);
	}

	@Override
	public void saveBundle() {
	}

	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.login;
	}

	@Override
	protected void initComponent() {
		mLoginBtn = (Button) findViewById(R.id.login_btn);
		mLoginBtn.setOnClickListener(this);

		mLoginName = (TextView) findViewById(R.id.loginname_text);
		mPassword = (TextView) findViewById(R.id.password_text);
	}

	@Override
	protected void initData() {
		List<String> uerInfo = LBSApp.getApp().getUserInfoFromSharedPreference();
		if (uerInfo != null) {
			mLoginName.setText(uerInfo.get(0));
			mPassword.setText(uerInfo.get(2));
		}
	}
}
