package com.alvidor.mixin.prof;

import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the entity manager's set of known entity uuids for the prof meter.
 */
@Mixin(PersistentEntitySectionManager.class)
public interface EntitySectionManagerProfAccessor {
    /**
     * The accessor returns the manager's own set, not a copy, so the prof meter should only read
     * it.
     */
    @Accessor("knownUuids") Set<UUID> alvidor$knownUuids();
}
