/*
 * Holds the values written in front of each record, and instances never change.
 * createHealthCheckHeader copies a header with a record number, so all records of one health check
 * share its session timestamp, check timestamp and version.
 */
package com.calnolio.healthcheck.service;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Clock;

/**
 * Header in front of the "data" of each health check record: the session and health check
 * timestamps in epoch seconds, the plugin's data version, and for the records of file lines their
 * running record number.
 */
public final class HealthCheckHeaderGeneratorImpl implements HealthCheckHeaderGenerator {
    private final long sessionTimestamp;
    private final long healthCheckTimestamp;
    private final int version;
    private final long recordNumber;

    /**
     * The header of a health check taken now.
     */
    public HealthCheckHeaderGeneratorImpl(long sessionTimestamp, int version) {
        // The check timestamp is read now, in UTC epoch seconds. Record number 0 keeps the number
        // out of the JSON.
        this(sessionTimestamp, Clock.systemUTC().instant().getEpochSecond(), version, 0);
    }

    private HealthCheckHeaderGeneratorImpl(long sessionTimestamp, long healthCheckTimestamp, int version, long recordNumber) {
        this.sessionTimestamp = sessionTimestamp;
        this.healthCheckTimestamp = healthCheckTimestamp;
        this.version = version;
        this.recordNumber = recordNumber;
    }

    /**
     * The same header, carrying the given record number.
     */
    @Override
    public HealthCheckHeaderGenerator createHealthCheckHeader(long recordNumber) {
        // Keeps the original's timestamp instead of reading the clock again, so the records of one
        // check agree.
        return new HealthCheckHeaderGeneratorImpl(sessionTimestamp, healthCheckTimestamp, version, recordNumber);
    }

    @Override
    public long getHealthCheckTimestamp() {
        return healthCheckTimestamp;
    }

    @Override
    public long getSessionTimestamp() {
        return sessionTimestamp;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Left out of the JSON while 0, as in the header of a whole health check.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public long getRecordNumber() {
        return recordNumber;
    }
}
