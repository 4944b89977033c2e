/*
 * Lets an object supply its JMX object name and the bean registered under it.
 */
package org.mirerex.util;

public interface MBean {

  String getMBeanObjectName(String name);

  Object getMBeanObject();
}
