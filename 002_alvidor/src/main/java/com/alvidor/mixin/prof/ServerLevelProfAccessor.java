package com.alvidor.mixin.prof;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the server level's entity manager for the prof meter.
 */
@Mixin(ServerLevel.class)
public interface ServerLevelProfAccessor {
    /**
     * Exposes the manager whose knownUuids set EntitySectionManagerProfAccessor reads.
     */
    @Accessor("entityManager")
    PersistentEntitySectionManager<Entity> alvidor$entityManager();
}
