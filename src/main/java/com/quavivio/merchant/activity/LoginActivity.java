/*
 * Wires the login form's three buttons to one click handler. Submit runs LoginBiz, the register
 * button opens RegisterActivity for a result, and any other view closes the screen. A successful
 * registration result fills the form and runs LoginBiz again. LoginBiz is released in onDestroy.
 */
package com.quavivio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quavivio.merchant.R;
import com.quavivio.merchant.activity.bean.LoginActivityFormBean;
import com.quavivio.merchant.biz.impl.LoginBiz;

/**
 * Account login; a new account made through RegisterActivity logs in at once and goes on to the
 * claim screen.
 */
public class LoginActivity extends ExActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult checks, so that only results from RegisterActivity
     * trigger the automatic login.
     */
    private static final int REQUEST_REGISTER = 1;
    private LoginActivityFormBean formBean;
    private LoginBiz loginBiz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        formBean = new LoginActivityFormBean(this);
        loginBiz = new LoginBiz(this, formBean);
        formBean.getSubmitBtn().setOnClickListener(this);
        formBean.getRegBtn().setOnClickListener(this);
        formBean.getBackBtn().setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == formBean.getSubmitBtn()) {
            // Manual login passes false as the first argument; the login after registering passes
            // true.
            loginBiz.service(false, 1);
        } else if (v == formBean.getRegBtn()) {
            startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
        } else {
            // Only the back button is left to reach this branch.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed registration returns without RESULT_OK and leaves the form
        // untouched. The account and password are written into the form fields before LoginBiz
        // runs.
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {
            formBean.getUsernameField().setText(data.getStringExtra("com.quavivio.merchant.USERNAME"));
            formBean.getPasswordField().setText(data.getStringExtra("com.quavivio.merchant.PASSWORD"));
            loginBiz.service(true, 1);
        }
    }

    @Override
    protected void onDestroy() {
        // LoginBiz is released before the activity itself is torn down.
        loginBiz.destroy();
        super.onDestroy();
    }
}
