package net.dalmedex.common.utilities;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

/**
 * Raises a latched flag when the heap's tenured pool passes a usage threshold. Long computations
 * poll isMemoryLow to cancel, and clear the flag with resetFlags before they start.
 */
public class MemoryWarningSystem {

	/// The share of the tenured pool's maximum that counts as low memory.
	public static final double USAGE_THRESHOLD_PERCENTAGE = 0.9;

	private static final MemoryPoolMXBean tenuredPool = findTenuredPool();

	private static volatile boolean memoryLow = false;

	private static MemoryPoolMXBean findTenuredPool() {
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported()) {
				long max = pool.getUsage().getMax();
				if (max > 0)
					pool.setUsageThreshold((long) (max * USAGE_THRESHOLD_PERCENTAGE));
				return pool;
			}
		}
		return null;
	}

	/**
	 * @return true once the threshold has been passed since the last resetFlags.
	 */
	public static boolean isMemoryLow() {
		if (tenuredPool != null && tenuredPool.isUsageThresholdExceeded())
			memoryLow = true;
		return memoryLow;
	}

	public static void resetFlags() {
		memoryLow = false;
	}
}
