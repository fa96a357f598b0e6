package com.alvidor.command;

import com.alvidor.entity.CavalryEntity;
import com.alvidor.entity.Gender;
import com.alvidor.entity.HiveEntity;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiNames;
import com.alvidor.entity.ShekFemaleEntity;
import com.alvidor.entity.ShekMaleEntity;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionWeapons;
import com.alvidor.item.KenshiItems;
import com.alvidor.skills.KenshiSkill;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Maps the debug-command mob-type tokens to entity factories, display-name
 * generation and equipment.
 */
public final class MobTypes {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private MobTypes() {}

    /**
     * A factory may return null; create passes that null through and skips the race-body step.
     */
    @FunctionalInterface interface Factory { KenshiMobBase make(ServerLevel level); }
    @FunctionalInterface interface Namer   { String name(Random rng); }

    /** A registered spawnable type: key, console label, factory and name generator. */
    record Spec(String key, String label, Factory factory, Namer namer) {}

    /** Registry of every spawnable type, keyed by the canonical short token. */
    static final java.util.LinkedHashMap<String, Spec> SPECS = new java.util.LinkedHashMap<>();
    /** Aliases folded onto a canonical key before lookup. */
    private static final java.util.Map<String, String> ALIASES = new java.util.LinkedHashMap<>();
    /** Entity-path id -> canonical key, for entity ids that differ from their spec key. */
    private static final java.util.Map<String, String> ENTITY_ID_TO_SPEC = java.util.Map.of(
            "skeleton_kenshi", "sk", "skeleton_mk2", "smk", "p4_unit", "p4");
    /** Command suggestions: every canonical key. */
    static final SuggestionProvider<CommandSourceStack> SUGGESTIONS = (ctx, builder) -> {
        // SPECS is a LinkedHashMap, so suggestions and keyList come out in registration order.
        // Aliases are not suggested.
        for (String k : SPECS.keySet()) {
            builder.suggest(k);
        }
        return builder.buildFuture();
    };

    /**
     * Registering an existing key again replaces its Spec but keeps the key's original position in
     * the order.
     */
    private static void def(String key, String label, Factory f, Namer n) {
        SPECS.put(key, new Spec(key, label, f, n));
    }

    /**
     * An alias is resolved only once, so its target must be a canonical SPECS key, not another
     * alias. An alias equal to a SPECS key would hide that spec.
     */
    private static void alias(String from, String to) { ALIASES.put(from, to); }

    static {
        def("sk", "Skeleton", l -> KenshiEntities.SKELETON_KENSHI.get().m_20615_(l), KenshiNames::randomSk);
        def("smk", "Skeleton Mk2", l -> KenshiEntities.SKELETON_MK2.get().m_20615_(l), KenshiNames::randomSk);
        def("p4", "P4 Unit", l -> KenshiEntities.P4_UNIT.get().m_20615_(l), KenshiNames::randomSk);
        def("screamer", "Screamer", l -> KenshiEntities.SCREAMER.get().m_20615_(l), KenshiNames::randomSk);
        def("soldier", "Soldier", l -> KenshiEntities.SOLDIER.get().m_20615_(l), KenshiNames::randomSk);
        def("hive", "Hive", l -> KenshiEntities.HIVE.get().m_20615_(l), KenshiNames::randomHive);
        def("hive_warrior", "Hive Warrior", l -> KenshiEntities.HIVE_WARRIOR.get().m_20615_(l), KenshiNames::randomHive);
        def("hive_prince", "Hive Prince", l -> KenshiEntities.HIVE_PRINCE.get().m_20615_(l), KenshiNames::randomHive);
        def("cavalry", "Cavalry", l -> KenshiEntities.CAVALRY.get().m_20615_(l), KenshiNames::randomSk);
        def("crossbow_cavalry", "Crossbow Cavalry",
                l -> KenshiEntities.CROSSBOW_CAVALRY.get().m_20615_(l), KenshiNames::randomSk);
        def("shek_male", "Shek (m)", l -> KenshiEntities.SHEK_MALE.get().m_20615_(l), KenshiNames::randomShekMale);
        def("shek_female", "Shek (f)", l -> KenshiEntities.SHEK_FEMALE.get().m_20615_(l), KenshiNames::randomShekFemale);
        def("human", "Human", l -> KenshiEntities.HUMAN.get().m_20615_(l), KenshiNames::randomHuman);
        def("cannibal", "Cannibal", l -> KenshiEntities.CANNIBAL.get().m_20615_(l), KenshiNames::randomHuman);
        def("fishman", "Fishman", l -> KenshiEntities.FISHMAN.get().m_20615_(l), KenshiNames::randomHuman);
        def("cannibal_skinny", "Cannibal Skav", l -> KenshiEntities.SKINNY_CANNIBAL.get().m_20615_(l), KenshiNames::randomHuman);
        // The Deadhive caste ladder.
        def("deadhive", "Deadhive Worker", l -> KenshiEntities.DEADHIVE.get().m_20615_(l), KenshiNames::randomHive);
        def("deadhive_warrior", "Deadhive Soldier", l -> KenshiEntities.DEADHIVE_WARRIOR.get().m_20615_(l), KenshiNames::randomHive);
        def("deadhive_prince", "Deadhive Prince", l -> KenshiEntities.DEADHIVE_PRINCE.get().m_20615_(l), KenshiNames::randomHive);
        // Southern Hive roster.
        def("southern_hive", "Southern Hive Worker", l -> KenshiEntities.SOUTHERN_HIVE.get().m_20615_(l), KenshiNames::randomHive);
        // hiveCaste builds keys by adding "_warrior" or "_prince" to a caste line, so every line
        // it names needs both suffixed keys registered here.
        def("southern_hive_warrior", "Southern Hive Soldier", l -> KenshiEntities.SOUTHERN_HIVE_WARRIOR.get().m_20615_(l), KenshiNames::randomHive);
        def("southern_hive_prince", "Southern Hive Prince", l -> KenshiEntities.SOUTHERN_HIVE_PRINCE.get().m_20615_(l), KenshiNames::randomHive);

        // alias -> canonical, sparing players the longhand.
        alias("mk2", "smk");
        alias("fish", "fishman");
        alias("skav", "cannibal_skinny");
        alias("cannibal_skav", "cannibal_skinny");
        alias("dhive", "deadhive");
        alias("dhivew", "deadhive_warrior");
        alias("dhivep", "deadhive_prince");
        alias("cav", "cavalry");
        alias("xcav", "crossbow_cavalry");
        alias("crossbow_cav", "crossbow_cavalry");
        alias("hivew", "hive_warrior");
        alias("hivep", "hive_prince");
        alias("shek", "shek_male"); // bare "shek" defaults to a male
        alias("shekm", "shek_male");
        alias("shekf", "shek_female");
        alias("waste", "human");
        alias("bandit", "human");
        alias("cannib", "cannibal");
    }

    /** Resolve a (possibly aliased or unknown) token to its registered Spec, or null. */
    static Spec spec(String raw) {
        if (raw == null) return null;
        // Keys are matched in lower case, so "SK" and "sk" resolve alike, and an alias lookup is
        // also made on the lowered token.
        String k = raw.toLowerCase();
        k = ALIASES.getOrDefault(k, k);
        return SPECS.get(k);
    }

    static boolean isValid(String raw) { return spec(raw) != null; }

    /** Comma-separated list of every spawnable token, for error messages. */
    static String keyList() { return String.join(", ", SPECS.keySet()); }

    /**
     * Construct the requested mob type at the given level, or null if the token is unknown
     * or the factory returned null. Applies the race body to the new mob.
     */
    public static KenshiMobBase create(ServerLevel level, String raw) {
        Spec spec = spec(raw);
        if (spec == null) return null;
        KenshiMobBase mob = spec.factory().make(level);
        // The race body is applied once, here, so callers of create must not apply it again.
        if (mob != null) mob.applyRaceBody();
        return mob;
    }

    /**
     * Reverse-map an entity to its canonical spec key via the ForgeRegistries id path.
     * Returns null if no registered spec matches.
     */
    @Nullable
    public static String specOf(KenshiMobBase mob) {
        net.minecraft.resources.ResourceLocation id =
                net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        // An entity type with no registry key maps to no spec.
        if (id == null) return null;
        String path = id.m_135815_();
        // A registry path that is itself a spec key wins, before the id-to-spec table is
        // consulted.
        if (SPECS.containsKey(path)) return path; // canonical short tokens that match a registered entity id
        String spec = ENTITY_ID_TO_SPEC.get(path);
        // Table targets are checked against SPECS again, so a mapping to an unregistered key
        // yields null rather than a dead key.
        return (spec != null && SPECS.containsKey(spec)) ? spec : null;
    }

    /**
     * Strip the roster/foreman glyph prefix and the bracketed tail from a display name
     * to recover the bare name. Uses raw char prefixes (no regex escapes).
     */
    public static String baseName(String display) {
        // display must be non-null. Example: "★ Ruka §7[Guard]" gives "Ruka".
        String n = display;
        // Strip roster/foreman glyph prefixes.
        for (String glyph : new String[] { "⚖ ", "★ ", "♛ " }) {
            // Glyphs are tried in this fixed order, once each. "⚖ ★ Name" loses both, but "★ ⚖
            // Name" keeps its "⚖ ".
            if (n.startsWith(glyph)) n = n.substring(glyph.length());
        }
        // Strip the " §7[...]" or " [...]" tail.
        int tail = n.indexOf(" §7[");
        // The colour-coded form is tried first so that the §7 code is cut off together with the
        // bracket.
        if (tail < 0) tail = n.indexOf(" [");
        // A tail at index 0 would leave an empty name, so the string is then kept whole.
        return tail > 0 ? n.substring(0, tail) : n;
    }

    /** Generate a name appropriate to the mob species. */
    static String nameFor(KenshiMobBase mob, Random rng) {
        // Shek pick a male/female list by their entity class; HumanEntity picks by
        // its gender; hives get hive names; everything else skeleton names.
        if (mob instanceof ShekMaleEntity) return KenshiNames.randomShekMale(rng);
        // The checks run in order, so a mob matching several of these types takes the first branch
        // that fits.
        if (mob instanceof HumanEntity h) return h.gender() == Gender.FEMALE
                ? KenshiNames.randomHumanFemale(rng) : KenshiNames.randomHuman(rng);
        if (mob instanceof ShekFemaleEntity) return KenshiNames.randomShekFemale(rng);
        if (mob instanceof HiveEntity) return KenshiNames.randomHive(rng);
        return KenshiNames.randomSk(rng);
    }

    /**
     * Assign a display name and reveal it. {@code colorPrefix} is a § colour code prepended
     * to the name; null means no prefix.
     */
    public static void name(KenshiMobBase mob, Random rng, String colorPrefix) {
        String name = nameFor(mob, rng);
        mob.m_6593_(Component.m_237113_(
                (colorPrefix != null ? colorPrefix : "") + name));
        mob.m_20340_(true);
    }

    /** Equip appropriately (hive, cavalry or warrior). */
    static void equip(KenshiMobBase mob, Random rng) {
        equip(mob, rng, false);
    }

    /** Equip appropriately; {@code meleeOnly} is forwarded to the hive and warrior loadouts. */
    static void equip(KenshiMobBase mob, Random rng, boolean meleeOnly) {
        // Hive is tested before cavalry, so a mob that is both gets the hive loadout. Cavalry
        // ignores meleeOnly.
        if (mob instanceof HiveEntity hive) {
            KenshiCommand.equipHive(hive, rng, meleeOnly);
        } else if (mob instanceof CavalryEntity cav) {
            cav.equipCavalry();
        } else {
            KenshiCommand.equipWarrior(mob, rng, meleeOnly);
        }
    }

    /**
     * Mount a cavalry entity on a horse. No-op for non-cavalry mobs.
     */
    public static void mountIfCavalry(KenshiMobBase mob, ServerLevel level) {
        if (mob instanceof CavalryEntity cav) cav.mountHorse(level);
    }

    /**
     * Roll the skeleton race for population mobs: 50% "sk", 20% "smk",
     * 30% "soldier".
     */
    public static String skeletonPopulationSpec(Random rng) {
        // r is 0..9: 0-4 gives "sk" (50%), 5-6 gives "smk" (20%), 7-9 gives "soldier" (30%).
        int r = rng.nextInt(10);
        if (r < 5) return "sk";
        if (r < 7) return "smk";
        return "soldier";
    }

    /**
     * Pick the race token for one member of {@code faction}. Factions not listed
     * roll evenly between "sk", "smk" and "hive".
     */
    public static String raceKeyFor(FactionId faction, Random rng) {
        // Switching on a null faction throws NullPointerException. Every branch returns a key
        // registered in SPECS.
        return switch (faction) {
            case HIVE_SWARM -> "hive";
            case WESTERN_HIVE -> "hive";
            case SOUTHERN_HIVE -> "southern_hive";
            case SKELETON_KNIGHTS, SECOND_EMPIRE -> skeletonPopulationSpec(rng);
            case SHEK_KINGDOM -> rng.nextBoolean() ? "shek_male" : "shek_female";
            case BERSERKERS -> rng.nextBoolean() ? "shek_male" : "shek_female";
            case CANNIBALS -> rng.nextBoolean() ? "cannibal" : "cannibal_skinny";
            case FISHMEN -> "fishman";
            // Valkyries mix skeleton, hive and human bodies.
            case VALKYRIES -> switch (rng.nextInt(3)) {
                // Valkyrie odds are a third each, with the skeleton third split further: "sk" 1/6,
                // "smk" 1/15, "soldier" 1/10.
                case 0 -> skeletonPopulationSpec(rng);
                case 1 -> "hive";
                default -> "human";
            };
            case FOGMEN -> "deadhive";
            case SKELETON_LEGION, SKELETON_BANDITS -> skeletonPopulationSpec(rng);
            case KRALS_CHOSEN -> rng.nextBoolean() ? "shek_male" : "shek_female";
            // One Grayflayer in eight is a skeleton, the rest human.
            case GRAYFLAYERS -> rng.nextInt(8) == 0 ? "sk" : "human";
            case HOLY_NATION, DUST_BANDITS, TRADERS_GUILD, HOLY_NATION_OUTLAWS, MONGREL,
                    TRADE_NINJAS, DEADCAT, NOMADS, SLAVE_TRADERS, SWAMPERS -> "human";
            case UNITED_CITIES, TECH_HUNTERS, ANTI_SLAVERS, CRAB_RAIDERS -> "human";
            case SKIN_BANDITS, REBEL_FARMERS, REAVERS, MERCENARY_GUILD, BLACK_DRAGON_NINJAS,
                    YABUTA_OUTLAWS, WHITE_EYEBROW_CLAN, UNITED_HEROES_LEAGUE, THRALL_MASTERS,
                    GORRILLO_BANDITS, SWAMP_NINJAS, SCAVENGERS, RED_SABRES, MANHUNTERS, HOUNDS,
                    GUTTERS, FISHER, CANNIBAL_HUNTERS, BOUNTY_HUNTERS, BLACKSHIFTERS, SAND_NINJAS,
                    BAND_OF_BONES, BLACK_DOG, BLOODRAIDERS -> "human";
            case PLAYER -> "human";
            // Any faction not listed above, including ones added to FactionId later, lands here.
            default -> switch (rng.nextInt(3)) {
                case 0 -> "sk";
                case 1 -> "smk";
                default -> "hive";
            };
        };
    }

    /**
     * Spawn one member of {@code faction}, rolling its race from the faction's
     * composition.
     */
    public static KenshiMobBase createForFaction(ServerLevel level, FactionId faction,
            Random rng) {
        return create(level, raceKeyFor(faction, rng));
    }

    /**
     * Per-role variant; delegates to {@link #createForFactionCityRole}.
     */
    public static KenshiMobBase createForFactionRole(ServerLevel level, FactionId faction,
            BehaviorRole role, Random rng) {
        return createForFactionCityRole(level, faction, role, rng);
    }

    /**
     * Per-(faction, role) caste mix for hive and robot factions.
     *
     * <ul>
     *   <li>HIVE_SWARM / WESTERN_HIVE: traders are princes; soldiers/guards/patrol/bandits
     *       are warriors with a 1-in-10 prince.</li>
     *   <li>SOUTHERN_HIVE: same shape, Southern caste line.</li>
     *   <li>Robot factions: traders are a Screamer one time in four.</li>
     *   <li>VALKYRIES: a hive roll takes the Western hive caste for the role.</li>
     *   <li>Everything else falls through to {@link #createForFaction}.</li>
     * </ul>
     */
    public static KenshiMobBase createForFactionCityRole(ServerLevel level, FactionId faction,
            BehaviorRole cityRole, Random rng) {
        // Valkyries are handled first because hiveCaste returns null for them. The race must be
        // rolled before a Western caste can stand in for a hive body.
        if (faction == FactionId.VALKYRIES) {
            String race = raceKeyFor(faction, rng);
            if (race.equals("hive")) {
                String caste = hiveCaste(FactionId.WESTERN_HIVE, cityRole, rng);
                // Roles without a hive caste keep the plain "hive" body from the race roll.
                if (caste != null) return create(level, caste);
            }
            return create(level, race);
        }
        // Order of attempts: hive caste, then robot trader caste, then the ordinary faction race
        // roll.
        String spec = hiveCaste(faction, cityRole, rng);
        if (spec == null) {
            spec = skeletonCaste(faction, cityRole, rng);
        }
        // No caste for this role: fall through to the faction race roll.
        return spec != null ? create(level, spec) : createForFaction(level, faction, rng);
    }

    /**
     * Robot-faction caste: traders roll a rare Screamer; every other role
     * returns null.
     */
    private static String skeletonCaste(FactionId faction, BehaviorRole role, Random rng) {
        if (faction.isRobotFaction() && role == BehaviorRole.TRADER) {
            // Only 1 trader in 4 becomes a Screamer. The other three get null and fall through to
            // the faction roll.
            return rng.nextInt(4) == 0 ? "screamer" : null;
        }
        return null;
    }

    private static String hiveCaste(FactionId faction, BehaviorRole role, Random rng) {
        String p = switch (faction) {
            case HIVE_SWARM, WESTERN_HIVE -> "hive";
            case SOUTHERN_HIVE -> "southern_hive";
            default -> null;
        };
        // A null role is rejected here because switching on it would throw.
        if (p == null || role == null) return null;
        return switch (role) {
            // Traders are always led by a prince.
            case TRADER -> p + "_prince";
            // Warlike castes: warriors, with the occasional prince.
            case SOLDIER, GUARD, PATROL, BANDIT ->
                    rng.nextInt(10) == 0 ? p + "_prince" : p + "_warrior";
            // Other roles fall back to the faction roll.
            default -> null;
        };
    }

    /** A leader body for {@code faction}, stamped with leader tier 0. */
    public static KenshiMobBase createLeaderForFaction(ServerLevel level, FactionId faction, Random rng) {
        KenshiMobBase leader = createLeaderBody(level, faction, rng);
        // The tier is stamped only on a body that was actually created. An unknown key from the
        // roll gives null.
        if (leader != null) leader.setLeaderTier(0);
        return leader;
    }

    /** The faction's leader body, before the leader tier is applied. */
    private static KenshiMobBase createLeaderBody(ServerLevel level, FactionId faction, Random rng) {
        return switch (faction) {
            // Skeleton factions lead with "sk" 1 time in 4 and "smk" otherwise.
            case SKELETON_KNIGHTS, SECOND_EMPIRE, SKELETON_LEGION ->
                    create(level, rng.nextInt(4) == 0 ? "sk" : "smk");
            case SKELETON_BANDITS -> create(level, "screamer");
            // Valkyrie leaders split a third each between "smk", "hive_prince" and "human".
            case VALKYRIES -> create(level, switch (rng.nextInt(3)) {
                case 0 -> "smk";
                case 1 -> "hive_prince";
                default -> "human";
            });
                default -> createForFaction(level, faction, rng);
        };
    }

    /**
     * Equip a siege soldier: every skill at 30..50 (elites 50..70), a faction weapon
     * from {@link FactionWeapons} or a fallback, and armour on all four slots, with a
     * 0.15 drop chance per slot.
     */
    public static void equipSiegeSoldier(KenshiMobBase mob, Random rng) {
        boolean elite = rng.nextInt(10) == 0; // 1 in 10
        int base = elite ? 50 : 30;
        for (KenshiSkill sk : KenshiSkill.values()) {
            // nextInt(21) gives 0..20, so skills span 30..50, or 50..70 for elites, both ends
            // inclusive.
            mob.setSkillLevel(sk, base + rng.nextInt(21)); // base..base+20
        }
        // roll < 3: ranged fallback; otherwise try the faction weapon first.
        int roll = rng.nextInt(10);
        ItemStack weaponStack = null;
        // With roll 3..9 (70%) the faction weapon is tried. A null pick or an unknown item id
        // leaves weaponStack null for the fallback below.
        if (roll >= 3) {
            String wid = FactionWeapons.pick(mob.getFactionId(), rng);
            if (wid != null) {
                net.minecraft.world.item.Item it = KenshiItems.kenshiWeapon(wid);
                if (it != null) weaponStack = new ItemStack(it);
            }
        }
        // In the fallback, roll 0..2 always takes the fixed item, and any other roll takes a
        // random melee weapon.
        if (weaponStack == null) {
            weaponStack = roll < 3 ? new ItemStack(Items.f_42717_)
                         : KenshiCommand.randomMeleeWeapon(rng);
        }
        mob.m_8061_(EquipmentSlot.MAINHAND, weaponStack);
        // Elites, and half the rest, get the heavier helmet and chest piece.
        boolean heavy = elite || rng.nextBoolean();
        // The heavy chance is 0.1 + 0.9 × 0.5 = 55%. Legs and feet are the same for everyone.
        mob.m_8061_(EquipmentSlot.HEAD,  new ItemStack(heavy ? Items.f_42468_ : Items.f_42407_));
        mob.m_8061_(EquipmentSlot.CHEST, new ItemStack(heavy ? Items.f_42469_ : Items.f_42408_));
        mob.m_8061_(EquipmentSlot.LEGS,  new ItemStack(Items.f_42470_));
        mob.m_8061_(EquipmentSlot.FEET,  new ItemStack(Items.f_42471_));
        // The 0.15 drop chance is set on every EquipmentSlot value, not only the five filled
        // above.
        for (EquipmentSlot s : EquipmentSlot.values()) mob.m_21409_(s, 0.15f);
    }
}
