package com.calnolio.healthcheck.model.dto;

/**
 * Container class for sent and received network traffic in bytes
 */
public final class NetworkStatisticsState {

    private final long bytesSent;
    private final long bytesReceived;

    /**
     * Immutable snapshot holding both counters exactly as passed, without any validation.
     */
    public NetworkStatisticsState(long bytesSent, long bytesReceived) {
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }
}
