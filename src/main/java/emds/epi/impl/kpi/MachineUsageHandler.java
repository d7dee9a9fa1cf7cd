/*
 * Publishes heap memory, physical memory and CPU usage of this node as KPI values each time a
 * snapshot is requested. loadConfiguration supplies the sampling duration, and init must run
 * before generateSnapshot, because snapshots write through the handles that init stores in the
 * fields. Every handle is bound to the NODE dimension of the current node id. The CPU reading is
 * computed against the CPU times kept from the previous call, so each call measures the interval
 * since the last one.
 */
package emds.epi.impl.kpi;

import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.FileUtils;
import com.jezhumble.javasysmon.JavaSysMon;
import com.jezhumble.javasysmon.MemoryStats;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.kpi.BusinessEventHandle;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiService;
import emds.epi.decl.server.kpi.KpiShapshotHandler;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.util.Duration;
import emds.util.Enums;
import emds.util.LocalizedStringRepository;
import emds.util.TimeUnit;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.regex.Pattern;

public class MachineUsageHandler implements KpiShapshotHandler {

	private BusinessEventHandle kpiVmMemoryAvail;
	private BusinessEventHandle kpiVmMemoryUsed;
	private BusinessEventHandle kpiSysMemoryAvail;
	private BusinessEventHandle kpiSysMemoryUsed;
	private BusinessEventHandle kpiCpuUsage;

	private MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
	private JavaSysMon sysMon = new JavaSysMon();

	/**
	 * CPU times from the last sample; getCpuUsage compares the current times against these.
	 */
	private CpuTimes cpuTimes;

	private Duration duration;

	public MachineUsageHandler() {
		// Takes a first sample here so the first snapshot already has a baseline to compare
		// against.
		cpuTimes = sysMon.cpuTimes();
	}

	@Override
	public String getHandlerName() {
		return MachineUsageHandler.class.getCanonicalName();
	}

	/**
	 * Reads the resolution element's delay and unit attributes into the sampling duration. A
	 * missing element raises ConfigurationException, and a missing or non-numeric delay fails in
	 * Integer.parseInt.
	 */
	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
		ConfigurationElement timing = configurationElement
				.getChild("resolution");
		if (timing == null) {
			throw new ConfigurationException(
					LocalizedStringRepository
							.get("exception.failed_to_configure_machine_usage_handler:_element_resolution_is_missing"));
		}
		int delay = Integer.parseInt(timing.getAttribute("delay"));
		TimeUnit unit = Enums.searchValueIgnoreCase(timing.getAttribute("unit"),
				TimeUnit.class, null);

		this.duration = new Duration(delay, unit);

	}

	@Override
	public void init(KpiService service) throws EpiBaseException {
		// obtain the handles once, so snapshots only have to set the values
		KpiDimensionValue node = new KpiDimensionValue("NODE",
				BaseNodeData.getNodeId());

		kpiVmMemoryAvail = service.obtainHandle("VM.MEM.AVAIL", node);
		kpiVmMemoryUsed = service.obtainHandle("VM.MEM.USED", node);
		kpiSysMemoryAvail = service.obtainHandle("SYS.MEM.AVAIL", node);
		kpiSysMemoryUsed = service.obtainHandle("SYS.MEM.USED", node);
		kpiCpuUsage = service.obtainHandle("SYS.CPU", node);

	}

	@Override
	public Duration getSamplingDuration() {
		// Stays null until loadConfiguration has run.
		return this.duration;
	}

	@Override
	public void generateSnapshot(KpiService service) throws EpiBaseException {

		MemoryUsage memoryUsage = memory.getHeapMemoryUsage();
		// The heap maximum is passed through unchanged, so a JVM that reports no maximum sends -1.
		kpiVmMemoryAvail.onEventOccured(memoryUsage.getMax());
		kpiVmMemoryUsed.onEventOccured(memoryUsage.getUsed());

		MemoryStats physicalMemory = sysMon.physical();

		if (sysMon.physical() != null) {
			if ("linux".equalsIgnoreCase(System.getProperty("os.name"))) {
				// on linux the file cache is not counted as used memory,
				// so it is read from /proc/meminfo and subtracted

				Pattern pattern = Pattern.compile("Cached:\\s+(\\d+) kB",
						Pattern.MULTILINE);
				FileUtils fu = new FileUtils();
				String cachedString = fu.runRegexOnFile(pattern,
						"/proc/meminfo");

				long cached = 0;
				try {
					// The pattern captures the kB figure, which is scaled to bytes; for example,
					// "Cached: 2048 kB" gives 2097152. If there is no match, Long.parseLong throws
					// NumberFormatException, and the catch treats the cached size as 0.
					cached = Long.parseLong(cachedString) * 1024;
				} catch (NumberFormatException ex) {
					cached = 0;
				}

				kpiSysMemoryAvail.onEventOccured(physicalMemory.getTotalBytes());
				kpiSysMemoryUsed.onEventOccured((physicalMemory.getTotalBytes()
						- physicalMemory.getFreeBytes() - cached));

			} else {
				kpiSysMemoryAvail.onEventOccured(physicalMemory.getTotalBytes());
				kpiSysMemoryUsed.onEventOccured((physicalMemory.getTotalBytes() - physicalMemory
						.getFreeBytes()));
			}
		}

		// A null result sends the reading to the fallback below.
		CpuTimes now = sysMon.cpuTimes();
		if (now != null) {
			float cpuUsage = now.getCpuUsage(cpuTimes);
			// Replaces the baseline only after the usage has been computed, so the next snapshot
			// covers just the time since this one.
			cpuTimes = now;
			kpiCpuUsage.onEventOccured(cpuUsage);
		} else {
			double systemLoad = ManagementFactory.getOperatingSystemMXBean()
					.getSystemLoadAverage();
			// A negative load average means it is not available, so 0 is reported instead.
			if (systemLoad >= 0) {
				kpiCpuUsage.onEventOccured(systemLoad);
			} else {
				kpiCpuUsage.onEventOccured(0L);
			}
		}
	}


}
