package com.calnolio.healthcheck.output;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.healthcheck.model.HealthCheckKeys;
import com.calnolio.healthcheck.model.dto.FileOffset;
import com.calnolio.healthcheck.service.HealthCheckHeaderGenerator;

import java.io.File;
import java.io.IOException;

import ln.base_data.text.Text;
import ln.base_log.Logger;

/**
 * Writes health checks to zip files on the local file system.
 */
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
        // One record per file line. Each record is the serialized per-line header plus a "data"
        // field.
        persistData(name, headerGenerator.getSessionTimestamp(), headerGenerator.getHealthCheckTimestamp(),
                (rootNode) -> {
                    // Numbering runs across all files, not per file. For example, files with 3 and
                    // 2 lines get indexes 1-3 and 4-5.
                    long colIndex = 1;
                    for (FileOffset fileEntry : data) {
                        File currFile = fileEntry.getFile();
                        try {
                            for (JsonNode uploadingLineNode : fileEntry.getFileData()) {
                                HealthCheckHeaderGenerator currHeader = headerGenerator.createHealthCheckHeader(colIndex);
                                ObjectNode headerNode = (ObjectNode) objectMapper.valueToTree(currHeader);
                                headerNode.set("data", uploadingLineNode);
                                rootNode.add(headerNode);
                                colIndex++;
                            }
                        } catch (IOException e) {
                            Logger.fatal(Text.safeValueOf(String.format("Error writing out file %s: %s",
                                    currFile.getName(), e.getMessage())));
                        }
                    }
                    return rootNode;
                });
    }

    @Override
    protected void outputJsonData(String name, HealthCheckHeaderGenerator headerGenerator, JsonNode data) {
        // Produces a one-element array. The generator itself is serialized as the header, not a
        // per-line header.
        persistData(name, headerGenerator.getSessionTimestamp(), headerGenerator.getHealthCheckTimestamp(),
                (rootNode) -> {
                    ObjectNode headerNode = (ObjectNode) objectMapper.valueToTree(headerGenerator);
                    headerNode.set("data", data);
                    rootNode.add(headerNode);
                    return rootNode;
                });
    }
}
