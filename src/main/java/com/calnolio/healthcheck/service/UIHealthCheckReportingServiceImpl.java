package com.calnolio.healthcheck.service;

import com.calnolio.healthcheck.model.dto.NetworkStatisticsState;
import com.calnolio.healthcheck.model.dto.UIStatisticCollector;
import com.calnolio.healthcheck.model.dto.UIStatisticState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public final class UIHealthCheckReportingServiceImpl implements UIHealthCheckReportingService {
    @NotNull
    private final ConcurrentMap<String, UIStatisticCollector> statistics = new ConcurrentHashMap<>();
    private boolean uiStatsEnabled = false;
    private boolean networkUsageEnabled = false;
    @NotNull
    private final AtomicLong receivedBytes = new AtomicLong();
    @NotNull
    private final AtomicLong sentBytes = new AtomicLong();

    public UIHealthCheckReportingServiceImpl() {
        // Do nothing
    }

    @Override
    public void setEnableUIStats(boolean isEnabled) {
        uiStatsEnabled = isEnabled;
    }

    /**
     * Statistics are keyed by method name alone. Class name, group and element name come only from
     * the first report for that method name. Later reports with the same method name only update
     * the average and count, even if those fields differ.
     */
    @Override
    public synchronized void report(@NotNull String methodName, @NotNull String className, @NotNull String uiElementGroup, long value, @NotNull String uiElementName) {
        // While disabled, reports are dropped rather than kept for later.
        if (uiStatsEnabled) {
            statistics.compute(methodName, (key, uiCollector) -> {
                if (uiCollector == null) {
                    uiCollector = new UIStatisticCollector(className, uiElementGroup);
                    uiCollector.setParam(uiElementName);
                    uiCollector.calculateAverage(value);
                    return uiCollector;
                } else {
                    uiCollector.calculateAverage(value);
                    uiCollector.incrementCount();
                    return uiCollector;
                }
            });
        }
    }

    @Override
    public void reportNetworkUsage(long received, long sent) {
        // While disabled, byte counts are discarded, so later totals start from the moment
        // collection is enabled.
        if(networkUsageEnabled){
            sentBytes.addAndGet(sent);
            receivedBytes.addAndGet(received);
        }
    }

    @Override
    @NotNull
    public synchronized UIStatisticState getUIStats() {
        // The map is copied and then emptied under the same lock as report, so each call returns
        // only the statistics reported since the previous call.
        final Map<String, UIStatisticCollector> statisticsMap = statistics.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        statistics.clear();

        return new UIStatisticState(statisticsMap);
    }

    @Override
    @NotNull
    public NetworkStatisticsState getNetworkUsageStats() {
        // Each counter is read and reset to zero in one step, so each call returns the amounts
        // since the previous call. For example, reporting (100, 20) twice and then calling this
        // gives (200, 40); a second call with no reports in between gives (0, 0).
        final long receivedTemp = receivedBytes.getAndSet(0);
        final long sentTemp = sentBytes.getAndSet(0);

        return new NetworkStatisticsState(sentTemp, receivedTemp);
    }

    @Override
    public void setEnableNetworkUsage(boolean isEnabled) {
        this.networkUsageEnabled = isEnabled;
    }
}
