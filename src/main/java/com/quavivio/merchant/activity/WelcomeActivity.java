/*
 * Shows a full-screen splash with the app version name and binds to the service for the activity's
 * lifetime. loadUserTask at once starts SquareActivity and finishes this one. A back press instead
 * goes to NothingActivity with a CloseAll extra and clears the activities above it.
 */
package com.quavivio.merchant.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quavivio.merchant.R;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.util.CommonUtil;
import com.quavivio.merchant.util.Result;

public class WelcomeActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback{

    private static final String TAG = "WelcomeActivity";
    private ServiceAdapter mServiceAdapter;
    private TextView version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView, which is why this call comes
        // before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);

        mServiceAdapter = new ServiceAdapter(this, this);
        mServiceAdapter.doBindService();

        version = (TextView)findViewById(R.id.version);
        version.setText(CommonUtil.getAppVersionName(this));
        // An AsyncTask instance can be executed only once, so this single call in onCreate is the
        // task's one run.
        loadUserTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mServiceAdapter.doUnbindService();
        mServiceAdapter = null;
        super.onDestroy();
    }

    @Override
    public void serviceReady() {
        Log.d(TAG, "service is ready!");
    }

    @Override
    public void callback(int messageId, Result result) {
    }

    private AsyncTask<Void, Void, Void> loadUserTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
            Intent intent = new Intent();
            intent.setClass(WelcomeActivity.this, SquareActivity.class);
            startActivity(intent);
            finish();
            return null;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, NothingActivity.class);
        // With CLEAR_TOP, an existing NothingActivity in the task is brought forward and the
        // activities above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("CloseAll", true);
        startActivity(intent);
        finish();
    }
}
