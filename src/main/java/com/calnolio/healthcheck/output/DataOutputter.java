package com.calnolio.healthcheck.output;

import com.calnolio.healthcheck.model.HealthCheckKeys;
import com.calnolio.healthcheck.service.HealthCheckHeaderGenerator;

/**
 * Sink for health check results, identified by output type and destination.
 */
public interface DataOutputter {

    /**
     * Returns the non-localized output type
     *
     * @return output type enum
     */
    HealthCheckKeys.HealthCheckDPSection.DataProcessing.OutputType getOutputType();

    /**
     * AbstractDataOutputter only accepts FileOffset[] or JsonNode as data and logs anything else.
     */
    void outputData(String name, HealthCheckHeaderGenerator headerGenerator, Object data);

    /**
     * Fetch the output destination location
     *
     * @return String: URL or full directory path of output destination
     */
    String getOutputDestination();
}
