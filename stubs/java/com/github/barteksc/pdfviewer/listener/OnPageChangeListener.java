/*
 * Stand-in for the AndroidPdfViewer library (its native pdfium renderer cannot run here);
 * PDFView hands the work to Apache PDFBox.
 */
package com.github.barteksc.pdfviewer.listener;

/** Called when the page shown changes; page is 0-based among the pages shown. */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
