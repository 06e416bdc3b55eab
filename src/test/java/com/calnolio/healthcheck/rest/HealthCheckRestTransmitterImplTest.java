/*
 * Tests the REST transmitter against the recording server and against a port with no listener. It
 * covers one successful PUT and the failure count that turns the fifth failure in a row into a
 * HealthCheckException until the count is reset.
 */
package com.calnolio.healthcheck.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.calnolio.healthcheck.exception.HealthCheckException;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HealthCheckRestTransmitterImplTest {
    /**
     * Empty truststore settings, since the requests here use plain HTTP.
     */
    private final HealthCheckRestTransmitterImpl transmitter = new HealthCheckRestTransmitterImpl("", "");
    private final ArrayNode data = new ObjectMapper().createArrayNode().add(new ObjectMapper().createObjectNode().put("value", 1));

    @Test
    void putsTheCompressedJsonWithTheAuthorizationHeader() throws Exception {
        try (RecordingDataProcessor dataProcessor = new RecordingDataProcessor()) {
            transmitter.sendRequest(5000, dataProcessor.url() + "/dp", "computer-1", "dynamic", data);

            assertEquals(1, dataProcessor.requests().size());
            final RecordingDataProcessor.Request request = dataProcessor.requests().get(0);
            assertEquals("PUT", request.method());
            // The path is the destination's path "/dp", followed by the name and "/upload".
            assertEquals("/dp/dynamic/upload", request.path());
            assertEquals("computer-1", request.authorization());
            // The recorder decompresses the LZ4 body, so equality shows the array arrived
            // unchanged.
            assertEquals(data, request.body());
        }
    }

    @Test
    void theFifthFailureInARowIsThrownUntilTheCountIsReset() throws Exception {
        final int port;
        // Port 0 lets the system pick a free port. Closing the socket leaves nothing listening
        // there, so every request fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        final String nothingListening = "http://127.0.0.1:" + port;
        // Failures 1 to 4 are swallowed.
        for (int failure = 1; failure < 5; failure++) {
            assertDoesNotThrow(() -> transmitter.sendRequest(1000, nothingListening, "", "dynamic", data));
        }
        assertThrows(HealthCheckException.class, () -> transmitter.sendRequest(1000, nothingListening, "", "dynamic", data));

        // After the reset the count starts again, so the next failure does not throw.
        transmitter.resetExceptionCount();

        assertDoesNotThrow(() -> transmitter.sendRequest(1000, nothingListening, "", "dynamic", data));
    }
}
