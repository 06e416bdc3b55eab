/*
 * Builds the periodic JSON snapshot of machine, JVM, application, timing and network statistics
 * that the repeating health check reports. generateHealthCheckData runs the section builders in
 * order and puts each result under its own key. Garbage collection notifications come in through
 * listeners registered in the constructor and are buffered in events, guarded by that node's
 * monitor; javaStats drains the buffer into each snapshot. The enabled flag gates event
 * collection, and changing it also switches the shared exception recorder whose incidents
 * getCalnoLioStats reports.
 */
package com.calnolio.healthcheck.plugins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.healthcheck.model.HealthCheckKeys;
import com.calnolio.healthcheck.model.dto.NetworkStatisticsState;
import com.calnolio.healthcheck.model.dto.SystemInfoCollector;
import com.calnolio.healthcheck.service.UIHealthCheckReportingService;
import com.sun.management.OperatingSystemMXBean;
import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collector;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeDataSupport;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.exception.ExceptionIncidentRecorder;

import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.VirtualMemory;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

public abstract class AbstractDynamicSystemStatsHealthCheckPlugin extends RepeatingHealthCheckPlugin<JsonNode> {

    protected final JsonNodeFactory jsonNodeFactory = JsonNodeFactory.instance;
    protected final UIText displayName = UIText.DE("Dynamische Systemstatistiken");
    protected final UIText description = UIText.DE("Übertragen von Statistiken, die sich während der Ausführung des Programms ändern können. Dazu gehören Statistiken zur JVM, der Auslastung des Computers und der CalnoLio-Anwendung.");
    protected int version = 2;
    protected final AtomicBoolean isEnabled;
    /**
     * Returned by getInitialDelay as the wait before the first run.
     */
    private static final long INITIAL_DELAY = 20_000;
    /**
     * Scales the CPU load fractions from 0 to 1 into percentages, e.g. 0.25 becomes 25.0. The JDK
     * returns a negative value when a load is unavailable, and that value stays negative after
     * scaling.
     */
    private static final double PERCENT = 100.0;
    /**
     * Null until the first metaStats call; after that it holds the time of the previous snapshot,
     * used for timeElapsed.
     */
    private Instant lastTimestamp;
    /**
     * Written by GC notification listeners and drained by javaStats on the reporting thread; every
     * access synchronizes on this node.
     */
    private final ArrayNode events = jsonNodeFactory.arrayNode();

    public AbstractDynamicSystemStatsHealthCheckPlugin() {
        super(INITIAL_CHECK_INTERVAL, HealthCheckKeys.HealthCheckDPSection.Plugins.IntervalType.MINUTES);
        this.isEnabled = new AtomicBoolean(false);
        this.lastTimestamp = null;
        // Each instance registers its own listener on every garbage collector bean; notifications
        // that arrive while disabled are dropped in onGcNotification.
        ManagementFactory.getGarbageCollectorMXBeans().forEach(gcBean -> {
            ((NotificationEmitter) gcBean).addNotificationListener((notification, handback) -> {
                this.onGcNotification(notification);
            }, null, null);
        });
    }

    @Override
    public UIText getDisplayName() {
        return this.displayName;
    }

    @Override
    public UIText getDescription() {
        return this.description;
    }

    @Override
    public int getVersion() {
        return this.version;
    }

    @Override
    public boolean isEnabled() {
        return this.isEnabled.get();
    }

    @Override
    public void setIsEnabled(boolean isEnabled) {
        // The global exception recorder is switched on and off together with this plugin.
        ExceptionIncidentRecorder.getInstance().setEnabled(isEnabled);
        // Disabling clears the GC events buffered so far, so a later enable starts with an empty
        // buffer.
        if (!isEnabled) {
            synchronized (this.events) {
                this.events.removeAll();
            }
        }
        this.isEnabled.set(isEnabled);
    }

    @Override
    public long getInitialDelay() {
        return INITIAL_DELAY;
    }

    @Override
    public Optional<JsonNode> generateHealthCheckData() {
        // Sections run in the order below, and if one throws, the whole snapshot becomes empty.
        // Side effects of the sections that already ran stay, such as GC events drained by
        // javaStats, or lastTimestamp moved by metaStats when networkStats then fails.
        try {
            ObjectNode rootNode = jsonNodeFactory.objectNode();
            rootNode.putPOJO("Computer", this.computerStats());
            rootNode.putPOJO("Java", this.javaStats());
            rootNode.putPOJO("CalnoLio", this.getCalnoLioStats());
            rootNode.putPOJO("Meta", this.metaStats());
            rootNode.putPOJO("NetworkUsage", this.networkStats());
            return Optional.of(rootNode);
        } catch (Exception e) {
            Logger.fatal(Text.safeValueOf(String.format("Exception raised during \"%s\"", this.displayName)), e);
        }
        return Optional.empty();
    }

    /**
     * Subclasses may override this to add entries. Here requestsCount and dataModelGenerators are
     * empty objects, and runtimeExceptions lists each recorded incident with class, message and
     * epoch-second timestamp.
     */
    protected JsonNode getCalnoLioStats() {
        ObjectNode node = this.jsonNodeFactory.objectNode();
        // The stream is sequential, so the combiner that keeps only node1 is not invoked.
        ArrayNode runtimeExceptions = ExceptionIncidentRecorder.getInstance().getExceptionIncidents()
                .stream()
                .collect(Collector.of(
                        this.jsonNodeFactory::arrayNode,
                        (arrayNode, e) -> {
                            ObjectNode excNode = this.jsonNodeFactory.objectNode();
                            excNode.put("klass", e.getKlass());
                            excNode.put("message", e.getMessage());
                            excNode.put("timestamp", e.getTimestamp().getEpochSecond());
                            arrayNode.add(excNode);
                        },
                        (node1, node2) -> node1
                ));
        ObjectNode graphQlCountMap = this.jsonNodeFactory.objectNode();
        ObjectNode dataModelGeneratorsMap = this.jsonNodeFactory.objectNode();
        node.putPOJO("runtimeExceptions", runtimeExceptions);
        node.putPOJO("requestsCount", graphQlCountMap);
        node.putPOJO("dataModelGenerators", dataModelGeneratorsMap);

        return node;
    }

    /**
     * Collects CPU figures from the JMX bean, and memory, swap and per-store disk figures from
     * OSHI, into the Processor, Memory and FileStores sections.
     */
    private JsonNode computerStats() throws Exception {
        SystemInfoCollector systemInfoCollector = SystemInfoCollector.getInstance();
        OperatingSystem os = systemInfoCollector.getOperatingSystemInfo();
        HardwareAbstractionLayer hardware = systemInfoCollector.getHardwareInfo();
        ObjectNode processor = this.jsonNodeFactory.objectNode();
        // The cast to the com.sun.management interface exposes the load getters; file descriptor
        // counts are added only when the bean is the Unix variant.
        OperatingSystemMXBean systemStats = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        processor.put("ProcessCPULoad", PERCENT * systemStats.getProcessCpuLoad());
        processor.put("SystemCPULoad", PERCENT * systemStats.getSystemCpuLoad());
        if (systemStats instanceof UnixOperatingSystemMXBean) {
            UnixOperatingSystemMXBean unixSystemStats = (UnixOperatingSystemMXBean) systemStats;
            processor.put("OpenFileHandles", unixSystemStats.getOpenFileDescriptorCount());
            processor.put("MaxOpenFileHandles", unixSystemStats.getMaxFileDescriptorCount());
        }
        ObjectNode memory = this.jsonNodeFactory.objectNode();
        GlobalMemory globalMemory = hardware.getMemory();
        memory.put("Available", globalMemory.getAvailable());
        VirtualMemory virtualMemory = globalMemory.getVirtualMemory();
        memory.put("SwapUsed", virtualMemory.getSwapUsed());
        memory.put("SwapTotal", virtualMemory.getSwapTotal());
        memory.put("SwapPageIn", virtualMemory.getSwapPagesIn());
        memory.put("SwapPageOut", virtualMemory.getSwapPagesOut());
        // Running totals over every file store OSHI reports, written as TotalUsableSpace and
        // TotalOccupiedSpace.
        long totalUsable = 0;
        long totalUsed = 0;
        List<OSFileStore> fileStores = os.getFileSystem().getFileStores();
        ArrayNode fileStoresNode = this.jsonNodeFactory.arrayNode();
        for (OSFileStore fileStore : fileStores) {
            ObjectNode entry = this.jsonNodeFactory.objectNode();
            entry.put("UUID", fileStore.getUUID());
            long usableSpace = fileStore.getUsableSpace();
            totalUsable += usableSpace;
            entry.put("UsableSpace", usableSpace);
            // Occupied is total minus usable, so space that is free but not usable counts as
            // occupied; e.g. total 500 and usable 200 give 300.
            long occupiedSpace = fileStore.getTotalSpace() - usableSpace;
            totalUsed += occupiedSpace;
            entry.put("OccupiedSpace", occupiedSpace);
            entry.put("Description", fileStore.getDescription());
            fileStoresNode.add(entry);
        }
        ObjectNode fileSystem = this.jsonNodeFactory.objectNode();
        fileSystem.put("TotalUsableSpace", totalUsable);
        fileSystem.put("TotalOccupiedSpace", totalUsed);
        fileSystem.putPOJO("IndividualFileStores", fileStoresNode);
        ObjectNode computer = this.jsonNodeFactory.objectNode();
        computer.putPOJO("Processor", processor);
        computer.putPOJO("Memory", memory);
        computer.putPOJO("FileStores", fileSystem);
        return computer;
    }

    private JsonNode javaStats() {
        ObjectNode java = this.jsonNodeFactory.objectNode();
        ObjectNode garbageCollectorsNode = this.jsonNodeFactory.objectNode();
        garbageCollectorsNode.putPOJO("SessionStatistics",
                ManagementFactory.getGarbageCollectorMXBeans().stream().collect(Collector.of(
                        this.jsonNodeFactory::objectNode,
                        (objectNode, bean) -> {
                            ObjectNode beanMap = this.jsonNodeFactory.objectNode();
                            beanMap.put("CollectionCount", bean.getCollectionCount());
                            beanMap.put("CollectionTime", bean.getCollectionTime());
                            objectNode.putPOJO(bean.getName(), beanMap);
                        },
                        (node1, node2) -> node1
                )));
        // Copying and clearing under the same lock that onGcNotification takes puts each event in
        // exactly one snapshot: an event added before the copy lands in this one, and one added
        // after the clear lands in the next.
        synchronized (this.events) {
            garbageCollectorsNode.putPOJO("Events", this.events.deepCopy());
            this.events.removeAll();
        }
        java.putPOJO("GarbageCollectors", garbageCollectorsNode);
        ObjectNode memoryStats = this.jsonNodeFactory.objectNode();
        ObjectNode memoryPoolsNode = ManagementFactory.getMemoryPoolMXBeans().stream().collect(Collector.of(
                this.jsonNodeFactory::objectNode,
                (objectNode, bean) -> {
                    ObjectNode beanMap = this.jsonNodeFactory.objectNode();
                    beanMap.put("Type", bean.getType().toString());
                    ObjectNode usageMap = this.usageToNode(bean.getUsage());
                    // The threshold getters throw when thresholds are unsupported. Such pools get
                    // their usage entries without "Threshold" and "ThresholdExceededCount".
                    if (bean.isUsageThresholdSupported()) {
                        usageMap.put("Threshold", bean.getUsageThreshold());
                        usageMap.put("ThresholdExceededCount", bean.getUsageThresholdCount());
                    }
                    beanMap.putPOJO("Usage", usageMap);
                    beanMap.putPOJO("PeakUsage", this.usageToNode(bean.getPeakUsage()));
                    // getCollectionUsage returns null for pools that don't support it; those pools
                    // get an empty object instead of usage numbers.
                    beanMap.putPOJO("CollectionUsage", Optional.ofNullable(bean.getCollectionUsage())
                            .map(collectionUsage -> {
                                ObjectNode collectionUsageMap = this.usageToNode(collectionUsage);
                                if (bean.isCollectionUsageThresholdSupported()) {
                                    collectionUsageMap.put("Threshold", bean.getCollectionUsageThreshold());
                                    collectionUsageMap.put("ThresholdExceededCount", bean.getCollectionUsageThresholdCount());
                                }
                                return collectionUsageMap;
                            })
                            .orElse(this.jsonNodeFactory.objectNode()));
                    objectNode.putPOJO(bean.getName(), beanMap);
                },
                (node1, node2) -> node1
        ));
        memoryStats.putPOJO("MemoryPools", memoryPoolsNode);
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        memoryStats.put("HeapMemoryUsed", memory.getHeapMemoryUsage().getUsed());
        // getMax is -1 when the maximum is undefined, and that value is written unchanged.
        memoryStats.put("HeapMemoryMax", memory.getHeapMemoryUsage().getMax());
        memoryStats.put("NonHeapMemoryUsed", memory.getNonHeapMemoryUsage().getUsed());
        memoryStats.put("NonHeapMemoryMax", memory.getNonHeapMemoryUsage().getMax());
        java.putPOJO("Memory", memoryStats);

        return java;
    }

    /**
     * Used for current, peak and collection usage alike, so all three share the Used/Committed/Max
     * shape.
     */
    private ObjectNode usageToNode(MemoryUsage usage) {
        ObjectNode usageNode = this.jsonNodeFactory.objectNode();
        usageNode.put("Used", usage.getUsed());
        usageNode.put("Committed", usage.getCommitted());
        usageNode.put("Max", usage.getMax());
        return usageNode;
    }

    private JsonNode metaStats() {
        ObjectNode metaStats = this.jsonNodeFactory.objectNode();
        Instant currTimestamp = Clock.systemUTC().instant();
        // Whole seconds since the previous snapshot, and 0 on the first call; e.g. a previous
        // snapshot at 100 s and now at 160 s give 60.
        Long timeElapsed = Optional.ofNullable(this.lastTimestamp).map(timestamp -> currTimestamp.getEpochSecond() - timestamp.getEpochSecond()).orElse(0L);
        this.lastTimestamp = currTimestamp;
        metaStats.put("timeElapsed", timeElapsed);
        return metaStats;
    }

    /**
     * Called from the JMX listeners, which can run on a thread other than the reporting one;
     * events are kept only while the plugin is enabled.
     */
    private void onGcNotification(Notification notification) {
        if (!this.isEnabled.get()) {
            return;
        }
        ObjectNode gcEvent = this.jsonNodeFactory.objectNode();
        gcEvent.put("Type", notification.getMessage());
        gcEvent.put("Timestamp", notification.getTimeStamp());
        // The duration is read from the gcInfo composite in the notification's user data;
        // Timestamp is the notification's own timestamp.
        gcEvent.putPOJO("Duration", ((CompositeDataSupport) ((CompositeDataSupport) notification.getUserData()).get("gcInfo")).get("duration"));
        synchronized (this.events) {
            this.events.addPOJO(gcEvent);
        }
    }

    private JsonNode networkStats() {
        ObjectNode networkStats = this.jsonNodeFactory.objectNode();
        // When no reporting service instance exists, NetworkUsage is an empty object; otherwise it
        // holds the service's totals of bytes sent and received.
        Optional.ofNullable(UIHealthCheckReportingService.INSTANCE).ifPresent(service -> {
            NetworkStatisticsState stats = service.getNetworkUsageStats();
            long bytesSent = stats.getBytesSent();
            long bytesReceived = stats.getBytesReceived();
            networkStats.put("TotalBytesSent", bytesSent);
            networkStats.put("TotalBytesReceived", bytesReceived);
        });
        return networkStats;
    }

}
