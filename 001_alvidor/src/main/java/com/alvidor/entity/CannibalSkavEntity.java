/*
 * A short-lived cannibal variant that, on its first server tick, copies its NBT into a new
 * SkinnyCannibalEntity and removes itself, so only the copy lives on. On the client, and until
 * that tick, it behaves like the plain cannibal, with the same race-based setup and the
 * same-class, same-faction target sharing.
 */
package com.alvidor.entity;

import com.alvidor.AlviDor;
import com.alvidor.entity.ai.CannibalFeastGoal;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class CannibalSkavEntity extends KenshiMobBase {

    public CannibalSkavEntity(EntityType<? extends CannibalSkavEntity> type, Level level) {
        super(type, level, KenshiRace.CANNIBAL_SKAV.defaultLimbs());
    }

    @Override
    public RaceProfile raceProfile() { return KenshiRace.CANNIBAL_SKAV.profile(); }

    /** На сервере моб при первом же тике превращается в тощего каннибала;
     *  этот экземпляр после превращения удалён и дальше не тикает. */
    @Override
    public void m_8119_() {
        // Checking for removal first stops an already discarded instance from converting twice. A
        // true result means this instance is gone, so the parent tick is skipped.
        if (m_9236_() instanceof ServerLevel sl && !m_213877_() && becomeSkav(sl)) return;
        super.m_8119_();
    }

    /** Переносит NBT в новую сущность и убирает себя.
     *  false — новую сущность создать не удалось. */
    private boolean becomeSkav(ServerLevel sl) {
        var skavT = KenshiEntities.SKINNY_CANNIBAL.get();
        SkinnyCannibalEntity skav = (SkinnyCannibalEntity) skavT.m_20615_(sl);
        if (skav == null) return false;
        // Снимок NBT до удаления.
        CompoundTag tag = new CompoundTag();
        m_20240_(tag);
        // Leave any vehicle and drop any passengers before discarding, so nothing stays linked to
        // the removed mob.
        m_8127_();
        m_20153_();
        m_146870_();
        // The original is already removed, so the copy can take over its UUID without clashing
        // with it in the level.
        skav.m_20258_(tag); // uuid, имя, позиция — как у исходного моба
        if (!sl.m_7967_(skav)) {
            AlviDor.LOGGER.warn("[Skav] {} не пересел в жёлтого скава — тело потеряно ({})",
                    m_7755_().getString(), m_20148_());
        }
        // Returns true even when the level refused the copy, because the original is already
        // discarded and must not tick on.
        return true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(KenshiRace.CANNIBAL_SKAV.profile());
    }

    @Override
    protected void shareTargetToNearbyAllies(AABB box,
                                             LivingEntity shareTarget) {
        // Same recruiting rule as the plain cannibal, but limited to this class.
        this.m_9236_().m_6443_(CannibalSkavEntity.class, box,
                e -> e != this && e.m_5448_() == null && e.getFactionId() == this.getFactionId())
                .forEach(e -> e.m_6710_(shareTarget));
    }

    @Override
    protected BehaviorRole defaultRole() {
        return BehaviorRole.FERAL;
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(3, new CannibalFeastGoal(this));
    }
}
