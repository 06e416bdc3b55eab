package com.calnolio.healthcheck.plugins;

import java.util.Optional;

import ln.base_data.i18n.UIText;
import ln.base_lang.MultipleInstancesAllowedService;

/**
 * This interface should be implemented by all classes that retrieve some kind of data
 * to be transmitted to the HealthCheck data processor.
 *
 * <p>Depending on its actual data, running an implementation only once or in a
 * defined interval might be the best option, but those decisions are farmed out to the plugins
 * themselves.
 */
public interface HealthCheckPlugin<T> extends MultipleInstancesAllowedService {

  /**
   * The string value used to identify a certain plugin.
   */
  String getType();

  /**
   * Returns the UI name for a plugin.
   */
  UIText getDisplayName();

  /**
   * Returns the UI text description of the plugin, explaining what the plugin does.
   */
  UIText getDescription();

  /**
   * Returns the current expected version for the data.
   */
  int getVersion();

  /**
   * Returns the enabled property for the health check plugin
   */
  boolean isEnabled();

  /**
   * The initial delay before any plugin collects the first data.
   */
  long getInitialDelay();

  /**
   * If a new health check data object can be generated from the plugin, it is returned as an Optional,
   * otherwise an empty Optional is returned.
   */
  Optional<T> generateHealthCheckData();

  /**
   * Sets the enabled property for the health check plugin
   */
  void setIsEnabled(boolean value);

}
