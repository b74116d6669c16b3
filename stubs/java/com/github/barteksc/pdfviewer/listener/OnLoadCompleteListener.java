/*
 * Stand-in for the AndroidPdfViewer library (its native pdfium renderer cannot run here);
 * PDFView hands the work to Apache PDFBox.
 */
package com.github.barteksc.pdfviewer.listener;

/** Called once the document is loaded and its pages are ready. */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
