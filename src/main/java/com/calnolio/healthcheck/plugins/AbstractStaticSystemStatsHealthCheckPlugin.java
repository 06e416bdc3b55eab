package com.calnolio.healthcheck.plugins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.healthcheck.model.dto.SystemInfoCollector;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collector;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_log.Logger;

import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

/**
 * Collects statistics about the system that are not expected to change during runtime.
 *
 * <p>This includes the following static attributes:
 * <ul>
 *     <li>Computer (Operating System, Processor, Memory, File Stores)</li>
 *     <li>Java (Runtime, VM, Memory)</li>
 *     <li>CalnoLio (provided by subclasses)</li>
 * </ul>
 */
public abstract class AbstractStaticSystemStatsHealthCheckPlugin implements HealthCheckPlugin<JsonNode> {

    protected final JsonNodeFactory jsonNodeFactory = JsonNodeFactory.instance;

    /**
     * Collected asynchronously once, right at construction.
     */
    private final CompletableFuture<JsonNode> statsFuture;

    private final UIText displayName;
    private final UIText description;
    protected int version;
    private boolean isEnabled;

    /**
     * 20 * 1000 ms = 20 seconds before the first collection.
     */
    private static final long INITIAL_DELAY_MS = 20 * 1000;

    /**
     * Stats collection starts on a common-pool thread as soon as this constructor runs, so
     * getStaticCalnoLioStats may run before the subclass constructor has finished and should not
     * rely on subclass instance fields.
     */
    public AbstractStaticSystemStatsHealthCheckPlugin() {
        // Initialize this.statsFuture with the results of collectStaticStats
        statsFuture = CompletableFuture.supplyAsync(() -> {
            // supplyAsync takes a Supplier, which cannot throw checked exceptions, so any failure
            // is wrapped here and surfaces later from statsFuture.get().
            try {
                return collectStaticStats();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });

        displayName = UIText.DE("Statische Systemstatistiken");
        description = UIText.DE(
            "Übertragen von Statistiken, " +
            "die sich nicht während der Ausführung des Programms ändern können. " +
            "Dazu gehören zum Beispiel Statistiken über die Hardware-Ausstattung, " +
            "die verwendete JVM und " +
            "die Versionsnummer der genutzen CalnoLio-Anwendung."
        );

        // Protected and non-final, so subclasses may report a different data version.
        version = 2;
        // Starts disabled until setIsEnabled(true) is called.
        isEnabled = false;
    }

    @Override
    public UIText getDisplayName() {
        return displayName;
    }

    @Override
    public UIText getDescription() {
        return description;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public boolean isEnabled() {
        return this.isEnabled;
    }

    @Override
    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public long getInitialDelay() {
        return INITIAL_DELAY_MS;
    }

    /**
     * Blocks until the one-time collection has finished. Every call returns the same collected
     * node, and if collection failed, every call logs and returns empty.
     */
    @Override
    public Optional<JsonNode> generateHealthCheckData() {
        try {
            return Optional.of(this.statsFuture.get());
        } catch (Exception e) {
            Logger.fatal(Text.safeValueOf(String.format("Exception raised during \"%s\": %s", this.displayName, e.getMessage())));
            return Optional.empty();
        }
    }

    /**
     * Result is stored under the "CalnoLio" key of the static stats.
     */
    protected abstract JsonNode getStaticCalnoLioStats();

    /**
     * Collects several system info and puts them into an ObjectNode.
     */
    private JsonNode collectStaticStats() throws Exception {
        ObjectNode result = jsonNodeFactory.objectNode();
        result.putPOJO("Computer", this.collectComputerStats());
        result.putPOJO("Java", this.collectJavaStats());
        result.putPOJO("CalnoLio", this.getStaticCalnoLioStats());
        return result;
    }

    /**
     * Collects system stats for the computer as well as operating system, processor, memory and disk info.
     */
    private JsonNode collectComputerStats() throws Exception {
        SystemInfoCollector systemInfoCollector = SystemInfoCollector.getInstance();

        OperatingSystem os = systemInfoCollector.getOperatingSystemInfo();
        HardwareAbstractionLayer hardware = systemInfoCollector.getHardwareInfo();

        // Build the ObjectNodes for operating system and associated stats.
        ObjectNode operatingSystemNode = jsonNodeFactory.objectNode();
        // Manufacturer and family joined by a single space.
        operatingSystemNode.put("Type", String.format("%s %s", os.getManufacturer(), os.getFamily()));
        operatingSystemNode.put("Version", os.getVersionInfo().getVersion());
        operatingSystemNode.put("Build", os.getVersionInfo().getBuildNumber());

        // Build the ObjectNodes for processor and associated stats.
        ObjectNode processorNode = jsonNodeFactory.objectNode();
        processorNode.put("Type", hardware.getProcessor().getProcessorIdentifier().getName());
        processorNode.put("TotalProcessors", hardware.getProcessor().getLogicalProcessorCount());
        // Processors available to this JVM, which can be fewer than the logical count above.
        processorNode.put("AvailableProcessors", Runtime.getRuntime().availableProcessors());

        // Build the ObjectNode for memory and associated stats.
        ObjectNode memoryNode = jsonNodeFactory.objectNode();
        // Both values are in bytes.
        memoryNode.put("Size", hardware.getMemory().getTotal());
        memoryNode.put("PageSize", hardware.getMemory().getPageSize());

        ObjectNode isElevatedNode = jsonNodeFactory.objectNode();
        isElevatedNode.put("IsElevated", os.isElevated());

        // Create list of disks and associated stats.
        long totalDiskMemory = 0;
        List<OSFileStore> disks = os.getFileSystem().getFileStores();

        ArrayNode diskNode = jsonNodeFactory.arrayNode();
        for (OSFileStore disk : disks) {
            ObjectNode diskNodeElement = jsonNodeFactory.objectNode();
            diskNodeElement.put("UUID", disk.getUUID());
            diskNodeElement.put("Type", disk.getType());
            final long diskSize = disk.getTotalSpace();
            totalDiskMemory += diskSize;
            diskNodeElement.put("TotalSpace", diskSize);
            diskNodeElement.put("Description", disk.getDescription());
            diskNode.add(diskNodeElement);
        }

        ObjectNode fileStoresNode = jsonNodeFactory.objectNode();
        fileStoresNode.put("TotalSpace", totalDiskMemory);
        fileStoresNode.putPOJO("IndividualFileStores", diskNode);


        // Put nodes into the root node.
        ObjectNode computerNode = jsonNodeFactory.objectNode();
        computerNode.set("OperatingSystem", operatingSystemNode);
        computerNode.set("Processor", processorNode);
        computerNode.set("Memory", memoryNode);
        computerNode.set("FileStores", fileStoresNode);

        // Return completed computerNode.
        return computerNode;
    }

    /**
     * Collects the Java version, input arguments, VM info and memory pool stats.
     */
    private JsonNode collectJavaStats() {

        ObjectNode javaNode = jsonNodeFactory.objectNode();

        // Get java runtime version and input arguments/vm attributes.
        final Runtime.Version javaVersion = Runtime.version();
        final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

        // Create the node relating to version and input arguments.
        javaNode.put("Version", javaVersion.toString());
        javaNode.putPOJO("InputArguments", runtimeMXBean.getInputArguments());

        // Create the node relating to vm info
        ObjectNode vmNode = jsonNodeFactory.objectNode();
        vmNode.put("Name", runtimeMXBean.getVmName());
        vmNode.put("Vendor", runtimeMXBean.getVmVendor());
        vmNode.put("Version", runtimeMXBean.getVmVersion());

        // Put it inside of parent
        javaNode.putPOJO("VM", vmNode);

        // Create one node per memory pool, keyed by pool name.
        final List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
        // Each pool becomes a field named after the pool, so pools sharing a name keep only the
        // last one seen.
        final ObjectNode collectedMemoryPools = memoryPoolMXBeans.stream().collect(Collector.of(
            jsonNodeFactory::objectNode,
            (node, poolBean) -> {
                final ObjectNode poolNode = jsonNodeFactory.objectNode();
                poolNode.put("Type", poolBean.getType().toString());
                poolNode.putPOJO("Usage", memoryUsageToJson(poolBean.getUsage()));
                poolNode.putPOJO("PeakUsage", memoryUsageToJson(poolBean.getPeakUsage()));
                // getCollectionUsage returns null for pools that do not support it, and those get
                // an empty object instead.
                final MemoryUsage collectionUsage = poolBean.getCollectionUsage();
                final JsonNode collectionUsageNode =
                    Optional.ofNullable(collectionUsage)
                            .map(this::memoryUsageToJson)
                            .orElse(jsonNodeFactory.objectNode());
                poolNode.putPOJO("CollectionUsage", collectionUsageNode);
                node.putPOJO(poolBean.getName(), poolNode);
            },
            (firstNode, secondNode) -> firstNode));
        final ObjectNode memoryNode = jsonNodeFactory.objectNode();
        memoryNode.putPOJO("MemoryPools", collectedMemoryPools);

        javaNode.putPOJO("Memory", memoryNode);

        return javaNode;
    }

    /**
     * Converts a MemoryUsage into a JSON representation.
     *
     * @param memoryUsage object containing memory usage statistics.
     * @return Node containing the relevant data.
     */
    private JsonNode memoryUsageToJson(final MemoryUsage memoryUsage) {
        // Only the initial size is recorded. Used, committed and max values are not included.
        final ObjectNode memoryUsageNode = jsonNodeFactory.objectNode();
        memoryUsageNode.put("Init",memoryUsage.getInit());
        return memoryUsageNode;
    }
}
