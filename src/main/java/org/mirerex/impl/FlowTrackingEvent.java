/*
 * Immutable event saying that the flow with the given id, carrying the given tracking object, has
 * become alive (alive=true) or has ended (alive=false).
 */
package org.mirerex.impl;

import java.io.Serializable;

import org.mirerex.Flow;

public class FlowTrackingEvent<T extends Serializable> {
  private Flow.Id flowId;
  private T trackingObject;
  private boolean alive;

  public FlowTrackingEvent(Flow.Id flowId, T trackingObject, boolean alive) {
    this.flowId = flowId;
    this.trackingObject = trackingObject;
    this.alive = alive;
  }

  public Flow.Id getFlowId() {
    return flowId;
  }

  public T getTrackingObject() {
    return trackingObject;
  }

  public boolean isAlive() {
    return alive;
  }

  @SuppressWarnings("unchecked")
  public static <T extends Serializable> Class<FlowTrackingEvent<T>> getParameterizedClass() {
    // A class literal cannot carry a type argument, so this unchecked cast supplies a
    // Class<FlowTrackingEvent<T>> for generic APIs that need a class token.
    return (Class) FlowTrackingEvent.class;
  }
}
