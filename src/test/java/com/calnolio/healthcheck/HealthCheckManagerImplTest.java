/*
 * Drives the manager end to end with one repeating test plugin. Output goes through the local
 * outputter into a zip, through the remote outputter into a recording HTTP server, or nowhere when
 * consent is withheld. One test calls configurePlugins alone to see the settings applied. Settings
 * are built as flat key-value pairs, and the tests poll for results that arrive on the manager's
 * daemon thread.
 */
package com.calnolio.healthcheck;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calnolio.healthcheck.model.HealthCheckKeys.HealthCheckDPSection.Plugins.IntervalType;
import com.calnolio.healthcheck.output.LocalDataOutputterTest;
import com.calnolio.healthcheck.plugins.HealthCheckPlugin;
import com.calnolio.healthcheck.plugins.RepeatingHealthCheckPlugin;
import com.calnolio.healthcheck.rest.RecordingDataProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.base_data.i18n.UIText;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HealthCheckManagerImplTest {

    /**
     * A plugin of type "test", disabled by default, that generates its data at once.
     */
    static final class TestPlugin extends RepeatingHealthCheckPlugin<Object> {
        /**
         * Counted down on the first generateHealthCheckData call, so a test can wait for a run or
         * rule one out.
         */
        final CountDownLatch runs = new CountDownLatch(1);
        private final Supplier<Object> data;
        /**
         * Starts false, so the plugin runs only when the settings enable it.
         */
        private boolean isEnabled;

        TestPlugin(Supplier<Object> data) {
            // Check interval 1 with type MINUTES. With no initial delay, the first run follows
            // startup at once.
            super(1, IntervalType.MINUTES);
            this.data = data;
        }

        @Override
        public String getType() {
            return "test";
        }

        @Override
        public UIText getDisplayName() {
            return UIText.DE("Test");
        }

        @Override
        public UIText getDescription() {
            return UIText.DE("Test");
        }

        @Override
        public int getVersion() {
            return 4;
        }

        @Override
        public boolean isEnabled() {
            return isEnabled;
        }

        @Override
        public long getInitialDelay() {
            return 0;
        }

        @Override
        public Optional<Object> generateHealthCheckData() {
            runs.countDown();
            return Optional.of(data.get());
        }

        @Override
        public void setIsEnabled(boolean value) {
            isEnabled = value;
        }
    }

    private static Properties settings(String... keysAndValues) {
        final Properties settings = new Properties();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException.
        for (int index = 0; index < keysAndValues.length; index += 2) {
            settings.setProperty(keysAndValues[index], keysAndValues[index + 1]);
        }
        return settings;
    }

    private static boolean await(Supplier<Boolean> condition) throws InterruptedException {
        // Polls every 50 ms, at most 200 times (about 10 seconds), then checks once more.
        for (int wait = 0; wait < 200 && !condition.get(); wait++) {
            Thread.sleep(50);
        }
        return condition.get();
    }

    @Test
    void localSettingsRunAnEnabledPluginIntoAZip(@TempDir Path destination) throws Exception {
        final TestPlugin plugin = new TestPlugin(() -> new ObjectMapper().createObjectNode().put("value", 7));
        final HealthCheckManager manager = new HealthCheckManagerImpl(settings(
                "OutputType", "local",
                "localDestination", destination.toString(),
                "Plugins#test#isEnabled", "true"), List.of(plugin));

        manager.configChanged(true);
        final JsonNode[] records = new JsonNode[1];
        // readZip throws until a zip exists, which counts here as not written yet.
        assertTrue(await(() -> {
            try {
                records[0] = LocalDataOutputterTest.readZip(destination);
                return true;
            } catch (Exception notWrittenYet) {
                return false;
            }
        }));
        manager.shutdownPlugins();

        final String zip;
        try (Stream<Path> files = Files.walk(destination)) {
            zip = files.filter(Files::isRegularFile).map(file -> destination.relativize(file).toString()).collect(Collectors.joining());
        }
        // The file lies at type/sessionTimestamp_date/type.timestamp.zip, with 10-digit epoch
        // seconds and an 8-digit date.
        assertTrue(zip.matches("test/\\d{10}_\\d{8}/test\\.\\d{10}\\.zip"), zip);
        final JsonNode record = records[0].get(0);
        // Characters 5 to 15 skip "test/" and take the session timestamp from the directory name.
        assertEquals(zip.substring(5, 15), record.get("sessionTimestamp").asText());
        assertEquals(4, record.get("version").asInt());
        assertEquals(7, record.get("data").get("value").asInt());
        // The header of a whole health check has record number 0, which is left out of the JSON.
        assertFalse(record.has("recordNumber"));
    }

    @Test
    void nothingRunsWithoutConsent(@TempDir Path destination) throws Exception {
        final TestPlugin plugin = new TestPlugin(() -> new ObjectMapper().createObjectNode());
        final HealthCheckManager manager = new HealthCheckManagerImpl(settings(
                "General#enableHealthCheckPlugin", "false",
                "localDestination", destination.toString(),
                "Plugins#test#isEnabled", "true"), List.of(plugin));

        manager.configChanged(true);

        // Nothing runs within 500 ms, even though configurePlugins still enabled the plugin, as
        // the next line shows.
        assertFalse(plugin.runs.await(500, TimeUnit.MILLISECONDS));
        assertTrue(plugin.isEnabled());
    }

    @Test
    void anIntervalOutOfRangeIsClamped() {
        final TestPlugin plugin = new TestPlugin(Object::new);
        // Plugin keys carry the section and type prefix. The interval setter turns 30 hours into
        // 24.
        final HealthCheckManager manager = new HealthCheckManagerImpl(settings(
                "Plugins#test#intervalType", "hours",
                "Plugins#test#checkInterval", "30"), List.<HealthCheckPlugin<?>>of(plugin));

        manager.configurePlugins();

        assertEquals(IntervalType.HOURS, plugin.getIntervalType());
        assertEquals(24, plugin.getCheckInterval());
    }

    @Test
    void remoteSettingsSendTheRecordsInBatches(@TempDir Path directory) throws Exception {
        try (RecordingDataProcessor dataProcessor = new RecordingDataProcessor()) {
            final TestPlugin plugin = new TestPlugin(() -> {
                try {
                    // Two files of 1 and 2 lines give 3 records, numbered 1 to 3 across the files.
                    return LocalDataOutputterTest.jsonLinesFiles(directory, 1, 2);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            final HealthCheckManager manager = new HealthCheckManagerImpl(settings(
                    "OutputType", "remote",
                    "remoteDestination", dataProcessor.url(),
                    "remoteBatchSize", "2",
                    "General#computerName", "computer-7",
                    "Plugins#test#isEnabled", "true"), List.of(plugin));

            manager.configChanged(true);
            assertTrue(await(() -> dataProcessor.requests().size() == 2));
            manager.shutdownPlugins();

            final List<RecordingDataProcessor.Request> requests = dataProcessor.requests();
            for (RecordingDataProcessor.Request request : requests) {
                // The path is the destination's path plus the type and "/upload". The computer
                // name travels as the Authorization value.
                assertEquals("/test/upload", request.path());
                assertEquals("computer-7", request.authorization());
            }
            assertEquals(2, requests.get(0).body().size());
            assertEquals(1, requests.get(1).body().size());
            assertEquals(3, requests.get(1).body().get(0).get("recordNumber").asInt());
            assertEquals(2, requests.get(1).body().get(0).get("data").get("line").asInt());
        }
    }
}
