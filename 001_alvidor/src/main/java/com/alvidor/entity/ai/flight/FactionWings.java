package com.alvidor.entity.ai.flight;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Winged-kin policy. Decided once per unowned kenshi from its faction and
 * whether it is a leader ({@code clientLeaderTier() >= 0}): Valkyries get a new
 * name, and Valkyrie leaders, some Valkyrie warriors and most sapient leaders of
 * other factions get a real elytra on the chest. Player-owned kenshi are skipped.
 */
public final class FactionWings {

    /** How long a newly-winged kenshi waits before it can fly, in ticks. */
    public static final int SETTLE_TICKS = 40;

    /** % (of 100) of sapient non-Valkyrie leaders that get wings. */
    private static final int LEADER_WINGS_PCT = 90;
    /** % (of 100) of Valkyrie warriors that get wings. */
    private static final int VALKYRIE_WARRIOR_PCT = 50;

    private FactionWings() {}

    /** Decides wings for one kenshi and marks it as decided. */
    public static void decide(KenshiMobBase mob) {
        // The mob is marked before the owner check, so owned kenshi are decided once and never
        // revisited.
        mob.wingsDecided = true;
        if (mob.getOwnerUUID().isPresent()) return;   // a player's own kenshi keeps its gear
        FactionId f = mob.getFactionId();
        // A clientLeaderTier of 0 or more counts as a leader; a negative value does not.
        boolean leader = mob.clientLeaderTier() >= 0;
        if (f == FactionId.VALKYRIES) {
            ValkyrieNames.apply(mob);                 // every Valkyrie gets a Valkyrie name
            // a leader always flies; a warrior only on a successful roll
            if (leader || (warrior(mob) && roll(mob, 1) < VALKYRIE_WARRIOR_PCT)) giveWings(mob);
            // Valkyries return here, so a non-leader Valkyrie never falls through to the
            // other-faction rule.
            return;
        }
        // Other factions: only sapient leaders, on a roll.
        if (leader && sapient(f) && roll(mob, 2) < LEADER_WINGS_PCT) giveWings(mob);
    }

    /** A warrior role — GUARD / SOLDIER / PATROL / BANDIT — or a garrison member. */
    private static boolean warrior(KenshiMobBase mob) {
        BehaviorRole r = mob.brain().role();
        return r == BehaviorRole.GUARD || r == BehaviorRole.SOLDIER
                || r == BehaviorRole.PATROL || r == BehaviorRole.BANDIT
                || mob.brain().garrison();
    }

    /** Factions whose leaders are eligible for wings. */
    private static boolean sapient(FactionId f) {
        return switch (f) {
            case HOLY_NATION, CANNIBALS, FOGMEN, FISHMEN, HIVE_SWARM, MADNESS, NONE, PLAYER -> false;
            default -> true;
        };
    }

    /**
     * Stable 0–99 draw from the mob's UUID: {@code h = UUID.lsb·C1 ^ UUID.msb ^ salt·C2}
     * then {@code (h >>> 17) mod 100}. Different salts give independent but
     * deterministic rolls: salt 1 for Valkyrie warriors, salt 2 for other leaders.
     */
    private static int roll(KenshiMobBase mob, int salt) {
        // The same UUID and salt always give the same roll, so deciding again reaches the same
        // result.
        long h = mob.m_20148_().getLeastSignificantBits() * 0x9E3779B97F4A7C15L
                ^ mob.m_20148_().getMostSignificantBits()
                ^ (salt * 0xC2B2AE3D27D4EB4FL);
        // h >>> 17 is never negative, so floorMod acts as a plain remainder. Below 50 passes half
        // of the 100 values; below 90 passes nine in ten.
        return (int) Math.floorMod(h >>> 17, 100);
    }

    /** Put a real elytra in the chest slot. An existing chest item is moved to the
     *  pack if it fits; an elytra already worn is left alone. */
    private static void giveWings(KenshiMobBase mob) {
        ItemStack chest = mob.m_6844_(EquipmentSlot.CHEST);
        if (ElytraGear.isElytra(chest)) return;    // already winged
        if (!chest.m_41619_()) {
            SimpleContainer inv = mob.getPersonalInventory();
            // If the old chest item does not fit in the pack, it is not stowed; the elytra takes
            // the slot either way.
            if (inv.m_19183_(chest)) inv.m_19173_(chest.m_41777_());
        }
        mob.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));
    }

    // =====================================================================
    // Valkyrie names: one word from a fixed list, plus a "-#" tail for robots.
    // =====================================================================
    static final class ValkyrieNames {
        /** Single-word Valkyrie names. */
        private static final String[] NAMES = {
            "Azrael","Uriel","Sariel","Remiel","Raguel","Zadkiel","Camael","Haniel","Jophiel",
            "Barachiel","Selaphiel","Jegudiel","Ariel","Cassiel","Raziel","Ithuriel","Zophiel",
            "Nuriel","Anael","Hadraniel","Kushiel","Puriel","Suriel","Phanuel","Israfel","Sachiel",
            "Orifiel","Lailah","Seraphina","Celestine","Oriana","Elysia","Arael","Vehuel","Azura",
            "Evangeline","Tzaphiel","Muriel"
        };

        static void apply(KenshiMobBase mob) {
            // A missing custom name is treated as empty, which gives no prefix or suffix.
            String old = mob.m_7770_() == null ? "" : mob.m_7770_().getString();
            String prefix = ""; String suffix = "";
            int sp = old.indexOf(' ');
            // A prefix is kept only when the name starts with something other than a letter or
            // digit and has a space after the first character. For example, "⚙ Bob [3]" keeps "⚙ "
            // and " [3]" around the new name.
            if (!old.isEmpty() && !Character.isLetterOrDigit(old.charAt(0)) && sp > 0)
                prefix = old.substring(0, sp + 1);         // "⚙ " / "☠ " etc.
            int br = old.indexOf(" [");
            // br > 0 means a bracket at position 0 is not kept as a suffix.
            if (br > 0) suffix = old.substring(br);        // bracketed suffix
            long h = mob.m_20148_().getMostSignificantBits() ^ 0x5A17L;   // deterministic per mob
            // floorMod keeps the index inside the list even for negative h, and the same UUID
            // always picks the same name.
            String name = NAMES[(int) Math.floorMod(h, (long) NAMES.length)];
            // a robot Valkyrie gets a number suffix
            if (mob.raceProfile().isRobot())
                name += "-" + (1 + Math.floorMod(h >>> 20, 9));   // "-1".."-9"
            mob.m_6593_(Component.m_237113_(prefix + name + suffix));
            mob.m_20340_(true);                          // name tag always shown
        }
    }
}
