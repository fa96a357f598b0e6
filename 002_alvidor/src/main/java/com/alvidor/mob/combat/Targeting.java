package com.alvidor.mob.combat;

import com.alvidor.animal.AnimalTargets;
import com.alvidor.animal.KenshiBeast;
import com.alvidor.captivity.Captivity;
import com.alvidor.character.PlayerSide;
import com.alvidor.combat.Woundedness;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiTeamRegistry;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.guard.CityAlarm;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.mob.Near;
import com.alvidor.polity.Polity;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.squad.SquadOrder;
import com.alvidor.stealth.Disguise;
import com.alvidor.stealth.StealthHandler;
import com.alvidor.territory.Territories;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Target selection for {@link com.alvidor.entity.KenshiMobBase}: whom to
 * attack, whom to defend an ally against, and how to rank several candidates.
 *
 * <p>The top of the file is the shared judgement used by {@link #acquire}; the
 * rest is the target {@link Source}s and the owner-threat helper.
 */
public final class Targeting {

    // how recently an ally or owner must have been hit (or have hit) to react
    private static final int RECENT_TICKS = 200;
    // squared reach for helping an ally against its attacker
    private static final double HELP_RANGE_SQ = 1600.0;
    // reach for defending an owner
    static final double OWNER_RANGE = 32.0;

    private Targeting() {}

    /**
     * Scores one candidate using how many allies already attack it; lower is
     * better.
     */
    private static double score(LivingEntity e, KenshiMobBase m, Map<LivingEntity, Integer> crowd) {
        return scoreOf(m, e, crowd.getOrDefault(e, 0));
    }

    /**
     * The score of one enemy for one fighter, from its condition, its distance
     * and the number of allies already on it. Lower is better.
     */
    public static double scoreOf(KenshiMobBase m, LivingEntity e, int crowd) {
        // Worked example: condition 0.4 gives 0.6, an m_20270_ result of 30 gives 0.5, and two
        // allies already on it give 6.0, for 7.1. One extra attacker (3.0) outweighs a difference
        // of 180 in the m_20270_ term.
        return Woundedness.condition(e) * 1.5
                + m.m_20270_(e) / 60.0
                + crowd * 3.0;
    }

    /**
     * True when {@code ally} was hurt recently and its attacker is close enough
     * to matter.
     */
    private static boolean helpIsTimely(KenshiMobBase m, LivingEntity ally, LivingEntity attacker) {
        // Both bounds are inclusive. If the ally's f_19797_ minus m_21213_() is 200 it still
        // counts, and 201 does not. 1600 is 40 squared.
        return ally.f_19797_ - ally.m_21213_() <= RECENT_TICKS
                && m.m_20280_(attacker) <= HELP_RANGE_SQ;
    }

    /**
     * Targets whoever last hurt {@code ally}, if that attacker is a valid,
     * timely foe. Returns whether a target was set.
     */
    private static boolean helpAgainst(KenshiMobBase m, LivingEntity ally) {
        // With no recorded attacker there is nothing to help against, so this returns false.
        LivingEntity attacker = ally.m_21188_();
        // a live, reachable, hostile attacker that this mob may target
        if (attacker != null && attacker.m_6084_() && m.m_6779_(attacker) && helpIsTimely(m, ally, attacker)
                && !m.isFriendly(attacker) && !m.isSquadMate(attacker)
                && !(attacker instanceof CombatMobEntity c && c.isKnockedOut())
                && m.acceptsTarget(attacker)) {
            m.m_6710_(attacker);
            return true;
        }
        return false;
    }

    /**
     * The acquisition cascade: owned mobs first obey orders and defend their
     * squadmates; an ATTACK-ALL squad then sweeps for the nearest valid target;
     * team mobs help their allies and then pick the best-scored enemy; anything
     * else goes through {@link #acquireTeamless}.
     */
    public static void acquire(KenshiMobBase m) {
        // While the mob's f_19797_ is below aiFrozenUntil, no source in this cascade may pick a
        // target.
        if (m.f_19797_ < m.aiFrozenUntil) return;
        // mobs that need an owner never pick foes without one
        if (m.requiresOwnerToTarget() && m.getOwnerUUID().isEmpty()) return;
        // For owned mobs the fight-order check comes first, so it also blocks squadmate defence.
        // Defence still runs when proactive targeting is off.
        if (m.getOwnerUUID().isPresent()) {
            if (!m.ordersAllowFighting()) return;
            if (defendSquadmate(m)) return;
            if (!m.isProactiveTargetingEnabled()) return;
        }

        SquadOrder.AttackMode squadMode = m.getSquadAttackMode();
        // This branch skips ally help and scoring and simply takes the nearest foe. With no owner,
        // ownerUID is null and no owner-side filter applies.
        if (squadMode == SquadOrder.AttackMode.ALL) {
            // ATTACK ALL strikes whatever is near and not on the owner's side,
            // without going through the team path below.
            UUID ownerUID = m.getOwnerUUID().orElse(null);
            AABB box = m.m_20191_().m_82377_(30.0, 8.0, 30.0);
            List<LivingEntity> foes = m.m_9236_().m_6443_(LivingEntity.class, box, e ->
                    e.m_6084_() && e != m
                            && m.m_6779_(e)
                            && !m.isSquadMate(e)                        // never your own men
                            && !(e instanceof CombatMobEntity cme && cme.isKnockedOut())
                            && (ownerUID == null || !ownerUID.equals(PlayerSide.of(e)))  // never the owner's side
                            && m.m_21574_().m_148306_(e)
                            && m.acceptsTarget(e));
            if (!foes.isEmpty()) {
                // nearest target
                m.m_6710_(foes.stream().min(Comparator.comparingDouble(m::m_20270_)).orElse(null));
            }
            return;
        }

        int myTeam = m.getTeamId();
        // Team 0 means no team. Only such mobs reach acquireTeamless.
        if (myTeam != 0) {
            KenshiTeamRegistry reg = KenshiTeamRegistry.get(m.m_9236_());
            // first help any ally that is being attacked
            List<Mob> allies = reg.allies(myTeam, m);
            // Helping comes before scoring. The first ally whose attacker passes helpAgainst wins,
            // so the registry's list order decides.
            for (Mob ally : allies) {
                if (helpAgainst(m, ally)) return;
            }
            // otherwise pick the best-scored enemy in range
            List<Mob> enemies = reg.enemies(myTeam, m.m_20182_(), 60.0);
            if (!enemies.isEmpty()) {
                // how many allies already attack each target
                Map<LivingEntity, Integer> attackerCount = new HashMap<>();
                // Every ally's current target is counted, including targets outside the enemy
                // list.
                for (Mob ally : allies) {
                    LivingEntity t = ally.m_5448_();
                    if (t != null) attackerCount.merge(t, 1, Integer::sum);
                }
                LivingEntity pick = enemies.stream()
                        .filter(e -> !m.isSquadMate(e)
                                && !(e instanceof CombatMobEntity c && c.isKnockedOut())
                                && m.m_21574_().m_148306_(e)
                                && m.acceptsTarget(e))
                        .min(Comparator.comparingDouble(e -> score(e, m, attackerCount)))
                        .orElse(null);
                // If the filter drops every enemy, null is passed here. The team path then returns
                // without trying acquireTeamless.
                m.m_6710_(pick);
            }
            return;
        }

        // acquireTeamless returns at once for unowned mobs, so an unowned mob with no team picks
        // nothing here.
        acquireTeamless(m);
    }

    /**
     * Targets the attacker of a squadmate in the mob's player squad, if the
     * owner has DEFEND_SQUADMATE enabled. Returns whether a target was set.
     */
    private static boolean defendSquadmate(KenshiMobBase m) {
        if (!(m.m_9236_() instanceof ServerLevel sl)) return false;
        Squad sq = m.playerSquad();
        if (sq == null) return false;
        if (!m.ownerAiEnabled(SquadAiConfig.Toggle.DEFEND_SQUADMATE)) return false;
        for (UUID mid : sq.getMembers()) {
            // The mob skips itself. Members not found in this level, or not KenshiMobBase, are
            // skipped in the loop below.
            if (mid.equals(m.m_20148_())) continue;
            if (!(sl.m_8791_(mid) instanceof KenshiMobBase ally)) continue;
            if (helpAgainst(m, ally)) return true;
        }
        return false;
    }

    /**
     * Acquisition for owned mobs without a team: picks the best-scored nearby
     * entity that the disposition rules say to attack, weighting by how many
     * squadmates already attack it.
     */
    private static void acquireTeamless(KenshiMobBase m) {
        if (m.getOwnerUUID().isEmpty()) return;
        if (!(m.m_9236_() instanceof ServerLevel sl)) return;
        if (!DispositionResolver.mayInitiateFightHere(m)) return;
        // 900 is 30 squared, the same radius as the scan below.
        double rangeSq = 900.0;
        List<LivingEntity> cand = new ArrayList<>();
        Near.each(m, 30.0, e -> {
            if (e.m_6084_() && m.m_20280_(e) <= rangeSq
                    && DispositionResolver.shouldAttack(m, e)
                    && !m.isSquadMate(e) && !e.isKnockedOut()
                    && m.m_21574_().m_148306_(e) && m.acceptsTarget(e)) cand.add(e);
            return true;   // keep scanning
        });
        if (cand.isEmpty()) return;
        // how many squadmates already attack each target (see score)
        Map<LivingEntity, Integer> squadCount = new HashMap<>();
        Squad sq = m.playerSquad();
        if (sq != null) {
            for (UUID mid : sq.getMembers()) {
                if (mid.equals(m.m_20148_())) continue;
                if (!(sl.m_8791_(mid) instanceof KenshiMobBase ally)) continue;
                LivingEntity t = ally.m_5448_();
                if (t != null) squadCount.merge(t, 1, Integer::sum);
            }
        }
        m.m_6710_(cand.stream().min(Comparator.comparingDouble(e -> score(e, m, squadCount))).orElse(null));
    }

    // ---- target sources ----

    /**
     * One way of picking up a target: {@code ready} is checked on the mob before
     * any candidate is looked at, {@code candidate} decides whether one entity
     * is a target.
     */
    public record Source(String name, int rank, boolean players, boolean mustSee,
                         Predicate<KenshiMobBase> ready, Predicate<LivingEntity> candidate) {}

    /**
     * Members of factions hostile to the mob's own, plus beasts that threaten
     * people.
     */
    public static Source faction(KenshiMobBase mob) {
        // The candidate test casts the level to ServerLevel and is only safe after ready has
        // passed.
        return new Source("фракция", 2, false, true, m -> mob.fightsFactionWars() && !mob.m_9236_().m_5776_(), e -> {
            if (e instanceof KenshiBeast b) return AnimalTargets.threatensPeople(b);
            // Any living entity that is neither a beast nor a CombatMobEntity is accepted with no
            // faction check.
            if (!(e instanceof CombatMobEntity cme)) return true;
            // The captive check comes before the faction rules, so even attack-everything factions
            // spare the mob's own polity's captives.
            if (heldByMine(mob, e)) return false;
            FactionId my = mob.getFactionId();
            FactionId their = cme.getFactionId();
            // These flags are checked before NONE, same-faction and location checks. An
            // attack-everything side therefore fights even NONE, and skips mayInitiateFightHere.
            if (my.attacksEverything() || their.attacksEverything()) return true;
            if (my.attacksAllButOwn() || their.attacksAllButOwn()) return my != their;
            if (my == FactionId.NONE || their == FactionId.NONE || my == their) return false;
            if (!DispositionResolver.mayInitiateFightHere(mob)) return false;
            FactionManager fm = FactionManager.get((ServerLevel) mob.m_9236_());
            // a player-owned mob is judged by its owner's standing with the faction
            if (e instanceof KenshiMobBase t && t.getOwnerUUID().isPresent()) {
                return fm.hostileToPlayer(t.getOwnerUUID().get(), my);
            }
            return fm.areHostile(my, their);
        });
    }

    // captives held by the mob's own polity are not attacked
    private static boolean heldByMine(KenshiMobBase mob, LivingEntity e) {
        return mob.m_9236_() instanceof ServerLevel sl && Captivity.heldBy(sl, e.m_20148_(), Polity.of(mob));
    }

    /**
     * Players that the mob's faction is hostile to or that it raids, unless they
     * sneak unseen or pass in disguise. Only for unowned mobs.
     */
    public static Source huntPlayers(KenshiMobBase mob) {
        return new Source("игроки", 3, true, true,
                m -> mob.fightsFactionWars() && mob.getOwnerUUID().isEmpty() && !mob.m_9236_().m_5776_(), p -> {
            if (p.m_5833_() || (p instanceof Player pl && pl.m_7500_())) return false;
            if (heldByMine(mob, p)) return false;
            // a sneaking target is ignored unless it is a player seen while sneaking
            if (p.m_6144_() && !(p instanceof ServerPlayer sp && StealthHandler.isSeenWhileSneaking(mob, sp))) return false;
            // The raid check comes before the hostility and disguise checks, so a raid target is
            // hunted even when a disguise would pass.
            if (p instanceof Player raidPlayer && DispositionResolver.raidTarget(mob, raidPlayer)) return true;
            if (FactionManager.get((ServerLevel) mob.m_9236_()).hostileToPlayer(p.m_20148_(), mob.getFactionId())) {
                // Hostile non-players always count. Players count only if their disguise fails.
                return !(p instanceof Player pl) || !Disguise.passes(mob, pl);
            }
            return false;
        });
    }

    /** The suspect of the city alarm the mob is tied to. */
    public static Source cityAlarm(KenshiMobBase mob, boolean players) {
        // suspectOf is read again in the candidate test. A sneaking entity that is not a
        // ServerPlayer passes here, unlike in huntPlayers.
        return new Source("тревога", 2, players, true, m -> !mob.m_9236_().m_5776_() && CityAlarm.suspectOf(mob) != null,
                e -> e.m_20148_().equals(CityAlarm.suspectOf(mob))
                        // own captives only count when they are caught runaways
                        && (!heldByMine(mob, e) || Captivity.caughtRunaway((ServerLevel) mob.m_9236_(), e.m_20148_()))
                        // a sneaking player must have been seen
                        && (!e.m_6144_() || !(e instanceof ServerPlayer sp) || StealthHandler.isSeenWhileSneaking(mob, sp)));
    }

    /** Any combat mob that is neither friendly nor neutral towards the mob. */
    public static Source fighters(KenshiMobBase mob) {
        return new Source("бойцы", 3, false, true,
                m -> mob.isProactiveTargetingEnabled(),
                e -> e instanceof CombatMobEntity && !mob.isFriendly(e) && !mob.isNeutralNpcTowards(e));
    }

    /** Non-combat-mob entities and beasts, gated by the given {@code ready}. */
    public static Source monsters(Predicate<KenshiMobBase> ready) {
        return new Source("монстры", 4, false, true, ready,
                e -> !(e instanceof CombatMobEntity) || e instanceof KenshiBeast);
    }

    /**
     * Unowned raiders inside the owner's territory, for guards of a city squad.
     */
    public static Source garrisonRaiders(KenshiMobBase mob) {
        // isGarrisonGuard is checked first, so inOwnerTerritory's ServerLevel cast is only reached
        // after that check.
        return new Source("гарнизон", 2, false, true, m -> isGarrisonGuard(mob),
                e -> e instanceof KenshiMobBase k
                        && k.getOwnerUUID().isEmpty()
                        && k.getFactionId().isRaider()
                        && inOwnerTerritory(mob, e));
    }

    private static boolean isGarrisonGuard(KenshiMobBase mob) {
        if (mob.m_9236_().m_5776_()) return false;
        Optional<UUID> owner = mob.getOwnerUUID();
        Optional<UUID> sqId = mob.getSquadId();
        if (owner.isEmpty() || sqId.isEmpty()) return false;
        // The squad is looked up under the owner's UUID, so both the owner and the squad id must
        // be present.
        Squad s = PlayerSquadData.get((ServerLevel) mob.m_9236_()).findSquad(owner.get(), sqId.get());
        return s != null && s.getCategory() == Squad.Category.CITY && s.getCityRole() == Squad.CityRole.GUARD;
    }

    private static boolean inOwnerTerritory(KenshiMobBase mob, Entity e) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        return owner != null
                && owner.equals(Territories.beaconOwnerAt((ServerLevel) mob.m_9236_(),
                        e.m_146903_(), e.m_146907_()));
    }

    /**
     * Whoever recently hurt the mob's owner, or was recently hurt by the owner,
     * when the mob may fight for the owner; else null.
     */
    @Nullable
    static LivingEntity ownerThreat(KenshiMobBase mob) {
        // The owner must be a ServerPlayer in this level, within 32 of the mob (1024 squared), and
        // pass the m_7500_ and m_5833_ checks.
        if (mob.isDown() || mob.isImprisoned() || mob.getOwnerUUID().isEmpty()
                || !(mob.m_9236_() instanceof ServerLevel sl)) return null;
        if (!(sl.m_46003_(mob.getOwnerUUID().get()) instanceof ServerPlayer owner)
                || owner.m_7500_() || owner.m_5833_()
                || mob.m_20280_(owner) > OWNER_RANGE * OWNER_RANGE) return null;
        if (!mob.ordersAllowFighting()) return null;
        if (mob.staysOutOfFights()) return null;
        LivingEntity attacker = owner.m_21188_();
        // The owner's attacker is preferred over the owner's victim. Only this branch needs
        // RETALIATE_FOR_PLAYER.
        if (owner.f_19797_ - owner.m_21213_() <= RECENT_TICKS && ownerFoe(mob, attacker)
                && mob.ownerAiEnabled(SquadAiConfig.Toggle.RETALIATE_FOR_PLAYER)) {
            return attacker;
        }
        LivingEntity victim = owner.m_21214_();   // who the owner last hurt
        // Uses the same 200-tick window as the attacker branch, measured from m_21215_().
        return (owner.f_19797_ - owner.m_21215_() <= RECENT_TICKS && ownerFoe(mob, victim)) ? victim : null;
    }

    private static boolean ownerFoe(KenshiMobBase mob, @Nullable LivingEntity t) {
        // Players are never returned, and each foe must also be within 32 of the mob.
        return t != null && t.m_6084_() && t != mob && !(t instanceof Player)
                && mob.m_20280_(t) <= OWNER_RANGE * OWNER_RANGE
                && !PlayerSide.same(mob, t);   // never strike the owner's own side
    }
}
