package com.music.zyg.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

/**
 * Base of the tab pages: mCtx is the host activity, and the fragment is the click listener
 * subclasses pass as "this".
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

	protected Context mCtx;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mCtx = context;
	}

	@Override
	public void onClick(View v) {
	}

	protected void showToast(String msg) {
		Toast.makeText(mCtx, msg, Toast.LENGTH_SHORT).show();
	}

	protected void showToast(int resId) {
		Toast.makeText(mCtx, resId, Toast.LENGTH_SHORT).show();
	}
}
