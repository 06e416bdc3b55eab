/*
 * Accepts and parses lines that hold exactly one JSON object; arrays, scalars and malformed text
 * fail the check.
 */
package com.calnolio.healthcheck.transformers.lineparsers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ln.base_data.text.Text;
import ln.base_log.Logger;

public class JSONLinesParser implements FileLinesParser{

    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public boolean canParseStatsLine(String load) {
        try{
            return mapper.readTree(load).getNodeType() == JsonNodeType.OBJECT;
        }catch(Exception e){
            return false;
        }
    }

    @Override
    public ObjectNode parseStatsLine(String load) {
        try {
            // The line is parsed again here. A line that is not an object makes the cast throw,
            // which is logged and yields an empty object.
            return (ObjectNode) mapper.readTree(load);
        } catch (Exception e) {
            Logger.fatal(Text.safeValueOf(String.format("Unable to parse JSON line %s", load)), e);
            return JsonNodeFactory.instance.objectNode();
        }
    }
}
