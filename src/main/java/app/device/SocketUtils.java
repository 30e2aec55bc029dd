package app.device;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

import app.model.NetworkAddress;
import app.model.OperationResult;
import app.util.IoUtils;

/**
 * The client end of the Wi-Fi sync protocol that sync.SyncServer serves. One request a
 * connection: command, match id, file name, the caller's device announcement and its clock in
 * milliseconds; the reply is an OperationResult (message, code and whether it succeeded) and a
 * payload of a given length.
 */
public class SocketUtils {

    public static final int CONNECT_TIMEOUT = 3000;
    public static final int READ_TIMEOUT = 30000;

    public static final HashMap<String, InetAddress> addresses = new HashMap<String, InetAddress>();

    /** Connections to host use this address from now on. */
    public static synchronized void registerAddress(InetAddress address, String host) {
        addresses.put(host, address);
    }

    public static synchronized InetAddress resolve(String host) throws IOException {
        InetAddress address = addresses.get(host);
        return address != null ? address : InetAddress.getByName(host);
    }

    /** Sends one request to the device and returns the reply; the reply's payload goes to payload. */
    public static OperationResult request(NetworkAddress device, int connectTimeout, String command, String matchId,
            String fileName, String announcement, ByteArrayOutputStream payload) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(resolve(device.address), device.port > 0 ? device.port : NetworkAddress.defaultPort), connectTimeout);
            socket.setSoTimeout(READ_TIMEOUT);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeUTF(command);
            out.writeUTF(matchId == null ? "" : matchId);
            out.writeUTF(fileName == null ? "" : fileName);
            out.writeUTF(announcement == null ? "" : announcement);
            out.writeLong(System.currentTimeMillis());
            out.flush();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OperationResult result = new OperationResult(in.readUTF(), in.readInt(), in.readBoolean());
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            payload.write(data);
            return result;
        } finally {
            IoUtils.closeSocket(socket);
        }
    }

    /** Writes a reply in the form request reads. */
    public static void writeReply(Socket socket, OperationResult result, byte[] payload) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.writeUTF(result.message == null ? "" : result.message);
        out.writeInt(result.code);
        out.writeBoolean(result.recoverable);
        out.writeInt(payload == null ? 0 : payload.length);
        if (payload != null) {
            out.write(payload);
        }
        out.flush();
    }
}
