/*
 * Converts a stream of text lines into one JSON array by handing each line to the first parser in
 * the list that claims it and appending the object that parser returns. Lines no parser claims are
 * logged as warnings and left out. A line whose check or parse throws is logged and skipped, so
 * processing continues with the next line.
 */
package com.calnolio.healthcheck.transformers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.healthcheck.transformers.lineparsers.FileLinesParser;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import ln.base_data.text.Text;
import ln.base_log.Logger;

/**
 * MultiTypeFileLinesTransformer handles the transformation of multiple line types into JSON lines.
 * It lazily executes its list of parsers against each line, returning a converted JSON representation of the line.
 */
public class MultiTypeFileLinesTransformer implements FileLinesTransformer{

    private final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
    private final List<FileLinesParser> parsers;

    public MultiTypeFileLinesTransformer(List<FileLinesParser> parsers){
        this.parsers = parsers;
    }

    @Override
    public JsonNode transformFileLines(Stream<String> lines) {
        final ArrayNode output = nodeFactory.arrayNode();

        // forEach consumes the stream, so callers cannot reuse it afterwards.
        lines.forEach(line -> {
            try {
                // Parsers are tried in list order, and findFirst stops at the first one that
                // accepts the line, so list order decides priority. Only that parser's
                // parseStatsLine runs.
                final Optional<ObjectNode> parseResult = parsers.stream().filter(parser -> parser.canParseStatsLine(line))
                        .findFirst().map(parser -> parser.parseStatsLine(line));

                if(parseResult.isPresent()){
                    output.add(parseResult.get());
                }else{
                    Logger.warning(Text.safeValueOf(String.format("No appropriate parser found for %s", line)));
                }
            } catch (Exception e) {
                Logger.fatal(Text.safeValueOf(String.format("Error parsing line %s", line)), e);
            }
        });

        return output;
    }
}
