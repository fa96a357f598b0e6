package com.alvidor.entity;

import com.alvidor.factions.FactionId;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * P-4 — a headless, mute skeleton that spawns into the skeleton bandit faction.
 */
public class P4UnitEntity extends SkeletonKenshiEntity {

    public P4UnitEntity(EntityType<? extends P4UnitEntity> type, Level level) {
        super(type, level);
    }

    /** P-4 units have no head part. */
    @Override
    public boolean hasHeadPart() {
        return false;
    }

    /** P-4 units never speak. */
    @Override
    protected boolean canSpeak() {
        return false;
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, SpawnGroupData spawnData, CompoundTag dataTag) {
        // Every P-4 joins the skeleton bandit faction on spawn.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        // This is set after the super call, so it overrides any faction the parent initialisation
        // assigned.
        setFactionId(FactionId.SKELETON_BANDITS);
        return result;
    }
}
