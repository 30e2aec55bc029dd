package app.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.export.MatchJsonIo;
import app.model.Match;
import app.model.NetworkAddress;
import app.model.OperationResult;
import app.util.StringUtils;

/**
 * Pulls a match with its scores from another device's sync server, announcing this device with
 * each request.
 */
public class DeviceConnector {

    public final Match match;
    public final String host;
    public final int port;
    public final String deviceName;
    public final String deviceHex;
    public final String deviceUuid;
    public final int battery;

    public DeviceConnector(Match match, String host, int port, String deviceName, String deviceHex, String deviceUuid, int battery) {
        this.match = match;
        this.host = host;
        this.port = port;
        this.deviceName = deviceName;
        this.deviceHex = deviceHex;
        this.deviceUuid = deviceUuid;
        this.battery = battery;
    }

    /** This device, as its sync server announces it. */
    public String announcement() throws IOException {
        return MatchJsonIo.buildDeviceAnnouncement(match, host, port, deviceName, deviceHex, deviceUuid, battery);
    }

    /**
     * Asks the device for the match; when it does not hold that match, takes the match open there
     * instead. A received match is the result's context, with recoverable set; the source is the
     * device either way.
     */
    public OperationResult connectWithFallback(NetworkAddress device, String matchId) {
        OperationResult result = fetchMatch(device, matchId);
        if (result.code == OperationResult.CODE_WARN && !StringUtils.isBlank(matchId)) {
            result = fetchMatch(device, null);
        }
        result.source = device;
        return result;
    }

    /** A blank match id asks for the match open on the device. */
    public OperationResult fetchMatch(NetworkAddress device, String matchId) {
        try {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            OperationResult reply = SocketUtils.request(device, SocketUtils.CONNECT_TIMEOUT, "match", matchId, null, announcement(), payload);
            if (!reply.recoverable) {
                return reply;
            }
            Match received = new Match();
            MatchJsonIo.readCompressedMatch(received, payload.toByteArray());
            return new OperationResult(reply.message, OperationResult.CODE_OK, true, received);
        } catch (Exception e) {
            return new OperationResult(e.getMessage() == null ? e.toString() : e.getMessage(), OperationResult.CODE_ERROR, e);
        }
    }
}
