package com.alvidor.entity;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.factions.FactionId;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/**
 * Only combat mode must be implemented. Every other member has a default, so an implementor that
 * overrides nothing reports an upright, factionless combatant with holstering, digging and
 * blocking ignored.
 */
public interface CombatMobEntity {

    boolean isCombatMode();

    void setCombatMode(boolean combatMode);

    // Explicit order to keep weapons holstered.
    default void setForceHolster(boolean forced) {
    }

    /**
     * This always answers false unless overridden, so setForceHolster has no visible effect unless
     * both methods are overridden together.
     */
    default boolean isForceHolster() {
        return false;
    }

    default boolean isDigging() {
        return false;
    }

    default void setDigging(boolean digging) {
    }

    // Weapons are out in combat mode or while digging, but never while
    // knocked out ({@link #isKnockedOut}).
    default boolean isWeaponDrawn() {
        return (isCombatMode() || isDigging()) && !isKnockedOut();
    }

    default boolean m_21254_() {
        return false;
    }

    // Actively holding the shield up.
    default void setBlocking(boolean blocking) {
    }

    // The direction this combatant currently guards against, or null when
    // it has none.
    @Nullable
    default AttackDir getGuardDir() {
        return null;
    }

    default void setGuardDir(@Nullable AttackDir dir) {
    }

    default boolean isShieldDisabled() {
        return false;
    }

    default void disableShield(int ticks) {
    }

    default int getTeamId() {
        return 0;
    }

    default void setTeamId(int id) {
    }

    // Which faction this combatant belongs to (see FactionId).
    default FactionId getFactionId() {
        return FactionId.NONE;
    }

    default void setFactionId(FactionId id) {
    }

    // Per-limb health; defaults to a standard limb set so the interface
    // stays safe to call on any implementor.
    default LimbHealthData getLimbs() {
        return LimbHealthData.standard();
    }

    default void setLimbs(LimbHealthData limbs) {
    }

    // True while this combatant is unconscious; distinct from
    // {@link #isShocked()}.
    default boolean isKnockedOut() {
        return false;
    }

    // True while pain shock has this combatant dazed, as reported by its
    // {@link LimbHealthData}.
    default boolean isShocked() {
        // With the default getLimbs, shock, crawling and isDown all follow whatever
        // LimbHealthData.standard() reports. Override getLimbs to make them reflect the real
        // limbs.
        return getLimbs().isShocked();
    }

    // True while this combatant is down — either knocked out or in the
    // pain-shock daze ({@link #isShocked}).
    default boolean isDown() {
        // Shock alone is enough to be down, even while isKnockedOut is false.
        return isKnockedOut() || isShocked();
    }

    // True when the limbs force this combatant to crawl instead of walk.
    default boolean isCrawling() {
        return getLimbs().isCrawling(0);
    }

    // True while this combatant carries someone.
    default boolean isCarryingSomeone() {
        return false;
    }

    // Credit a kill to this combatant. The default ignores it.
    default void onKilledEnemy(LivingEntity victim) {
    }
}
