/*
 * Form helper for the login screen: initLayout, run from the base constructor, binds the two text
 * fields and three buttons by id, and the getters hand them to the screen. verify checks the
 * account field first and then the password, shows one toast for the first empty one and returns
 * false.
 */
package com.quavivio.merchant.activity.bean;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quavivio.merchant.R;

public class LoginActivityFormBean extends ActivityFormBean {
	private EditText usernameField;
	private EditText passwordField;
	private Button submitBtn;
	private Button regBtn;
	private Button backBtn;
	
	public EditText getUsernameField() {
		return usernameField;
	}

	public EditText getPasswordField() {
		return passwordField;
	}

	public Button getSubmitBtn() {
		return submitBtn;
	}

	public Button getRegBtn() {
		return regBtn;
	}
	
	public Button getBackBtn() {
		return backBtn;
	}

	public LoginActivityFormBean(Activity activity) {
		super(activity);
	}

	@Override
	public void initLayout() {
		// The casts rely on the layout declaring these ids with these widget types; a mismatch
		// throws ClassCastException here, inside the constructor.
		usernameField = (EditText) findViewById(R.id.username_field);
		passwordField = (EditText) findViewById(R.id.password_field);
		submitBtn = (Button)findViewById(R.id.submit_button);
		regBtn = (Button)findViewById(R.id.register_button);
		backBtn = (Button)findViewById(R.id.back_button);
	}

	@Override
	public void destroy() {
		// Widget references are dropped before the base class clears the activity and the view
		// cache.
		usernameField = null;
		passwordField = null;
		submitBtn = null;
		regBtn = null;
		super.destroy();
	}
	
	/**
	 * form validation
	 */
	public boolean verify() {
		boolean validated = true;
		// The text is not trimmed, so an account of "   " passes; only a wholly empty field fails.
		if(isEmptyString(usernameField.getText().toString())){
			Toast.makeText(activity, "请输入账号", Toast.LENGTH_SHORT).show();
			validated = false;
		}else if(isEmptyString(passwordField.getText().toString())){
			Toast.makeText(activity, "请输入密码", Toast.LENGTH_SHORT).show();
			validated = false;
		}
		return validated;
	}
}
