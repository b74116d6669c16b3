/*
 * Shows contact details. Tapping the QQ or email text copies it to the system clipboard and
 * confirms with a toast, and the back icon closes the screen.
 */
package com.music.zyg.ui.profile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;

public class ContactUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        initView();
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactUsActivity.this.finish();
            }
        });
        final TextView qqView = (TextView) findViewById(R.id.tv_qq);
        qqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copied value is whatever the view currently shows, so changing the layout
                // text changes what gets copied.
                copyString(qqView.getText().toString());
                showToast("客服QQ已复制到粘贴板！");
            }
        });
        final TextView emailView = (TextView) findViewById(R.id.tv_email);
        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyString(emailView.getText().toString());
                showToast("邮箱已复制到粘贴板！");
            }
        });
    }

    private void copyString(String str) {
        // Replaces the current primary clip with a plain-text clip labelled "text". The label is
        // metadata and is not part of the pasted content.
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // 将文本内容放到系统剪贴板里。
        ClipData cd = ClipData.newPlainText("text", str);
        cm.setPrimaryClip(cd);
    }
}
