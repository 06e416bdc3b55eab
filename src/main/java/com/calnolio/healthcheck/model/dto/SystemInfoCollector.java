/*
 * Lazily creates one shared instance that reads hardware details while it is constructed and loads
 * operating-system details on a background thread through a CompletableFuture.
 */
package com.calnolio.healthcheck.model.dto;

import java.util.concurrent.CompletableFuture;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

/**
 * Get access to hardware and software related static information of the host system,
 * e. g. installed OS, total memory capacity
 */
public final class SystemInfoCollector {

    private final HardwareAbstractionLayer hardware;
    private final CompletableFuture<OperatingSystem> operatingSystem;

    private static SystemInfoCollector instance;

    public static SystemInfoCollector getInstance() {
        if (instance == null) {
            instance = new SystemInfoCollector();
        }
        return instance;
    }

    private SystemInfoCollector() {
        SystemInfo si = new SystemInfo();
        hardware = si.getHardware();
        // Runs on the common ForkJoin pool, so construction returns without waiting for the
        // operating-system lookup.
        operatingSystem = CompletableFuture.supplyAsync(si::getOperatingSystem);
    }

    public HardwareAbstractionLayer getHardwareInfo() {
        return hardware;
    }

    /**
     * Blocks until the lookup finishes; a failure there surfaces as an ExecutionException, and an
     * interrupt as an InterruptedException.
     */
    public OperatingSystem getOperatingSystemInfo() throws Exception {
        return operatingSystem.get();
    }
}
