/*
 * Builds a fixed-size voice-input dialog in code and switches its views as recording moves on.
 * Callers report progress through stateChange, getDecibel, getUnspeak and getResult, and each of
 * these queues a Message. The Handler built in onCreate applies the Message to the views, keyed by
 * arg1: 1 for state, 2 for error, 3 to restore the stop image and 4 for sound level. The stop
 * button starts or stops recording through audiorecoder, depending on the last state given to
 * stateChange. The overridden dismiss calls AudioRecoderAPI.release.
 */
package com.lantevik.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantevik.entity.Result;
import com.lantevik.voiceapi.AudioRecoderAPI;

public class MyDialog extends AlertDialog {

	private ProgressBar pb;
	private RelativeLayout mlinear;
	private RelativeLayout hlinear;
	Button btnstop;
	Button btncancel;
	Button btnreccancel;
	ImageView imv;
	ImageView imgError;
	
	/**
	 * Last value given to stateChange. The stop button starts recording only when this is 0, so
	 * with the initial -1 a first click stops instead.
	 */
	private int mystate = -1;
	private Handler handler;
	
	TextView tv;
	
	/**
	 * Must be assigned before the stop button is clicked, because its click handler calls
	 * startRecoder or stopRecoder on it.
	 */
	public AudioRecoderAPI audiorecoder = null;
	
	Context mcontext = null;
	
	public MyDialog(Context context) {
		super(context);
		mcontext = context;
		pb = new ProgressBar(context,null,android.R.attr.progressBarStyle);
		mlinear = new RelativeLayout(context);
		hlinear = new RelativeLayout(context);
		btnstop = new Button(context);
		btncancel = new Button(context);
		btnreccancel = new Button(context);
		imv = new ImageView(context);
		imgError = new ImageView(context);
		handler = new Handler();
		tv = new TextView(context);
		
		// Builds the whole view tree here, so the views already exist when onCreate attaches the
		// root with setContentView.
		layoutIniy(context);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the constructor's Handler. onCreate runs on the main thread, so handleMessage
		// runs there too. The view setters below can therefore run even when the report methods
		// are called from another thread.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				if(msg.arg1 == 1)
				{
					// stateChange puts a boxed int in obj, so String.valueOf gives its decimal
					// text. For example, stateChange(2) gives "2" and shows the recognizing view.
					// Other states change no text.
					if(String.valueOf(msg.obj).equals("1"))
					{
						tv.setText("请说话...");
					}
					else if(String.valueOf(msg.obj).equals("2"))
					{
						// The recognizing view puts the spinner and the lone cancel button in
						// place of the mic image and the stop/cancel row, since these share the
						// centre and bottom slots.
						tv.setText("正在识别中...");
						pb.setVisibility(ProgressBar.VISIBLE);
						hlinear.setVisibility(LinearLayout.GONE);
						btnreccancel.setVisibility(Button.VISIBLE);
						imv.setVisibility(ImageView.GONE);
					}
				}
				else if(msg.arg1 == 2)
				{
					// The error view shows the error image in the mic's centre slot and brings
					// back the button row. The stop button now shows the retry image.
					tv.setText("出错啦，请再说一次...");
					pb.setVisibility(ProgressBar.GONE);
					btnreccancel.setVisibility(Button.GONE);
					hlinear.setVisibility(LinearLayout.VISIBLE);
					imv.setVisibility(ImageView.GONE);
					imgError.setVisibility(ImageView.VISIBLE);
					btnstop.setBackgroundDrawable(bitmapToDrawable(getPic("btn_retry.png")));
				}
				else if(msg.arg1 == 3)
				{
					btnstop.setBackgroundDrawable(bitmapToDrawable(getPic("btn_stop.png")));
				}
				else if(msg.arg1 == 4)
				{
					Log.i("DIALOG","----ChangeDIALOG-----");
					// obj holds the boxed double from getDecibel, turned into text and parsed
					// back. Example: 72.5 is not below 60 and is at most 80, so it shows
					// bg_huatong2.png. 59.9 shows bg_huatong1.png, and 80.1 shows bg_huatong3.png.
					Double db = Double.valueOf(String.valueOf(msg.obj));
					if(db < 60){
						imv.setBackgroundDrawable(bitmapToDrawable(getPic("bg_huatong1.png")));
					}else if(db >= 60 && db <= 80){
						imv.setBackgroundDrawable(bitmapToDrawable(getPic("bg_huatong2.png")));
					}
					else if(db > 80){
						imv.setBackgroundDrawable(bitmapToDrawable(getPic("bg_huatong3.png")));
					}
				
				}
			}
		};
		
		
		btnstop.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// State 0 starts a new take: recording restarts with startType, and the view
				// resets to the stop image and the lowest-level mic image. Any other state stops
				// the recorder and shows the same recognizing view as stateChange(2).
				if(mystate == 0)
				{
					audiorecoder.startRecoder(audiorecoder.startType);
					imv.setVisibility(ImageView.VISIBLE);
					btnstop.setBackgroundDrawable(bitmapToDrawable(getPic("btn_stop.png")));
					imgError.setVisibility(ImageView.GONE);
					imv.setBackgroundDrawable(bitmapToDrawable(getPic("bg_huatong1.png")));
				}
				else
				{
					tv.setText("正在识别中...");
					pb.setVisibility(ProgressBar.VISIBLE);
					hlinear.setVisibility(LinearLayout.GONE);
					imv.setVisibility(ImageView.GONE);
					btnreccancel.setVisibility(Button.VISIBLE);
					audiorecoder.stopRecoder();
				}
			}
		});

		btncancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Goes through the overridden dismiss, so the recorder is released here too.
				MyDialog.this.dismiss();
			}
		});
		
		btnreccancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MyDialog.this.dismiss();
			}
		});
		
		// Attaches the tree built by layoutIniy at 393 by 328.
		setContentView(mlinear,new LinearLayout.LayoutParams(393, 328));
		
	}
	/**
	 * Only adds logging. The platform's cancel then dismisses the dialog.
	 */
	@Override
    public void cancel()
    {
      super.cancel();
      Log.i("DIALOG","-------CANCEL------");
    }
    
    
    /**
     * Runs for both cancel buttons and for a successful result. release is static, so it is called
     * on AudioRecoderAPI itself, not through the audiorecoder field.
     */
    public void dismiss()
    {
      super.dismiss();
      AudioRecoderAPI.release();
      Log.i("DIALOG","DISMISS");
    }
	
	/**
	 * Decodes a new Bitmap from the classpath root, not from Android resources, on every call. For
	 * example, "btn_stop.png" reads "/btn_stop.png".
	 */
	private Bitmap getPic(String url)
	{
		Bitmap bitmap =  BitmapFactory.decodeStream(getClass().getResourceAsStream("/"+url));
		return bitmap;
	}
	
	private Drawable bitmapToDrawable(Bitmap bitmap)
	{
		Drawable drawable = new BitmapDrawable(bitmap);
		return drawable;
	} 
	
	private Bitmap drawableToBitmap(Drawable drawable)
	{
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		return bitmap;
	}
	
	/**
	 * Stores the state before queueing, so a stop click reads the new value at once, even while
	 * the text update is still pending.
	 */
	public void stateChange(int state)
	{
		mystate = state;
		Message msg = new Message();
		msg.arg1 = 1;
		msg.obj = state;
		handler.sendMessage(msg);
	}
	
	/**
	 * Error code 0 counts as success. Both row buttons are made unclickable, and the dialog closes
	 * right after the stop-image message is queued. Any other code queues the error view.
	 */
	public void getResult(Result result)
	{
		if(result.getErrorCode()==0)
		{
			btnstop.setClickable(false);
			btncancel.setClickable(false);
			
			Message msg = new Message();
			msg.arg1 = 3;
			msg.obj = result;
			handler.sendMessage(msg);		
			
			MyDialog.this.dismiss();
			
		}
		else
		{
			Message msg = new Message();
			msg.arg1 = 2;
			handler.sendMessage(msg);
			
			
		}
	}
	
	/**
	 * Shows the same error view as a failed result.
	 */
	public void getUnspeak()
	{
		Message msg = new Message();
		msg.arg1 = 2;
		handler.sendMessage(msg);
	}
	
	public void getDecibel(double db)
	{
		Message msg = new Message();
		msg.arg1 = 4;
		msg.obj = db;
		handler.sendMessage(msg);
	}
	
	/**
	 * Lays out children in a 393 by 328 RelativeLayout. The text sits at the top, and the spinner,
	 * mic image and error image are stacked in the centre. At the bottom sits either the
	 * recognizing cancel button or the stop/cancel row. At first only the text, the mic and the
	 * row are visible.
	 */
	public void layoutIniy(Context context)
	{
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setText("请说话...");
		tv.setTextSize(20);
		RelativeLayout.LayoutParams layoutParams_text = new RelativeLayout.LayoutParams(393,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, which turns the rule on.
		layoutParams_text.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
		layoutParams_text.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
		layoutParams_text.setMargins(0, 15, 0, 0);
		
		imv.setBackgroundDrawable(bitmapToDrawable(getPic("bg_huatong1.png")));
		RelativeLayout.LayoutParams layoutParams_imv = new RelativeLayout.LayoutParams(74,121);
		layoutParams_imv.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
		
		imgError.setBackgroundDrawable(bitmapToDrawable(getPic("bg_error.png")));
		imgError.setVisibility(ImageView.GONE);
		RelativeLayout.LayoutParams layoutParams_imgerror = new RelativeLayout.LayoutParams(129,121);
		layoutParams_imgerror.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
		
		pb.setVisibility(ProgressBar.GONE);
		mlinear.setBackgroundDrawable(bitmapToDrawable(getPic("bg_voice.png")));
		RelativeLayout.LayoutParams layoutParams_btnstop = new RelativeLayout.LayoutParams(139,59);
		layoutParams_btnstop.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
		// Margins of 40 keep the two 139-wide buttons in from the row's left and right edges.
		layoutParams_btnstop.setMargins(40, 0, 0, 0);
		RelativeLayout.LayoutParams layoutParams_btncancel = new RelativeLayout.LayoutParams(139,59);
		layoutParams_btncancel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
		layoutParams_btncancel.setMargins(0, 0, 40, 0);
		btnstop.setBackgroundDrawable(bitmapToDrawable(getPic("btn_stop.png")));
		btncancel.setBackgroundDrawable(bitmapToDrawable(getPic("btn_cancel.png")));
		btnreccancel.setBackgroundDrawable(bitmapToDrawable(getPic("btn_rec_cancel.png")));
		btnreccancel.setVisibility(Button.GONE);
		btnstop.setLayoutParams(new LinearLayout.LayoutParams(139,RelativeLayout.LayoutParams.WRAP_CONTENT));
		btncancel.setLayoutParams(new LinearLayout.LayoutParams(139,RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(393,RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
		layoutParams.setMargins(0, 0, 0, 20);
		
		hlinear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		hlinear.addView(btnstop,layoutParams_btnstop);
		hlinear.addView(btncancel,layoutParams_btncancel);
		hlinear.setGravity(Gravity.CENTER_HORIZONTAL);
		
		mlinear.setLayoutParams(new ViewGroup.LayoutParams(393,328));
		
		RelativeLayout.LayoutParams layoutParams_pro = new RelativeLayout.LayoutParams(100,100);
		layoutParams_pro.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
		
		RelativeLayout.LayoutParams layoutParams_reccancel = new RelativeLayout.LayoutParams(187,59);
		layoutParams_reccancel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
		layoutParams_reccancel.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
		layoutParams_reccancel.setMargins(0, 0, 0, 20);
		
		// Where children overlap, later ones draw above earlier ones. The handler's visibility
		// changes keep only one of each overlapping group showing.
		mlinear.addView(tv,layoutParams_text);
		mlinear.addView(pb,layoutParams_pro);
		mlinear.addView(imv,layoutParams_imv);
		mlinear.addView(imgError,layoutParams_imgerror);
		mlinear.addView(btnreccancel,layoutParams_reccancel);
		mlinear.addView(hlinear,layoutParams);
		mlinear.setGravity(Gravity.CENTER);
	}
	
}
