/*
 * Fishman mob built on KenshiMobBase with the fishman race profile, limbs and a 6-point unarmed
 * attack. It adds a cannibal feast goal on top of the base goals and defaults to the feral role.
 * When it shares a target, only other fishmen in the box that have no target and belong to its
 * faction take it up.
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

public class FishmanEntity extends KenshiMobBase {
    private static final double UNARMED_ATTACK_DAMAGE = 6.0;

    public FishmanEntity(EntityType<? extends FishmanEntity> type, Level level) {
        super(type, level, KenshiRace.FISHMAN.defaultLimbs());
    }

    @Override
    public RaceProfile raceProfile() {
        return KenshiRace.FISHMAN.profile();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(KenshiRace.FISHMAN.profile(), UNARMED_ATTACK_DAMAGE);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Added after the base goals at priority 3. Lower numbers take precedence in the goal
        // selector.
        this.f_21345_.m_25352_(3, new CannibalFeastGoal(this));
    }

    @Override
    protected void shareTargetToNearbyAllies(AABB box, LivingEntity shareTarget) {
        this.m_9236_().m_6443_(FishmanEntity.class, box, e -> e != this && e.m_5448_() == null && e.getFactionId() == this.getFactionId()).forEach(e -> e.m_6710_(shareTarget));
    }

    @Override
    protected BehaviorRole defaultRole() {
        return BehaviorRole.FERAL;
    }
}
