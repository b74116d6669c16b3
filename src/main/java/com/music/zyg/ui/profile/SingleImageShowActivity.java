/*
 * Shows one image in a zoomable view under the title "头像" (avatar). The image address comes from
 * the "uri" intent extra. An empty extra shows a bundled drawable. Otherwise a same-named file in
 * the app temp directory is decoded if it exists, else OkHttpClientManager loads the image into
 * the view. READ_EXTERNAL_STORAGE is requested in onCreate before the image is loaded.
 */
package com.music.zyg.ui.profile;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.utils.ImageUtils;
import com.music.zyg.utils.Utils;
import com.music.zyg.zoom.ZoomImageView;

import java.io.File;

public class SingleImageShowActivity extends Activity {
    private static final String LOG_TAG = "image-test";
    /**
     * Request code passed to requestPermissions, so onRequestPermissionsResult can recognise this
     * permission request.
     */
    public static final int PERMISSION_CODE = 42042;
    public static final String READ_EXTERNAL_STORAGE =
            "android.permission.READ_EXTERNAL_STORAGE";
    ZoomImageView mImage;
    Button mButton1;
    Button mButton2;

    CheckBox mCheckBox;

    public static final String SAMPLE_FILE = "sample.pdf";

    private static final int REQUEST_CODE = 42;

    private LinearLayout llBack;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile_img);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        llBack = (LinearLayout) findViewById(R.id.ll_back);
        tvTitle.setText("头像");

        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleImageShowActivity.this.finish();
            }
        });

        // requestPermissions returns immediately, so initData below runs whether or not the user
        // has answered the permission prompt yet.
        checkPermission();

        mImage = (ZoomImageView) findViewById(R.id.image);
        initData();
    }

    /**
     * The local copy is looked up in AppContext's temp path by the name Utils.getFileNameWithEx
     * derives from the URL; only if no such file exists is the URL loaded over the network.
     */
    private void initData() {
        String url = getIntent().getStringExtra("uri");
        if (TextUtils.isEmpty(url)) {
            mImage.setImageResource(R.drawable.bg_login);
        } else {
            String name = Utils.getFileNameWithEx(url);
            String filePath = AppContext.getInstance().getTempPath() + "/" + name;
            if (new File(filePath).exists()) {
                mImage.setImageBitmap(ImageUtils.getLoacalBitmap(filePath));
            } else
                OkHttpClientManager.displayImage(mImage, url);
        }
    }

    /**
     * Requests the permission only when it is not already granted; the user's answer arrives in
     * onRequestPermissionsResult with PERMISSION_CODE.
     */
    private void checkPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(SingleImageShowActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SingleImageShowActivity.this
                    , new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Android delivers empty grantResults when the permission interaction is interrupted, so
        // the length check guards the index 0 read below.
        if (requestCode == PERMISSION_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else {

            }
        }
    }

}
