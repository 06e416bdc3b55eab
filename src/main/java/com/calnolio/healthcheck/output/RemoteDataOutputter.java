/*
 * Sends health checks to a remote data processor. Both kinds of data are first turned into one
 * JSON array of records by the base class helpers. send then cuts that array into requests of at
 * most batchSize records and passes each to the shared transmitter with the destination, the
 * Authorization value and the timeout.
 */
package com.calnolio.healthcheck.output;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.calnolio.healthcheck.model.HealthCheckKeys;
import com.calnolio.healthcheck.model.dto.FileOffset;
import com.calnolio.healthcheck.rest.HealthCheckRestTransmitter;
import com.calnolio.healthcheck.service.HealthCheckHeaderGenerator;

import org.jetbrains.annotations.NotNull;

/**
 * Sends health checks to the data processor through the transmitter, in batches of at most the
 * batch size records.
 */
public class RemoteDataOutputter extends AbstractDataOutputter {
    @NotNull
    private final HealthCheckRestTransmitter transmitter;
    @NotNull
    private final String auth;
    private final long timeout;
    private final int batchSize;

    /**
     * @param outputDestination base URL of the data processor
     * @param auth              value of the Authorization header
     * @param timeout           timeout of each request in milliseconds
     * @param batchSize         most records in one request
     */
    public RemoteDataOutputter(@NotNull String outputDestination, @NotNull HealthCheckRestTransmitter transmitter,
                               @NotNull String auth, long timeout, int batchSize) {
        super(outputDestination);
        this.transmitter = transmitter;
        this.auth = auth;
        this.timeout = timeout;
        this.batchSize = batchSize;
    }

    @Override
    public HealthCheckKeys.HealthCheckDPSection.DataProcessing.OutputType getOutputType() {
        return HealthCheckKeys.HealthCheckDPSection.DataProcessing.OutputType.REMOTE;
    }

    @Override
    protected void outputFilesData(String name, HealthCheckHeaderGenerator headerGenerator, FileOffset[] data) {
        send(name, addFileRecords(jsonNodeFactory.arrayNode(), headerGenerator, data));
    }

    @Override
    protected void outputJsonData(String name, HealthCheckHeaderGenerator headerGenerator, JsonNode data) {
        send(name, addJsonRecord(jsonNodeFactory.arrayNode(), headerGenerator, data));
    }

    private void send(String name, ArrayNode records) {
        // Batches start at multiples of batchSize. For example, 3 records with batchSize 2 give
        // one request with records 0 and 1 and another with record 2. An empty array sends no
        // request.
        for (int start = 0; start < records.size(); start += batchSize) {
            final ArrayNode batch = jsonNodeFactory.arrayNode();
            // Math.min ends the last, shorter batch at the end of the array.
            for (int index = start; index < Math.min(start + batchSize, records.size()); index++) {
                batch.add(records.get(index));
            }
            // A HealthCheckException from the transmitter leaves this loop, so the later batches
            // of this check are not sent.
            transmitter.sendRequest(timeout, getOutputDestination(), auth, name, batch);
        }
    }
}
