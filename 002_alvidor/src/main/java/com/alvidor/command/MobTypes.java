package com.alvidor.command;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiNames;
import com.alvidor.entity.SkeletonHead;
import com.alvidor.entity.SkeletonMk2Entity;
import com.alvidor.entity.npc.NpcComposition;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Named race registry for the spawn commands. */
public final class MobTypes {
  private MobTypes() {}

  @FunctionalInterface interface Factory { KenshiMobBase make(ServerLevel level); }
  @FunctionalInterface interface Namer   { String name(Random rng); }

  record Spec(String key, String label, Factory factory, Namer namer) {}

  /**
   * Insertion order is definition order, which sets the order of both the command suggestions and
   * keyList(). Filled only by the static block below.
   */
  static final LinkedHashMap<String, Spec> SPECS = new LinkedHashMap<>();

  private static void def(String key, String label, Factory f, Namer n) {
    SPECS.put(key, new Spec(key, label, f, n));
  }

  /**
   * Resolved with a single lookup in spec(), so an alias must point straight at a spec key; an
   * alias pointing at another alias resolves to nothing. An alias with the same text as a spec key
   * would shadow that spec.
   */
  private static final Map<String, String> ALIASES = new LinkedHashMap<>();
  private static void alias(String from, String to) { ALIASES.put(from, to); }

  /**
   * Every entry must be a SPECS key, or rider() returns null for that roll. A cavalry key here
   * would make the rider factory call itself.
   */
  static final String[] RIDER_RACES =
      {"human", "shek_male", "shek_female", "smk", "hive_warrior", "sk"};

  /** Maps a KenshiEntities ResourceLocation path back to its spec key. */
  private static final Map<String, String> ENTITY_ID_TO_SPEC = Map.of(
      "skeleton_kenshi", "sk",
      "skeleton_mk2",    "smk",
      "p4_unit",         "p4"
  );

  /** Suggests every spec key (aliases are accepted but not suggested). */
  static final SuggestionProvider<CommandSourceStack> SUGGESTIONS;

  static {
    // Factories are lambdas, so no entity is built and no registry object is resolved while this
    // class initialises; that happens only when a factory runs.
    def("sk",      "Skeleton",
        l -> KenshiEntities.SKELETON_KENSHI.get().m_20615_(l),
        KenshiNames::randomSk);
    def("smk",     "Skeleton Mk2",
        l -> KenshiEntities.SKELETON_MK2.get().m_20615_(l),
        KenshiNames::randomSk);
    def("smk_screamer", "Screamer MkII", l -> mk2(l, SkeletonHead.SCREAMER),
        KenshiNames::randomSk);
    def("smk_log", "Log-Head MkII", l -> mk2(l, SkeletonHead.LOG),
        KenshiNames::randomSk);
    def("smk_thrall", "No-Head MkII", l -> mk2(l, SkeletonHead.NONE),
        KenshiNames::randomSk);
    def("p4",      "P4 Unit",
        l -> KenshiEntities.P4_UNIT.get().m_20615_(l),
        KenshiNames::randomSk);
    def("screamer", "Screamer",        l -> KenshiEntities.SCREAMER.get().m_20615_(l),
        KenshiNames::randomSk);
    def("soldier",  "Soldier",         l -> KenshiEntities.SOLDIER.get().m_20615_(l),
        KenshiNames::randomSk);
    def("hive",    "Hive",         l -> KenshiEntities.HIVE.get().m_20615_(l),
        KenshiNames::randomHive);
    def("hive_warrior", "Hive Warrior",
        l -> KenshiEntities.HIVE_WARRIOR.get().m_20615_(l),
        KenshiNames::randomHive);
    def("hive_prince",  "Hive Prince",
        l -> KenshiEntities.HIVE_PRINCE.get().m_20615_(l),
        KenshiNames::randomHive);
    // Mounted riders — a random rider race flagged as cavalry with its kit
    // (melee / lance / crossbow).
    def("cavalry", "Cavalry", l -> rider(l, com.alvidor.mount.CavalryKit.Kind.MELEE),
        KenshiNames::randomHuman);
    // Rider factories read RIDER_RACES and SPECS only when invoked, so the Shek and human specs
    // defined further down are present by then.
    def("lancer", "Lancer", l -> rider(l, com.alvidor.mount.CavalryKit.Kind.LANCE),
        KenshiNames::randomHuman);
    def("crossbow_cavalry", "Crossbow Cavalry",
        l -> rider(l, com.alvidor.mount.CavalryKit.Kind.XBOW), KenshiNames::randomHuman);
    // Playable Kenshi races.
    def("shek_male",   "Shek (m)",
        l -> KenshiEntities.SHEK_MALE.get().m_20615_(l),
        KenshiNames::randomShekMale);
    def("shek_female", "Shek (f)",
        l -> KenshiEntities.SHEK_FEMALE.get().m_20615_(l),
        KenshiNames::randomShekFemale);
    def("human",   "Human",
        l -> KenshiEntities.HUMAN.get().m_20615_(l),
        KenshiNames::randomHuman);
    // Cannibal line.
    def("cannibal", "Cannibal", l -> KenshiEntities.CANNIBAL.get().m_20615_(l),
        KenshiNames::randomHuman);
    def("fishman", "Fishman", l -> KenshiEntities.FISHMAN.get().m_20615_(l),
        KenshiNames::randomHuman);
    def("cannibal_skinny", "Cannibal Skav", l -> KenshiEntities.SKINNY_CANNIBAL.get().m_20615_(l),
        KenshiNames::randomHuman);
    // Deadhive castes.
    def("deadhive",         "Deadhive Worker", l -> KenshiEntities.DEADHIVE.get().m_20615_(l),
        KenshiNames::randomHive);
    def("deadhive_warrior", "Deadhive Soldier", l -> KenshiEntities.DEADHIVE_WARRIOR.get().m_20615_(l),
        KenshiNames::randomHive);
    def("deadhive_prince",  "Deadhive Prince",  l -> KenshiEntities.DEADHIVE_PRINCE.get().m_20615_(l),
        KenshiNames::randomHive);
    // Southern Hive castes.
    def("southern_hive",         "Southern Hive Worker",  l -> KenshiEntities.SOUTHERN_HIVE.get().m_20615_(l),
        KenshiNames::randomHive);
    def("southern_hive_warrior", "Southern Hive Soldier", l -> KenshiEntities.SOUTHERN_HIVE_WARRIOR.get().m_20615_(l),
        KenshiNames::randomHive);
    def("southern_hive_prince",  "Southern Hive Prince",  l -> KenshiEntities.SOUTHERN_HIVE_PRINCE.get().m_20615_(l),
        KenshiNames::randomHive);

    // Short aliases.
    alias("mk2",     "smk");
    alias("fish",    "fishman");
    alias("skav",         "cannibal_skinny");
    alias("cannibal_skav", "cannibal_skinny");
    alias("dhive",   "deadhive");
    alias("dhivew",  "deadhive_warrior");
    alias("dhivep",  "deadhive_prince");
    alias("cav",     "cavalry");
    alias("xcav",         "crossbow_cavalry");
    alias("crossbow_cav", "crossbow_cavalry");
    alias("hivew",   "hive_warrior");
    alias("hivep",   "hive_prince");
    alias("shek",    "shek_male");
    alias("shekm",   "shek_male");
    alias("shekf",   "shek_female");
    alias("waste",   "human");
    alias("bandit",  "human");
    alias("cannib",  "cannibal");

    // Reads SPECS on every request, so specs added later in this block are still suggested.
    // Aliases are left out on purpose.
    SUGGESTIONS = (ctx, builder) -> {
      for (String k : SPECS.keySet()) builder.suggest(k);
      return builder.buildFuture();
    };
  }

  /** A cavalry rider: a random racial body, flagged as cavalry with its equipment kit. */
  private static KenshiMobBase rider(ServerLevel level, com.alvidor.mount.CavalryKit.Kind kind) {
    // Calls the race factory directly instead of create(); create() then runs applyRaceBody on the
    // returned rider, so the body hook runs exactly once.
    Spec s = SPECS.get(RIDER_RACES[level.f_46441_.m_188503_(RIDER_RACES.length)]);
    // An unknown race key or a failed construction yields a null rider, and create() passes that
    // null on.
    KenshiMobBase mob = s == null ? null : s.factory().make(level);
    if (mob != null) {
      mob.mount.setKit(kind);
      mob.mount.setCavalry(true);     // spawners re-mount it on a fresh horse
    }
    return mob;
  }

  /** Make a Skeleton Mk2 with the given {@code head}; {@link SkeletonHead#NONE} is the thrall. */
  private static SkeletonMk2Entity mk2(Level level, SkeletonHead head) {
    // EntityType.create can return null; the head is set only on a real entity.
    SkeletonMk2Entity m = KenshiEntities.SKELETON_MK2.get().m_20615_(level);
    if (m != null) m.setSkeletonHead(head);
    return m;
  }

  /** Resolve a spec key or alias to a {@link Spec}, or {@code null}. */
  static Spec spec(String raw) {
    if (raw == null) return null;
    // Keys and aliases are stored lowercase, so "Shek" and "SHEK" both resolve to shek_male.
    String key = raw.toLowerCase();
    key = ALIASES.getOrDefault(key, key);
    return SPECS.get(key);
  }

  static boolean isValid(String raw) { return spec(raw) != null; }

  static String keyList() {
    return String.join(", ", SPECS.keySet());
  }

  /** Create the mob for a spec, running its post-create {@code applyRaceBody} hook.
   *  Returns null for an unknown spec or if the entity can't be constructed. */
  public static KenshiMobBase create(ServerLevel level, String raw) {
    Spec s = spec(raw);
    if (s == null) return null;
    KenshiMobBase mob = s.factory().make(level);
    if (mob != null) mob.applyRaceBody();
    return mob;
  }

  /** Reverse lookup: a spawned mob → its spec key. Returns {@code null} for a mob with
   *  no registered spec. */
  @Nullable
  public static String specOf(KenshiMobBase mob) {
    net.minecraft.resources.ResourceLocation id =
        net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
    if (id == null) return null;
    String path = id.m_135815_();
    // Direct match first. All Mk2 head variants share the SKELETON_MK2 type and so map back to
    // "smk", and a cavalry rider maps to its body race, not to "cavalry". Only the id path is
    // compared; the namespace is ignored.
    if (SPECS.containsKey(path)) return path;          // entity id == spec key
    String spec = ENTITY_ID_TO_SPEC.get(path);
    // The mapped key is checked again so a stale ENTITY_ID_TO_SPEC entry returns null rather than
    // a missing spec.
    return spec != null && SPECS.containsKey(spec) ? spec : null;
  }

  /** Strip appended labels from a mob's display name, leaving the bare given name:
   *  cuts at the first gray-coded {@code " [" } tag, else at the first plain {@code " ["}. */
  public static String baseName(String display) {
    String name = display;
    int tail = name.indexOf(" \u00a77[");                  // gray-coded tag first
    if (tail < 0) tail = name.indexOf(" [");               // else a plain bracket tag
    return tail > 0 ? name.substring(0, tail) : name;
  }

  /** A random name appropriate to the mob's race family. */
  static String nameFor(KenshiMobBase mob, Random rng) {
    // Seeding a fresh RandomSource from rng.nextLong() makes the name depend only on rng's state,
    // and it advances rng by exactly one long.
    return mob.randomName(net.minecraft.util.RandomSource.m_216335_(rng.nextLong()));
  }

  /** Roll a name tag for a spawned mob with {@code colorPrefix} and make the tag always show. */
  public static void name(KenshiMobBase mob, Random rng, String colorPrefix) {
    KenshiNames.roll(mob, colorPrefix,
        net.minecraft.util.RandomSource.m_216335_(rng.nextLong()));
    mob.m_20340_(true);
  }

  /** Spawner/test default: full loadout. */
  static void equip(KenshiMobBase mob, Random rng) { equip(mob, rng, false); }

  /** Shared spawner loadout: cavalry kit for riders, otherwise the Hive or warrior
   *  loadout by race. */
  static void equip(KenshiMobBase mob, Random rng, boolean meleeOnly) {
    // The kit is checked first, so a rider with a Hive body gets the cavalry kit, not the Hive
    // loadout.
    if (mob.mount.kit() != null) {
      com.alvidor.mount.CavalryKit.equip(mob, mob.mount.kit(), rng);
    } else if (com.alvidor.character.KenshiCharacter.raceOf(mob).isHive()) {
      KenshiCommand.equipHive(mob, rng, meleeOnly);
    } else {
      KenshiCommand.equipWarrior(mob, rng, meleeOnly);   // human / Shek line
    }
  }

  /** If {@code mob} is a cavalry rider that's on foot with no horse, hand it one.
   *  Spawners call this once the mob is in the level. */
  public static void mountIfCavalry(KenshiMobBase mob, net.minecraft.server.level.ServerLevel level) {
    // Calling this again is harmless: a mounted rider, or one that already has a horse, returns
    // early.
    if (!mob.mount.cavalry() || mob.m_20159_() || mob.mount.horse() != null) return;
    com.alvidor.mount.CavalryKit.giveHorse(mob, level);
  }

  /** A skeleton body spec from the mixed skeleton pool: sk 45%, P4 10%, Soldier 15%,
   *  Screamer 10%, Mk2 20%. */
  public static String skeletonPopulationSpec(Random rng) {
    // Twenty buckets: 0–8 sk (9/20 = 45%), 9–10 p4 (10%), 11–13 soldier (15%), 14–15 screamer
    // (10%), 16–19 smk (20%).
    int r = rng.nextInt(20);
    if (r < 9)  return "sk";
    if (r < 11) return "p4";
    if (r < 14) return "soldier";
    if (r < 16) return "screamer";
    return "smk";
  }

  /** True for the machine skeleton specs. */
  public static boolean isRobotSpec(String key) {
    return ROBOT_SPECS.contains(key);
  }
  /**
   * Exact key match only: head variants such as smk_log are not in this set.
   */
  private static final java.util.Set<String> ROBOT_SPECS = java.util.Set.of("sk", "smk", "p4", "screamer", "soldier");

  /** Spec KEY for {@code faction}'s natural race, rolled per spawn. */
  public static String raceKeyFor(com.alvidor.factions.FactionId faction, Random rng) {
    // Every key returned here must exist in SPECS, otherwise create() returns null for that
    // faction.
    return switch (faction) {
      case SKELETON_KNIGHTS, SECOND_EMPIRE -> skeletonPopulationSpec(rng);          // mixed skeleton pool
      case SKELETON_LEGION                 -> "smk";
      case SKELETON_BANDITS                -> skeletonPopulationSpec(rng);
      case HIVE_SWARM, WESTERN_HIVE        -> "hive";                                // Hive Swarm reads as Western Hive
      case SOUTHERN_HIVE                   -> "southern_hive";
      case FOGMEN                          -> "deadhive";
      case SHEK_KINGDOM, BERSERKERS, KRALS_CHOSEN -> rng.nextBoolean() ? "shek_male" : "shek_female";
      case CANNIBALS      -> rng.nextBoolean() ? "cannibal" : "cannibal_skinny";
      case FISHMEN        -> "fishman";
      // One third each. The skeleton third splits again, so sk is 1/3 × 45% = 15% of Valkyries.
      case VALKYRIES      -> switch (rng.nextInt(3)) {                             // any race
          case 0  -> skeletonPopulationSpec(rng);
          case 1  -> "hive";
          default -> "human";
          };
      // 1 in 8 (12.5%) sk, 87.5% human.
      case GRAYFLAYERS    -> rng.nextInt(8) == 0 ? "sk" : "human";                 // mostly humans, some skeletons
      // Factions whose members are human.
      case SLAVE_TRADERS, SLAVE_HUNTERS, NOMADS, GRASS_PIRATES, REAVERS, RED_SABRES,
           BLOODRAIDERS, STARVING_BANDITS, HOUNDS, BOUNTY_HUNTERS, MANHUNTERS, SCAVENGERS,
           SHRIEKING_BANDITS, SKIN_BANDITS, REBEL_FARMERS,
           GORRILLO_BANDITS, FISHER, SWAMP_NINJAS,
           BAND_OF_BONES, BLACK_DOG, SHINOBI_THIEVES,
           SAND_NINJAS, BLACK_DESERT_NINJAS, FLOTSAM_NINJAS, UNITED_HEROES_LEAGUE,
           BLACK_DRAGON_NINJAS, MERCENARY_GUILD, THRALL_MASTERS,
           YABUTA_OUTLAWS, WHITE_EYEBROW_CLAN,
           GUTTERS, CANNIBAL_HUNTERS, BLACKSHIFTERS,
           TRADE_NINJAS, MONGREL, HOLY_NATION_OUTLAWS, TRADERS_GUILD, DUST_BANDITS,
           SWAMPERS, DEADCAT, HOLY_NATION,
           TECH_HUNTERS,
           UNITED_CITIES, ANTI_SLAVERS, CRAB_RAIDERS,
           PLAYER              -> "human";
      // Any other faction — a skeleton or hive body.
      default -> switch (rng.nextInt(3)) { case 0 -> "sk"; case 1 -> "smk"; default -> "hive"; };
    };
  }

  /** Create a mob whose race matches {@code faction}. Returns {@code null} if the entity
   *  type can't be constructed. */
  public static KenshiMobBase createForFaction(ServerLevel level,
      com.alvidor.factions.FactionId faction, Random rng) {
    return create(level, raceKeyFor(faction, rng));
  }

  /** Like {@link #createForFaction} but biased by the city's/party's role (see
   *  {@link #roleSpecFor}). */
  public static KenshiMobBase createForFactionCityRole(ServerLevel level,
      com.alvidor.factions.FactionId faction,
      com.alvidor.entity.npc.BehaviorRole cityRole, Random rng) {
    return create(level, roleSpecFor(faction, cityRole, rng));
  }

  /** The spec key a body of {@code faction} holding {@code cityRole} should use: a hive caste
   *  for the Hive factions, a role body for robot factions, otherwise the plain per-race key. */
  public static String roleSpecFor(com.alvidor.factions.FactionId faction,
      com.alvidor.entity.npc.BehaviorRole cityRole, Random rng) {
    // Valkyries roll their own race first and only take a (Western) caste if that race is hive.
    if (faction == com.alvidor.factions.FactionId.VALKYRIES) {
      // The race roll consumes rng first; a caste is rolled only when that race is "hive".
      String race = raceKeyFor(faction, rng);
      if (race.equals("hive")) {
        // WESTERN_HIVE is passed only to get the "hive" prefix, so a Valkyrie trader becomes
        // hive_prince.
        String caste = hiveCaste(com.alvidor.factions.FactionId.WESTERN_HIVE, cityRole, rng);
        if (caste != null) race = caste;
      }
      return race;
    }
    String spec = hiveCaste(faction, cityRole, rng);
    // Order matters: hive caste, then robot caste, then the plain race. raceKeyFor runs, and draws
    // from rng, only when both return null.
    if (spec == null) spec = skeletonCaste(faction, cityRole, rng);   // robot factions dress by role (see below)
    return spec != null ? spec : raceKeyFor(faction, rng);
  }

  /** Robot factions: a trader is a Screamer about 1 time in 4; otherwise no role override. */
  private static String skeletonCaste(com.alvidor.factions.FactionId faction,
      com.alvidor.entity.npc.BehaviorRole cityRole, Random rng) {
    // Only a TRADER in a robot faction can take an override; every other role falls through to
    // raceKeyFor.
    if (!faction.isRobotFaction() || cityRole != com.alvidor.entity.npc.BehaviorRole.TRADER)
      return null;
    return rng.nextInt(4) == 0 ? "screamer" : null;
  }

  /** Hive caste from a city role: trader → prince, soldier/guard/patrol/bandit → warrior (rarely a
   *  prince), anything else → null (use the plain body). Only the Hive factions take a caste. */
  private static String hiveCaste(com.alvidor.factions.FactionId faction,
      com.alvidor.entity.npc.BehaviorRole cityRole, Random rng) {
    String prefix = switch (faction) {
      case HIVE_SWARM, WESTERN_HIVE -> "hive";
      case SOUTHERN_HIVE            -> "southern_hive";
      default -> null;
    };
    // A null role never gets a caste, so the caller falls back to the plain race body.
    if (prefix == null || cityRole == null) return null;
    return switch (cityRole) {
      case TRADER                       -> prefix + "_prince";
      // Armed roles: 1 in 10 (10%) prince, otherwise warrior.
      case SOLDIER, GUARD, PATROL, BANDIT ->                  // armed roles: warriors, with a rare prince
          rng.nextInt(10) == 0 ? prefix + "_prince" : prefix + "_warrior";
      default                           -> null;              // plain body
    };
  }

  /** Same as {@link #createForFactionCityRole}. */
  public static KenshiMobBase createForFactionRole(ServerLevel level,
      com.alvidor.factions.FactionId faction,
      com.alvidor.entity.npc.BehaviorRole role, Random rng) {
    return createForFactionCityRole(level, faction, role, rng);
  }

  /** The faction's leader spawn: a body from {@link #leaderSpecFor}, set to leader tier 0. */
  public static KenshiMobBase createLeaderForFaction(ServerLevel level,
      com.alvidor.factions.FactionId faction, Random rng) {
    KenshiMobBase mob = createLeaderBody(level, faction, rng);
    // Leader tier is set only on a constructed mob; a null body is returned as is.
    if (mob != null) mob.setLeaderTier(0);
    return mob;
  }

  private static KenshiMobBase createLeaderBody(ServerLevel level,
      com.alvidor.factions.FactionId faction, Random rng) {
    return create(level, leaderSpecFor(faction, rng));
  }

  /** The leader spec KEY for {@code faction}: usually the faction race, with overrides for the
   *  skeleton factions and the Valkyries. */
  public static String leaderSpecFor(com.alvidor.factions.FactionId faction, Random rng) {
    return switch (faction) {
      // 1 in 4 (25%) sk, otherwise smk (75%).
      case SKELETON_KNIGHTS, SECOND_EMPIRE, SKELETON_LEGION ->
          rng.nextInt(4) == 0 ? "sk" : "smk";              // mostly an Mk2
      case SKELETON_BANDITS                      -> "screamer";
      case VALKYRIES -> switch (rng.nextInt(3)) {      // varied captain
          case 0 -> "smk";
          case 1 -> "hive_prince";
          default -> "human";
      };
      // Factions without an override lead with a body from their normal race roll.
      default -> raceKeyFor(faction, rng);
    };
  }

  /** A fully-equipped siege soldier: siege gear plus guard fighter skills; ~10% are elite
   *  (skill base 50 instead of 30, plus 0–20). */
  public static void equipSiegeSoldier(KenshiMobBase mob, Random rng) {
    // 1 in 10 elite. Skill is base + 0..20, so 30–50 for normal soldiers and 50–70 for elite.
    boolean elite = rng.nextInt(10) == 0;
    int base = elite ? 50 : 30;                                 // ELITE band
    equipSiegeGear(mob, elite, rng);
    NpcComposition.applyFighter(mob, mob.getFactionId(),
        NpcComposition.Profile.GUARD, base + rng.nextInt(21), rng);
  }

  /** ~30% crossbow fighters, the rest melee; medium or heavy faction outfit. */
  public static void equipSiegeGear(KenshiMobBase mob, boolean elite, Random rng) {
    // Rolls 0–2 (30%) take a crossbow; 3–9 (70%) try a faction melee weapon.
    int roll = rng.nextInt(10);
    ItemStack weapon = null;
    if (roll >= 3) {                                            // 70% melee: faction blade, generic on miss
      String wid = com.alvidor.factions.FactionWeapons.pick(mob.getFactionId(), rng);
      if (wid != null) {
        net.minecraft.world.item.Item it = com.alvidor.item.KenshiItems.kenshiWeapon(wid);
        if (it != null) weapon = new ItemStack(it);
      }
    }
    // Reached for every crossbow roll and for melee rolls where the faction pick or item lookup
    // failed; only rolls below 3 get a crossbow.
    if (weapon == null)                                         // crossbow for the 30%; generic melee fallback
      weapon = roll < 3 ? com.alvidor.factions.FactionCrossbows.stack(mob.getFactionId(), rng)
          : KenshiCommand.randomMeleeWeapon(rng);
    mob.m_8061_(EquipmentSlot.MAINHAND, weapon);
    // Elite is always heavy; others are heavy half the time. Grade follows: elite SPECIALIST,
    // heavy HIGH, medium STANDARD.
    boolean heavy = elite || rng.nextBoolean();
    com.alvidor.factions.FactionOutfit.dress(mob, mob.getFactionId(),
        heavy ? com.alvidor.factions.FactionOutfit.Tier.HEAVY
              : com.alvidor.factions.FactionOutfit.Tier.MEDIUM,
        elite ? com.alvidor.combat.kenshi.ArmourStats.Grade.SPECIALIST
              : heavy ? com.alvidor.combat.kenshi.ArmourStats.Grade.HIGH
                       : com.alvidor.combat.kenshi.ArmourStats.Grade.STANDARD, rng);
    for (EquipmentSlot slot : EquipmentSlot.values())            // 15% drop chance per slot
      mob.m_21409_(slot, 0.15f);
  }

}
