package com.alvidor.law;

import com.alvidor.captivity.Captivity;
import com.alvidor.captivity.SlaveLook;
import com.alvidor.carry.CarrySystem;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.crime.CrimeData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.inventory.Belt;
import com.alvidor.inventory.ProstheticContainer;
import com.alvidor.item.EconomyHelper;
import com.alvidor.item.Weapons;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.race.KenshiRace;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.talk.TalkFacts;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Evaluates statute conditions against a subject. Stateless: everything is
 * derived from the subject's gear, inventory, skills and polity plus the crime data.
 */
public final class LawSubject {
    /**
     * Condition checks only. All state comes from the subject, the level and the crime data.
     */
    private LawSubject() {}

    /** The race family a race condition compares against. */
    public static String raceFamily(@Nullable LivingEntity e) {
        KenshiRace r = KenshiCharacter.raceKindOf(e);
        // Races with no known kind fall into "other", the same family as unlisted races.
        if (r == null) return "other";
        return switch (r) {
            case SKELETON, SKELETON_MK2, SOLDIER, SCREAMER -> "skeleton";
            case HIVE, HIVE_WARRIOR, HIVE_PRINCE, SOUTHERN_HIVE, DEADHIVE -> "hive";
            case SHEK_MALE, SHEK_FEMALE -> "shek";
            case HUMAN, CANNIBAL, CANNIBAL_SKAV -> "human";
            default -> "other";
        };
    }

    /**
     * Whether ANY of the statute's condition groups matches right now — OR over
     * groups, AND inside. {@code deed} is non-null while judging a fresh act: a
     * group only applies then if it is a deed group with a condition for that exact deed.
     */
    public static boolean matches(ServerLevel level, Statute st, LivingEntity who,
                                  @Nullable Deed deed, PolityRef judge) {
        // Without a deed, the judge's own captives are never matched.
        boolean ownCaptive = deed == null && Captivity.heldBy(level, who.m_20148_(), judge);
        for (List<Cond> g : st.groups) {
            // Deed groups are judged only while a deed is given, and standing groups only without
            // one.
            if (Statute.deedGroup(g) != (deed != null)) continue;
            // One check covers every group, so the judge's own captive fails the whole statute at
            // once.
            if (ownCaptive) continue;
            boolean g_deedPart = deed != null;
            // A negated deed condition is true for every other deed. Requiring a condition for
            // this exact deed keeps a group of only "not DID_X" from firing on unrelated acts. An
            // empty group is always skipped here.
            if (g_deedPart && g.stream().noneMatch(c -> c.kind.deed == deed)) continue;
            boolean all = true;
            for (Cond c : g) {
                if (!test(level, c, who, deed, judge)) { all = false; break; }
            }
            // An empty standing group reaching this point leaves all true and matches.
            if (all) return true;
        }
        // A statute with no groups never matches.
        return false;
    }

    /** One condition's truth value, applying the negation. */
    public static boolean test(ServerLevel level, Cond c, LivingEntity who,
                               @Nullable Deed deed, PolityRef judge) {
        boolean v = raw(level, c, who, deed, judge);
        // Exclusive-or: a set not flag inverts the raw value.
        return c.not != v;
    }

    private static boolean raw(ServerLevel level, Cond c, LivingEntity who,
                               @Nullable Deed deed, PolityRef judge) {
        // Without a deed every deed condition is false, so its negated form holds.
        if (c.kind.deed != null) return c.kind.deed == deed;
        return switch (c.kind) {
            case RACE -> raceFamily(who).equals(c.arg);
            case PROSTHETIC -> prosthetic(who);
            // Both skill comparisons are strict. A skill exactly at num fails either way.
            case SKILL_ABOVE -> skill(who, c.arg) > c.num;
            case SKILL_BELOW -> skill(who, c.arg) < c.num;
            case KATS_BELOW -> kats(who) < c.num;
            case KATS_ABOVE -> kats(who) > c.num;
            case POLITY -> polity(level, who, c.arg, judge);
            // Someone who looks like a slave but is already held by the judge is not matched.
            case LOOKS_SLAVE -> SlaveLook.looks(who) && !Captivity.heldBy(level, who.m_20148_(), judge);
            // Wanted in any polity's records, or a mob that still has a crime authority.
            case WANTED -> CrimeData.get(level).isWantedAnywhere(who.m_20148_())
                    || (who instanceof KenshiMobBase m && !m.crimeAuthority().isNone());
            // Worn slots accept the empty id as "anything worn". An empty slot never matches.
            case WORN_HEAD -> item(who.m_6844_(EquipmentSlot.HEAD), c.arg, true);
            case WORN_BODY -> item(who.m_6844_(EquipmentSlot.CHEST), c.arg, true);
            case WORN_LEGS -> item(who.m_6844_(EquipmentSlot.LEGS), c.arg, true);
            case WORN_FEET -> item(who.m_6844_(EquipmentSlot.FEET), c.arg, true);
            case HOLD_WEAPON -> Weapons.isWeapon(who.m_21205_()) || Weapons.isWeapon(who.m_21206_());
            // Held items need a real id. The empty id never matches a hand.
            case HOLD_ITEM -> item(who.m_21205_(), c.arg, false) || item(who.m_21206_(), c.arg, false);
            // A num of 0 or below still requires at least one item.
            case HAS_ITEM -> count(who, c.arg) >= Math.max(1, c.num);
            case FEMALE -> TalkFacts.female(who);
            case NIGHT -> level.m_46462_();
            case OUTSIDE -> level.m_45527_(who.m_20183_());
            case CARRY_BODY -> CarrySystem.carryingAnyone(who);
            default -> false; // the deed kinds are handled above
        };
    }

    private static boolean prosthetic(LivingEntity e) {
        LimbHealthData limbs = BodyRules.limbs(e);
        // Entities without limb data count as having no prosthetics.
        if (limbs == null) return false;
        for (LimbType lt : ProstheticContainer.SLOTS) {
            if (limbs.isProsthetic(lt)) return true;
        }
        return false;
    }

    private static int skill(LivingEntity e, String name) {
        try {
            return EntitySkills.get(e, KenshiSkill.valueOf(name));
        } catch (IllegalArgumentException ex) {
            return 0;
        }
    }

    private static long kats(LivingEntity e) {
        Container inv = Belt.of(e);
        // No belt means no kats, so KATS_BELOW with a positive num holds.
        return inv == null ? 0 : EconomyHelper.katBalance(inv);
    }

    /** "enemy" — any polity hostile to the judging ruler; "player" — any player polity;
     *  otherwise the named polity. */
    private static boolean polity(ServerLevel level, LivingEntity who, String arg, PolityRef judge) {
        PolityRef p = Polity.of(who);
        // The keywords are checked before names, so a polity literally named "enemy" or "player"
        // cannot be matched by name.
        if ("enemy".equals(arg)) return Polity.hostile(level, judge, p);
        if ("player".equals(arg)) return p.isPlayer();
        return Polity.is(level, p, arg);
    }

    /**
     * {@code id} is either an exact item registry id ("alvidor:scrap_leathers")
     * or a tag reference ("#minecraft:swords"). An empty stack never matches; the
     * empty id matches any item only when {@code anyIfEmpty} is set.
     */
    static boolean item(ItemStack st, String id, boolean anyIfEmpty) {
        if (st.m_41619_()) return false;
        if (id.isEmpty()) return anyIfEmpty;
        if (id.startsWith("#")) {
            // A malformed tag reference parses to null and matches nothing.
            ResourceLocation key = ResourceLocation.m_135820_(id.substring(1));
            return key != null && st.m_204117_(TagKey.m_203882_(Registries.f_256913_, key));
        }
        // Compares the full namespaced id, so "scrap_leathers" without "alvidor:" never
        // matches.
        return id.equals(BuiltInRegistries.f_257033_
                .m_7981_(st.m_41720_()).toString());
    }

    /** How many of an item the subject carries — their belt when they own one,
     *  else their equipped gear; the empty id counts nothing. */
    private static int count(LivingEntity who, String id) {
        if (id.isEmpty()) return 0;
        int n = 0;
        Container inv = Belt.of(who);
        // A belt takes precedence. Equipped gear is counted only when there is no belt, never
        // both.
        if (inv != null) {
            for (int i = 0; i < inv.m_6643_(); i++)
                if (item(inv.m_8020_(i), id, false)) n += inv.m_8020_(i).m_41613_();
        } else {
            for (EquipmentSlot s : EquipmentSlot.values())
                if (item(who.m_6844_(s), id, false)) n += who.m_6844_(s).m_41613_();
        }
        return n;
    }
}
