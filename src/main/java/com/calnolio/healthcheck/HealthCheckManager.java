/*
 * Declares the contract that drives the health check: setting up data processors and plugins,
 * starting or stopping plugins, reacting to configuration changes, turning a plugin into a
 * schedulable task, and building the output writer for a chosen output type and destination.
 */
package com.calnolio.healthcheck;

import com.calnolio.healthcheck.model.HealthCheckKeys;
import com.calnolio.healthcheck.model.HealthCheckTask;
import com.calnolio.healthcheck.output.DataOutputter;
import com.calnolio.healthcheck.plugins.HealthCheckPlugin;

import org.jetbrains.annotations.NotNull;

public interface HealthCheckManager {
    void configChanged(boolean changes);

    void configureDataProcessors();

    void configurePlugins();

    void startupPlugins();

    void shutdownPlugins();

    HealthCheckTask createPluginTask(HealthCheckPlugin plugin);

    DataOutputter generateDataOutputter(@NotNull HealthCheckKeys.HealthCheckDPSection.DataProcessing.OutputType outputType, @NotNull String destination);
}
