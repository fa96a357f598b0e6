/*
 * Defines a skeleton variant that is made mad once, during spawn setup, and keeps that state
 * across saves. m_6518_ calls Madness.makeMad with a Random seeded from the least significant bits
 * of the m_20148_ UUID, so one entity always gets the same outcome. The flag is saved as
 * KenshiMaddened; on load, a set flag only re-adds the madness goals and does not run makeMad
 * again.
 */
package com.alvidor.entity;

import com.alvidor.entity.npc.Madness;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class MadnessEntity extends SkeletonKenshiEntity {

    /**
     * Guards against running makeMad a second time for the same entity.
     */
    private boolean maddened;

    public MadnessEntity(EntityType<? extends MadnessEntity> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() { return SkeletonKenshiEntity.createAttributes(); }

    @Override @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                   MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        SpawnGroupData out = super.m_6518_(level, difficulty, reason, data, tag);
        if (!maddened) {
            Madness.makeMad(this, new Random(this.m_20148_().getLeastSignificantBits()));
            maddened = true;
        }
        return out;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("KenshiMaddened", maddened);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        maddened = tag.m_128471_("KenshiMaddened");
        // Goals are not saved with the entity, so they are added again here from the loaded flag.
        if (maddened) addMadnessGoals();
    }
}
