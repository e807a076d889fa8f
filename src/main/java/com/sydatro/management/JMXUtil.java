package com.sydatro.management;

import com.sydatro.log.LoggingContext;

import java.util.ArrayList;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * JMX utilities.
 */
public class JMXUtil {

	private JMXUtil() {
	}

	public static MBeanServer getPlatformMBeanServer() {
		final ArrayList<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
		// Reuses the first registered server. A server created here is kept by the factory, so
		// later calls find it.
		return (servers.isEmpty()) ? MBeanServerFactory.createMBeanServer(null) : servers.get(0);
	}

	public static void registerMBean(Object mBean, String objectName) {
		try {
			// A null name is passed through so the MBean can supply its own name.
			getPlatformMBeanServer().registerMBean(mBean, (objectName == null) ? null : new ObjectName(objectName));
		} catch (Throwable ex) {
			LoggingContext logger = LoggingContext.Factory.create(JMXUtil.class);
			logger.warn("registerMBean: " + ex);
			logger.debug("registerMBean", ex);
		}
	}

	public static void unregisterMBean(String objectName) {
		try {
			getPlatformMBeanServer().unregisterMBean(new ObjectName(objectName));
		} catch (Throwable ex) {
			LoggingContext logger = LoggingContext.Factory.create(JMXUtil.class);
			logger.warn("unregisterMBean: " + ex);
			logger.debug("unregisterMBean", ex);
		}
	}
}
