/*
 * Registers and unregisters MBeans on the platform MBean server by string name, logging failures
 * instead of throwing them to the caller.
 */
package com.sydatro.management;

import com.sydatro.log.LoggingContext;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * JMX utilities.
 */
public class JMXUtil {

	private JMXUtil() {
	}

	public static MBeanServer getPlatformMBeanServer() {
		return ManagementFactory.getPlatformMBeanServer();
	}

	public static void registerMBean(Object mBean, String objectName) {
		try {
			// A null name is passed on as null, so the server takes the name from the MBean
			// itself.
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
