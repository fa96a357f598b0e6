/*
 * A cannibal mob that takes its race profile, limbs and attributes from the CANNIBAL race. It
 * shares its target only with other CannibalEntity mobs of its own faction, defaults to the FERAL
 * role, and adds a feast goal on top of the inherited goals.
 */
package com.alvidor.entity;

import com.alvidor.entity.ai.CannibalFeastGoal;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class CannibalEntity extends KenshiMobBase {

    public CannibalEntity(EntityType<? extends CannibalEntity> type, Level level) {
        // Конечности — по умолчанию для расы.
        super(type, level, KenshiRace.CANNIBAL.defaultLimbs());
    }

    @Override
    public RaceProfile raceProfile() { return KenshiRace.CANNIBAL.profile(); }

    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(KenshiRace.CANNIBAL.profile());
    }

    @Override
    protected void shareTargetToNearbyAllies(AABB box,
                                             LivingEntity shareTarget) {
        // Only allies of this exact class that have no target yet and share this faction are
        // recruited, so a mob that is already fighting keeps its own target.
        this.m_9236_().m_6443_(CannibalEntity.class, box,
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
