/*
 * Keeps one Picasso instance for the app that can also load images addressed by jar URIs. with()
 * builds it lazily, under the class lock, from the application context, so no activity is held.
 * Picasso hands each request whose scheme is jar to ResourceRequestHandler, which opens the URL
 * through java.net.URL and decodes the stream into a bitmap.
 */
package app.image;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import app.util.IoUtils;

/**
 * Picasso that also loads the images packed with the app, named by their class-path URL
 * ("jar:" or "file:").
 */
public class ImageLoader {
    private static Picasso instance;

    public static synchronized Picasso with(Context context) {
        if (instance == null) {
            instance = new Picasso.Builder(context.getApplicationContext())
                    .addRequestHandler(new ResourceRequestHandler())
                    .build();
        }
        return instance;
    }

    public static class ResourceRequestHandler extends RequestHandler {
        @Override
        public boolean canHandleRequest(Request data) {
            // Only the jar scheme is claimed; requests with any other scheme go to Picasso's
            // built-in handlers.
            return "jar".equals(data.uri.getScheme());
        }

        @Override
        public Result load(Request request, int networkPolicy) throws IOException {
            InputStream in = new URL(request.uri.toString()).openStream();
            try {
                return new Result(BitmapFactory.decodeStream(in), Picasso.LoadedFrom.DISK);
            } finally {
                IoUtils.closeQuietly(in);
            }
        }
    }
}
