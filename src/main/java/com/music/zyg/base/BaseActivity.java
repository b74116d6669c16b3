package com.music.zyg.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.music.zyg.R;
import com.music.zyg.utils.ActivityStackManager;

/**
 * Base of every screen: keeps itself in ActivityStackManager while alive, and is the click
 * listener subclasses pass as "this"; the ll_back row closes the screen.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {

	protected Context mCtx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mCtx = this;
		super.onCreate(savedInstanceState);
		ActivityStackManager.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		ActivityStackManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_back) {
			finish();
		}
	}

	protected void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	protected void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Closes every screen of the app: all the others through ActivityStackManager, then this one.
	 */
	protected void onExitApp() {
		ActivityStackManager.getInstance().finishAllActivityExcept(getClass());
		finish();
	}
}
