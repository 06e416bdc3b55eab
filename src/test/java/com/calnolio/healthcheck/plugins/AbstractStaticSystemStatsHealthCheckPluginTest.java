/*
 * Checks that a static stats plugin's report, serialized with a plain ObjectMapper, holds the
 * computer's memory, the running Java version and the stats the subclass returns.
 */
package com.calnolio.healthcheck.plugins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractStaticSystemStatsHealthCheckPluginTest {

    @Test
    void reportHoldsComputerJavaAndTheSubclassStats() {
        final AbstractStaticSystemStatsHealthCheckPlugin plugin = new AbstractStaticSystemStatsHealthCheckPlugin() {
            @Override
            public String getType() {
                return "static";
            }

            @Override
            protected JsonNode getStaticCalnoLioStats() {
                return JsonNodeFactory.instance.objectNode().put("Version", "1.2.3");
            }
        };

        // Serialized as the outputters do.
        final JsonNode report = new ObjectMapper().valueToTree(plugin.generateHealthCheckData().orElseThrow());

        // The size only has to be positive, since its exact value depends on the machine.
        assertTrue(report.get("Computer").get("Memory").get("Size").asLong() > 0);
        // Compared with Runtime.version(), so the test holds on any JDK.
        assertEquals(Runtime.version().toString(), report.get("Java").get("Version").asText());
        // The subclass's node appears under its own key in the report.
        assertEquals("1.2.3", report.get("CalnoLio").get("Version").asText());
    }
}
