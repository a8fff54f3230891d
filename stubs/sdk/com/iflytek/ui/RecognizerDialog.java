// Stands in for the iFlytek speech SDK class com.iflytek.ui.RecognizerDialog. There is no microphone or speech
// service here: the dialog lets the user type what they would say. OK hands the text to onResults as one result
// and then calls onEnd(null); cancelling calls onEnd with an error.
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public class RecognizerDialog extends Dialog {
    private RecognizerDialogListener listener;
    private final EditText inputEt;

    /**
     * initParams (the appid) is taken as given: no service is contacted.
     */
    public RecognizerDialog(Context context, String initParams) {
        super(context);
        setTitle("请说话");
        inputEt = new EditText(context);
        inputEt.setHint("输入要说的话");
        Button okBtn = new Button(context);
        okBtn.setText("确定");
        Button cancelBtn = new Button(context);
        cancelBtn.setText("取消");
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(okBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(cancelBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(inputEt);
        content.addView(buttons);
        setContentView(content);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
                results.add(new RecognizerResult(inputEt.getText().toString()));
                inputEt.setText("");
                dismiss();
                if (listener != null) {
                    listener.onResults(results, true);
                    listener.onEnd(null);
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // The cancel button and the back key both end here.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                inputEt.setText("");
                if (listener != null) {
                    listener.onEnd(new SpeechError("语音识别已取消"));
                }
            }
        });
    }

    /**
     * Typed text needs no engine, grammar or sample rate: the settings are accepted and not used.
     */
    public void setEngine(String engine, String params, String grammar) {
    }

    public void setSampleRate(SpeechConfig.RATE rate) {
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }
}
