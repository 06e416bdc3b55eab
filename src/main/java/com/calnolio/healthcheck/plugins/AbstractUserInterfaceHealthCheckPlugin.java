package com.calnolio.healthcheck.plugins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.healthcheck.model.HealthCheckKeys;
import com.calnolio.healthcheck.model.dto.UIStatisticCollector;
import com.calnolio.healthcheck.service.UIHealthCheckReportingService;

import java.util.Map;
import java.util.Optional;

import ln.base_data.i18n.UIText;

public abstract class AbstractUserInterfaceHealthCheckPlugin extends RepeatingHealthCheckPlugin<JsonNode> {

    private final JsonNodeFactory jsonNodeFactory = JsonNodeFactory.instance;
    protected final UIText displayName;
    protected final UIText description;
    protected final int version;
    protected boolean isEnabled;
    private static final long INITIAL_DELAY_MS = 20 * 1000;
    private static final long DEFAULT_CHECK_INTERVAL = 1;

    /**
     * Runs every DEFAULT_CHECK_INTERVAL (1) hour, after a 20 second initial delay, and starts
     * disabled.
     */
    public AbstractUserInterfaceHealthCheckPlugin() {
        super(DEFAULT_CHECK_INTERVAL, HealthCheckKeys.HealthCheckDPSection.Plugins.IntervalType.HOURS);
        displayName = UIText.DE("Nutzungsstatistiken");
        description = UIText.DE(
                "Übertragen von Statistiken zur Nutzung von Features der Software. " +
                        "Dies beinhaltet Statistiken zur Häufigkeit, " +
                        "das Laufzeitverhalten und " +
                        "die Art von genutzten Features."
        );
        version = 1;
        isEnabled = false;
    }

    @Override
    public UIText getDisplayName() {
        return displayName;
    }

    @Override
    public UIText getDescription() {
        return description;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public boolean isEnabled() {
        return this.isEnabled;
    }

    @Override
    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public long getInitialDelay() {
        return INITIAL_DELAY_MS;
    }


    /**
     * Collects the UI stats from the health check reporting service.
     *
     * @return An UI JSON Node object that takes the form:
     * {
     *      UIStats : [<One or more UIStatisticCollector instances>]
     * }
     * or an empty Optional if the stats could not be collected
     */
    @Override
    public Optional<JsonNode> generateHealthCheckData() {
        // Any failure, including one from the reporting service, yields an empty Optional and is
        // not logged.
        try {
            final Map<String, UIStatisticCollector> uiStatisticCollectorMap = UIHealthCheckReportingService.INSTANCE.getUIStats().getUiStatisticCollectorMap();

            final ObjectNode uiStatsNode = jsonNodeFactory.objectNode();
            uiStatsNode.putPOJO("UIStats", buildUiStatsArray(uiStatisticCollectorMap));

            return Optional.of(uiStatsNode);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Generates an array of JSON objects based on the data values within the given map.
     *
     * @param uiStatisticCollectorMap data from UI Stats
     * @return arrayNode that will contain only the data values
     */
    private JsonNode buildUiStatsArray(final Map<String, UIStatisticCollector> uiStatisticCollectorMap) {
        // Map keys are dropped and only the collectors are serialized, in the map's iteration
        // order. An empty map gives an empty array.
        final ArrayNode collectorArray = jsonNodeFactory.arrayNode();
        uiStatisticCollectorMap.forEach((k, v) -> collectorArray.addPOJO(v));
        return collectorArray;
    }

}
