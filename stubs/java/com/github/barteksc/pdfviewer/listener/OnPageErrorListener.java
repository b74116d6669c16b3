/*
 * Stand-in for the AndroidPdfViewer library (its native pdfium renderer cannot run here);
 * PDFView hands the work to Apache PDFBox.
 */
package com.github.barteksc.pdfviewer.listener;

/** Called when a page (or, in this stand-in, the whole document) cannot be loaded. */
public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
