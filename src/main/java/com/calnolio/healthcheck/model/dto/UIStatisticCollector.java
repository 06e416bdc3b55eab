/*
 * Accumulates a count and a running mean of time samples, labelled by display name and event
 * source; sampleCount is left out of JSON through JsonIgnore.
 */
package com.calnolio.healthcheck.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

public final class UIStatisticCollector {
    private final String displayName;
    private final String eventSource;
    private long totalCount;
    private double totalAverageTime;
    private Object param;

    @JsonIgnore
    private double sampleCount;

    public UIStatisticCollector(String displayName, String eventSource) {
        this.displayName = displayName;
        this.eventSource = eventSource;

        // The count starts at 1, so a new collector already counts one occurrence, and
        // incrementCount adds to that.
        totalCount = 1;

        totalAverageTime = 0;
        sampleCount = 0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEventSource() {
        return eventSource;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public double getTotalAverageTime() {
        return totalAverageTime;
    }

    public void setTotalAverageTime(double totalAverageTime) {
        this.totalAverageTime = totalAverageTime;
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }

    public void incrementCount() {
        this.totalCount += 1;
    }

    /**
     * Incremental mean: new = n/(n+1)*old + sample/(n+1), using a double divisor so nothing
     * truncates. Starting from 0 samples, a sample of 100 gives 100, and a further 200 gives
     * 0.5*100 + 200/2 = 150. setTotalAverageTime does not reset sampleCount.
     */
    public void calculateAverage(long newSample) {
        totalAverageTime = (sampleCount / (sampleCount + 1)) * (totalAverageTime) + (newSample / (sampleCount + 1));
        sampleCount = sampleCount + 1;
    }
}
