package com.alvidor.entity.npc.recruit;

import com.alvidor.command.KenshiCommand;
import com.alvidor.dialog.DialogBook;
import com.alvidor.dialog.DialogTree;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionCrossbows;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.squad.SquadLimits;

import java.util.Random;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class Recruits {
    /** Base hire price — see {@link #priceOf}. */
    private static final int BASE_PRICE = 30;
    /**
     * This is the id that priceFor checks against for a free hire.
     */
    public static final String FREED_SLAVE = "freed_slave";

    private Recruits() {}

    public static boolean isFreeRecruit(KenshiMobBase mob) {
        return mob.clientRole() == BehaviorRole.RECRUIT && mob.getOwnerUUID().isEmpty();
    }

    /**
     * Stat-based hire price: the base plus twice the average of toughness,
     * melee attack, melee defence and strength.
     */
    public static int priceOf(KenshiMobBase mob) {
        com.alvidor.race.RaceProfile p = mob.raceProfile();
        int stat = (p.toughness() + p.meleeAttack()
                + p.meleeDefence() + p.strength()) / 4;
        return BASE_PRICE + stat * 2;
    }

    /**
     * Server-side hire price: uniques ({@link UniqueRecruitSpec}) carry a
     * fixed base price; everyone else follows the stat formula. The result
     * is scaled by how many units the buyer already owns.
     */
    public static int priceFor(KenshiMobBase mob, int owned) {
        int base = priceOf(mob);
        String uid = mob.getUniqueRecruitId();
        // The freed slave joins for free.
        if (FREED_SLAVE.equals(uid)) return 0;
        if (!uid.isEmpty()) {
            com.alvidor.entity.npc.recruit.UniqueRecruitSpec spec =
                com.alvidor.entity.npc.recruit.UniqueRecruits.byId(uid);
            // When no spec matches the id, the stat price is kept.
            if (spec != null) base = spec.priceKats();
        }
        // A zero or negative base returns 0 without ownership scaling.
        if (base <= 0) return 0;
        return SquadLimits.hirePrice(base, owned);
    }

    /**
     * Unowned uniques can always be hired; other mobs only as free
     * recruits that are not leaders.
     */
    public static boolean canHire(KenshiMobBase mob) {
        // Any owner blocks hiring, uniques included.
        if (mob.getOwnerUUID().isPresent()) return false;
        if (!mob.getUniqueRecruitId().isEmpty()) return true;
        return isFreeRecruit(mob) && !isLeader(mob);
    }

    /**
     * Captivity pace: {@code 0.7 + 0.009 * skill}, where skill is the
     * captive's average of melee attack, melee defence and toughness
     * (clamped to 0..100). Inside a territory the pace is scaled by the
     * square root of the owning polity's hire multiplier. Capped at 6.
     */
    public static float captivityPace(net.minecraft.server.level.ServerLevel level,
                                      KenshiMobBase captive, net.minecraft.core.BlockPos cage) {
        int skill = (captive.getSkillLevel(com.alvidor.skills.KenshiSkill.MELEE_ATTACK)
                + captive.getSkillLevel(com.alvidor.skills.KenshiSkill.MELEE_DEFENCE)
                + captive.getSkillLevel(com.alvidor.skills.KenshiSkill.TOUGHNESS)) / 3;
        // The skill average truncates, then is clamped. Skill 50 gives 0.7 + 0.45 = 1.15; skill
        // 100 or more gives 1.6.
        float pace = 0.7f + 0.009f * Math.max(0, Math.min(100, skill));
        // The whole polity of the territory owner counts: leader plus members.
        java.util.UUID owner =
                com.alvidor.territory.Territories.beaconOwnerAt(level,
                        cage.m_123341_(), cage.m_123343_());
        if (owner != null) {
            com.alvidor.factions.PlayerFactionData pf =
                    com.alvidor.factions.PlayerFactionData.get(level);
            java.util.UUID leader = pf.leaderOf(owner);
            com.alvidor.squad.PlayerSquadData squads =
                    com.alvidor.squad.PlayerSquadData.get(level.m_7654_());
            // The leader's own units are counted first, then each member's units are added.
            int army = com.alvidor.squad.SquadLimits.owned(squads.getSquads(leader));
            for (java.util.UUID m : pf.membersOf(leader)) {
                army += com.alvidor.squad.SquadLimits.owned(
                        squads.getSquads(m));
            }
            // The square root damps the multiplier: a hireMult of 4 doubles the pace.
            pace *= (float) Math.sqrt(com.alvidor.squad.SquadLimits.hireMult(army));
        }
        return Math.min(6.0f, pace);
    }

    /** Leaders by tier, named leaders, and mobs tagged as kirigiri. */
    public static boolean isLeader(KenshiMobBase mob) {
        // Any tier of 0 or above counts as a leader.
        return mob.clientLeaderTier() >= 0
                || com.alvidor.entity.npc.patrol.LeaderDefense.isNamedLeader(mob)
                || mob.m_19880_().contains("alvidor.kirigiri");
    }

    // ── generic dialog flavour ──────────────────────────────────────────

    /**
     * Which race band a recruit's generic dialog belongs to, or
     * {@code null} for races without a band of their own.
     */
    @javax.annotation.Nullable
    public static String flavour(KenshiMobBase mob) {
        return switch (com.alvidor.character.KenshiCharacter.raceKindOf(mob)) {
            case SHEK_MALE, SHEK_FEMALE -> "shek";
            case HIVE, HIVE_WARRIOR, HIVE_PRINCE, SOUTHERN_HIVE -> "hive";
            case SKELETON, SCREAMER -> "sk";
            case SKELETON_MK2, SOLDIER -> "smk";
            case HUMAN -> "human";
            default -> null;
        };
    }

    /** Generic recruit dialog, flavoured by race ({@code null} = plain
     *  recruit node). */
    public static DialogTree freeDialog(KenshiMobBase mob) {
        String f = flavour(mob);
        // A shek recruit gets node "recruit.shek"; an unbanded race falls back to "recruit".
        return DialogBook.of("recruit", f == null ? "recruit" : "recruit." + f);
    }

    /** Puts the recruit mark on the mob. */
    public static void markRecruitVisually(KenshiMobBase mob) {
        mob.setMark(com.alvidor.entity.Mark.RECRUIT);
    }

    public static void unmarkRecruitVisually(KenshiMobBase mob) {
        // Only the recruit mark is cleared; any other mark stays.
        if (mob.mark() == com.alvidor.entity.Mark.RECRUIT) {
            mob.setMark(com.alvidor.entity.Mark.NONE);
        }
    }

    /**
     * Turn `mob` into a factionless free recruit with re-rolled skills,
     * a weapon and a light partial outfit.
     */
    public static void makeRecruit(KenshiMobBase mob, java.util.Random rng) {
        mob.setFactionId(FactionId.NONE);
        mob.m_20340_(true);
        markRecruitVisually(mob);
        // Every skill is rolled in 4..11.
        for (KenshiSkill sk : KenshiSkill.values()) {
            // nextInt(8) yields 0..7, so levels land in 4..11.
            mob.setSkillLevel(sk, 4 + rng.nextInt(8));
        }
        // A crossbow one time in four, otherwise a random melee weapon.
        {
            boolean crossbow = rng.nextFloat() < 0.25f;
            equip(mob, EquipmentSlot.MAINHAND,
                    crossbow
                            ? FactionCrossbows.stack(FactionId.NONE, rng)
                            : KenshiCommand.randomMeleeWeapon(
                                    new java.util.Random(rng.nextLong())));
            com.alvidor.factions.FactionOutfit.dressPartly(mob, FactionId.NONE,
                    com.alvidor.factions.FactionOutfit.Tier.LIGHT, 0.5f,
                    new Random(rng.nextLong()));
        }
        // The role is set after gear and skills.
        mob.setRole(BehaviorRole.RECRUIT);
    }

    private static void equip(KenshiMobBase mob, EquipmentSlot slot, ItemStack stack) {
        mob.equipIfAllowed(slot, stack);
    }

    /**
     * Duplicates weight the draw: "human" comes up 3 times in 11.
     */
    private static final String[] POOL = {
            "human", "human", "human",
            "shek_male", "shek_female",
            "hive", "hive_warrior", "hive_prince",
            "sk", "smk", "soldier"
    };

    public static String randomSpec(java.util.Random rng) {
        return POOL[rng.nextInt(POOL.length)];
    }
}
