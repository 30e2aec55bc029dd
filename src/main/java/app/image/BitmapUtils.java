package app.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import app.util.Compression;
import app.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import report.ReportTask;

/**
 * Renders the first page of a PDF (a stage diagram) to a bitmap, for previews and for the images
 * in reports.
 */
public class BitmapUtils {

    /** Renders stage PDFs for reports: as Base64 JPEG text, or into a PNG file. */
    public static final ReportTask defaultInstance = new ReportTask() {
        @Override
        public String format(File pdf, int width, int height) {
            Bitmap bitmap = renderPreview(pdf, width, height);
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            return Compression.encodeBase64(out.toByteArray());
        }

        @Override
        public void convert(File pdf, File image, int width, int height) {
            Bitmap bitmap = renderPreview(pdf, width, height);
            if (bitmap == null) {
                return;
            }
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(image);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // The report then shows no image.
            } finally {
                IoUtils.closeQuietly(out);
            }
        }
    };

    /**
     * The first page of the PDF, scaled to fit inside width by height (its own size where either
     * is 0) on white; null when the file cannot be rendered.
     */
    public static Bitmap renderPreview(File pdf, int width, int height) {
        ParcelFileDescriptor fd = null;
        PdfRenderer renderer = null;
        PdfRenderer.Page page = null;
        try {
            fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fd);
            if (renderer.getPageCount() == 0) {
                return null;
            }
            page = renderer.openPage(0);
            float scale = 1f;
            if (width > 0 && height > 0) {
                scale = Math.min((float) width / page.getWidth(), (float) height / page.getHeight());
            }
            int w = Math.max(1, Math.round(page.getWidth() * scale));
            int h = Math.max(1, Math.round(page.getHeight() * scale));
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            if (page != null) {
                page.close();
            }
            if (renderer != null) {
                renderer.close();
            }
            IoUtils.closeQuietly(fd);
        }
    }
}
