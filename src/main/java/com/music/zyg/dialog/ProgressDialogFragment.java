/*
 * Shows a modal, spinning progress dialog with a text message, taken either directly or from a
 * string resource.
 */
package com.music.zyg.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.music.zyg.AppContext;

public class ProgressDialogFragment extends DialogFragment{
	
	private String message;
	
	/**
	 * The framework calls this constructor when it recreates the fragment. The message is kept
	 * only in a field, so a recreated dialog has a null message.
	 */
	public ProgressDialogFragment(){
		
	}
	
	@SuppressLint("ValidFragment")
	public ProgressDialogFragment(String msg){
		message = msg;
	}
	
	@SuppressLint("ValidFragment")
	public ProgressDialogFragment(int msg){
		AppContext context = AppContext.getInstance();
		message = context.getAppContext().getString(msg);
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        // The user cannot cancel it, so the code must dismiss it.
        progressDialog.setCancelable(false);
        return progressDialog;
    }
}
