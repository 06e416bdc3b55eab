/*
 * Runs three health check plugins in a standalone program. It loads the properties file named by
 * the first argument, hands those settings and the plugins to the manager, and lets
 * configChanged(true) stop, configure and start them. The manager runs its tasks on daemon
 * threads, so main stays blocked on standard input; a line or the end of input then leads to
 * shutdownPlugins.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.calnolio.healthcheck.HealthCheckManager;
import com.calnolio.healthcheck.HealthCheckManagerImpl;
import com.calnolio.healthcheck.plugins.AbstractDynamicSystemStatsHealthCheckPlugin;
import com.calnolio.healthcheck.plugins.AbstractStaticSystemStatsHealthCheckPlugin;
import com.calnolio.healthcheck.plugins.AbstractUserInterfaceHealthCheckPlugin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Properties;

/**
 * An application that embeds the health check: it runs the static, dynamic and UI plugins on the
 * settings of the properties file named on its command line until a line is entered or its input
 * ends.
 */
public class HealthCheckExample {

    public static void main(String[] args) throws Exception {
        final Properties settings = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            settings.load(reader);
        }
        final HealthCheckManager manager = new HealthCheckManagerImpl(settings, List.of(
                new AbstractStaticSystemStatsHealthCheckPlugin() {
                    @Override
                    public String getType() {
                        // The type also forms the plugin's setting keys, such as
                        // "Plugins#staticStats#isEnabled", and names its task, so the three types
                        // must differ.
                        return "staticStats";
                    }

                    @Override
                    protected JsonNode getStaticCalnoLioStats() {
                        return JsonNodeFactory.instance.objectNode().put("Application", "HealthCheckExample");
                    }
                },
                new AbstractDynamicSystemStatsHealthCheckPlugin() {
                    @Override
                    public String getType() {
                        return "dynamicStats";
                    }
                },
                new AbstractUserInterfaceHealthCheckPlugin() {
                    @Override
                    public String getType() {
                        return "uiStats";
                    }
                }));

        manager.configChanged(true);
        System.out.println("HealthCheck running, enter a line to stop");
        // Blocks here. readLine returns either a line or null at end of input, and both let main
        // go on to shut the plugins down.
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        manager.shutdownPlugins();
    }
}
