/*
 * Writes health check results as pretty-printed JSON arrays inside zip files. outputData picks a
 * subclass hook by the input's runtime type. The subclass then calls persistData with a lambda
 * that fills the root array through addFileRecords or addJsonRecord. persistData fixes the file
 * layout and runs that lambda only once the zip entry is open, so the JSON is built and written in
 * one step. The day checked before directory rotation is static and so shared by every instance.
 */
package com.calnolio.healthcheck.output;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.healthcheck.model.dto.FileOffset;
import com.calnolio.healthcheck.service.HealthCheckHeaderGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ln.base_data.text.Text;
import ln.base_log.DirectoryRotator;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDataOutputter implements DataOutputter {

    /**
     * Retention value handed to the DirectoryRotator built in the constructor.
     */
    private static final int RETENTION_DAYS = 7;

    /**
     * Static, so one value is shared by all outputters; it starts at -1, which no day of month (1
     * to 31) can equal.
     */
    private static final AtomicInteger rotationDay = new AtomicInteger(-1);
    private final String outputDestination;
    protected final JsonNodeFactory jsonNodeFactory;
    protected final ObjectMapper objectMapper;
    private final DateTimeFormatter dateFormatter;
    private final DirectoryRotator directoryRotator;

    protected AbstractDataOutputter(String outputDestination) {
        this.outputDestination = outputDestination;
        this.jsonNodeFactory = JsonNodeFactory.instance;
        this.objectMapper = new ObjectMapper();
        this.dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        // The pattern matches the run directory names persistData creates (ten digits, an
        // underscore and a yyyyMMdd date) when the root action timestamp has exactly ten digits;
        // the three groups capture year, month and day.
        this.directoryRotator = new DirectoryRotator(RETENTION_DAYS, "\\d{10}_(\\d{4})(\\d{2})(\\d{2})");
    }

    @Override
    public void outputData(String name, HealthCheckHeaderGenerator headerGenerator, Object input) {
        // A FileOffset array goes to outputFilesData and a JsonNode to outputJsonData; any other
        // type is only logged and nothing is written.
        if (input instanceof FileOffset[]) {
            outputFilesData(name, headerGenerator, (FileOffset[]) input);
            return;
        }
        if (input instanceof JsonNode) {
            outputJsonData(name, headerGenerator, (JsonNode) input);
            return;
        }
        Logger.fatal(Text.safeValueOf(String.format(
                "Unable to process HealthCheck type '%s': data type %s not accepted",
                name, input.getClass().toString())));
    }

    @Override
    public String getOutputDestination() {
        return outputDestination;
    }

    protected abstract void outputJsonData(String name, HealthCheckHeaderGenerator headerGenerator, JsonNode data);

    protected abstract void outputFilesData(String name, HealthCheckHeaderGenerator headerGenerator, FileOffset[] data);

    /**
     * Adds the records of the files' lines to the root node.
     */
    protected ArrayNode addFileRecords(ArrayNode rootNode, HealthCheckHeaderGenerator headerGenerator, FileOffset[] data) {
        // One record per file line. Each record is the serialized per-line header plus a "data"
        // field.
        // Numbering runs across all files, not per file. For example, files with 3 and
        // 2 lines get indexes 1-3 and 4-5.
        long recordNumber = 1;
        for (FileOffset fileEntry : data) {
            File currFile = fileEntry.getFile();
            // An IOException while reading one file is logged and the loop moves on to the next
            // file; records already added from that file stay in rootNode and recordNumber keeps
            // counting.
            try {
                for (JsonNode lineNode : fileEntry.getFileData()) {
                    HealthCheckHeaderGenerator currHeader = headerGenerator.createHealthCheckHeader(recordNumber);
                    // The header becomes an ObjectNode so the line can sit beside the header
                    // fields under "data".
                    ObjectNode headerNode = (ObjectNode) objectMapper.valueToTree(currHeader);
                    headerNode.set("data", lineNode);
                    rootNode.add(headerNode);
                    recordNumber++;
                }
            } catch (IOException e) {
                Logger.fatal(Text.safeValueOf(String.format("Error writing out file %s: %s",
                        currFile.getName(), e.getMessage())));
            }
        }
        return rootNode;
    }

    /**
     * Adds the one record of a JSON health check to the root node.
     */
    protected ArrayNode addJsonRecord(ArrayNode rootNode, HealthCheckHeaderGenerator headerGenerator, JsonNode data) {
        // Serializes the generator itself rather than a numbered per-line header, so a JSON health
        // check yields exactly one record.
        ObjectNode headerNode = (ObjectNode) objectMapper.valueToTree(headerGenerator);
        headerNode.set("data", data);
        rootNode.add(headerNode);
        return rootNode;
    }

    /**
     * Writes
     * <destination>/<name>/<rootActionTimestamp>_<yyyyMMdd>/<name>.<healthCheckTimestamp>.zip,
     * where the date is the current UTC date. The zip holds one entry,
     * <name>.<healthCheckTimestamp>.txt, containing the array that dataProcessor fills starting
     * from an empty ArrayNode. Failures are logged, not thrown.
     */
    protected void persistData(String name, long rootActionTimestamp, long healthCheckTimestamp, @NotNull Function<ArrayNode, ArrayNode> dataProcessor) {
        try {
            Path outputPath = Paths.get(getOutputDestination(), name);
            LocalDateTime now = LocalDateTime.ofInstant(Clock.systemUTC().instant(), ZoneOffset.UTC);
            int day = now.getDayOfMonth();
            // compareAndSet with the same expected and new value only compares. When the stored
            // day differs from today's UTC day of month, the per-name directory is passed to the
            // rotator before anything new is written.
            if (!rotationDay.compareAndSet(day, day)) {
                File directoryToRotate = new File(outputPath.toString());
                directoryRotator.rotateLogs(directoryToRotate);
            }

            String rootDirectoryName = String.format("%d_%s", rootActionTimestamp, dateFormatter.format(now));
            Path fullPath = Paths.get(outputPath.toString(), rootDirectoryName);
            // Creates the per-name and run directories as needed; an existing directory is not an
            // error.
            Files.createDirectories(fullPath);

            File outputFile = new File(Paths.get(fullPath.toString(), String.format("%s.%s.zip", name, healthCheckTimestamp)).toString());
            // The output file is created here, before dataProcessor runs; closing the stream at
            // the end of the block finishes the entry and the zip.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputFile))) {
                ZipEntry entry = new ZipEntry(String.format("%s.%s.txt", name, healthCheckTimestamp));
                zos.putNextEntry(entry);

                // Delegate the creation of the JSON data to the concrete implementation
                ArrayNode rootNode = dataProcessor.apply(jsonNodeFactory.arrayNode());
                byte[] data = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode).getBytes();
                zos.write(data, 0, data.length);
            }
        } catch (InvalidPathException e) {
            Logger.fatal(Text.safeValueOf(String.format("Invalid file path for %s HealthCheck output: %s", name, e.getMessage())));
        } catch (Exception e) {
            Logger.fatal(Text.safeValueOf(String.format("Error in local output for HealthCheck %s: %s", name, e.getMessage())));
        }
    }
}
