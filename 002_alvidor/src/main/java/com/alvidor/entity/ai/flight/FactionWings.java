package com.alvidor.entity.ai.flight;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.item.armor.KenshiArmors;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Decides which faction mobs get wings: Valkyrie leaders and about half of the Valkyrie warriors,
 * plus a per-army share of fliers for the air-force factions. Owned mobs are exempt. Decided once.
 */
public final class FactionWings {

    public static final int SETTLE_TICKS = 40;

    private FactionWings() {}

    /**
     * One-shot wing decision for unowned mobs: migrate legacy wings off non-Valkyries, name
     * Valkyries, and give wings to Valkyrie leaders and some Valkyrie warriors.
     */
    public static void decide(KenshiMobBase mob) {
        // Set before the owner check so the decision is never retried, owned or not.
        mob.wingsDecided = true;
        if (mob.getOwnerUUID().isPresent()) return; // owned mobs keep their gear
        FactionId f = mob.getFactionId();
        // A negative leader tier counts as not a leader.
        boolean leader = mob.clientLeaderTier() >= 0;
        if (mob.wingsLegacy && f != FactionId.VALKYRIES) {
            unwing(mob);
        }
        // Cleared for every unowned mob, so the legacy migration runs at most once.
        mob.wingsLegacy = false;
        if (f == FactionId.VALKYRIES) {
            ValkyrieNames.apply(mob);
            // Salt 1 with a 0-99 roll below 50 wings about half of the warriors.
            if (leader || (warrior(mob) && roll(mob, 1) < 50)) giveWings(mob);
        }
    }

    /** Factions whose armies field fliers. */
    public static boolean airForce(FactionId f) {
        return switch (f) {
            case UNITED_CITIES, TRADERS_GUILD, TECH_HUNTERS, SECOND_EMPIRE,
                    SKELETON_LEGION, MERCENARY_GUILD, SLAVE_TRADERS -> true;
            default -> false;
        };
    }

    /**
     * The army flier share: 5-10% of the non-leader spawns of an air-force faction fly, picked by a
     * hash of the army seed and the spawn index.
     */
    public static boolean armyFlyer(FactionId f, long armySeed, int index, boolean leader) {
        if (leader || !airForce(f)) return false;
        // Per-army share (5-10%).
        int pct = 5 + Math.floorMod(armySeed >>> 7, 6);
        long h = (armySeed ^ (long) index * -7046029254386353131L) * -4417276706812531889L;
        // The unsigned shift keeps h non-negative, so the roll is 0-99 and a given seed and index
        // always give the same answer.
        return Math.floorMod(h >>> 21, 100L) < pct;
    }

    /** Give an already-decided army flier its wings. */
    public static void wingArmyFlyer(KenshiMobBase mob) {
        giveWings(mob);
    }

    private static boolean warrior(KenshiMobBase mob) {
        BehaviorRole r = mob.brain().role();
        return r == BehaviorRole.GUARD || r == BehaviorRole.SOLDIER
                || r == BehaviorRole.PATROL || r == BehaviorRole.BANDIT
                || mob.brain().garrison();
    }

    /** Seeded 0-99 roll, stable per mob UUID. */
    private static int roll(KenshiMobBase mob, int salt) {
        // Depends only on the UUID and the salt, so the result survives reloads. Different salts
        // give independent rolls for the same mob.
        long h = mob.m_20148_().getLeastSignificantBits() * -7046029254386353131L
                ^ mob.m_20148_().getMostSignificantBits()
                ^ (long) salt * -4417276706812531889L;
        return (int) Math.floorMod(h >>> 17, 100L);
    }

    /** Chest = wing plates; a worn chestpiece is moved into the pouch if it fits. */
    private static void giveWings(KenshiMobBase mob) {
        ItemStack chest = mob.m_6844_(EquipmentSlot.CHEST);
        // Already winged: the chest is left as is and nothing moves to the pouch.
        if (ElytraGear.isElytra(chest)) return;
        if (!chest.m_41619_()) {
            SimpleContainer inv = mob.getPersonalInventory();
            // The chestpiece is moved to the pouch only when it fits.
            if (inv.m_19183_(chest)) inv.m_19173_(chest.m_41777_());
        }
        mob.m_8061_(EquipmentSlot.CHEST, plates());
        // Valkyries with bare legs also get the matching legplates.
        if (mob.getFactionId() == FactionId.VALKYRIES
                && mob.m_6844_(EquipmentSlot.LEGS).m_41619_()) {
            KenshiArmorItem legs = KenshiArmors.item("valkyrie_legplates");
            // Null when the legplates are not registered; the legs then stay bare.
            if (legs != null) mob.equipIfAllowed(EquipmentSlot.LEGS, new ItemStack(legs));
        }
    }

    /** The Valkyrie wing plate, or the vanilla fallback item when it is not registered. */
    public static ItemStack plates() {
        KenshiArmorItem it = KenshiArmors.item("valkyrie_plate");
        return it == null ? new ItemStack(Items.f_42741_) : new ItemStack(it);
    }

    /** Migration: pull old-system wings off a non-Valkyrie and wear the first chestpiece from the pouch instead. */
    private static void unwing(KenshiMobBase mob) {
        // Only elytra-type chests are stripped; other chestpieces stay on.
        if (!ElytraGear.isElytra(mob.m_6844_(EquipmentSlot.CHEST))) return;
        mob.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            // The first chest-slot armour in pouch order is worn; the rest stay in the pouch.
            if (st.m_41720_() instanceof ArmorItem ai
                    && ai.m_40402_() == EquipmentSlot.CHEST) {
                mob.m_8061_(EquipmentSlot.CHEST, st.m_41777_());
                inv.m_6836_(i, ItemStack.f_41583_);
                return;
            }
        }
    }

    /**
     * Valkyrie names, picked from the mob's UUID. Robots get a numeric suffix ("Azrael-7").
     * An existing " [..]" tag on the name is kept.
     */
    static final class ValkyrieNames {
        private static final String[] NAMES = {
            "Azrael", "Uriel", "Sariel", "Remiel", "Raguel", "Zadkiel", "Camael", "Haniel",
            "Jophiel", "Barachiel", "Selaphiel", "Jegudiel", "Ariel", "Cassiel", "Raziel",
            "Ithuriel", "Zophiel", "Nuriel", "Anael", "Hadraniel", "Kushiel", "Puriel", "Suriel",
            "Phanuel", "Israfel", "Sachiel", "Orifiel",
            "Lailah", "Seraphina", "Celestine", "Oriana", "Elysia", "Arael", "Vehuel", "Azura",
            "Evangeline", "Tzaphiel", "Muriel"
        };
        static void apply(KenshiMobBase mob) {
            String old = mob.m_7770_() == null ? "" : mob.m_7770_().getString();
            String suffix = ""; // " [..]" - the tag rides through untouched
            int br = old.indexOf(" [");
            // br > 0, so a name that begins with " [" is not treated as a suffix.
            if (br > 0) suffix = old.substring(br);
            long h = mob.m_20148_().getMostSignificantBits() ^ 0x5A17L;
            // The index depends on NAMES.length, so adding or reordering names renames existing
            // Valkyries. floorMod keeps a negative hash in range.
            String name = NAMES[Math.floorMod(h, NAMES.length)];
            // robot bodies carry a number 1-9; organic bodies keep the name as-is.
            if (mob.raceProfile().isRobot()) {
                // Worked example: floorMod result 6 gives "-7".
                name = name + "-" + (1 + Math.floorMod(h >>> 20, 9L));
            }
            mob.m_6593_(Component.m_237113_(name + suffix));
            mob.m_20340_(true); // always show the name
        }
    }
}
