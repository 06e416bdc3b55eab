package com.calnolio.healthcheck.service;

import com.calnolio.healthcheck.model.dto.NetworkStatisticsState;
import com.calnolio.healthcheck.model.dto.UIStatisticState;

import java.util.ServiceLoader;

import ln.base_lang.ServiceProvider;
import ln.base_lang.SingletonExpectedService;

import org.jetbrains.annotations.NotNull;

/**
 * Interface to a class implementing the collection and aggregation of usage statistics at UI level.
 * Usage statistics are elements such as number of items explored, items with media loaded,
 * time spent in various parts of the application.
 *
 */
public interface UIHealthCheckReportingService extends SingletonExpectedService {
    /**
     * The constant is set once, when the interface is initialized, so every caller shares the same
     * instance.
     */
    UIHealthCheckReportingService INSTANCE = ServiceProvider.getService(UIHealthCheckReportingService.class, () -> {
        // Loading through this interface's own class loader finds implementations visible to that
        // loader, whatever the calling thread's context loader is.
        return ServiceLoader.load(UIHealthCheckReportingService.class, UIHealthCheckReportingService.class.getClassLoader());
    });

    /**
     * Enables collection of UI usage statistics.
     *
     * @param isEnabled a flag enabling / disabling usage statistics
     */
    void setEnableUIStats(boolean isEnabled);

    /**
     *
     * @param methodName method name that identifies the stat
     * @param className class name that identifies the stat
     * @param uiElementGroup the group which the UI element belongs to
     * @param uiElementName UI element name on which the stat was computed
     * @param value Value of the stat computed
     */
    void report(@NotNull String methodName, @NotNull String className, @NotNull String uiElementGroup, long value, @NotNull String uiElementName);

    /**
     * Allows the collection of (received, sent) network bytes
     * @param received number of bytes received
     * @param sent number of bytes sent
     */
    void reportNetworkUsage(long received, long sent);

    /**
     * @return all current UI usage statistics.
     */
    @NotNull
    UIStatisticState getUIStats();

    /**
     * @return the (received, sent) network bytes information
     */
    @NotNull
    NetworkStatisticsState getNetworkUsageStats();

    /**
     * Enables collection of network usage statistics.
     * @param isEnabled a flag enabling / disabling network usage statistics
     */
    void setEnableNetworkUsage(boolean isEnabled);
}
