/*
 * Turns dialogue conditions into numbers for the talk tree. holds looks up the condition's
 * participant in the TalkContext, value switches on the condition's name and reads a fact about
 * that entity, the speaker or the moment, and holds then compares the result with the condition's
 * threshold. The helpers above value sort entities into the strings the tree matches against: race
 * groups, armour weights, weapon kinds and speaker tags. They also estimate a combat power for
 * strength comparisons. Nothing here keeps state, and yes-or-no facts come back as 1 or 0 so they
 * share the same numeric comparison.
 */
package com.alvidor.talk;

import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.character.Hunger;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.WeaponSpec;
import com.alvidor.combat.Woundedness;
import com.alvidor.combat.kenshi.ArmourStats;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.pet.PetEntity;
import com.alvidor.race.KenshiRace;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/** Evaluates a {@link TalkLibrary.Cond} against a context. One switch, keyed by
 *  the condition's name. Unknown names read as 0. */
public final class TalkFacts {

    /**
     * Static helpers only; never instantiated.
     */
    private TalkFacts() {}

    // ── Helpers ────────────────────────────────────────────────────────────

    /** Race group of a character, or "ANIMAL:" plus a species name for anything else. */
    public static String raceGroup(LivingEntity e) {
        // Characters are checked first, so a Scorch flag wins over the race kind, and only
        // entities without a character reach the animal branches.
        KenshiCharacter ch = KenshiCharacter.of(e);
        if (ch != null) return ch.scorch() ? "SCORCH" : group(ch.raceKind());
        if (e instanceof KenshiAnimalEntity a) {
            // Fold the spider variants together, and give a few species their short names.
            String s = switch (a.species()) {
                case BLOOD_SPIDER, SKIN_SPIDER, ROBOT_SPIDER, SECURITY_SPIDER -> "spider";
                case MEGACRAB -> "crab";
                case BLACK_GORILLO -> "gorillo";
                case BONEYARD_WOLF -> "bonedog";
                default -> a.species().name().toLowerCase(Locale.ROOT);
            };
            return "ANIMAL:" + s;
        }
        // Any other entity falls back to the path of its key in BuiltInRegistries.f_256780_, so
        // every result outside the character branch starts with ANIMAL:.
        return "ANIMAL:" + BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).m_135815_();
    }

    /**
     * Collapses race variants into the group names that raceMatches and the RACE condition test;
     * any race not listed here reads as HUMAN.
     */
    private static String group(KenshiRace r) {
        return switch (r) {
            case HIVE, SOUTHERN_HIVE, HIVE_WARRIOR, HIVE_PRINCE -> "HIVE";
            case DEADHIVE                                       -> "DEADHIVE";
            case SKELETON, SKELETON_MK2, SOLDIER, SCREAMER      -> "SKELETON";
            case SHEK_MALE, SHEK_FEMALE                         -> "SHEK";
            case CANNIBAL, CANNIBAL_SKAV                        -> "CANNIBAL";
            case FISHMAN                                        -> "FISHMAN";
            default                                             -> "HUMAN";
        };
    }

    /** Exact group match, with Deadhive also counting as Hive and Scorch and
     *  Cannibal also counting as Human. */
    public static boolean raceMatches(Set<String> wanted, String group) {
        // Matching only widens one way: wanted {HUMAN} accepts a CANNIBAL group, but wanted
        // {CANNIBAL} does not accept HUMAN, and an ANIMAL: group matches only its exact string.
        if (wanted.contains(group)) return true;
        if (group.equals("DEADHIVE") && wanted.contains("HIVE")) return true;
        if (group.equals("SCORCH")   && wanted.contains("HUMAN")) return true;
        if (group.equals("CANNIBAL") && wanted.contains("HUMAN")) return true;
        return false;
    }

    public static boolean female(LivingEntity e) {
        KenshiCharacter ch = KenshiCharacter.of(e);
        return ch != null && ch.female();
    }

    /** The side this entity is on: players and owned mobs count as PLAYER. */
    public static FactionId faction(LivingEntity e) {
        if (e instanceof Player) return FactionId.PLAYER;
        if (e instanceof KenshiMobBase m) {
            // An owner makes any mob PLAYER regardless of its stored faction, the same rule
            // playerSide uses for owned mobs.
            return m.getOwnerUUID().isPresent() ? FactionId.PLAYER : m.getFactionId();
        }
        return FactionId.NONE;
    }

    /** Display name: dialog name for NPCs, account name for players. */
    public static String name(LivingEntity e) {
        if (e instanceof Player p) return p.m_36316_().getName();
        if (e instanceof KenshiMobBase m) return m.getDialogDisplayName();
        // Entities that are neither players nor KenshiMobBase get an empty name rather than null.
        return "";
    }

    public static boolean playerSide(LivingEntity e) {
        return e instanceof Player || (e instanceof KenshiMobBase m && m.getOwnerUUID().isPresent());
    }

    // ── Speaker tags ───────────────────────────────────────────────────────

    /**
     * Where this speaker is *from*, as opposed to where he's standing.
     *
     * Faction answers that for ordinary townsfolk; for the player's squad it
     * doesn't, because everyone following the player shares one faction.
     */
    public static FactionId culture(KenshiMobBase m) {
        // Speakers whose stored faction is not PLAYER answer with it at once; only PLAYER goes on
        // to the origin and race fallbacks.
        FactionId f = m.getFactionId();
        if (f != FactionId.PLAYER) return f;

        String o = m.talk().origin;
        if (!o.isEmpty()) {
            // An origin that names no FactionId constant throws here and is ignored, so the lookup
            // drops through to the race check instead of failing.
            try { return FactionId.valueOf(o); } catch (IllegalArgumentException ignored) {}
        }
        // No remembered home: fall back to what he looks like. Non-human races
        // take their race's default faction.
        String race = raceGroup(m);
        // Every group other than HUMAN and SCORCH, including CANNIBAL, SHEK, HIVE and any ANIMAL:
        // group, takes the race profile's default; a human with no usable origin stays PLAYER.
        if (!race.equals("HUMAN") && !race.equals("SCORCH"))
            return m.raceProfile().defaultFaction();
        return f;
    }

    /** Tags the tree matches a speaker on: faction, race, unique id, squad,
     *  pet voice, occupation and trade. */
    public static Set<String> speakerTags(KenshiMobBase m) {
        // Matched facts carry the prefixes f:, r:, u: and pet:, while squad and the role and trade
        // words are bare; the set drops duplicates, so MERC added by both switches appears once.
        Set<String> t = new HashSet<>();
        // Uses culture rather than the stored faction, so a squad member keeps the faction tag of
        // where he came from.
        FactionId f = culture(m);
        t.add("f:" + f.name());
        t.add("r:" + raceGroup(m));
        String u = m.getUniqueRecruitId();
        if (u != null && !u.isEmpty()) t.add("u:" + u);
        if (m.getOwnerUUID().isPresent()) t.add("squad");
        if (m instanceof PetEntity pet)
            t.add("pet:" + pet.kind().voice);
        BehaviorRole role = m.brain().role();

        // Roles say what he does; factions say whose he is. Only a lawful
        // faction makes a guard or soldier military.
        boolean polity = !f.isRaider() && f != FactionId.NONE && f != FactionId.PLAYER;

        switch (role) {
            case CITIZEN, WANDERER -> t.add("CIVILIAN");
            case TRADER -> { t.add("TRADER"); t.add("CIVILIAN"); }
            case GUARD  -> { t.add("GUARD"); if (polity) t.add("MILITARY"); }
            case PATROL, SOLDIER, NONE -> {
                if (f.isRaider())   t.add("BANDIT");
                else if (polity)    { t.add("MILITARY"); t.add("GUARD"); }
                else                t.add("MERC");
            }
            case BANDIT -> t.add("BANDIT");
            case SLAVE  -> t.add("SLAVE");
            case RECRUIT -> t.add("MERC");
            case FERAL  -> t.add("CANNIBAL");
            default -> {}
        }

        // The faction says what trade he follows; the role cannot.
        switch (f) {
            // These trade tags stack on top of the role tags, so a guard of the slave traders
            // carries both GUARD and SLAVER.
            case SLAVE_TRADERS, MANHUNTERS, THRALL_MASTERS -> t.add("SLAVER");
            case MERCENARY_GUILD, BOUNTY_HUNTERS, UNITED_HEROES_LEAGUE,
                 CANNIBAL_HUNTERS, TECH_HUNTERS            -> t.add("MERC");
            case SAND_NINJAS, SWAMP_NINJAS, BLACK_DRAGON_NINJAS,
                 TRADE_NINJAS, WHITE_EYEBROW_CLAN          -> t.add("NINJA");
            case CANNIBALS, SKIN_BANDITS, GRAYFLAYERS      -> t.add("CANNIBAL");
            default -> {}
        }
        // Roughly one Holy Nation citizen in seven, picked by entity id, is a priest.
        if (f == FactionId.HOLY_NATION && role == BehaviorRole.CITIZEN
                && m.m_19879_() % 7 == 0) t.add("PRIEST");
        return t;
    }

    // ── Combat and gear ────────────────────────────────────────────────────

    public static int skill(LivingEntity e, KenshiSkill s) {
        // Players read from Skills and mobs from their own levels; any other entity has every
        // skill at 0, which leaves power at 10 plus gear and weapon, scaled by health.
        if (e instanceof Player p) return Skills.get(p, s);
        if (e instanceof KenshiMobBase m) return m.getSkillLevel(s);
        return 0;
    }

    /** Rough combat power from skills, armour, weapon and condition; animals go by max health. */
    public static float power(LivingEntity e) {
        // Example: an animal whose m_21233_ value is 100 gets 15 + 20 = 35; animals skip the
        // skill, gear, weapon and health terms entirely.
        if (e instanceof KenshiAnimalEntity)
            return 15 + e.m_21233_() * 0.2f;
        // Example: melee attack 40, melee defence 20, toughness 30 and strength 10 give 30 + 7.5 +
        // 1.5 = 39.
        float base = (skill(e, KenshiSkill.MELEE_ATTACK) + skill(e, KenshiSkill.MELEE_DEFENCE)) * 0.5f
                + skill(e, KenshiSkill.TOUGHNESS) * 0.25f + skill(e, KenshiSkill.STRENGTH) * 0.15f;
        float gear = switch (armorClass(e)) {
            case "HEAVY" -> 14; case "MEDIUM" -> 9; case "LIGHT" -> 5; case "CLOTH" -> 2; default -> 0;
        };
        float weapon = weaponKind(e).equals("NONE") ? 0 : 6;
        // With heavy armour and a weapon, that example gives 10 + 39 + 14 + 6 = 69, times health:
        // 34.5 at 0.5 health, but 17.25 at 0.1 because health is floored at 0.25. The outer floor
        // of 1 keeps POWER_RATIO from dividing by zero.
        return Math.max(1, (10 + base + gear + weapon) * Math.max(0.25f, health(e)));
    }

    /**
     * Returns whatever Woundedness.condition reports; power floors it at 0.25 and NEARLY_KO fires
     * below 0.3.
     */
    public static float health(LivingEntity e) { return Woundedness.condition(e); }

    /** The heaviest thing they are plausibly wearing, named the way
     *  {@link ArmourStats.Weight} names them. */
    public static String armorClass(LivingEntity e) {
        // Starts at -1 so an entity with nothing in the four slots reads NONE rather than the
        // lowest weight.
        int worst = -1;
        for (var slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            var st = e.m_6844_(slot);
            if (st.m_41619_()) continue;
            int order;
            // Kenshi armour uses its own weight ordinal. Vanilla armour maps by material: 1 for
            // leather or gold, 3 for diamond or netherite and 2 for anything else, and any other
            // item counts as 0. These numbers index ArmourStats.Weight.values(), so that enum must
            // have at least four constants.
            if (st.m_41720_() instanceof KenshiArmorItem k)
                order = k.spec.weight().ordinal();
            else if (st.m_41720_() instanceof ArmorItem a) {
                var mat = a.m_40401_();
                order = mat == ArmorMaterials.LEATHER
                     || mat == ArmorMaterials.GOLD ? 1
                     : (mat == ArmorMaterials.DIAMOND
                     || mat == ArmorMaterials.NETHERITE ? 3 : 2);
            } else order = 0;
            worst = Math.max(worst, order);
        }
        // Example: leather boots and a diamond helmet give max(1, 3) = 3, the name of Weight's
        // fourth constant.
        return worst < 0 ? "NONE" : ArmourStats.Weight.values()[worst].name();
    }

    /** Any worn vanilla piece of diamond, gold or netherite. */
    public static boolean exoticArmor(LivingEntity e) {
        // Kenshi armour is skipped even when it is an ArmorItem, so only vanilla pieces count;
        // gold counts as exotic here, though armorClass ranks it with leather.
        for (ItemStack st : e.m_6168_()) {
            if (!(st.m_41720_() instanceof ArmorItem a)
                    || st.m_41720_() instanceof KenshiArmorItem) continue;
            var mat = a.m_40401_();
            if (mat == ArmorMaterials.DIAMOND
             || mat == ArmorMaterials.GOLD
             || mat == ArmorMaterials.NETHERITE) return true;
        }
        return false;
    }

    /** The faction whose livery appears most often on worn pieces, if at least
     *  two pieces carry it; null otherwise or when the livery names no faction. */
    public static FactionId liveryOf(LivingEntity e) {
        // Counts each non-null, non-empty livery string over the stacks from m_6168_, one count
        // per piece.
        Map<String, Integer> count = new HashMap<>();
        for (ItemStack st : e.m_6168_()) {
            String l = KenshiArmorItem.livery(st);
            if (l != null && !l.isEmpty()) count.merge(l, 1, Integer::sum);
        }
        String best = null; int n = 0;
        // Only a strictly greater count replaces the leader, so between two liveries with equal
        // counts the one the HashMap yields first wins.
        for (var en : count.entrySet()) if (en.getValue() > n) { best = en.getKey(); n = en.getValue(); }
        if (best == null || n < 2) return null;
        // Example: two pieces of one livery and one of another return the first, if it names a
        // FactionId; a single piece, or a string that is no constant, gives null.
        try { return FactionId.valueOf(best); } catch (IllegalArgumentException ex) { return null; }
    }

    public static String weaponKind(LivingEntity e) {
        // Only the m_21205_ stack is looked at.
        ItemStack st = e.m_21205_();
        if (st.m_41619_()) return "NONE";
        // The WeaponSpec lookup by registry path comes first, so a mapped item returns its skill's
        // name and never reaches the item-class tests below.
        KenshiSkill k = WeaponSpec.skillOf(BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).m_135815_());
        if (k != null) return k.name();
        // Crossbows are tested before bows, swords and tridents both read as SWORD, digging tools
        // read as TOOL, and anything else held reads as ITEM.
        if (st.m_41720_() instanceof CrossbowItem) return "CROSSBOWS";
        if (st.m_41720_() instanceof BowItem) return "BOW";
        if (st.m_41720_() instanceof SwordItem
         || st.m_41720_() instanceof TridentItem) return "SWORD";
        return st.m_41720_() instanceof DiggerItem ? "TOOL" : "ITEM";
    }

    public static boolean missingLimb(LivingEntity e) {
        if (!(e instanceof KenshiMobBase m)) return false;
        var lh = m.getLimbs();
        // Only LimbType entries flagged isLimb are checked, so an amputated entry without that
        // flag does not count.
        for (LimbType t : LimbType.values())
            if (t.isLimb && lh.isAmputated(t)) return true;
        return false;
    }

    /** Either of the pair crippled or gone: "BROKEN_ARM" fires whichever one it is. */
    private static boolean crippled(LivingEntity e, LimbType a, LimbType b) {
        if (!(e instanceof KenshiMobBase m)) return false;
        var lh = m.getLimbs();
        // Crippled and amputated both count, so a leg that is gone also fires BROKEN_LEG.
        return lh.isCrippled(a) || lh.isCrippled(b) || lh.isAmputated(a) || lh.isAmputated(b);
    }

    private static boolean ko(LivingEntity e) {
        // Mobs use their knock-out flag; any other entity counts as knocked out only when m_6084_
        // returns false, the same test IS_DEAD uses.
        return e instanceof KenshiMobBase m ? m.isKnockedOut() : !e.m_6084_();
    }

    /** Mobs report their own combat state; anything else counts as fighting if
     *  it hurt something or was hurt within the last 100 ticks. */
    private static boolean inCombat(LivingEntity e, long now) {
        // A mob with a non-null m_5448_ counts as fighting even when combat mode is off.
        if (e instanceof KenshiMobBase m) return m.isCombatMode() || m.m_5448_() != null;
        // The first test measures against the context's now; the second measures against the
        // entity's own f_19797_ counter.
        return now - e.m_21213_() < 100 || e.f_19797_ - e.m_21215_() < 100;
    }

    // ── Evaluation ─────────────────────────────────────────────────────────

    /** The numeric value of a condition, or 0 when we cannot read it. */
    public static float value(TalkLibrary.Cond c, TalkContext ctx, LivingEntity who) {
        // A null participant reads 0 for every condition; holds relies on this for participants 0
        // and 1.
        if (who == null) return 0;
        KenshiMobBase me = ctx.speaker;
        // Memory facts asked about the speaker are about whoever he is talking to.
        LivingEntity about = who == me ? ctx.target : who;
        String tag = c.tag();
        long now = ctx.now;
        return switch (c.name()) {
            // Flag conditions return 1 or 0 so holds can test them with equality or a threshold
            // like any other number.
            case "IS_OUTNUMBERED" -> ctx.outnumbered(who)  ? 1 : 0;
            case "COPS_AROUND"    -> ctx.copsAround()       ? 1 : 0;
            case "IS_SNEAKING"    -> who.m_6047_()          ? 1 : 0;
            case "IS_INDOORS"     -> !who.m_9236_().m_45527_(who.m_20183_().m_7494_()) ? 1 : 0;

            // Compares with the speaker's stored faction, not his culture, and needs at least two
            // worn pieces of that livery.
            case "WEARS_MY_COLORS" -> liveryOf(who) == me.getFactionId() ? 1 : 0;
            case "WEARS_COLORS"    -> { FactionId l = liveryOf(who); yield l != null && l.name().equals(tag) ? 1 : 0; }
            case "IS_RECRUITABLE"  -> who instanceof KenshiMobBase m
                    && m.brain().role() == BehaviorRole.RECRUIT && m.getOwnerUUID().isEmpty() ? 1 : 0;
            case "STARVING"        -> Hunger.of(who) < 20 ? 1 : 0;
            // Example: with the speaker at power 50, who is stronger above 65 and weaker below
            // 38.5; in between neither fires, and the speaker compared with himself is neither.
            case "STRONGER_THAN_ME"-> who != me && power(who) > power(me) * 1.3f ? 1 : 0;
            case "WEAKER_THAN_ME"  -> who != me && power(who) < power(me) * 0.77f ? 1 : 0;
            // Needs a relation of at least 50, the same bar as IS_ALLY, and who being knocked out
            // or fighting.
            case "I_SHOULD_HELP_THIS_GUY" ->
                    ctx.relation(who) >= 50 && (ko(who) || inCombat(who, now)) ? 1 : 0;

            // Both bounty names read the same context value, so nothing here tells the actual
            // amount from the perceived one.
            case "BOUNTY_AMOUNT_ACTUAL",
                 "BOUNTY_AMOUNT_PERCEIVED" -> ctx.bounty(who);

            // NIGHT is DAY_PHASE with the tag fixed to NIGHT.
            case "NIGHT" -> ctx.dayPhase().equals("NIGHT") ? 1 : 0;
            case "DAY_PHASE" -> ctx.dayPhase().equals(tag) ? 1 : 0;
            case "WEATHER"   -> ctx.weather().equals(tag)  ? 1 : 0;
            case "BIOME"     -> ctx.biome().equals(tag)    ? 1 : 0;

            // The hit and oddity flags ride in on the context because they are
            // about the moment rather than the man.
            case "HIT"    -> tag != null && tag.equals(ctx.hitKind) ? 1 : 0;
            // A null tag never matches, even when the context's flag is also null.
            case "ODDITY" -> tag != null && tag.equals(ctx.oddity)  ? 1 : 0;
            case "ARMOR"  -> armorClass(who).equals(tag)            ? 1 : 0;
            case "EXOTIC_ARMOR" -> exoticArmor(who) ? 1 : 0;
            case "WEAPON" -> weaponKind(who).equals(tag)            ? 1 : 0;
            // The speaker against himself is exactly 1; otherwise 2 means who is twice as strong,
            // and power(me) is never below 1.
            case "POWER_RATIO" -> who == me ? 1.0f : power(who) / power(me);
            case "COMBAT_SKILL" ->
                    (skill(who, KenshiSkill.MELEE_ATTACK) + skill(who, KenshiSkill.MELEE_DEFENCE)) * 0.5f;
            // An unknown or null skill tag makes valueOf throw, which reads as 0 rather than
            // failing the whole tree.
            case "SKILL" -> { try { yield skill(who, KenshiSkill.valueOf(tag)); } catch (Exception e) { yield 0f; } }
            case "HEALTH" -> health(who);
            case "MISSING_LIMB" -> missingLimb(who) ? 1 : 0;

            // Mobs answer for themselves; other entities count as carrying when m_20197_ is
            // non-empty.
            case "CARRYING" -> who instanceof KenshiMobBase m ? (m.isCarryingSomeone() ? 1 : 0)
                                   : (who.m_20197_().isEmpty() ? 0 : 1);
            // Wrapping the single tag in a set lets the widening in raceMatches apply, so RACE
            // HUMAN also fires for Scorch and Cannibal.
            case "RACE" -> tag != null && raceMatches(Set.of(tag), raceGroup(who)) ? 1 : 0;
            case "FACTION" -> faction(who).name().equals(tag) ? 1 : 0;
            // Uses faction, so every player-side entity shares PLAYER with a player-side speaker;
            // the speaker compared with himself reads 0.
            case "SAME_FACTION" -> faction(who) == faction(me) && who != me ? 1 : 0;
            // Rebuilds the speaker tags on every call, culture lookup included, so a prefixed tag
            // such as f:HOLY_NATION can be tested here as well as a bare one such as GUARD.
            case "KIND" -> who instanceof KenshiMobBase m && speakerTags(m).contains(tag) ? 1 : 0;
            case "UNIQUE" -> who instanceof KenshiMobBase m && tag != null && tag.equals(m.getUniqueRecruitId()) ? 1 : 0;
            case "PLAYER_SQUAD" -> who instanceof KenshiMobBase m && m.getOwnerUUID().isPresent() ? 1 : 0;

            case "HAS_TAG" -> {
                // As with the other memory facts, asking about the speaker looks up his memory of
                // the target.
                TalkMemory.Acquaintance a = ctx.memoryOf(who == me ? ctx.target : who);
                yield a != null && a.has(TalkMemory.Tag2.of(tag)) ? 1 : 0;
            }
            case "MET_TARGET_BEFORE" ->
                    ctx.memoryOf(about) != null ? 1 : 0;
            case "TARGET_LAST_SEEN_X_HOURS_AGO" -> {
                // One in-game hour is 1000 ticks. Anyone never seen reads as long ago.
                TalkMemory.Acquaintance a = ctx.memoryOf(about);
                // Example: a last sighting 3500 ticks before now reads 3.5 hours; 9999 makes a
                // never-seen target pass any greater-than test below that number.
                yield a == null ? 9999f : (now - a.lastSeen) / 1000f;
            }
            case "I_LOVE_THIS_GUY" -> {
                TalkMemory.Acquaintance a = ctx.memoryOf(about);
                // Either of the two gratitude tags is enough; no memory at all means neither love
                // nor hate.
                yield a != null && (a.has(TalkMemory.Tag2.MY_LIFESAVER)
                                 || a.has(TalkMemory.Tag2.FREED_ME)) ? 1 : 0;
            }
            case "I_HATE_THIS_GUY" -> {
                TalkMemory.Acquaintance a = ctx.memoryOf(about);
                yield a != null && (a.has(TalkMemory.Tag2.KILLED_MY_FRIEND)
                                 || a.has(TalkMemory.Tag2.STOLE_FROM_ME)
                                 || a.has(TalkMemory.Tag2.MY_CAPTOR)
                                 || a.has(TalkMemory.Tag2.DEFEATED_MY_SQUAD_ONCE)) ? 1 : 0;
            }
            case "GRUDGE" -> {
                TalkMemory.Acquaintance a = ctx.memoryOf(about);
                yield a != null && a.has(TalkMemory.Tag2.KILLED_MY_FRIEND) ? 1 : 0;
            }
            case "BEAT_ME" -> {
                TalkMemory.Acquaintance a = ctx.memoryOf(about);
                // Returns the stored count rather than a flag, so the tree can ask for more than
                // one defeat.
                yield a == null ? 0 : a.beatMe;
            }
            case "LOST_TO_ME" -> {
                TalkMemory.Acquaintance a = ctx.memoryOf(about);
                yield a == null ? 0 : a.lostToMe;
            }
            // An empty lostFriend reads as 9999 hours, like a target never seen; otherwise it
            // gives the hours since lostAt at 1000 ticks each.
            case "LOST_FRIEND_HOURS" -> who instanceof KenshiMobBase m && !m.talk().lostFriend.isEmpty()
                    ? (now - m.talk().lostAt) / 1000f : 9999f;
            case "VICTIM_FEMALE" -> ctx.victimFemale ? 1 : 0;
            // Reads 1 exactly when who is a KenshiAnimalEntity.
            case "SQUAD_ONLY_ANIMALS" -> who instanceof KenshiAnimalEntity ? 1 : 0;
            case "SQUAD_IS_DOWN" -> ctx.squadDown(who) ? 1 : 0;
            case "IS_FEMALE" -> female(who) ? 1 : 0;
            case "BROKEN_LEG" -> crippled(who, LimbType.LEFT_LEG, LimbType.RIGHT_LEG) ? 1 : 0;
            case "BROKEN_ARM" -> crippled(who, LimbType.LEFT_ARM, LimbType.RIGHT_ARM) ? 1 : 0;
            // Fires below half of the head's maximum: with a maximum of 40, 19 fires and 20 does
            // not.
            case "DAMAGED_HEAD" -> who instanceof KenshiMobBase m
                    && m.getLimbs().getHp(LimbType.HEAD) < m.getLimbs().getMaxHp(LimbType.HEAD) * 0.5f ? 1 : 0;
            // Any item in the prosthetic inventory counts, judged by m_7983_ returning false.
            case "HAS_ROBOT_LIMBS" -> who instanceof KenshiMobBase m && !m.getProstheticInventory().m_7983_() ? 1 : 0;
            case "PERSONALITY_TAG" -> who instanceof KenshiMobBase m && TalkPersonality.has(m, tag) ? 1 : 0;

            case "IS_LEADER" -> ctx.isLeader(who) ? 1 : 0;
            case "IS_PLAYER" -> playerSide(who) ? 1 : 0;
            case "SQUAD_SIZE" -> ctx.squadSize(who);
            case "IS_SLAVE" -> who instanceof KenshiMobBase m
                    && m.brain().role() == BehaviorRole.SLAVE ? 1 : 0;
            // Both names share the one town test.
            case "IN_A_NON_PLAYER_TOWN", "WITHIN_TOWN_WALLS" -> ctx.inNpcTown() ? 1 : 0;
            case "IN_A_PLAYER_TOWN" -> ctx.inPlayerTown() ? 1 : 0;
            case "IN_MY_TOWN" -> ctx.inOwnTown() ? 1 : 0;
            case "IS_KO" -> ko(who) ? 1 : 0;
            // Both spellings fire when health is under 0.3.
            case "NEARLY_KO", "IS_NEARLY_KO" -> health(who) < 0.3f ? 1 : 0;
            case "IN_COMBAT" -> inCombat(who, now) ? 1 : 0;
            case "IM_UNARMED" -> weaponKind(who).equals("NONE") ? 1 : 0;
            case "IS_A_TRADER" -> who instanceof KenshiMobBase m
                    && m.brain().role() == BehaviorRole.TRADER ? 1 : 0;
            // Returns the raw relation so the tree can set its own threshold; IS_ALLY below fixes
            // it at 50.
            case "RELATIONS", "REPUTATION" -> ctx.relation(who);
            case "IS_ALLY" -> ctx.relation(who) >= 50 ? 1 : 0;
            case "IS_ENEMY" -> ctx.hostile(who) ? 1 : 0;
            case "ALLIES_NEAR" -> ctx.allies(who);
            case "ENEMIES_NEAR" -> ctx.enemies(who);
            case "IS_IMPRISONED", "IS_IN_LOCKED_CAGE", "WEARING_LOCKED_SHACKLES" ->
                who instanceof KenshiMobBase m && m.isImprisoned() ? 1 : 0;
            // Only the current target can be in the speaker's building; asking about anyone else
            // reads 0.
            case "IN_MY_BUILDING" -> ctx.inMyBuilding && who == ctx.target ? 1 : 0;
            case "IS_DEAD" -> !who.m_6084_() ? 1 : 0;

            // Sprinting, or moving faster than a walk.
            case "IS_RUNNING" ->
                who.m_20142_() || who.m_20184_().m_165925_() > 0.04 ? 1 : 0;
            case "TARGET_IN_TALKING_RANGE" ->
                ctx.target != null && me.m_20280_(ctx.target) < 49 ? 1 : 0;
            case "IS_SAME_RACE_AS_ME" ->
                raceGroup(who).equals(raceGroup(me)) && who != me ? 1 : 0;

            // Rumours.
            case "NEWS" -> ctx.rumor != null && ctx.rumor.kind().name().equals(tag) ? 1 : 0;
            case "NEWS_MINE" -> ctx.rumor != null && ctx.rumor.actor() == faction(who) ? 1 : 0;
            case "NEWS_AGAINST_ME" -> ctx.rumor != null && ctx.rumor.victim() == faction(who) ? 1 : 0;
            case "NEWS_FRIENDS" -> ctx.rumor != null && ctx.newsFriendly(who) ? 1 : 0;
            // Needs both a non-empty who on the rumour and PLAYER as its actor.
            case "NEWS_BY_PLAYER" -> ctx.rumor != null && !ctx.rumor.who().isEmpty()
                    && ctx.rumor.actor() == FactionId.PLAYER ? 1 : 0;

            // Matches intent names by string; a null tag reads 0 instead of being compared.
            case "INTENT" -> tag != null && ctx.intents.stream().anyMatch(i -> i.name().equals(tag)) ? 1 : 0;
            // Returns the context's roll unchanged, for the tree to compare with a threshold.
            case "RANDOM" -> ctx.roll();

            // Things we have no notion of yet read as 0.
            default -> 0;
        };
    }

    /** Compares the condition's value with its threshold: 1 is less than,
     *  2 is greater than, anything else is equality within 0.001. */
    public static boolean holds(TalkLibrary.Cond c, TalkContext ctx) {
        // Picks the entity that value will read, using the participant index on the condition.
        LivingEntity who = ctx.participant(c.who());
        // Missing participants 0 and 1 still reach value and read 0, so a test for equality with 0
        // can pass; any other missing participant fails the condition outright.
        if (who == null && c.who() != 0 && c.who() != 1) return false;
        float v = value(c, ctx, who);
        return switch (c.cmp()) {
            case 1  -> v < c.value();
            case 2  -> v > c.value();
            // Example: a value of 0.9995 equals a threshold of 1 here, since the gap is under
            // 0.001.
            default -> Math.abs(v - c.value()) < 1e-3f;
        };
    }

    /**
     * A faction always counts as friendly to itself, whatever areAllied says about the pair.
     */
    static boolean friendly(FactionManager fm, FactionId me, FactionId f) {
        return f == me || fm.areAllied(me, f);
    }

}
