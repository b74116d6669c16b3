/*
 * Stand-in for the AndroidPdfViewer library (its native pdfium renderer cannot run here).
 * It keeps the library's API as the app uses it and hands the work to Apache PDFBox: load()
 * reads the document, renders each page shown into a Bitmap, and the view draws the pages one
 * under another, scaled to its width, scrolled by dragging.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.AnnotationFilter;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PDFView extends View {
    private static final float DPI = 72f;

    private final List<Bitmap> mPages = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF mDst = new RectF();
    private int mSpacingPx;
    private float mOffsetY;
    private float mLastY;
    private int mCurrentPage;
    private int mPendingPage = -1;
    private OnPageChangeListener mOnPageChangeListener;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, null);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(null, stream);
    }

    public class Configurator {
        private final File file;
        private final InputStream stream;
        private int[] pageNumbers;
        private boolean annotationRendering;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;
        private OnPageErrorListener onPageErrorListener;
        private int defaultPage;
        private int spacing;

        private Configurator(File file, InputStream stream) {
            this.file = file;
            this.stream = stream;
        }

        /** Only these pages (0-based) are shown, in this order; null shows all. */
        public Configurator pages(int... pageNumbers) {
            this.pageNumbers = pageNumbers;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            this.onPageErrorListener = onPageErrorListener;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            // The handle is ignored here, so no scroll handle is shown; the library attaches it to
            // the view as a draggable page indicator.
            return this;
        }

        /** Space between pages, in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }

    /** Reads and renders the document synchronously, then reports it like the library does. */
    private void load(Configurator c) {
        for (Bitmap b : mPages) {
            if (b != null) {
                b.recycle();
            }
        }
        mPages.clear();
        mOffsetY = 0;
        mOnPageChangeListener = c.onPageChangeListener;
        mSpacingPx = (int) (c.spacing * getResources().getDisplayMetrics().density);

        PDDocument document = null;
        try {
            document = c.file != null ? PDDocument.load(c.file) : PDDocument.load(c.stream);
            int total = document.getNumberOfPages();
            int[] shown = c.pageNumbers;
            if (shown == null) {
                shown = new int[total];
                for (int i = 0; i < total; i++) {
                    shown[i] = i;
                }
            }
            PDFRenderer renderer = new PDFRenderer(document);
            if (!c.annotationRendering) {
                renderer.setAnnotationsFilter(new AnnotationFilter() {
                    @Override
                    public boolean accept(PDAnnotation annotation) {
                        return false;
                    }
                });
            }
            for (int i = 0; i < shown.length; i++) {
                try {
                    mPages.add(toBitmap(renderer.renderImageWithDPI(shown[i], DPI)));
                } catch (Exception e) {
                    Log.d("TestData", "PDFView page " + shown[i] + " error: " + e);
                    mPages.add(null);
                    if (c.onPageErrorListener != null) {
                        c.onPageErrorListener.onPageError(i, e);
                    }
                }
            }
            Log.d("TestData", "PDFView loaded " + total + " pages, showing " + shown.length);
        } catch (Exception e) {
            Log.d("TestData", "PDFView load error: " + e);
            // A document that fails to load is reported through the page-error listener with the
            // default page and no load callback; the library reports load failures through its
            // separate onError listener.
            if (c.onPageErrorListener != null) {
                c.onPageErrorListener.onPageError(c.defaultPage, e);
            }
            invalidate();
            return;
        } finally {
            closeQuietly(document);
            closeQuietly(c.stream);
        }

        if (c.onLoadCompleteListener != null) {
            c.onLoadCompleteListener.loadComplete(mPages.size());
        }
        mCurrentPage = -1;
        jumpTo(Math.max(0, Math.min(c.defaultPage, mPages.size() - 1)));
    }

    private static Bitmap toBitmap(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    /** Scrolls so that the page (0-based among the pages shown) is at the top. */
    private void jumpTo(int page) {
        if (mPages.isEmpty()) {
            return;
        }
        if (getWidth() == 0) {
            // not laid out yet: scroll once the size is known
            mPendingPage = page;
            setCurrentPage(page);
            return;
        }
        mOffsetY = 0;
        for (int i = 0; i < page && i < mPages.size(); i++) {
            mOffsetY += pageHeight(i) + mSpacingPx;
        }
        moveBy(0f);
        setCurrentPage(page);
    }

    private float pageHeight(int i) {
        Bitmap b = mPages.get(i);
        return b == null ? 0 : b.getHeight() * (getWidth() / (float) b.getWidth());
    }

    private void moveBy(float dy) {
        float total = -mSpacingPx;
        for (int i = 0; i < mPages.size(); i++) {
            total += pageHeight(i) + mSpacingPx;
        }
        mOffsetY = Math.max(0, Math.min(mOffsetY + dy, total - getHeight()));
        invalidate();
    }

    private void setCurrentPage(int page) {
        if (page != mCurrentPage) {
            mCurrentPage = page;
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageChanged(page, mPages.size());
            }
        }
    }

    /** The current page is the one under the middle of the view. */
    private void updateCurrentPage() {
        float middle = mOffsetY + getHeight() / 2f;
        float top = 0;
        for (int i = 0; i < mPages.size(); i++) {
            top += pageHeight(i) + mSpacingPx;
            if (middle < top || i == mPages.size() - 1) {
                setCurrentPage(i);
                return;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mPendingPage >= 0 && w > 0) {
            int page = mPendingPage;
            mPendingPage = -1;
            jumpTo(page);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only vertical dragging scrolls here; the library also flings and zooms by double tap or
        // pinch, which this stub does not do.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                moveBy(mLastY - event.getY());
                mLastY = event.getY();
                updateCurrentPage();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = -mOffsetY;
        for (int i = 0; i < mPages.size(); i++) {
            float h = pageHeight(i);
            Bitmap b = mPages.get(i);
            if (b != null && top + h > 0 && top < getHeight()) {
                mDst.set(0, top, getWidth(), top + h);
                canvas.drawBitmap(b, null, mDst, mPaint);
            }
            top += h + mSpacingPx;
        }
    }
}
