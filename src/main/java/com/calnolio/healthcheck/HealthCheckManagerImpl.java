/*
 * Turns flat properties into running health checks. configureDataProcessors builds the REST
 * transmitter and the outputter, configurePlugins applies each plugin's settings, and
 * startupPlugins schedules every enabled plugin on a task manager with daemon threads. Each task
 * passes its plugin's data to whatever outputter the volatile field holds when the task runs, so
 * reconfiguring redirects output. configChanged runs these in the order they need, because
 * startupPlugins uses the transmitter that configureDataProcessors creates.
 */
package com.calnolio.healthcheck;

import com.calnolio.healthcheck.exception.HealthCheckException;
import com.calnolio.healthcheck.model.HealthCheckKeys.HealthCheckDPSection;
import com.calnolio.healthcheck.model.HealthCheckKeys.HealthCheckDPSection.DataProcessing;
import com.calnolio.healthcheck.model.HealthCheckKeys.HealthCheckDPSection.DataProcessing.OutputType;
import com.calnolio.healthcheck.model.HealthCheckKeys.HealthCheckDPSection.General;
import com.calnolio.healthcheck.model.HealthCheckKeys.HealthCheckDPSection.Plugins;
import com.calnolio.healthcheck.model.HealthCheckTask;
import com.calnolio.healthcheck.output.DataOutputter;
import com.calnolio.healthcheck.output.LocalDataOutputter;
import com.calnolio.healthcheck.output.RemoteDataOutputter;
import com.calnolio.healthcheck.plugins.HealthCheckPlugin;
import com.calnolio.healthcheck.plugins.RepeatingHealthCheckPlugin;
import com.calnolio.healthcheck.rest.HealthCheckRestTransmitter;
import com.calnolio.healthcheck.rest.HealthCheckRestTransmitterImpl;
import com.calnolio.healthcheck.service.HealthCheckHeaderGeneratorImpl;

import java.time.Clock;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the plugins that the application hands in, on the settings of its property memory:
 * "General#key" and "Plugins#type#key" for the keys of those sections, and the data processing
 * keys as they are. Each health check goes to the outputter of the configured output type.
 */
public class HealthCheckManagerImpl implements HealthCheckManager {
    @NotNull
    private final Properties settings;
    @NotNull
    private final List<HealthCheckPlugin<?>> plugins;
    private final HealthCheckTaskManager taskManager;
    /**
     * Taken once per manager in epoch seconds, so every header of every plugin carries the same
     * 10-digit session value.
     */
    private final long sessionTimestamp;
    /**
     * Volatile because configuration replaces these on the caller's thread while task threads read
     * them.
     */
    private volatile HealthCheckRestTransmitter transmitter;
    private volatile DataOutputter dataOutputter;

    public HealthCheckManagerImpl(@NotNull Properties settings, @NotNull List<HealthCheckPlugin<?>> plugins) {
        this.settings = settings;
        this.plugins = plugins;
        this.taskManager = new HealthCheckTaskManager(runnable -> {
            final Thread thread = new Thread(runnable, "HealthCheck");
            // Daemon threads keep scheduled tasks from holding the JVM open once main returns.
            thread.setDaemon(true);
            return thread;
        });
        this.sessionTimestamp = Clock.systemUTC().instant().getEpochSecond();
    }

    @Override
    public void configChanged(boolean changes) {
        if (changes) {
            // Stopping first matters because the task manager ignores a second task under a name
            // it already runs. A plugin left running would otherwise keep its old interval.
            shutdownPlugins();
            configureDataProcessors();
            configurePlugins();
            startupPlugins();
        }
    }

    @Override
    public void configureDataProcessors() {
        // The previous transmitter's connection is stopped before it is replaced. On the first
        // call the field is still null, and nothing happens.
        Optional.ofNullable(transmitter).ifPresent(HealthCheckRestTransmitter::stopConnection);
        transmitter = new HealthCheckRestTransmitterImpl(
                generalSetting(General.SERVER_TRUSTSTORE_LOCATION, ""),
                generalSetting(General.SERVER_TRUSTSTORE_PASSWORD, ""));

        // A missing or unrecognised output type falls back to LOCAL, whose default destination is
        // the working directory.
        final OutputType outputType = OutputType.getByInternalName(settings.getProperty(DataProcessing.OUTPUT_TYPE, ""))
                .orElse(OutputType.LOCAL);
        final String destination = outputType == OutputType.LOCAL
                ? settings.getProperty(DataProcessing.LOCAL_DESTINATION, System.getProperty("user.dir"))
                : settings.getProperty(DataProcessing.REMOTE_DESTINATION, DataProcessing.DEFAULT_REMOTE_DESTINATION);
        // generateDataOutputter reads the transmitter field, so the new transmitter must already
        // be assigned.
        dataOutputter = generateDataOutputter(outputType, destination);
    }

    /**
     * A setting absent from the property memory leaves the plugin's own value.
     */
    @Override
    public void configurePlugins() {
        for (HealthCheckPlugin<?> plugin : plugins) {
            // The default is the plugin's current state as a string, so an absent key keeps that
            // state. Any value other than "true" (in any case) disables the plugin; for example,
            // "yes" gives false.
            plugin.setIsEnabled(Boolean.parseBoolean(pluginSetting(plugin, Plugins.IS_ENABLED, String.valueOf(plugin.isEnabled()))));
            if (plugin instanceof RepeatingHealthCheckPlugin<?> repeatingPlugin) {
                // An unknown interval type name gives an empty Optional and leaves the plugin's
                // type unchanged.
                Optional.ofNullable(pluginSetting(plugin, Plugins.INTERVAL_TYPE, null))
                        .flatMap(Plugins.IntervalType::getByInternalName)
                        .ifPresent(repeatingPlugin::setIntervalType);
                // A value that is not a long throws NumberFormatException out of this method. The
                // setter may still adjust a parsed value: an interval of 30 with type hours reads
                // back as 24.
                Optional.ofNullable(pluginSetting(plugin, Plugins.CHECK_INTERVAL, null))
                        .map(Long::parseLong)
                        .ifPresent(repeatingPlugin::setCheckInterval);
            }
        }
    }

    /**
     * Nothing starts while the consent setting "General#enableHealthCheckPlugin" is false.
     */
    @Override
    public void startupPlugins() {
        // Only a value equal to "false", ignoring case, blocks startup. An absent key yields "",
        // and the plugins start.
        if (Boolean.FALSE.toString().equalsIgnoreCase(generalSetting(General.ENABLE_HEALTHCHEK_PLUGIN, ""))) {
            Logger.debug(Text.safeValueOf("HealthCheck plugins are not started: data processing is not agreed to"));
            return;
        }
        // Resetting the failure count lets tasks transmit again after an earlier task ended on
        // repeated failures.
        transmitter.resetExceptionCount();
        for (HealthCheckPlugin<?> plugin : plugins) {
            if (!plugin.isEnabled()) {
                continue;
            }
            if (plugin instanceof RepeatingHealthCheckPlugin<?> repeatingPlugin) {
                // The period is the check interval multiplied by the interval type's amount. The
                // plugin supplies the delay before the first run.
                taskManager.scheduleRepeatingTask(createPluginTask(plugin),
                        repeatingPlugin.getCheckInterval() * repeatingPlugin.getIntervalType().typeIntervalAmount,
                        plugin.getInitialDelay());
            } else {
                taskManager.scheduleTask(createPluginTask(plugin), plugin.getInitialDelay());
            }
        }
    }

    @Override
    public void shutdownPlugins() {
        // A fresh task only carries the plugin's type, since tasks are stopped by name. This also
        // runs for plugins that never started.
        plugins.forEach(plugin -> taskManager.stopTask(createPluginTask(plugin)));
    }

    /**
     * The task hands each health check that the plugin generates to the current outputter. A
     * HealthCheckException, thrown once transmissions fail again and again, ends the task.
     */
    @Override
    @SuppressWarnings("unchecked")
    public HealthCheckTask createPluginTask(HealthCheckPlugin plugin) {
        final String type = plugin.getType();
        return new HealthCheckTask(type, () -> {
            try {
                // An empty Optional outputs nothing. Each run gets a new header, stamped with this
                // run's time, the shared session timestamp and the plugin's version.
                plugin.generateHealthCheckData().ifPresent(data -> dataOutputter.outputData(
                        type, new HealthCheckHeaderGeneratorImpl(sessionTimestamp, plugin.getVersion()), data));
            } catch (HealthCheckException e) {
                Logger.fatal(Text.safeValueOf(String.format("HealthCheck \"%s\" stopped after repeated transmission failures", type)), e);
                // Rethrown after logging, so the failure reaches whatever runs the task.
                throw e;
            }
        });
    }

    @Override
    public DataOutputter generateDataOutputter(@NotNull OutputType outputType, @NotNull String destination) {
        return switch (outputType) {
            case LOCAL -> new LocalDataOutputter(destination);
            // The computer name setting becomes the Authorization value. Timeout and batch size
            // come from the data processing keys, with defaults, and throw NumberFormatException
            // when they are not numeric.
            case REMOTE -> new RemoteDataOutputter(destination, transmitter, generalSetting(General.COMPUTER_NAME, ""),
                    Long.parseLong(settings.getProperty(DataProcessing.REMOTE_PUBLISH_TIMEOUT,
                            String.valueOf(DataProcessing.REMOTE_PUBLISH_TIMEOUT_DEFAULT))),
                    Integer.parseInt(settings.getProperty(DataProcessing.REMOTE_BATCH_SIZE,
                            String.valueOf(DataProcessing.REMOTE_BATCH_SIZE_DEFAULT))));
        };
    }

    private String generalSetting(String key, String defaultValue) {
        // Keys read "General#" followed by the key, for example "General#computerName".
        return settings.getProperty(HealthCheckDPSection.GENERAl_SUBSECTION + HealthCheckDPSection.DELIMITER + key, defaultValue);
    }

    private String pluginSetting(HealthCheckPlugin<?> plugin, String key, String defaultValue) {
        // Keys read "Plugins#", then the plugin type, "#" and the key, for example
        // "Plugins#test#isEnabled".
        return settings.getProperty(HealthCheckDPSection.PLUGINS_SUBSECTION + HealthCheckDPSection.DELIMITER
                + plugin.getType() + HealthCheckDPSection.DELIMITER + key, defaultValue);
    }
}
