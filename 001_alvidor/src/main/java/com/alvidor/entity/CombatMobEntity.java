package com.alvidor.entity;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.factions.FactionId;

import net.minecraft.world.entity.LivingEntity;

/**
 * Общий контракт боевых мобов: режим боя, щит, команда, фракция,
 * конечности и состояния выведения из строя.
 */
public interface CombatMobEntity {
    /**
     * The defaults below make setters no-ops and getters return fixed values unless an implementer
     * overrides them.
     */
    boolean isCombatMode();
    void setCombatMode(boolean combatMode);

    default void setForceHolster(boolean forced) {}
    default boolean isForceHolster() { return false; }

    default boolean isDigging() { return false; }
    default void setDigging(boolean digging) {}

    /**
     * Оружие на виду: юнит в бою ИЛИ копает — и при этом не в нокауте.
     */
    default boolean isWeaponDrawn() {
        // A knockout hides the weapon even during combat or digging.
        return (isCombatMode() || isDigging()) && !isKnockedOut();
    }

    default boolean m_21254_() { return false; }
    default void setBlocking(boolean blocking) {}

    default boolean isShieldDisabled() { return false; }
    default void disableShield(int ticks) {}

    /**
     * 0 means no team; CavalryEntity relies on this when it groups units.
     */
    default int getTeamId() { return 0; }
    default void setTeamId(int teamId) {}

    /** Фракция моба; по умолчанию NONE. */
    default FactionId getFactionId() {
        return FactionId.NONE;
    }
    default void setFactionId(FactionId faction) {}

    default LimbHealthData getLimbs() { return LimbHealthData.standard(); }
    default void setLimbs(LimbHealthData limbs) {}

    default boolean isKnockedOut() { return false; }
    /** Шок; по умолчанию — по данным конечностей. */
    default boolean isShocked() { return getLimbs().isShocked(); }
    /** Любое обездвиживающее состояние: нокаут или шок. */
    default boolean isDown() { return isKnockedOut() || isShocked(); }
    /** Ползёт — по данным конечностей. */
    default boolean isCrawling() { return getLimbs().isCrawling(0); }

    /**
     * Несёт кого-то на плече.
     */
    default boolean isCarryingSomeone() { return false; }

    /**
     * Хук: моб убил врага.
     */
    default void onKilledEnemy(LivingEntity killed) { }
}
