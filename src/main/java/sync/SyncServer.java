/*
 * Serves this device's matches to other devices on the Wi-Fi network over TCP sockets. start binds
 * a server socket to the Wi-Fi address, stores it in the static instance and port, and runs the
 * accept loop on a daemon thread; stop closes that socket, which ends the loop. Each connection
 * carries one request: handle reads its fields, answer builds the reply status (which for a scan
 * holds the device announcement) and fills a payload buffer with a compressed match or an image
 * file, and the reply is written before the connection closes. Requests are served one after
 * another on the single server thread.
 */
package sync;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.DeflaterOutputStream;

import app.base.AppState;
import app.base.DeviceInfo;
import app.device.SocketUtils;
import app.export.MatchJsonIo;
import app.model.Match;
import app.model.NetworkAddress;
import app.model.OperationResult;
import app.net.NetworkHelper;
import app.util.IoUtils;
import app.util.StringUtils;

/**
 * The Wi-Fi sync server: other devices running this app scan for it, pull matches with their
 * scores and the matches' images (see app.device.SocketUtils for the requests). It listens on the
 * Wi-Fi address, on the default port when that is free.
 */
public class SyncServer implements Runnable {

    /** Clocks further apart than this make the scores' times useless for a merge. */
    public static final long MAX_CLOCK_DIFFERENCE = 5 * 60 * 1000L;

    /**
     * Non-null while a server runs; start and stop, both synchronized on the class, are the only
     * writers, so at most one server is started.
     */
    public static SyncServer instance;
    /**
     * The port actually bound, which can differ from the default port; the scan reply hands it to
     * other devices.
     */
    public static int port = -1;

    public final Context context;
    public final ServerSocket socket;

    public SyncServer(Context context, ServerSocket socket) {
        this.context = context;
        this.socket = socket;
    }

    public static synchronized void start(Context context) {
        InetAddress address = NetworkHelper.getWifiAddress(context);
        // Without a Wi-Fi address there is nothing to bind to, and a running server is not started
        // twice.
        if (instance != null || address == null) {
            return;
        }
        try {
            ServerSocket socket;
            try {
                // A backlog of 50 pending connections, bound only to the Wi-Fi address.
                socket = new ServerSocket(NetworkAddress.defaultPort, 50, address);
            } catch (IOException e) {
                // another app holds the default port; the sync code then carries the port
                socket = new ServerSocket(0, 50, address);
            }
            // The application context is kept, as the server outlives whichever screen called
            // start.
            instance = new SyncServer(context.getApplicationContext(), socket);
            port = socket.getLocalPort();
            Thread thread = new Thread(instance, "SyncServer");
            // A daemon thread does not keep the process alive on its own.
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            Log.e("Ixvolia", "Failed to start the sync server", e);
        }
    }

    public static synchronized void stop() {
        if (instance != null) {
            // Closing the socket makes the blocked accept in run throw, and the loop then stops
            // because the socket is closed; clearing instance lets a later start run again.
            IoUtils.closeServerSocket(instance.socket);
            instance = null;
        }
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            Socket client = null;
            try {
                client = socket.accept();
                // A client that stops sending makes reads fail after the timeout instead of
                // holding the only server thread.
                client.setSoTimeout(SocketUtils.READ_TIMEOUT);
                handle(client);
            } catch (Exception e) {
                // A failure after close is how stop ends the loop, so only failures on an open
                // socket are logged.
                if (!socket.isClosed()) {
                    Log.e("Ixvolia", "Sync request failed", e);
                }
            } finally {
                // One request per connection: the client socket is always closed after its reply
                // or failure.
                IoUtils.closeSocket(client);
            }
        }
    }

    public void handle(Socket client) throws IOException {
        // The five fields must come in this order; each string is length-prefixed modified UTF-8,
        // and the last is the sender's clock in milliseconds.
        DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
        String command = in.readUTF();
        String matchId = in.readUTF();
        String fileName = in.readUTF();
        NetworkAddress peer = MatchJsonIo.parseDeviceAnnouncement(in.readUTF());
        long time = in.readLong();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        OperationResult result;
        // A failure while reading the fields reaches run and gets no reply; a failure while
        // answering gets an error reply instead.
        try {
            result = answer(command, matchId, fileName, peer, time, payload);
        } catch (Exception e) {
            result = new OperationResult(e.toString(), OperationResult.CODE_ERROR);
            // Drops any half-written payload so an error reply carries no data.
            payload.reset();
        }
        SocketUtils.writeReply(client, result, payload.toByteArray());
    }

    public OperationResult answer(String command, String matchId, String fileName, NetworkAddress peer, long time,
            ByteArrayOutputStream payload) throws Exception {
        Match current = AppState.currentMatch;
        if ("scan".equals(command)) {
            return new OperationResult(MatchJsonIo.buildDeviceAnnouncement(current, NetworkHelper.getHostAddress(context), port,
                    AppState.deviceName, AppState.deviceHex, AppState.deviceUuid, DeviceInfo.getBatteryPercent(context)), OperationResult.CODE_OK, true);
        }
        if ("match".equals(command)) {
            // The sync screens read a refusal with CODE_FATAL as a device id clash and one with
            // CODE_OK as a clock mismatch (see SyncResultReceiver).
            if (peer != null && AppState.deviceUuid.equals(peer.group)) {
                return new OperationResult("Same device id", OperationResult.CODE_FATAL);
            }
            // With the limit of 300000 milliseconds, a sender clock ten minutes (600000) off is
            // refused while one four minutes off is served.
            if (Math.abs(System.currentTimeMillis() - time) > MAX_CLOCK_DIFFERENCE) {
                return new OperationResult("Clocks differ", OperationResult.CODE_OK);
            }
            Match match = current;
            // A blank id or the current match's id serves the match in memory; any other id is
            // read from its folder into a new Match.
            if (!StringUtils.isBlank(matchId) && !matchId.equals(current.id)) {
                if (!isMatchFolder(matchId)) {
                    return new OperationResult("Match not found", OperationResult.CODE_WARN);
                }
                match = new Match();
                AppState.loadMatch(match, matchId);
            }
            payload.write(compressMatch(match));
            return new OperationResult("Success", OperationResult.CODE_OK, true);
        }
        if ("image".equals(command)) {
            File file = new File(AppState.matchFolder(matchId), fileName);
            // The name check refuses a file name holding a path: for "../x" getName gives "x",
            // which differs.
            if (!isMatchFolder(matchId) || !file.getName().equals(fileName) || !file.isFile()) {
                return new OperationResult("File not found", OperationResult.CODE_WARN);
            }
            IoUtils.copyFileToStream(file.getPath(), payload);
            return new OperationResult("Success", OperationResult.CODE_OK, true);
        }
        return new OperationResult("Unknown request " + command, OperationResult.CODE_ERROR);
    }

    /** Only a folder of the matches folder is served; an id holding a path is not one. */
    public static boolean isMatchFolder(String matchId) {
        // The same check on the id: "a/b" has the name "b" and is refused, so an id cannot reach
        // outside the matches folder.
        return !StringUtils.isBlank(matchId) && new File(matchId).getName().equals(matchId)
                && new File(AppState.matchFolder(matchId)).isDirectory();
    }

    /**
     * The form MatchJsonIo.readCompressedMatch reads: the length of the compressed definition in 4
     * bytes, high byte first, the compressed definition, then the compressed scores.
     */
    public static byte[] compressMatch(Match match) throws IOException {
        ByteArrayOutputStream definition = new ByteArrayOutputStream();
        // The definition and the scores are compressed separately so each can be inflated on its
        // own.
        DeflaterOutputStream out = new DeflaterOutputStream(definition);
        MatchJsonIo.writeMatchDefinition(match, DeviceInfo.appVersion, DeviceInfo.getAndroidRelease(), DeviceInfo.getDeviceModel(), out);
        // finish writes the remaining compressed bytes without closing the buffer.
        out.finish();
        ByteArrayOutputStream scores = new ByteArrayOutputStream();
        out = new DeflaterOutputStream(scores);
        MatchJsonIo.writeMatchJson(match, out);
        out.finish();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // For a 1200-byte compressed definition the prefix is 00 00 04 B0.
        new DataOutputStream(data).writeInt(definition.size());
        definition.writeTo(data);
        // The scores need no length: they run to the end of the data.
        scores.writeTo(data);
        return data.toByteArray();
    }
}
