/*
 * Edits a single merchant field chosen by the intent's type extra and returns the edited text to
 * the caller. The type sets the title, and type 3 switches the input to a taller top-aligned box.
 * Existing content is prefilled, and a speech recognizer dialog can append spoken text. OK rejects
 * blank input and otherwise returns the type and text as the activity result.
 */
package com.quavivio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.merchant.R;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;

import java.util.ArrayList;

/**
 * 修改商家信息界面
 */
public class ModifyMerchantInfoActivity extends ExActivity implements View.OnClickListener, RecognizerDialogListener {
	/**
	 * Defaults to -1 when the extra is missing, in which case no title is set.
	 */
	private int type;// 商家信息类型:0-名称,1-地址,2-电话,3-详细介绍
	private String content;
	private Button backBtn, okBtn, micBtn;
	private TextView titleTv;
	private EditText contentEt;

	private RecognizerDialog isrDialog = null;// 语音识别对话框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_merchant_info);
		Intent intent = getIntent();
		type = intent.getIntExtra("com.quavivio.merchant.MODIFY_MERCHANT_INFO_TYPE", -1);
		content = intent.getStringExtra("com.quavivio.merchant.MODIFY_MERCHANT_INFO_CONTENT");
		addBtnEvent();
	}

	/**
	 * 添加按钮事件
	 */
	private void addBtnEvent() {
		backBtn = (Button) findViewById(R.id.backBtn);
		titleTv = (TextView) findViewById(R.id.titleTv);
		okBtn = (Button) findViewById(R.id.okBtn);
		contentEt = (EditText) findViewById(R.id.contentEt);
		micBtn = (Button) findViewById(R.id.micBtn);
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		micBtn.setOnClickListener(this);

		if (type == 0) {
			titleTv.setText("商家名称");
		} else if (type == 1) {
			titleTv.setText("商家地址");
		} else if (type == 2) {
			titleTv.setText("商家电话");
		} else if (type == 3) {
			titleTv.setText("详细介绍");
			contentEt.setMinLines(5);
			contentEt.setGravity(Gravity.TOP);
		}
		// The cursor is placed after the prefilled text so typing continues at the end.
		if (content != null) {
			contentEt.setText(content);
			contentEt.setSelection(content.length());
		}

		// 初始化语音识别控件
		isrDialog = new RecognizerDialog(this, "appid=YOUR_IFLYTEK_APP_ID");
		// The recognizer records at 16 kHz and uses the "sms" engine.
		isrDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		isrDialog.setEngine("sms", null, null);
		isrDialog.setListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.backBtn) {
			finish();
		} else if (id == R.id.okBtn) {
			String str = contentEt.getText().toString();
			// Whitespace-only input is rejected, but the text returned is the untrimmed original.
			if (str != null && !"".equals(str.trim())) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Hides the soft keyboard before finishing so it does not linger over the calling
				// screen.
				imm.hideSoftInputFromWindow(contentEt.getWindowToken(), 0);
				Intent intent = new Intent();
				// The type is echoed back so the caller knows which field the text belongs to.
				intent.putExtra("com.quavivio.merchant.MODIFY_MERCHANT_INFO_TYPE", type);
				intent.putExtra("com.quavivio.merchant.MODIFY_MERCHANT_INFO_CONTENT", str);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Toast.makeText(this, "修改信息不得为空", Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.micBtn) {
			isrDialog.show();
		}
	}

	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		StringBuilder builder = new StringBuilder();
		for (RecognizerResult recognizerResult : results) {
			builder.append(recognizerResult.text);
		}
		contentEt.append(builder);
		contentEt.setSelection(contentEt.length());
	}

	@Override
	public void onEnd(SpeechError error) {
		// A null error means recognition ended normally, so only real errors are shown.
		if (error != null) {
			Toast.makeText(this, error.getErrorDesc(), Toast.LENGTH_LONG).show();
		}
	}
}
