/*
 * Declares a cannibal subtype that adds nothing, so all its behaviour comes from CannibalEntity.
 */
package com.alvidor.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SkinnyCannibalEntity extends CannibalEntity {
    public SkinnyCannibalEntity(EntityType<? extends SkinnyCannibalEntity> type, Level level) {
        super(type, level);
    }
}
