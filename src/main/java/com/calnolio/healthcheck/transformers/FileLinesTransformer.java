package com.calnolio.healthcheck.transformers;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.stream.Stream;

/**
 * Implementations turn a whole stream of lines into a single JSON node.
 */
public interface FileLinesTransformer {
    /**
     * Transforms file lines into JSON output
     *
     * @param lines stream of lines parsed from file
     * @return JSON representation of the file's content
     */
    JsonNode transformFileLines(Stream<String> lines);
}
