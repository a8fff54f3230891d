/*
 * A thin screen: the form bean holds the views, and RegisterBiz does the work when submit is
 * clicked. Any other clicked view closes the screen. RegisterBiz is released in onDestroy.
 */
package com.quavivio.merchant.activity;

import android.os.Bundle;
import android.view.View;

import com.quavivio.merchant.R;
import com.quavivio.merchant.activity.bean.RegisterActivityFormBean;
import com.quavivio.merchant.biz.impl.RegisterBiz;

/**
 * Registers a merchant account; RegisterBiz hands account and password back to the caller.
 */
public class RegisterActivity extends ExActivity implements View.OnClickListener {

    private RegisterActivityFormBean formBean;
    private RegisterBiz registerBiz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        formBean = new RegisterActivityFormBean(this);
        registerBiz = new RegisterBiz(this, formBean);
        formBean.getSubmitBtn().setOnClickListener(this);
        formBean.getBackBtn().setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == formBean.getSubmitBtn()) {
            // Submit hands everything, from reading the fields to returning a result, to
            // RegisterBiz.
            registerBiz.service();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // RegisterBiz is released before the activity is torn down.
        registerBiz.destroy();
        super.onDestroy();
    }
}
