package com.calnolio.healthcheck.plugins;

import com.calnolio.healthcheck.model.HealthCheckKeys;

import org.jetbrains.annotations.NotNull;

/**
 * Superclass for HealthCheckPlugins configured to run on a regular basis.
 */
public abstract class RepeatingHealthCheckPlugin<T> implements HealthCheckPlugin<T> {
  protected static final long INITIAL_CHECK_INTERVAL = 5;
  private long checkInterval;
  private HealthCheckKeys.HealthCheckDPSection.Plugins.IntervalType intervalType;

  /**
   * The interval is stored as given and is not passed through deriveInterval, unlike
   * setCheckInterval.
   */
  public RepeatingHealthCheckPlugin(long checkInterval, HealthCheckKeys.HealthCheckDPSection.Plugins.IntervalType intervalType) {
    this.checkInterval = checkInterval;
    this.intervalType = intervalType;
  }

  /**
   * Returns the check interval.
   */
  public final long getCheckInterval() {
    return this.checkInterval;
  }

  /**
   * Takes a long value and interprets it as a time interval in the unit derived from the
   * this.intervalType value, setting the interval accordingly.
   */
  public final void setCheckInterval(long newValue) {
    // The conversion uses the interval type current at call time. Changing the type later does not
    // recompute this value, so set the type first.
    this.checkInterval = intervalType.deriveInterval(newValue);
  }

  /**
   * Returns the current IntervalType used to derive the check interval.
   */
  public final HealthCheckKeys.HealthCheckDPSection.Plugins.IntervalType getIntervalType() {
    return this.intervalType;
  }

  /**
   * Takes a possible IntervalType and sets the current intervalType to that value.
   */
  public final void setIntervalType(@NotNull HealthCheckKeys.HealthCheckDPSection.Plugins.IntervalType intervalType) {
    // Does not change the stored checkInterval.
    this.intervalType = intervalType;
  }
}
