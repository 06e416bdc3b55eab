/*
 * Tests the local outputter and provides helpers that the manager tests reuse: readZip reads what
 * was written, and jsonLinesFiles builds file data. The tests check that file records are numbered
 * across files and carry the header values, and that old dated directories are removed when new
 * output is written.
 */
package com.calnolio.healthcheck.output;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calnolio.healthcheck.model.dto.FileOffset;
import com.calnolio.healthcheck.service.HealthCheckHeaderGeneratorImpl;
import com.calnolio.healthcheck.transformers.MultiTypeFileLinesTransformer;
import com.calnolio.healthcheck.transformers.lineparsers.JSONLinesParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class LocalDataOutputterTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The records of the one zip below the directory.
     */
    public static JsonNode readZip(Path directory) throws IOException {
        final Path zip;
        try (Stream<Path> files = Files.walk(directory)) {
            // Takes the first .zip below the directory. With none, orElseThrow throws
            // NoSuchElementException, which polling callers treat as not ready.
            zip = files.filter(file -> file.toString().endsWith(".zip")).findFirst().orElseThrow();
        }
        try (ZipInputStream zipInput = new ZipInputStream(Files.newInputStream(zip))) {
            // Only the first entry is read, and it is parsed as one JSON tree: the array of
            // records.
            zipInput.getNextEntry();
            return MAPPER.readTree((InputStream) zipInput);
        }
    }

    public static FileOffset[] jsonLinesFiles(Path directory, int... lineCounts) throws IOException {
        final FileOffset[] files = new FileOffset[lineCounts.length];
        for (int file = 0; file < lineCounts.length; file++) {
            final StringBuilder lines = new StringBuilder();
            for (int line = 1; line <= lineCounts[file]; line++) {
                // Each line is a JSON object with its file index and 1-based line number, for
                // example {"file":1,"line":2}.
                lines.append(String.format("{\"file\":%d,\"line\":%d}%n", file, line));
            }
            // Files are named by index (0.log, 1.log) and read from offset 0 through a JSON lines
            // parser.
            files[file] = new FileOffset(Files.writeString(directory.resolve(file + ".log"), lines).toFile(), 0,
                    new MultiTypeFileLinesTransformer(List.of(new JSONLinesParser())));
        }
        return files;
    }

    @Test
    void numbersTheRecordsOfFilesAcrossTheFiles(@TempDir Path directory) throws Exception {
        final Path destination = directory.resolve("out");

        new LocalDataOutputter(destination.toString()).outputData("logs",
                new HealthCheckHeaderGeneratorImpl(1234567890L, 3), jsonLinesFiles(directory, 3, 2));

        final JsonNode records = readZip(destination);
        assertEquals(5, records.size());
        for (int record = 0; record < 5; record++) {
            /**
             * Files of 3 and 2 lines give 5 records. Their numbers run from 1 to 5 over both files
             * without restarting, and every record carries the session timestamp and version 3.
             */
            assertEquals(record + 1, records.get(record).get("recordNumber").asLong());
            assertEquals(1234567890L, records.get(record).get("sessionTimestamp").asLong());
            assertEquals(3, records.get(record).get("version").asInt());
        }
        // Index 3, the fourth record, is the first line of the second file.
        assertEquals(MAPPER.readTree("{\"file\":1,\"line\":1}"), records.get(3).get("data"));
    }

    @Test
    void aDatedDirectoryOlderThanSevenDaysIsRotatedAway(@TempDir Path destination) throws Exception {
        final DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMdd");
        // Dated directories are named by session timestamp, an underscore and yyyyMMdd. This one
        // is 9 days old and the next is 5.
        final Path old = Files.createDirectories(destination.resolve("logs/1234567890_" + format.format(LocalDate.now().minusDays(9))));
        final Path recent = Files.createDirectories(destination.resolve("logs/1234567890_" + format.format(LocalDate.now().minusDays(5))));
        Files.writeString(old.resolve("logs.1234567890.zip"), "old");

        // Writing under a new session timestamp still removes the earlier session's 9-day-old
        // directory and keeps the 5-day-old one.
        new LocalDataOutputter(destination.toString()).outputData("logs",
                new HealthCheckHeaderGeneratorImpl(1234567891L, 1), MAPPER.createObjectNode());

        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent));
    }
}
