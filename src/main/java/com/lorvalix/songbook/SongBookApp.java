/*
 * Prepares the application once per process. On first run it creates sample song books and records
 * that in shared preferences. It then starts a background thread that opens and renders a tiny
 * temporary PDF with PdfRenderer, so the renderer is already initialized before its first real
 * use.
 */
package com.lorvalix.songbook;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorvalix.songbook.util.FileUtil;

import java.io.File;

public class SongBookApp extends Application {
    private static final String TAG = "SongBookApp";
    private static final String PREF_NAME = "app_prefs";
    private static final String KEY_SAMPLE_INITIALIZED = "sample_initialized";

    @Override
    public void onCreate() {
        super.onCreate();

        // 创建示例数据（如果还没有）
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // The flag is written only after createSampleSongBooks returns, so if that call throws,
        // the samples are attempted again on the next launch.
        if (!prefs.getBoolean(KEY_SAMPLE_INITIALIZED, false)) {
            FileUtil.createSampleSongBooks(this);
            prefs.edit().putBoolean(KEY_SAMPLE_INITIALIZED, true).apply();
        }

        // 预热 PdfRenderer：在后台线程用一个极小的临时 PDF 提前触发其初始化
        prewarmPdfRenderer();
    }

    /**
     * 预热 PdfRenderer：写入一个 1x1 的最小 PDF 到缓存目录，
     * 用 PdfRenderer 打开并渲染第一页，然后删除临时文件。
     */
    private void prewarmPdfRenderer() {
        // Runs on its own named thread so application start-up does not wait for the file write
        // and rendering; any failure is only logged.
        new Thread(() -> {
            try {
                File tmp = new File(getCacheDir(), "pdf_warmup.tmp");
                // 最小 1x1 PDF 内容（这是一个合法的 PDF 1.4 文档）
                writeMinimalPdf(tmp);
                // The page, the renderer and the descriptor are closed however the warm-up ends.
                try (android.os.ParcelFileDescriptor fd = android.os.ParcelFileDescriptor.open(
                        tmp, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
                     android.graphics.pdf.PdfRenderer renderer = new android.graphics.pdf.PdfRenderer(fd)) {
                    if (renderer.getPageCount() > 0) {
                        try (android.graphics.pdf.PdfRenderer.Page page = renderer.openPage(0)) {
                            // A 1x1 bitmap keeps the render cheap while still exercising it.
                            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
                                    1, 1, android.graphics.Bitmap.Config.ARGB_8888);
                            page.render(bmp, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            bmp.recycle();
                        }
                    }
                }
                // The temporary file is deleted only after the page, renderer and descriptor have
                // been closed.
                tmp.delete();
                Log.d(TAG, "PdfRenderer prewarm done");
            } catch (Exception e) {
                Log.w(TAG, "PdfRenderer prewarm failed", e);
            }
        }, "pdf-warmup").start();
    }

    /**
     * 写入一个合法的最小 1x1 PDF 文档
     */
    private void writeMinimalPdf(File file) throws Exception {
        java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
        // 这个字符串是一个合法的 PDF 1.4 最小文档（1x1 页面）
        String pdf = "%PDF-1.4\n"
                + "1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 1 1]>>endobj\n"
                + "xref\n0 4\n"
                + "0000000000 65535 f \n"
                + "0000000009 00000 n \n"
                + "0000000052 00000 n \n"
                + "0000000101 00000 n \n"
                + "trailer<</Size 4/Root 1 0 R>>\n"
                + "startxref\n160\n"
                + "%%EOF\n";
        // ISO-8859-1 writes each character as exactly one byte, so byte positions in the file
        // match character positions in the string.
        fos.write(pdf.getBytes("ISO-8859-1"));
        fos.close();
    }
}
