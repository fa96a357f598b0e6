/*
 * Skeleton mob whose skeletonHead() reports DOME, so SkeletonHead.swapped() is true for it; limbs,
 * profile and attributes come from SkeletonKenshiEntity.
 */
package com.alvidor.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class P4UnitEntity extends SkeletonKenshiEntity implements SkeletonHead.Carrier {
    @Override public SkeletonHead skeletonHead() { return SkeletonHead.DOME; }
    public P4UnitEntity(EntityType<? extends P4UnitEntity> type, Level level) { super(type, level); }
}
