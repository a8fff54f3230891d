/*
 * Builds its two children in code: a single-line EditText with the search IME action, and a clear
 * button. Both report to the optional SearchbarEventListener. With no listener, the search action
 * is not consumed and clearing only empties the text.
 */
package com.quavivio.merchant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 搜索栏：输入框(输入法的搜索键触发搜索)和清除按钮
 */
public class SearchBar extends LinearLayout {

	public interface SearchbarEventListener {
		// 输入法上点了搜索
		public void onIMESearchClick();

		// 输入框被清空
		public void onInputClear();
	}

	private final EditText mInputEditText;
	private SearchbarEventListener mListener;

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);

		mInputEditText = new EditText(context);
		mInputEditText.setSingleLine(true);
		mInputEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns true only when it handled the search, so other actions and the
				// listener-less case fall back to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH && mListener != null) {
					mListener.onIMESearchClick();
					return true;
				}
				return false;
			}
		});
		// Zero width with weight 1 gives the input all the width the button leaves free.
		addView(mInputEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		Button clearBtn = new Button(context);
		clearBtn.setText("清除");
		clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is emptied before onInputClear, so the listener already sees empty
				// input.
				mInputEditText.setText("");
				if (mListener != null) {
					mListener.onInputClear();
				}
			}
		});
		addView(clearBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public EditText getInputEditText() {
		return mInputEditText;
	}

	public void setSearchbarEventListener(SearchbarEventListener l) {
		mListener = l;
	}
}
