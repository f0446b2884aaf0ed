/*
 * Declares one operation that returns a Javers Diff describing the changes of a given entity.
 */
package de.sysaria.minf.registry.versioning;

import de.sysaria.minf.registry.model.entity.Entity;

import org.javers.core.diff.Diff;

public interface EntityDiffService {
    Diff getChanges(Entity e);
}
