package com.alvidor.mount;

import com.alvidor.animal.HorseBreed;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Outfitting a {@link com.alvidor.entity.KenshiMobBase} as a mounted fighter.
 *
 * <p>A kit describes a role; the weapons and armour come from the mob's faction.
 */
public final class CavalryKit {

    private CavalryKit() {}

    public enum Kind {
        /** Faction melee weapon, sometimes with a shield. */
        MELEE,
        /** Spear and shield. */
        LANCE,
        /** Faction crossbow. */
        XBOW;

        /**
         * Uniform over all kinds.
         */
        public static @Nullable Kind random(Random rng) {
            var all = values();
            return all[rng.nextInt(all.length)];
        }
    }

    /**
     * Arm and dress a rider for the given role from its faction, set its riding skill
     * and mark it as cavalry.
     */
    public static void equip(KenshiMobBase mob, Kind kind, Random rng) {
        FactionId f = mob.getFactionId();

        // The offhand stays empty unless a branch gives a shield. XBOW never does.
        ItemStack off = ItemStack.f_41583_;
        ItemStack main;
        switch (kind) {
            case LANCE -> {
                // One spear in four is wooden.
                var lance = com.alvidor.item.KenshiItems.kenshiWeapon(
                        rng.nextInt(4) == 0 ? "wooden_spear" : "steel_spear");
                // Falls back to a faction melee weapon when the spear item is not found.
                main = lance != null ? new ItemStack(lance) : KenshiCommand.factionMeleeWeapon(f, rng);
                off = new ItemStack(Items.f_42740_);
            }
            case XBOW -> {
                main = com.alvidor.factions.FactionCrossbows.stack(f, rng);
            }
            // Covers MELEE. A shield is given half the time, and never with a big weapon.
            default -> {
                main = KenshiCommand.factionMeleeWeapon(f, rng);
                // Big weapons take no shield
                if (rng.nextBoolean() && !AttackMoves.isBigWeapon(main)) {
                    off = new ItemStack(Items.f_42740_);
                }
            }
        }
        mob.m_8061_(EquipmentSlot.MAINHAND, main);
        mob.m_8061_(EquipmentSlot.OFFHAND, off);

        // The outfit gets its own Random seeded from rng. rng then advances by one draw, however
        // many draws dressing takes.
        com.alvidor.factions.FactionOutfit.dress(mob, f,
                com.alvidor.factions.FactionOutfit.Tier.MEDIUM, new Random(rng.nextLong()));

        // Riding skill 30..70 inclusive.
        mob.setSkillLevel(KenshiSkill.RIDING, 30 + rng.nextInt(41));
        mob.mount.setCavalry(true);
    }

    /**
     * Spawn a horse at the rider, hand it to the rider and mount it. Returns the horse,
     * or {@code null} if the horse entity could not be created.
     */
    public static @Nullable AbstractHorse giveHorse(KenshiMobBase mob, ServerLevel sl) {
        var horse = EntityType.f_20457_.m_20615_(sl);
        if (horse == null) return null;
        horse.m_7678_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), mob.m_146908_(), 0f);
        horse.m_6518_(sl, sl.m_6436_(mob.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
        horse.m_146762_(0); // an adult, not a foal

        // Any breed but the draft horse
        HorseBreed breed;
        // Rerolls until the breed is not DRAFT.
        do {
            breed = HorseBreed.roll(sl.m_213780_());
        } while (breed == HorseBreed.DRAFT);
        breed.apply(horse, sl.m_213780_());

        // The horse is added to the level before it is adopted and ridden.
        sl.m_7967_(horse);
        mob.mount.adopt(horse);
        mob.m_7998_(horse, true);
        return horse;
    }
}
