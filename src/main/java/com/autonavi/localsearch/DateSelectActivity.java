/*
 * Lets the user pick a birthday on a DatePicker and returns it to the caller. The save button and
 * the OK button both call openUserInfoActivity, which finishes with RESULT_OK and the date under
 * "inputtext". The return and cancel buttons both go through onBackPressed, which finishes without
 * setting a result.
 */
package com.autonavi.localsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;

/**
 * 设置生日
 */
public class DateSelectActivity extends BaseActivity{
	DatePicker 		mDatePicker;
	ImageView       mReturnBtn;
	Button          mSaveBtn;
	Button mOKBtn;
	Button mCancelBtn;
    @Override
    public void onBackPressed() {
        
        // No result is set here, so the caller receives RESULT_CANCELED.
        finish();
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.datepickeractivity;
	}
	@Override
	protected void initData() {
		
	}

	@Override
	protected void initComponent() {
		mDatePicker = (DatePicker)findViewById(R.id.datepick);
		mReturnBtn = (ImageView)findViewById(R.id.dateselect_return_iv);
		mSaveBtn = (Button)findViewById(R.id.dateselect_save_btn);
		mOKBtn = (Button)findViewById(R.id.datechange_activity_OK_btn);
		mCancelBtn = (Button)findViewById(R.id.datechange_activity_cancel_btn);
		
		mSaveBtn.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				// getMonth() is zero-based, hence +1; month index 2 and day 5 give "...-3-5", with
				// no zero padding.
				openUserInfoActivity(mDatePicker.getYear()+"-"+(mDatePicker.getMonth()+1)+"-"+mDatePicker.getDayOfMonth());
			}
			
		});
		
		mReturnBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
			
		});
		
		mOKBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				openUserInfoActivity(mDatePicker.getYear()+"-"+(mDatePicker.getMonth()+1)+"-"+mDatePicker.getDayOfMonth());
			}
			
		});
		
		mCancelBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
			
		});
	}
	/**
	 * Wraps text in a bundle under "inputtext", returns it with RESULT_OK, and closes this screen.
	 */
	public void openUserInfoActivity(String text)
	{
		Intent i = new Intent();
    	Bundle b = new Bundle();
    	b.putString("inputtext", text);
    	i.putExtras(b);
		setResult(Activity.RESULT_OK, i);
		finish();
	}
	@Override
	public void saveBundle() {
		
	}
}
