package com.calnolio.healthcheck.transformers.lineparsers;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * CSVLinesParser is a base class for Parsers which require CSV support
 * It divides a string on its set delimiter
 * Divided group is checked against the set field count exposed by the extending Parser
 * If considered CSV, the divided split is delegated to the subclass to interpret and return an ObjectNode
 */
public abstract class CSVLinesParser implements FileLinesParser{
    private final String delimiter;
    private final int fieldCount;
    private final JsonNodeFactory nodeFactory;

    public CSVLinesParser(String delimiter, int fieldCount) {
        this.delimiter = delimiter;
        this.fieldCount = fieldCount;
        this.nodeFactory = JsonNodeFactory.instance;
    }

    @Override
    public boolean canParseStatsLine(String line) {
        // String.split treats the delimiter as a regular expression and drops trailing empty
        // fields. For example, "a,b," splits on "," into two fields, not three.
        return line.split(delimiter).length == fieldCount;
    }

    @Override
    public ObjectNode parseStatsLine(String line) {
        // The field count is not checked here; it only holds if canParseStatsLine accepted the
        // same line.
        final String[] split = line.split(delimiter);

        return interpretStatsLine(nodeFactory.objectNode(), split);
    }

    protected abstract ObjectNode interpretStatsLine(ObjectNode resultNode, String[] csvSplit);
}
