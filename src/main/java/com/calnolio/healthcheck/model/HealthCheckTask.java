/*
 * Pairs a task name with the Runnable to execute. Equality and hash code use only the name, so two
 * tasks with the same name but different runnables count as one map key.
 */
package com.calnolio.healthcheck.model;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class HealthCheckTask {
    @NotNull
    private final String name;

    @NotNull
    private final Runnable runnable;

    /**
     * Nulls are not checked here; the annotations only state the contract.
     */
    public HealthCheckTask(@NotNull String name, @NotNull Runnable runnable) {
        this.name = name;
        this.runnable = runnable;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public Runnable getRunnable() {
        return runnable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HealthCheckTask that = (HealthCheckTask) o;

        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
