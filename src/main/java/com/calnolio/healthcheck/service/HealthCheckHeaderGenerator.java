/*
 * Declares creating a health-check header from a record number, returning itself, plus two
 * timestamp getters.
 */
package com.calnolio.healthcheck.service;

@SuppressWarnings("UnusedReturnValue")
public interface HealthCheckHeaderGenerator {
    HealthCheckHeaderGenerator createHealthCheckHeader(long recordNumber);

    long getHealthCheckTimestamp();

    long getSessionTimestamp();
}
