/*
 * Wraps a map of collectors keyed by string. The constructor keeps the given map itself and the
 * getter returns that same instance, so changes made through either side are shared.
 */
package com.calnolio.healthcheck.model.dto;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class UIStatisticState {
    private final Map<String, UIStatisticCollector> uiStatisticCollectorMap;

    public UIStatisticState(@NotNull Map<String, UIStatisticCollector> uiStatisticCollectorMap) {
        this.uiStatisticCollectorMap = uiStatisticCollectorMap;
    }

    public Map<String, UIStatisticCollector> getUiStatisticCollectorMap() {
        return uiStatisticCollectorMap;
    }
}
