/*
 * Form helper for the registration screen: initLayout binds the account field, two password
 * fields, a merchant type Spinner and two buttons by id. verify runs three checks in order,
 * account format, password length and matching confirmation, and for the first that fails shows a
 * toast, moves focus to that field and returns false.
 */
package com.quavivio.merchant.activity.bean;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.quavivio.merchant.R;

public class RegisterActivityFormBean extends ActivityFormBean {
	private EditText usernameField;
	private EditText passwordField;
	private EditText passwordField2;
	private Spinner merchantType;
	private Button submitBtn;
	private Button backBtn;
	
	public EditText getUsernameField() {
		return usernameField;
	}

	public EditText getPasswordField() {
		return passwordField;
	}

	public EditText getPasswordField2() {
		return passwordField2;
	}
	
	public Spinner getMerchantType() {
		return merchantType;
	}

	public Button getSubmitBtn() {
		return submitBtn;
	}

	public Button getBackBtn() {
		return backBtn;
	}

	public RegisterActivityFormBean(Activity activity) {
		super(activity);
	}

	@Override
	public void initLayout() {
		usernameField = (EditText) findViewById(R.id.username_field);
		passwordField = (EditText) findViewById(R.id.password_field);
		passwordField2 = (EditText) findViewById(R.id.password_field2);
		merchantType = (Spinner)findViewById(R.id.merchantType);
		submitBtn = (Button)findViewById(R.id.submit_button);
		backBtn = (Button)findViewById(R.id.back_button);
	}

	@Override
	public void destroy() {
		
		super.destroy();
	}

	/**
	 * form validation
	 */
	public boolean verify() {
		boolean validated = true;
		// matches needs the whole string to fit, so the account must be 3 to 20 ASCII letters or
		// digits: "ab" and "abc!" fail, "abc123" passes.
		if(!usernameField.getText().toString().matches("[a-zA-Z0-9]{3,20}")){
			Toast.makeText(activity, "请输入账号(3-20位字母或数字)", Toast.LENGTH_SHORT)
					.show();
			usernameField.requestFocus();
			validated = false;
		}else if(isEmptyString(passwordField.getText().toString())
				||passwordField.getText().toString().length()<6){
			// Reached only when the account passed; a password of "abc12" (length 5) fails here,
			// while "abc123" goes on to the next check.
			Toast.makeText(activity, "请输入6-20位密码", Toast.LENGTH_SHORT)
			.show();
			passwordField.requestFocus();
			
			validated = false;
		}else if(!passwordField.getText().toString().equals(passwordField2.getText().toString())){
			// The comparison is exact and case-sensitive: "Secret1" against "secret1" fails and
			// focus goes to the confirmation field.
			Toast.makeText(activity, "两次输入的密码不一致", Toast.LENGTH_SHORT)
			.show();
			passwordField2.requestFocus();
			
			validated = false;
		}
		return validated;
	}
}
