/*
 * Registers and unregisters management beans on the platform MBean server, turning JMX checked
 * exceptions into unchecked ones.
 */
package org.mirerex.util;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBeanHelper {

  private static final Logger log = LoggerFactory.getLogger(MBeanHelper.class);

  private MBeanHelper() {
  }

  /**
   * A name already in use makes this throw a RuntimeException instead of replacing the bean.
   */
  public static ObjectInstance registerMBean(Object mbean, String objectName) {
    return registerMBean(mbean, objectName, false);
  }

  public static ObjectInstance registerMBean(Object mbean, String objectName, boolean updateIfExists) {
    try {
      log.trace("Register '{}'", objectName);
      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
      ObjectName on = new ObjectName(objectName);
      // With updateIfExists set, the bean under this name is replaced; if it disappears between
      // the check and the unregister call, registration simply goes on.
      if (updateIfExists && mBeanServer.isRegistered(on)) {
        try {
          mBeanServer.unregisterMBean(on);
        } catch (InstanceNotFoundException ignore) {
        }
      }
      return mBeanServer.registerMBean(mbean, on);
    } catch (OperationsException | MBeanRegistrationException e) {
      // Covers a malformed name, a name already taken and a non-compliant bean, all rethrown
      // unchecked.
      throw new RuntimeException(e);
    }
  }

  public static void unregisterMBean(ObjectInstance objectInstance) {
    try {
      log.trace("Unregister '{}'", objectInstance.getObjectName());
      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
      // Unregistering twice is harmless, since a missing instance is ignored.
      mBeanServer.unregisterMBean(objectInstance.getObjectName());
    } catch (InstanceNotFoundException e) {
      // ignore => already unregistered
    } catch (MBeanRegistrationException e) {
      throw new UnexpectedException(e);
    }
  }
}
