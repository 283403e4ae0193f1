/*
 * Groups member snapshots for one dimension at one game time; the dimension must not be null.
 */
package com.pelvodor.theyarelegion.async;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record PhysicalCrowdSnapshot(
        ResourceKey<Level> dimension,
        long gameTime,
        List<PhysicalCrowdMemberSnapshot> members
) {
    public PhysicalCrowdSnapshot {
        if (dimension == null) {
            throw new IllegalArgumentException("dimension");
        }
        // List.copyOf makes an unmodifiable copy that later edits to the caller's list cannot
        // reach; a null list becomes empty.
        members = List.copyOf(members == null ? List.of() : members);
    }
}
