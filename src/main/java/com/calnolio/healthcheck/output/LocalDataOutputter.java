/*
 * Writes both kinds of health check data to the local output directory through persistData. The
 * generator's session timestamp names the run directory and its health check timestamp names the
 * zip. The lambdas defer building the records until persistData has the zip entry open: file data
 * yields one numbered record per line, JSON data a single record.
 */
package com.calnolio.healthcheck.output;

import com.fasterxml.jackson.databind.JsonNode;
import com.calnolio.healthcheck.model.HealthCheckKeys;
import com.calnolio.healthcheck.model.dto.FileOffset;
import com.calnolio.healthcheck.service.HealthCheckHeaderGenerator;

public class LocalDataOutputter extends AbstractDataOutputter {

    public LocalDataOutputter(String outputDestination) {
        super(outputDestination);
    }

    @Override
    public HealthCheckKeys.HealthCheckDPSection.DataProcessing.OutputType getOutputType() {
        return HealthCheckKeys.HealthCheckDPSection.DataProcessing.OutputType.LOCAL;
    }

    @Override
    protected void outputFilesData(String name, HealthCheckHeaderGenerator headerGenerator, FileOffset[] data) {
        persistData(name, headerGenerator.getSessionTimestamp(), headerGenerator.getHealthCheckTimestamp(),
                (rootNode) -> addFileRecords(rootNode, headerGenerator, data));
    }

    @Override
    protected void outputJsonData(String name, HealthCheckHeaderGenerator headerGenerator, JsonNode data) {
        persistData(name, headerGenerator.getSessionTimestamp(), headerGenerator.getHealthCheckTimestamp(),
                (rootNode) -> addJsonRecord(rootNode, headerGenerator, data));
    }
}
