/*
 * Displays a local PDF file whose path and title arrive as intent extras, using the PDFView
 * library. onCreate reads the extras, binds the title bar and then loads the file, in that order,
 * because loadPdfStream needs filePath set and the view bound. The activity registers itself as
 * the page-change, load-complete and page-error listener for the view.
 */
package com.music.zyg.ui.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.utils.Utils;

import java.io.File;

public class PdfViewActivity extends BaseActivity 
implements OnPageChangeListener, OnLoadCompleteListener ,OnPageErrorListener{

	private PDFView mPdfView = null ;			// the PDF view
	private TextView tvTitle   = null ;			// the title
	private LinearLayout llBack      = null ; 	// return button
	
	private String title         = "" ;   								// the title
	private String filePath = "" ;
	
	/**
	 * Page index passed to defaultPage, so the document opens at the first page.
	 */
	private int pageNumber = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_view);
		
		initData() ;
		initUI() ;
		loadPdfStream() ;
	}
	
	/**
	 * initialize the data
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras() ;
		if(bundle != null) {
			// A missing name gives an empty title; a missing or empty path leaves filePath at its
			// default value.
			String name = bundle.getString("name", "") ;
			String path = bundle.getString("path") ;
			if(!TextUtils.isEmpty(path)) {
				filePath = path ;
			}
			title = name ;
		}
	}
	
	/**
	 * initialize the UI
	 */
	private void initUI() {
		// UI related
		tvTitle = (TextView) findViewById(R.id.tv_title) ;
		llBack = (LinearLayout) findViewById(R.id.ll_back) ;
		mPdfView = (PDFView) findViewById(R.id.pdfView) ;
		tvTitle.setText(title) ;
		
		llBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish() ;
			}
		});
	}
	
	// 加载PDF文件流
	private void loadPdfStream() {
		// The file's existence is checked before it is handed to PDFView; if it is absent only a
		// toast is shown, and the view stays empty.
		File file = new File(filePath);
		if(!file.exists()) {
			Utils.showToast("pdf文件不存在") ;
			return ;
		}
		
		mPdfView.fromFile(file)
		.defaultPage(pageNumber)
		.onPageChange(this)
		.enableAnnotationRendering(true)
		.onLoad(this)
		.scrollHandle(null)
		.spacing(10) // in dp
		.onPageError(this)
		.load();
	}
	
	@Override
	public void onPageError(int page, Throwable t) {
		
	}

	@Override
	public void loadComplete(int nbPages) {
		
	}

	@Override
	public void onPageChanged(int page, int pageCount) {
		
	}

}
