package com.alvidor.entity.npc.patrol;

import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.SkeletonHead;
import com.alvidor.entity.SkeletonMk2Entity;
import com.alvidor.factions.FactionCrossbows;
import com.alvidor.factions.FactionId;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;

/** Skeleton-themed squads: size, entity type per slot and equipment.
 *
 *   LEGION         - mk2 skeletons; the first one keeps its own head.
 *   THRALL_MASTERS - two living masters with faction melee weapons, then headless mk2 thralls.
 *   SNIPERBOTS     - soldiers of the skeleton bandits with sniperbot crossbows. */
public enum SkeletonSquad {
    LEGION, THRALL_MASTERS, SNIPERBOTS;

    public int count(RandomSource r) {
        return switch (this) {
            // nextInt(n) returns 0..n-1, so LEGION is 3-5, THRALL_MASTERS 4-6 and SNIPERBOTS 2-3.
            case LEGION         -> 3 + r.m_188503_(3);
            case THRALL_MASTERS -> 4 + r.m_188503_(3);
            case SNIPERBOTS     -> 2 + r.m_188503_(2);
        };
    }

    /** Entity type for a position in the squad. */
    public EntityType<? extends KenshiMobBase> typeAt(int slot) {
        return switch (this) {
            case LEGION -> KenshiEntities.SKELETON_MK2.get();
            // Slots 0 and 1 are masters. Since a squad has at least four members, at least two
            // thralls follow.
            case THRALL_MASTERS -> slot < 2 ? KenshiEntities.HUMAN.get()
                    : KenshiEntities.SKELETON_MK2.get();
            case SNIPERBOTS -> KenshiEntities.SOLDIER.get();
        };
    }

    /** Sets the faction and equipment for a squad member. */
    public void dress(KenshiMobBase mob, int slot, RandomSource r) {
        FactionId f = switch (this) {
            case LEGION -> FactionId.SKELETON_LEGION;
            case THRALL_MASTERS -> FactionId.THRALL_MASTERS;
            case SNIPERBOTS -> FactionId.SKELETON_BANDITS;
        };
        // The faction is set before equipment, because the melee weapon is picked by this faction.
        mob.setFactionId(f);
        if (mob instanceof SkeletonMk2Entity mk2) {
            switch (this) {
                case LEGION -> {
                    // Only slot 0 is given a head here; other LEGION mk2 slots keep whatever head
                    // they already had.
                    if (slot == 0) mk2.setSkeletonHead(SkeletonHead.OWN);
                }
                case THRALL_MASTERS -> {
                    // Thralls go headless.
                    mk2.setSkeletonHead(SkeletonHead.NONE);
                }
                default -> {}
            }
        } else if (this == THRALL_MASTERS) {
            // The living masters carry a faction melee weapon.
            mob.m_8061_(EquipmentSlot.MAINHAND, KenshiCommand.factionMeleeWeapon(f, r));
        }
        if (this == SNIPERBOTS) {
            // This replaces any main-hand item, whatever the mob's type.
            mob.m_8061_(EquipmentSlot.MAINHAND, FactionCrossbows.stack(FactionCrossbows.SNIPERBOTS, r));
        }
    }
}
