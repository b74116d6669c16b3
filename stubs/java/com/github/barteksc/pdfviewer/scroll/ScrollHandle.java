/*
 * Stand-in for the AndroidPdfViewer library (its native pdfium renderer cannot run here);
 * PDFView hands the work to Apache PDFBox.
 */
package com.github.barteksc.pdfviewer.scroll;

/**
 * Type of PDFView.Configurator#scrollHandle. The app only ever passes null (no scroll handle),
 * so this stand-in declares no members.
 */
public interface ScrollHandle {
}
