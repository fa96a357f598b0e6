package com.alvidor.factions;

import com.alvidor.combat.kenshi.ArmourStats;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.item.armor.KenshiArmors;

import java.util.Random;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Armour outfits per faction: a light, medium and heavy warband style plus a civilian style.
 *
 * <p>The same tables dress spawned mobs ({@link #dress}), list the ids a faction wears ({@link #idsWorn})
 * and feed the shop stock ({@link #shopArmor}).
 */
public final class FactionOutfit {

    /**
     * Holds only static tables and helpers and is never instantiated.
     */
    private FactionOutfit() {}

    /**
     * The declaration order matters: styles arrays are indexed by ordinal(), so LIGHT, MEDIUM and
     * HEAVY must stay in this order.
     */
    public enum Tier { LIGHT, MEDIUM, HEAVY }

    /** How a faction dresses, by {@link EquipmentSlot} index 0=HEAD 1=CHEST 2=LEGS 3=FEET. */
    private record Style(String[] head, String[] chest, String[] legs, String[] feet) {
        /**
         * Any index other than 0, 1 or 2 returns feet, including out-of-range values; callers only
         * pass 0 to 3.
         */
        String[] slot(int i) { return i == 0 ? head : i == 1 ? chest : i == 2 ? legs : feet; }
    }

    /*
     * "" in a pool means the slot is left bare; repeating an id makes it more likely to be drawn.
     */
    private static String[] strings(String... s) { return s; }

    /**
     * No pool may be empty, because rng.nextInt(v.length) throws for a length of 0. A slot that is
     * always bare is written strings("").
     */
    private static final Style RAGS = new Style(
        strings("", "", "wool_hat"),
        strings("black_rag_shirt", "slave_rag_shirt"),
        strings("ragged_halfpants", "ragged_halfpants", "slave_loincloth", "worn_shorts"),
        strings("", "wooden_sandals"));

    private static final Style WANDERER = new Style(
        strings("tagelmust", "straw_hat", "", "drifter_goggles", "ninja_hood"),
        strings("dustcoat", "drifter_jacket", "leather_shirt"),
        strings("cargopants", "drifter_pants", "worn_shorts", "ninja_pants"),
        strings("drifter_boots", "wooden_sandals"));

    private static final Style CIVIL_UC = new Style(
        strings("straw_hat", "straw_hat", "", "peaked_hat"),
        strings("dustcoat", "black_rag_shirt", "leather_shirt"),
        strings("cargopants", "cargopants", "worn_shorts"),
        strings("wooden_sandals", "drifter_boots"));

    private static final Style CIVIL_HN = new Style(
        strings("", "", "straw_hat"),
        strings("dustcoat", "black_rag_shirt"),
        strings("cargopants", "ragged_halfpants", "worn_shorts"),
        strings("wooden_sandals", "", "drifter_boots"));

    private static final Style CIVIL_NOMAD = new Style(
        strings("tagelmust", "tagelmust", "", "peaked_hat"),
        strings("nomad_armour", "dustcoat"),
        strings("nomad_trousers", "cargopants"),
        strings("nomad_boots", "wooden_sandals"));

    private static final Style CIVIL_SHEK = new Style(
        strings(""),
        strings("", "leather_armour"),
        strings("reinforced_cargopants", "leather_leggings"),
        strings("drifter_boots", "leather_boots"));

    private static final Style DUSTER = new Style(
        strings("tagelmust", "bandana"),
        strings("dustcoat"),
        strings("cargopants", "reinforced_cargopants"),
        strings("drifter_boots"));

    private static final Style LEATHER = new Style(
        strings("peaked_hat", "", "bandana"),
        strings("leather_armour", "leather_armour", "raider_leathers", "leather_shirt"),
        strings("leather_leggings", "reinforced_cargopants"),
        strings("leather_boots", "drifter_boots"));

    private static final Style MERC = new Style(
        strings("mercenary_helmet", "", "bandana"),
        strings("mercenary_plate", "leather_armour", "raider_leathers", "chainmail_shirt"),
        strings("mercenary_legplates", "leather_leggings"),
        strings("mercenary_boots", "leather_boots"));

    private static final Style MERC_FULL = new Style(
        strings("mercenary_helmet", "mercenary_helmet", "visored_helmet"),
        strings("mercenary_plate"),
        strings("mercenary_legplates"),
        strings("mercenary_boots", "plated_longboots"));

    private static final Style NOMAD = new Style(
        strings("tagelmust", "", "peaked_hat"),
        strings("nomad_armour", "nomad_armour", "dustcoat"),
        strings("nomad_trousers", "cargopants"),
        strings("nomad_boots", "drifter_boots"));

    private static final Style NOMAD_HEAVY = new Style(
        strings("tagelmust", "mercenary_helmet"),
        strings("nomad_armour", "leather_armour"),
        strings("nomad_trousers", "leather_leggings"),
        strings("nomad_boots"));

    private static final Style HN_LIGHT = new Style(
        strings("", "holy_nation_helm"),
        strings("leather_armour", "dustcoat", "chainmail_shirt"),
        strings("holy_nation_legplates", "cargopants"),
        strings("holy_nation_sabatons", "drifter_boots"));

    private static final Style HN_MED = new Style(
        strings("holy_nation_helm", "holy_nation_helm", ""),
        strings("holy_nation_plate", "holy_nation_plate", "leather_armour"),
        strings("holy_nation_legplates"),
        strings("holy_nation_sabatons"));

    private static final Style HN_HEAVY = new Style(
        strings("holy_nation_helm"),
        strings("holy_nation_plate"),
        strings("holy_nation_legplates"),
        strings("holy_nation_sabatons"));

    private static final Style UC_POLICE = new Style(
        strings("police_helmet", "police_helmet", "", "visored_helmet"),
        strings("police_armour", "police_armour", "plate_jacket"),
        strings("police_legplates"),
        strings("police_boots", "plated_longboots"));

    private static final Style UC_SAMURAI = new Style(
        strings("samurai_helmet", "samurai_helmet", ""),
        strings("samurai_armour"),
        strings("samurai_legplates"),
        strings("samurai_boots"));

    private static final Style UC_HEAVY = new Style(
        strings("heavy_samurai_helmet"),
        strings("heavy_samurai_armour"),
        strings("heavy_samurai_legplates", "samurai_legplates"),
        strings("heavy_samurai_boots", "samurai_boots"));

    private static final Style BERSERK = new Style(
        strings(""), strings(""), strings("reinforced_cargopants", "leather_leggings"),
        strings("drifter_boots", "leather_boots"));

    private static final Style SHEK_MED = new Style(
        strings(""), strings("leather_armour", "raider_leathers"),
        strings("leather_leggings"), strings("leather_boots"));

    private static final Style SHEK_HEAVY = new Style(
        strings("", "mercenary_helmet"), strings("mercenary_plate", "leather_armour"),
        strings("mercenary_legplates"), strings("mercenary_boots"));

    private static final Style NINJA_LIGHT = new Style(
        strings("ninja_hood", ""), strings("ninja_robe", "leather_shirt"),
        strings("ninja_pants"), strings("wooden_sandals", "drifter_boots"));

    private static final Style NINJA = new Style(
        strings("ninja_hood", "ninja_hood", ""), strings("ninja_robe"),
        strings("ninja_pants"), strings("drifter_boots", "leather_boots"));

    private static final Style NINJA_HEAVY = new Style(
        strings("ninja_hood"), strings("ninja_robe", "chainmail_shirt"),
        strings("ninja_pants"), strings("leather_boots"));

    private static final Style REAVER = new Style(
        strings("", "bandana", "hack_stopper_helmet"), strings("leather_armour", "hack_stopper_jacket"),
        strings("hack_stopper_pants"), strings("drifter_boots", "hack_stopper_boots"));

    private static final Style REAVER_HEAVY = new Style(
        strings("hack_stopper_helmet"), strings("hack_stopper_jacket"),
        strings("hack_stopper_pants"), strings("hack_stopper_boots"));

    private static final Style SKELETON = new Style(
        strings(""), strings("ninja_robe", "chainmail_shirt", "leather_shirt"),
        strings("ninja_pants", "ninja_pants", "worn_shorts"), strings(""));

    // ── the wardbands: [light, medium, heavy] ──

    private static Style[] styles(FactionId f) {
        // Every branch must return exactly three styles in Tier order. A FactionId without its own
        // case falls to default, so it still gets a warband.
        return switch (f) {
            case UNITED_CITIES -> new Style[]{UC_POLICE, UC_SAMURAI, UC_HEAVY};
            case TRADERS_GUILD -> new Style[]{LEATHER, MERC, MERC_FULL};
            case HOLY_NATION -> new Style[]{HN_LIGHT, HN_MED, HN_HEAVY};
            // A style may repeat across tiers; here medium and heavy share UC_HEAVY and differ
            // only by the grade given in dress.
            case SECOND_EMPIRE -> new Style[]{UC_SAMURAI, UC_HEAVY, UC_HEAVY};
            case SKELETON_LEGION -> new Style[]{SKELETON, UC_SAMURAI, UC_HEAVY};
            case SKELETON_KNIGHTS, SKELETON_BANDITS -> new Style[]{SKELETON, UC_SAMURAI, UC_HEAVY};
            case REAVERS -> new Style[]{LEATHER, REAVER, REAVER_HEAVY};
            case SAND_NINJAS, BLACK_DESERT_NINJAS, SHINOBI_THIEVES,
                 FLOTSAM_NINJAS, TRADE_NINJAS, BLACK_DRAGON_NINJAS, SWAMP_NINJAS ->
                new Style[]{NINJA_LIGHT, NINJA, NINJA_HEAVY};
            case ANTI_SLAVERS         -> new Style[]{NINJA, MERC, MERC_FULL};
            case SHEK_KINGDOM, BERSERKERS -> new Style[]{BERSERK, SHEK_MED, SHEK_HEAVY};
            case DUST_BANDITS, NOMADS -> new Style[]{NOMAD, DUSTER, NOMAD_HEAVY};
            case HOLY_NATION_OUTLAWS -> new Style[]{RAGS, HN_LIGHT, MERC};
            case GUTTERS, SKIN_BANDITS, BLOODRAIDERS, GORRILLO_BANDITS, YABUTA_OUTLAWS, SWAMPERS,
                 SCAVENGERS, REBEL_FARMERS, FISHER, BLACK_DOG, BAND_OF_BONES, GRASS_PIRATES, SHRIEKING_BANDITS
                                            -> new Style[]{RAGS, LEATHER, MERC};
            case STARVING_BANDITS      -> new Style[]{RAGS, RAGS, LEATHER};
            case SLAVE_TRADERS, MANHUNTERS, BOUNTY_HUNTERS, MERCENARY_GUILD,
                 HOUNDS, TECH_HUNTERS, CRAB_RAIDERS, RED_SABRES, VALKYRIES, SLAVE_HUNTERS ->
                new Style[]{LEATHER, MERC, MERC_FULL};
            default -> new Style[]{WANDERER, LEATHER, MERC};
        };
    }

    /** The civilian style of a faction; factions without one get a random pick of wanderer or rags. */
    private static Style civilian(FactionId f, Random rng) {
        // The default branch draws from rng, so the same faction can get a different civilian
        // style on each call.
        return switch (f) {
            case UNITED_CITIES, TRADERS_GUILD -> CIVIL_UC;
            case HOLY_NATION -> CIVIL_HN;
            case SHEK_KINGDOM -> CIVIL_SHEK;
            case DUST_BANDITS, NOMADS -> CIVIL_NOMAD;
            case NONE -> WANDERER;
            default -> rng.nextBoolean() ? WANDERER : RAGS;
        };
    }

    /** Slots in the order of {@link Style#slot} indices. */
    private static final EquipmentSlot[] SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    /**
     * Dresses at the tier's default grade: LIGHT is shoddy, MEDIUM standard, HEAVY high.
     */
    public static void dress(LivingEntity mob, FactionId f, Tier t, Random rng) {
        dress(mob, f, styles(f)[t.ordinal()], grade(t), rng, 1.0F, false);
    }

    /** Dress in the tier's style, but at the given grade instead of the tier's default one. */
    public static void dress(LivingEntity mob, FactionId f, Tier t, ArmourStats.Grade g, Random rng) {
        dress(mob, f, styles(f)[t.ordinal()], g, rng, 1.0F, false);
    }

    /** Each slot is dressed with probability {@code chance}; the others are left bare. */
    public static void dressPartly(LivingEntity mob, FactionId f, Tier t, float chance, Random rng) {
        dress(mob, f, styles(f)[t.ordinal()], grade(t), rng, chance, false);
    }

    /** Puts a shoddy chest piece from the faction's medium-tier pool, in that faction's livery, on the mob. */
    public static void trophyChest(LivingEntity mob, FactionId from, Random rng) {
        // Index 1 is the chest pool. Other slots are left untouched, and there is no chance roll,
        // so the only way to end up with nothing is the pool or an unregistered id.
        String[] v = styles(from)[Tier.MEDIUM.ordinal()].slot(1);
        String id = v[rng.nextInt(v.length)];
        if (id.isEmpty()) return;
        KenshiArmorItem item = KenshiArmors.item(id);
        if (item == null) return;
        ItemStack stack = KenshiArmorItem.withLivery(
                KenshiArmorItem.withGrade(new ItemStack(item), ArmourStats.Grade.SHODDY), from);
        // Uses the same equip route as dress, so a KenshiMobBase can refuse the piece.
        if (mob instanceof KenshiMobBase km) km.equipIfAllowed(EquipmentSlot.CHEST, stack);
        else mob.m_8061_(EquipmentSlot.CHEST, stack);
    }

    /** Dress as a townsperson of the faction at shoddy grade. Only fills empty slots, so existing gear stays. */
    public static void civilian(LivingEntity mob, FactionId f, Random rng) {
        // The civilian style is chosen before any slot roll, so it uses up one rng draw for
        // factions without a fixed style.
        dress(mob, f, civilian(f, rng), ArmourStats.Grade.SHODDY, rng, 1.0F, true);
    }

    /** Default dressing grade for a tier. */
    private static ArmourStats.Grade grade(Tier t) {
        return switch (t) {
            case LIGHT -> ArmourStats.Grade.SHODDY;
            case MEDIUM -> ArmourStats.Grade.STANDARD;
            case HEAVY -> ArmourStats.Grade.HIGH;
        };
    }

    private static void dress(LivingEntity mob, FactionId f, Style st, ArmourStats.Grade g, Random rng, float chance, boolean fillEmptyOnly) {
        // The loop runs over 4 slots, matching SLOTS and the Style.slot indices.
        for (int i = 0; i < 4; i++) {
            EquipmentSlot s = SLOTS[i];
            // This check comes before any rng draw, so occupied slots consume no randomness.
            if (fillEmptyOnly && !mob.m_6844_(s).m_41619_()) continue;   // layer under existing gear
            // The slot is cleared before the chance roll. With dressPartly, a slot that loses the
            // roll therefore ends up empty instead of keeping its old piece.
            if (!fillEmptyOnly) {
                // clear the slot first so nothing from before survives the re-dress
                mob.m_8061_(s, ItemStack.f_41583_);
            }
            // With chance at 1.0 no float is drawn. A chance of 0 leaves every slot bare, since
            // nextFloat() is always at least 0.
            if (chance < 1.0F && rng.nextFloat() >= chance) continue;    // left bare
            String[] v = st.slot(i);
            // Duplicates set the odds. For example, RAGS head is "", "", "wool_hat": bare 2 times
            // in 3, wool hat 1 time in 3.
            String id = v[rng.nextInt(v.length)];
            if (id.isEmpty()) continue;                   // pool decided "bare" — the frequency is in the pool
            KenshiArmorItem item = KenshiArmors.item(id);
            if (item == null) continue;                   // unregistered id reads empty, never crashes
            // The grade is set first and the faction's livery is added on top; both come from the
            // caller, not the pool.
            ItemStack stack = KenshiArmorItem.withLivery(KenshiArmorItem.withGrade(new ItemStack(item), g), f);
            // KenshiMobBase decides itself whether it may take the piece
            if (mob instanceof KenshiMobBase km) km.equipIfAllowed(s, stack);
            else mob.m_8061_(s, stack);
        }
    }

    /** A single registered armour item by id, or an empty stack if the id is unknown. */
    public static ItemStack stack(String id) {
        KenshiArmorItem item = KenshiArmors.item(id);
        // Each call builds a new stack, so callers can change it without touching another result.
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /** The armour a shop can sell: every listed id that is registered. */
    public static ItemStack[] shopArmor() {
        // This list order becomes the shop order. Ids that are not registered are dropped, not
        // kept as empty entries.
        String[] ids = { "straw_hat", "wool_hat", "bandana", "tagelmust", "drifter_goggles", "visored_helmet",
            "black_rag_shirt", "dustcoat", "drifter_jacket", "raider_leathers", "plate_jacket",
            "cargopants", "ragged_halfpants", "reinforced_cargopants", "drifter_pants", "hack_stopper_pants",
            "wooden_sandals", "drifter_boots", "plated_longboots",
            "peaked_hat",
            "leather_armour", "leather_leggings", "leather_boots", "nomad_armour", "nomad_trousers", "nomad_boots",
            "mercenary_helmet", "mercenary_plate", "mercenary_legplates", "mercenary_boots",
            "police_helmet", "police_armour", "police_legplates", "police_boots",
            "holy_nation_helm", "holy_nation_plate", "holy_nation_legplates", "holy_nation_sabatons",
            "samurai_helmet", "samurai_armour", "samurai_legplates", "samurai_boots",
            "heavy_samurai_helmet", "heavy_samurai_armour", "heavy_samurai_legplates", "heavy_samurai_boots",
            "leather_shirt", "worn_shorts", "chainmail_shirt", "ninja_hood", "ninja_robe", "ninja_pants",
            "hack_stopper_helmet", "hack_stopper_jacket", "hack_stopper_boots" };
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        for (String id : ids) {
            ItemStack s = stack(id);
            if (!s.m_41619_()) out.add(s);
        }
        return out.toArray(ItemStack[]::new);
    }

    /** Every id this faction can wear (all military tiers and the civilian style, all slots). */
    public static java.util.List<String> idsWorn(FactionId f) {
        // Insertion order is kept: military ids come first, then civilian ids not already seen.
        // Ids shared between the two appear once.
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>(idsMilitary(f));
        out.addAll(idsCivilian(f));
        return java.util.List.copyOf(out);
    }

    public static java.util.List<String> idsCivilian(FactionId f) {
        // The draws are fixed, so the result is the same on every call. For factions with a fixed
        // civilian style both picks return the same style. For the others, one pick takes each
        // side of the coin flip, so both wanderer and rags are listed.
        return ids(java.util.List.of(civilian(f, fixedFlip(true)), civilian(f, fixedFlip(false))));
    }

    /** A Random whose nextBoolean always returns the given value. */
    private static Random fixedFlip(boolean b) {
        return new Random() {
            @Override public boolean nextBoolean() { return b; }
        };
    }

    public static java.util.List<String> idsMilitary(FactionId f) {
        // List.of spreads the three-style array into a list. A style repeated across tiers, such
        // as UC_HEAVY for SECOND_EMPIRE, contributes its ids once.
        return ids(java.util.List.of(styles(f)));
    }

    private static java.util.List<String> ids(java.util.List<Style> all) {
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
        for (Style st : all) for (int i = 0; i < 4; i++)
            for (String id : st.slot(i)) if (!id.isEmpty()) out.add(id);
        return java.util.List.copyOf(out);
    }

    /** Roll a tier for a warband of this faction from its weights. */
    public static Tier roll(FactionId f, Random rng) {
        float[] w = FactionLoadout.weights(f);
        // Needs at least three weights. Example: weights 2, 1, 1 give r in [0, 4); below 2 is
        // LIGHT, below 3 MEDIUM, otherwise HEAVY. If all weights are zero, r is 0, which is not
        // below 0, so the result is HEAVY.
        float r = rng.nextFloat() * (w[0] + w[1] + w[2]);
        return r < w[0] ? Tier.LIGHT : r < w[0] + w[1] ? Tier.MEDIUM : Tier.HEAVY;
    }
}
