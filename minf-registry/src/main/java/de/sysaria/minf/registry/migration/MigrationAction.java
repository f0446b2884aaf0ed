package de.sysaria.minf.registry.migration;

/**
 * One migration step; returns whether it succeeded.
 */
@FunctionalInterface
public interface MigrationAction {

    boolean migrate(String version) throws Exception;

}
