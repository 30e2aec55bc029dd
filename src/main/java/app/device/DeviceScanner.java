package app.device;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.model.Match;
import app.model.NetworkAddress;
import app.model.OperationResult;

/**
 * Asks every address of a /24 network for the sync server's device announcement. Each reply goes
 * to the handler with the announcement as message and the answering address as source; a last
 * result marked completed follows.
 */
public class DeviceScanner extends DeviceConnector {

    public static final int SCAN_TIMEOUT = 500;
    public static final int THREADS = 32;

    public final ResponseHandler handler;

    public DeviceScanner(Match match, String host, int port, String deviceName, String deviceHex, String deviceUuid,
            int battery, ResponseHandler handler) {
        super(match, host, port, deviceName, deviceHex, deviceUuid, battery);
        this.handler = handler;
    }

    /**
     * Asks the port on addresses 1 to 254 of the network of base. A loopback base has no
     * neighbours, so only base itself is asked. Without a base nothing is asked.
     */
    public void scan(InetAddress base) {
        final AtomicInteger found = new AtomicInteger();
        if (base != null) {
            final String own;
            try {
                own = announcement();
            } catch (Exception e) {
                handler.onResult(new OperationResult(e.toString(), OperationResult.CODE_ERROR, e), true);
                return;
            }
            byte[] parts = base.getAddress();
            ExecutorService executor = Executors.newFixedThreadPool(THREADS);
            int first = base.isLoopbackAddress() ? parts[3] & 0xff : 1;
            int last = base.isLoopbackAddress() ? first : 254;
            for (int i = first; i <= last; i++) {
                parts[3] = (byte) i;
                final String address = (parts[0] & 0xff) + "." + (parts[1] & 0xff) + "." + (parts[2] & 0xff) + "." + (parts[3] & 0xff);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        NetworkAddress device = new NetworkAddress();
                        device.address = address;
                        device.port = port;
                        try {
                            OperationResult reply = SocketUtils.request(device, SCAN_TIMEOUT, "scan", null, null, own, new ByteArrayOutputStream());
                            if (reply.recoverable) {
                                reply.source = device;
                                found.incrementAndGet();
                                handler.onResult(reply, false);
                            }
                        } catch (Exception e) {
                            // no sync server at this address
                        }
                    }
                });
            }
            executor.shutdown();
            try {
                executor.awaitTermination(5, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
        }
        handler.onResult(new OperationResult("Found " + found.get(), OperationResult.CODE_OK), true);
    }
}
