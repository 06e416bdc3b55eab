/*
 * Checks how a FileOffset with a start offset of 1 reads a log file through a
 * MultiTypeFileLinesTransformer that holds a JSON parser followed by a semicolon CSV parser. The
 * first line must be skipped. Every other line must become a record from whichever parser accepts
 * it. Lines that no parser accepts must be left out of the result array.
 */
package com.calnolio.healthcheck.transformers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.healthcheck.model.dto.FileOffset;
import com.calnolio.healthcheck.transformers.lineparsers.CSVLinesParser;
import com.calnolio.healthcheck.transformers.lineparsers.JSONLinesParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MultiTypeFileLinesTransformerTest {

    /**
     * Reads "date;level;message" lines.
     */
    static final class LogLineParser extends CSVLinesParser {
        LogLineParser() {
            // ";" is the field separator, and 3 matches the three fields that interpretStatsLine
            // reads by index.
            super(";", 3);
        }

        @Override
        protected ObjectNode interpretStatsLine(ObjectNode resultNode, String[] csvSplit) {
            // ObjectNode.put returns the node itself, so the chain fills in the given node and
            // returns it.
            return resultNode.put("date", csvSplit[0]).put("level", csvSplit[1]).put("message", csvSplit[2]);
        }
    }

    @Test
    void skipsTheOffsetLinesAndDropsLinesNoParserTakes(@TempDir Path directory) throws Exception {
        // The lines are joined with "\n" and have no newline after the last one.
        final Path log = Files.writeString(directory.resolve("app.log"), String.join("\n",
                "{\"skipped\":true}",
                "{\"level\":\"INFO\"}",
                "2026-12-01;WARN;disk low",
                "no parser takes this",
                "[1, 2]"));
        // An offset of 1 counts whole lines: the expected result leaves out the first line,
        // {"skipped":true}.
        final FileOffset fileOffset = new FileOffset(log.toFile(), 1,
                new MultiTypeFileLinesTransformer(List.of(new JSONLinesParser(), new LogLineParser())));

        final JsonNode lines = fileOffset.getFileData();

        // Besides the skipped first line, the expected array also leaves out "no parser takes
        // this" and "[1, 2]", which is valid JSON but not an object. The JSON trees are compared
        // with equals, so key order and whitespace do not matter.
        assertEquals(new ObjectMapper().readTree(
                "[{\"level\":\"INFO\"},{\"date\":\"2026-12-01\",\"level\":\"WARN\",\"message\":\"disk low\"}]"), lines);
    }
}
