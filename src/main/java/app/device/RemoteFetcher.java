package app.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import app.model.NetworkAddress;
import app.model.OperationResult;
import app.util.IoUtils;

/** Copies a file of a match from another device's sync server into the local match folder. */
public class RemoteFetcher {

    /**
     * The match folder's name is the match id on both devices. The result is recoverable once the
     * file is saved.
     */
    public static OperationResult fetchImage(NetworkAddress device, String imageName, String matchPath) {
        FileOutputStream out = null;
        try {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            OperationResult reply = SocketUtils.request(device, SocketUtils.CONNECT_TIMEOUT, "image", new File(matchPath).getName(), imageName, null, payload);
            if (!reply.recoverable) {
                return reply;
            }
            out = new FileOutputStream(new File(matchPath, imageName));
            payload.writeTo(out);
            return new OperationResult(reply.message, OperationResult.CODE_OK, true);
        } catch (Exception e) {
            return new OperationResult(e.getMessage() == null ? e.toString() : e.getMessage(), OperationResult.CODE_ERROR, e);
        } finally {
            IoUtils.closeQuietly(out);
        }
    }
}
