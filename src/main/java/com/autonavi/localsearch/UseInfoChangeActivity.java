/*
 * Collects one line of input for a single user-profile field, checks it against the rule for that
 * field's type, and on success hands the text back to the launching screen as the "inputtext"
 * result extra with RESULT_OK. initData reads the field type and hint from the launching intent's
 * extras, and initComponent wires the buttons. Save and OK share one submit path, and return and
 * cancel share the back path. Failed validation keeps the screen open with a centered toast
 * produced by checkInfo.
 */
package com.autonavi.localsearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.autonavi.search.util.CharacterFilter;

public class UseInfoChangeActivity extends BaseActivity{
    
    EditText mInputTv;
    ImageView mReturnBtn;
    Button mSaveBtn;
    Button mOKBtn;
    Button mCancelBtn;
    String mHintStr;
    /**
     * Selects the branch in checkInfo; the default -1, or any value other than 1 to 4, falls to
     * the default case and accepts the text unchecked.
     */
    int mType = -1;   //1 phone,2 email, 3 nick name,4 psw
    
    /*
     * back的时候直接结束该activity
     */
    @Override
    public void onBackPressed() {
        // Finishing without setResult leaves the caller with Android's default canceled result, so
        // nothing is returned.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.userinfochangeactivity;
    }

    /*
     * 初始化控件
     */
    @Override
    protected void initComponent() {
        mInputTv = (EditText)findViewById(R.id.userinfochange_text);
        mReturnBtn = (ImageView)findViewById(R.id.userinfochange_return_iv);
        mSaveBtn = (Button)findViewById(R.id.userinfo_save_btn);
        mOKBtn = (Button)findViewById(R.id.userchagne_activity_OK_btn);
        mCancelBtn = (Button) findViewById(R.id.userchagne_activity_cancel_btn);
        // Save and OK behave the same: both submit the current text.
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openUserInfoActivity(mInputTv.getText().toString());
            }
        });
        mReturnBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mOKBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openUserInfoActivity(mInputTv.getText().toString());
            }
        });
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /*
     * 初始化页面要显示的数据
     */
    @Override
    protected void initData() {
        // With no extras, the layout's hint stays and mType keeps -1, so any text is accepted.
        Bundle bd = getIntent().getExtras();
        if (bd != null) {
           mInputTv.setHint((String)bd.get("hint"));
           // Bundle.getInt yields 0 when "type" is absent, which also reaches the default case and
           // skips validation.
           mType = bd.getInt("type");
        }
    }
    
    @Override
    public void saveBundle() {      
    }
    
    /**
     * Sets the result and finishes only when checkInfo passes; otherwise the activity stays open
     * for another try.
     */
    public void openUserInfoActivity(String text) {
        if (checkInfo(text,mType)) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            
            bundle.putString("inputtext", text);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    
    /**
     * Returns true when the text passes the check for the given type, or when the type has no
     * check. On failure it shows a centered long toast and returns false. Phone and email use
     * boolean checks, while nickname and password map integer codes to messages.
     */
    public boolean checkInfo(String text, int type) {
        switch(type) {
        case 1:
          if (!CharacterFilter.checkCellPhoneNum(text)) {
              Toast toast = Toast.makeText(this, "手机号不合法", Toast.LENGTH_LONG);
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();
              return false;
          }
          break;
        case 2:
            if (!CharacterFilter.checkEmail(text)) {
                Toast toast = Toast.makeText(this, "邮箱不合法", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return false;
            }
            break;
        case 3:
            // Only codes 1 (illegal characters) and 2 (too long) reject; any other code counts as
            // valid.
            int code1 = CharacterFilter.checkNickName(text);
            switch (code1) {
            case 1:
                Toast toast = Toast.makeText(this, "昵称含有非法字符，请重输", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return false;
            case 2:
                Toast toast1 = Toast.makeText(this, "昵称过长,应小于15个字符", Toast.LENGTH_LONG);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
                return false;
            } 
            break;
        case 4:
            int code2 = CharacterFilter.checkPSW(text);
            switch (code2) {
            // 密码只能是数字和字母的组合
            case 1:
                Toast toast2 = Toast.makeText(this, "密码只能是数字和字母的组合,请重输", Toast.LENGTH_LONG);
                toast2.setGravity(Gravity.CENTER, 0, 0);
                toast2.show();
                return false;
            // 密码长度不合适
            case 2:
                Toast toast21 = Toast.makeText(this, "密码长度应为5-12个字符，请重输", Toast.LENGTH_LONG);
                toast21.setGravity(Gravity.CENTER, 0, 0);
                toast21.show();
                return false;
            // Code 3 shows the same length message as code 2; any other code passes.
            case 3:
                Toast toast3 = Toast.makeText(this, "密码长度应为5-12个字符，请重输", Toast.LENGTH_LONG);
                toast3.setGravity(Gravity.CENTER, 0, 0);
                toast3.show();
                return false;
             default:
                 break;
            }
            break;
        default:
            break;
        }
        return true;
    }
}
