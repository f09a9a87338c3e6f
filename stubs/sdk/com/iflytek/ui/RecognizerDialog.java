package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

/**
 * Stand-in for the iFlytek speech SDK's RecognizerDialog. There is no speech service here: what
 * the user types into the dialog's EditText (android.R.id.edit) is the recognized text, handed on
 * when the OK button (android.R.id.button1) is pressed.
 */
public class RecognizerDialog extends Dialog {
    private RecognizerDialogListener mListener;
    private final EditText mInput;

    public RecognizerDialog(Context context, String params) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        mInput = new EditText(context);
        mInput.setId(android.R.id.edit);
        layout.addView(mInput);
        Button ok = new Button(context);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }

    public void setListener(RecognizerDialogListener listener) {
        mListener = listener;
    }

    /** The stand-in has one engine: the typed text. */
    public void setEngine(String engine, String params, String grammar) {
    }

    /** The stand-in records nothing, so the rate is not used. */
    public void setSampleRate(SpeechConfig.RATE rate) {
    }

    private void finish() {
        String text = mInput.getText().toString();
        mInput.setText("");
        dismiss();
        if (mListener == null) {
            return;
        }
        if (text.length() == 0) {
            mListener.onEnd(new SpeechError("no speech"));
            return;
        }
        RecognizerResult result = new RecognizerResult();
        result.text = text;
        ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
        results.add(result);
        mListener.onResults(results, true);
        mListener.onEnd(null);
    }
}
