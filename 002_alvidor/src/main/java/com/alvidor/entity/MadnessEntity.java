/*
 * A skeleton-based mob that goes mad once, when first finalized at spawn, seeded from its UUID. In
 * the Nether it also stashes loot rolled by HellConfig. The maddened flag is written to NBT, so a
 * reloaded mob skips the spawn-time roll and only gets its madness goals re-added.
 */
package com.alvidor.entity;

import com.alvidor.entity.npc.Madness;
import com.alvidor.hell.HellConfig;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class MadnessEntity extends SkeletonKenshiEntity {

    /**
     * Guards makeMad so it runs at most once per mob; it is saved and loaded under
     * "KenshiMaddened".
     */
    private boolean maddened;

    public MadnessEntity(EntityType<? extends MadnessEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Reuses the skeleton attribute set unchanged.
        return SkeletonKenshiEntity.createAttributes();
    }

    /** При первом спавне моб сходит с ума (сид — из UUID); в Незере получает адский лут. */
    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        SpawnGroupData out = super.m_6518_(level, difficulty, reason, data, tag);
        if (!maddened) {
            // Seeding from the UUID's low 64 bits gives the same madness roll for the same mob.
            Madness.makeMad(this, new Random(m_20148_().getLeastSignificantBits()));
            maddened = true;
            // в Незере — адский ролл в лут моба
            if (level.m_6018_().m_46472_().equals(Level.f_46429_))
                for (ItemStack st : HellConfig.roll(m_217043_()))
                    this.stashLoot(st);
        }
        return out;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Key must match the one read back in m_7378_.
        tag.m_128379_("KenshiMaddened", maddened);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        maddened = tag.m_128471_("KenshiMaddened");
        if (maddened) addMadnessGoals(); // цели безумия не сохраняются — ставим заново после загрузки
    }
}
