package com.calnolio.healthcheck.rest;

import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * Interface used to transmit input sent from health check gatherers to a health check data processor.
 */
public interface HealthCheckRestTransmitter {

  /**
   * Stops the connection
   */
  void stopConnection();

  /**
   * Sends a HTTP request to the health check data processor
   */
  void sendRequest(long timeout, String healthCheckDPUrl, String auth, String messageType, ArrayNode data);

  /**
   * Resets the exception count
   */
  void resetExceptionCount();

}
