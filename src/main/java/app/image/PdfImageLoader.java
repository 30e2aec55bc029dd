/*
 * Keeps one Picasso instance that turns pdf URIs into bitmaps. with() builds it lazily under the
 * class lock. PdfRequestHandler claims requests whose scheme is pdf, takes the scheme-specific
 * part as the file path, and renders that file through BitmapUtils.renderPreview at the request's
 * target size.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;

/**
 * Picasso that loads "pdf:<path>" as the first page of that PDF.
 */
public class PdfImageLoader {
    private static Picasso instance;

    public static synchronized Picasso with(Context context) {
        if (instance == null) {
            instance = new Picasso.Builder(context.getApplicationContext())
                    .addRequestHandler(new PdfRequestHandler())
                    .build();
        }
        return instance;
    }

    public static class PdfRequestHandler extends RequestHandler {
        @Override
        public boolean canHandleRequest(Request data) {
            return "pdf".equals(data.uri.getScheme());
        }

        @Override
        public Result load(Request request, int networkPolicy) throws IOException {
            File pdf = new File(request.uri.getSchemeSpecificPart());
            Bitmap bitmap = BitmapUtils.renderPreview(pdf, request.targetWidth, request.targetHeight);
            // renderPreview returns null when the file cannot be rendered; throwing here makes
            // Picasso treat the load as failed. A request without resize passes 0 for both sizes,
            // so the page keeps its own size.
            if (bitmap == null) {
                throw new IOException("Cannot render " + pdf);
            }
            return new Result(bitmap, Picasso.LoadedFrom.DISK);
        }
    }
}
