/*
 * Checks the shared UIHealthCheckReportingService singleton from the reading side. UI reports must
 * come back grouped by their first argument, averaged, and cleared once read. Network usage must
 * come back with sent and received bytes in the right fields. Each test makes an anonymous plugin
 * subclass, turns its generateHealthCheckData result into a Jackson tree, and checks fields of
 * that tree. Both tests use the same INSTANCE, so enable flags and any unread reports carry over
 * from one test to the other.
 */
package com.calnolio.healthcheck.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calnolio.healthcheck.plugins.AbstractDynamicSystemStatsHealthCheckPlugin;
import com.calnolio.healthcheck.plugins.AbstractUserInterfaceHealthCheckPlugin;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UIHealthCheckReportingServiceTest {
    /**
     * One instance serves both tests, and JUnit does not reset it between them.
     */
    private final UIHealthCheckReportingService service = UIHealthCheckReportingService.INSTANCE;

    @Test
    void reportsAreAveragedPerMethodNameAndEmptiedOnRead() {
        final AbstractUserInterfaceHealthCheckPlugin plugin = new AbstractUserInterfaceHealthCheckPlugin() {
            @Override
            public String getType() {
                return "ui";
            }
        };
        assertInstanceOf(UIHealthCheckReportingServiceImpl.class, service);
        // UI stats are switched on before any report, so the three calls below are expected to be
        // collected.
        service.setEnableUIStats(true);
        // Two "open" reports (times 10 and 20) and one "close" report should give two groups, with
        // "open" averaging (10 + 20) / 2 = 15.
        service.report("open", "Viewer", "toolbar", 10, "openButton");
        service.report("open", "Editor", "menu", 20, "openItem");
        service.report("close", "Viewer", "toolbar", 4, "closeButton");

        // The plugin is given no service, yet it must see the reports made above. Its UIStats
        // section is read after Jackson serialization.
        final JsonNode statistics = new ObjectMapper().valueToTree(plugin.generateHealthCheckData().orElseThrow()).get("UIStats");

        assertEquals(2, statistics.size());
        // The test does not rely on the order of groups in the array, so it picks the "open" group
        // by its param.
        final JsonNode open = statistics.get(0).get("param").asText().equals("openButton") ? statistics.get(0) : statistics.get(1);
        assertEquals(2, open.get("totalCount").asLong());
        assertEquals(15.0, open.get("totalAverageTime").asDouble());
        // The group keeps the display name and param of the first "open" report (Viewer,
        // openButton), not those of the Editor report.
        assertEquals("Viewer", open.get("displayName").asText());
        assertEquals("openButton", open.get("param").asText());
        // A second read must find UIStats empty, which shows that reading drains the collected
        // reports.
        assertTrue(new ObjectMapper().valueToTree(plugin.generateHealthCheckData().orElseThrow()).get("UIStats").isEmpty());
    }

    @Test
    void dynamicPluginReportsNetworkBytesSentAndReceivedTheRightWayRound() {
        // getType is the only method the anonymous subclass has to supply, and its value is not
        // checked here.
        final AbstractDynamicSystemStatsHealthCheckPlugin plugin = new AbstractDynamicSystemStatsHealthCheckPlugin() {
            @Override
            public String getType() {
                return "dynamic";
            }
        };
        service.setEnableNetworkUsage(true);
        // Each call passes (100, 20). The expected totals, 40 sent and 200 received, show that
        // calls add up and that the second argument is counted as sent.
        service.reportNetworkUsage(100, 20);
        service.reportNetworkUsage(100, 20);

        // Its sections are POJOs until serialized, as the outputters do.
        final JsonNode report = new ObjectMapper().valueToTree(plugin.generateHealthCheckData().orElseThrow());

        assertEquals(40, report.get("NetworkUsage").get("TotalBytesSent").asLong());
        assertEquals(200, report.get("NetworkUsage").get("TotalBytesReceived").asLong());
        // The same report also carries live memory figures of the running machine, so only a
        // positive value is required.
        assertTrue(report.get("Computer").get("Memory").get("Available").asLong() > 0);
    }
}
