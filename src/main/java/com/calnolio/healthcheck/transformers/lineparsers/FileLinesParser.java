package com.calnolio.healthcheck.transformers.lineparsers;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * MultiTypeFileLinesTransformer only calls parseStatsLine on a line for which canParseStatsLine
 * returned true.
 */
public interface FileLinesParser {
    /**
     * Indicates whether the parser knows how to parse the load sent as parameter
     * @return True if the load can be parsed, false otherwise
     */
    boolean canParseStatsLine(String load);

    /**
     * Transforms the load parameter into an ObjectNode, returning its representation
     * @param load the load to be parsed
     * @return the ObjectNode representation
     */
    ObjectNode parseStatsLine(String load);
}
