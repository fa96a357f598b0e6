/*
 * Fills a mob's goal and target selectors with shared behaviour sets, so each kind of mob (trader,
 * feral, recruit, NPC soldier, citizen) is built from one of these methods instead of its own
 * list. Each method adds new goal instances with a priority number to the selector passed in, and
 * npcSoldier composes the swarm, citizen, citizenTarget and factionTargeting helpers. The class
 * keeps no state; target predicates look up faction reputation, city tolerance, squads and
 * territory from the mob's level, cast to ServerLevel, each time they are evaluated.
 */
package com.alvidor.entity;

import com.alvidor.entity.ai.AmbientFlavorGoal;
import com.alvidor.entity.ai.ArcherGuardGoal;
import com.alvidor.entity.ai.BreedAnimalsGoal;
import com.alvidor.entity.ai.CarryLockGoal;
import com.alvidor.entity.ai.CitizenChatterGoal;
import com.alvidor.entity.ai.CitizenRepairGoal;
import com.alvidor.entity.ai.CitizenTidyGoal;
import com.alvidor.entity.ai.CitizenWarnGoal;
import com.alvidor.entity.ai.CityGarrisonGoal;
import com.alvidor.entity.ai.DialogFreezeGoal;
import com.alvidor.entity.ai.EatGoal;
import com.alvidor.entity.ai.FarmWorkGoal;
import com.alvidor.entity.ai.FirstAidGoal;
import com.alvidor.entity.ai.FurnaceWorkGoal;
import com.alvidor.entity.ai.GarrisonRepairGoal;
import com.alvidor.entity.ai.GearUpgradeGoal;
import com.alvidor.entity.ai.GroupCohesionGoal;
import com.alvidor.entity.ai.HaulWorkGoal;
import com.alvidor.entity.ai.HoldLineGoal;
import com.alvidor.entity.ai.HunterGoal;
import com.alvidor.entity.ai.IdleSceneGoal;
import com.alvidor.entity.ai.ItemPickupGoal;
import com.alvidor.entity.ai.KenshiCrossbowGoal;
import com.alvidor.entity.ai.KenshiHurtByTargetGoal;
import com.alvidor.entity.ai.KenshiMeleeGoal;
import com.alvidor.entity.ai.KenshiShieldGoal;
import com.alvidor.entity.ai.KenshiSwimGoal;
import com.alvidor.entity.ai.KenshiTargetGoal;
import com.alvidor.entity.ai.KnockedOutGoal;
import com.alvidor.entity.ai.LowHpRetreatGoal;
import com.alvidor.entity.ai.MachineWorkGoal;
import com.alvidor.entity.ai.NightSleepGoal;
import com.alvidor.entity.ai.RescueToBedGoal;
import com.alvidor.entity.ai.RobKoPlayerGoal;
import com.alvidor.entity.ai.RockThrowGoal;
import com.alvidor.entity.ai.SelfMedRestGoal;
import com.alvidor.entity.ai.SiegeCrewGoal;
import com.alvidor.entity.ai.SiegeMedicGoal;
import com.alvidor.entity.ai.SortWorkGoal;
import com.alvidor.entity.ai.SquadAgentGoal;
import com.alvidor.entity.ai.SquadFollowGoal;
import com.alvidor.entity.ai.SquadHealOwnerGoal;
import com.alvidor.entity.ai.SquadHurtByTargetGoal;
import com.alvidor.entity.ai.SquadPostCombatGoal;
import com.alvidor.entity.ai.WorkTidyGoal;
import com.alvidor.entity.ai.WorkbenchWorkGoal;
import com.alvidor.entity.ai.WorkerLookAtPlayerGoal;
import com.alvidor.entity.ai.goal.AlertResponseGoal;
import com.alvidor.entity.ai.goal.SurvivalRetreatGoal;
import com.alvidor.entity.ai.goal.crazy.BlockThrowGoal;
import com.alvidor.entity.ai.goal.crazy.CriticalArmThrowGoal;
import com.alvidor.entity.ai.goal.crazy.FinisherGoal;
import com.alvidor.entity.ai.goal.crazy.SelfHeadThrowGoal;
import com.alvidor.entity.ai.goal.crazy.ThrowAllyGoal;
import com.alvidor.entity.ai.sapper.SapperGoal;
import com.alvidor.stealth.StealthHandler;

import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/**
 * Shared goal-selector packages for {@link KenshiMobBase}: a mob composes a package instead of
 * defining the same goals again.
 */
final class KenshiGoalPackages {

    /**
     * Only static helpers live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private KenshiGoalPackages() {}

    /**
     * The citizen civil-activity set: siege medic, self-medication rest, siege crew, repair,
     * warn, chatter, tidy, ambient flavour, idle scenes.
     */
    static void citizen(KenshiMobBase mob, GoalSelector goals, int warnPriority, int chatterPriority,
                        int repairPriority) {
        // Siege medic and self-medication rest both take priority 0 regardless of the caller's
        // numbers; only repair, warn, chatter and the chatter-relative goals move.
        goals.m_25352_(0, new SiegeMedicGoal(mob));
        goals.m_25352_(0, new SelfMedRestGoal(mob));
        goals.m_25352_(1, new SiegeCrewGoal(mob));
        // Caller-chosen numbers: npcSoldier passes warn 5, chatter 6, repair 4, giving repair 4,
        // warn 5, chatter 6, tidy 7 and ambient flavour plus idle scene 8.
        goals.m_25352_(repairPriority, new CitizenRepairGoal<>(mob));
        goals.m_25352_(warnPriority, new CitizenWarnGoal<>(mob));
        goals.m_25352_(chatterPriority, new CitizenChatterGoal<>(mob));
        // Tidy, ambient flavour and idle scenes are placed relative to chatterPriority, so moving
        // chatter shifts all three with it.
        goals.m_25352_(chatterPriority + 1, new CitizenTidyGoal(mob));
        goals.m_25352_(chatterPriority + 2, new AmbientFlavorGoal(mob));
        goals.m_25352_(chatterPriority + 2, new IdleSceneGoal(mob));
    }

    /** Trader goals: knockout, swimming, dialogue freeze, shield, melee and looking around. */
    static void trader(KenshiMobBase mob, GoalSelector goals) {
        // Traders get no target goals here, so this package leaves the target selector untouched.
        goals.m_25352_(0, new KnockedOutGoal<>(mob));
        goals.m_25352_(1, new KenshiSwimGoal(mob));
        goals.m_25352_(1, new DialogFreezeGoal(mob));
        goals.m_25352_(2, new KenshiShieldGoal<>(mob));
        goals.m_25352_(3, new KenshiMeleeGoal<>(mob));
        // Traders look at players up to 12 blocks away, wider than the 8 used for ferals and NPC
        // soldiers.
        goals.m_25352_(6, new LookAtPlayerGoal(mob, Player.class, 12f));
        goals.m_25352_(7, new RandomLookAroundGoal(mob));
    }

    /** Feral goals and targeting: attackers, hostile factions and players of low reputation,
     * plus the swarm hunter. */
    static void feral(KenshiMobBase mob, GoalSelector goals, GoalSelector targets, int surroundPriority) {
        goals.m_25352_(0, new KnockedOutGoal<>(mob));
        goals.m_25352_(1, new KenshiSwimGoal(mob));
        // Melee is added before the sapper goal but at priority 3 against the sapper's 2; the
        // numbers passed, not the call order, set the two apart.
        goals.m_25352_(3, new KenshiMeleeGoal<>(mob));
        goals.m_25352_(2, new SapperGoal(mob));
        // The swarm hunter goes at whatever priority the caller passes, so different feral types
        // can rank it differently against melee at 3.
        swarm(mob, goals, surroundPriority);
        goals.m_25352_(6, wanderGoal(mob));
        goals.m_25352_(7, new LookAtPlayerGoal(mob, Player.class, 8f));
        goals.m_25352_(8, new RandomLookAroundGoal(mob));

        // Target chain: retaliation at 1, faction and monster targets at 2, low-reputation players
        // at 3.
        targets.m_25352_(1, new KenshiHurtByTargetGoal(mob));
        factionTargeting(mob, targets, 2);
        // The first lambda enables the goal only while the mob fights faction wars and its level
        // check passes; the second filters each candidate player.
        targets.m_25352_(3, new KenshiTargetGoal<>(mob, Player.class, 10, true, false,
                m -> mob.fightsFactionWars() && !mob.m_9236_().m_5776_(), p -> {
            if (p.m_5833_() || (p instanceof Player pl && pl.m_7500_())) return false;
            // A player who passes the sneak check is dropped unless they are a ServerPlayer that
            // StealthHandler reports as seen while sneaking.
            if (p.m_6144_() && !(p instanceof net.minecraft.server.level.ServerPlayer sp
                    && StealthHandler.isSeenWhileSneaking(mob, sp))) return false;
            // A player is targeted only when their reputation with this faction is below
            // the threshold (higher for raiders).
            com.alvidor.factions.FactionId myFac = mob.getFactionId();
            // A mob without a faction has no reputation to compare, so it never targets players
            // here.
            if (myFac == com.alvidor.factions.FactionId.NONE) return false;
            int rep = com.alvidor.factions.FactionManager.get(
                    (net.minecraft.server.level.ServerLevel) mob.m_9236_())
                    .getPlayerReputation(p.m_20148_(), myFac);
            // Example: a raider faction targets a player at reputation 10 because 10 < 20; a
            // non-raider ignores a player at -20 and targets one at -31, since the cutoff is -30.
            return rep < (myFac.isRaider() ? 20 : -30);
        }));
    }

    /** Adds the swarm hunter goal at the given priority. */
    static void swarm(KenshiMobBase mob, GoalSelector goals, int surroundPriority) {
        // A thin wrapper so feral and npcSoldier add the hunter the same way at their own
        // priority.
        goals.m_25352_(surroundPriority, new HunterGoal<>(mob));
    }

    /** While the mob is a citizen, targets players whose tolerance in its home city is below 5. */
    static void citizenTarget(KenshiMobBase mob, GoalSelector targets) {
        // Added at target priority 0, so in npcSoldier this city check ranks ahead of retaliation
        // at 1.
        targets.m_25352_(0, new KenshiTargetGoal<>(mob, Player.class, 10, false, false,
                m -> mob.isCitizen() && !mob.m_9236_().m_5776_(), player -> {
            if (player.m_5833_() || (player instanceof Player pl && pl.m_7500_())) return false;
            com.alvidor.city.CityData cityData = com.alvidor.city.CityData.get(
                    (net.minecraft.server.level.ServerLevel) mob.m_9236_());
            // Tolerance is looked up by the mob's city origin and the player's UUID; 4 is
            // targeted, 5 and above are not.
            return cityData.getTolerance(mob.getCityOriginLong(), player.m_20148_()) < 5;
        }));
    }

    /** Shared soldier shape (recruits): medical, squad behaviour, townwork, city guard, proactive
     * targeting rules. Callers pass {@code canOpenDoors=false} to leave out door opening. */
    static void recruitSoldier(KenshiMobBase mob, GoalSelector goals, GoalSelector targets, boolean canOpenDoors) {
        goals.m_25352_(0, new KnockedOutGoal<>(mob));
        goals.m_25352_(1, new CarryLockGoal(mob));
        goals.m_25352_(1, new DialogFreezeGoal(mob));
        goals.m_25352_(1, new KenshiSwimGoal(mob));
        // Door opening is the only goal that depends on canOpenDoors; everything else is added for
        // every recruit.
        if (canOpenDoors) goals.m_25352_(1, new OpenDoorGoal(mob, true));
        goals.m_25352_(2, new LowHpRetreatGoal<>(mob));
        goals.m_25352_(2, new SurvivalRetreatGoal(mob));
        // Priorities are not added in call order: first aid, squad healing, post-combat and siege
        // crew go back to 1 after the retreat goals at 2.
        goals.m_25352_(1, new FirstAidGoal(mob));
        goals.m_25352_(1, new SquadHealOwnerGoal(mob));
        goals.m_25352_(1, new SquadPostCombatGoal(mob));
        goals.m_25352_(1, new SiegeCrewGoal(mob));
        goals.m_25352_(2, new HoldLineGoal(mob));
        goals.m_25352_(2, new SquadFollowGoal(mob));
        goals.m_25352_(2, new SquadAgentGoal(mob));
        goals.m_25352_(2, new KenshiShieldGoal<>(mob));
        goals.m_25352_(3, new KenshiMeleeGoal<>(mob));
        goals.m_25352_(3, new KenshiCrossbowGoal<>(mob));
        // Eating sits at priority 1, numerically ahead of combat at 3 and town work at 4.
        goals.m_25352_(1, new EatGoal(mob));
        goals.m_25352_(3, new NightSleepGoal(mob));
        // The town-work goals all share priority 4, so none outranks another by number.
        goals.m_25352_(4, new GarrisonRepairGoal(mob));
        goals.m_25352_(4, new MachineWorkGoal(mob));
        goals.m_25352_(4, new FarmWorkGoal(mob));
        goals.m_25352_(4, new FurnaceWorkGoal(mob));
        goals.m_25352_(4, new WorkbenchWorkGoal(mob));
        goals.m_25352_(4, new WorkTidyGoal(mob));
        goals.m_25352_(4, new SortWorkGoal(mob));
        goals.m_25352_(4, new BreedAnimalsGoal(mob));
        goals.m_25352_(4, new HaulWorkGoal(mob));
        goals.m_25352_(4, new GearUpgradeGoal(mob));
        goals.m_25352_(4, new ItemPickupGoal(mob));
        // City garrison at 5 sits behind the town-work goals at 4.
        goals.m_25352_(5, new CityGarrisonGoal(mob));
        goals.m_25352_(6, new AmbientFlavorGoal(mob));
        goals.m_25352_(6, new IdleSceneGoal(mob));
        goals.m_25352_(6, wanderGoal(mob));
        goals.m_25352_(7, new WorkerLookAtPlayerGoal(mob, 10f));
        goals.m_25352_(8, new RandomLookAroundGoal(mob));

        // Recruits retaliate through the squad-aware goal rather than KenshiHurtByTargetGoal;
        // target priority 3 is left empty in this package.
        targets.m_25352_(1, new SquadHurtByTargetGoal(mob));
        // A recruit in a city squad posted as GUARD engages unowned raiders standing
        // inside their owner's beacon territory.
        targets.m_25352_(2, new KenshiTargetGoal<>(mob, Monster.class, 10, true, false,
                m -> isGarrisonGuard(mob),
                e -> e instanceof KenshiMobBase k
                        && k.getOwnerUUID().isEmpty()
                        && k.getFactionId().isRaider()
                        && inOwnerTerritory(mob, e)));
        // Owned recruits with proactive targeting engage monsters that are not combat mobs.
        targets.m_25352_(4, new KenshiTargetGoal<>(mob, Monster.class, 10, true, false,
                m -> mob.getOwnerUUID().isPresent() && mob.isProactiveTargetingEnabled(),
                e -> !(e instanceof CombatMobEntity)));
    }

    /**
     * Robots use a plain stroll while every other race avoids water, both at speed 0.8; a new goal
     * is built on each call so every selector gets its own instance.
     */
    private static net.minecraft.world.entity.ai.goal.Goal wanderGoal(KenshiMobBase mob) {
        return mob.raceProfile().isRobot()
                ? new RandomStrollGoal(mob, 0.8D)
                : new WaterAvoidingRandomStrollGoal(mob, 0.8D);
    }

    /** This recruit's squad holds a CITY-garrison GUARD duty. */
    private static boolean isGarrisonGuard(KenshiMobBase mob) {
        // This level check runs before the ServerLevel cast below; when it holds, the method
        // returns false without touching squad data.
        if (mob.m_9236_().m_5776_()) return false;
        java.util.Optional<java.util.UUID> owner = mob.getOwnerUUID();
        java.util.Optional<java.util.UUID> sqId = mob.getSquadId();
        // Both an owner and a squad id are needed because the squad lookup is keyed by owner UUID
        // plus squad id.
        if (owner.isEmpty() || sqId.isEmpty()) return false;
        com.alvidor.squad.Squad s = com.alvidor.squad.PlayerSquadData
                .get((net.minecraft.server.level.ServerLevel) mob.m_9236_())
                .findSquad(owner.get(), sqId.get());
        // A missing squad, a non-CITY category or a role other than GUARD each yield false.
        return s != null && s.getCategory() == com.alvidor.squad.Squad.Category.CITY
                && s.getCityRole() == com.alvidor.squad.Squad.CityRole.GUARD;
    }

    /** True if {@code e} stands inside a territory claim owned by this recruit's owner. */
    private static boolean inOwnerTerritory(KenshiMobBase mob, net.minecraft.world.entity.Entity e) {
        // Unowned recruits have no territory to defend.
        java.util.UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return false;
        // owner.equals is called on the non-null owner, so if no beacon owner is found at the
        // target's position the result is simply false.
        return owner.equals(com.alvidor.territory.Territories.beaconOwnerAt(
                (net.minecraft.server.level.ServerLevel) mob.m_9236_(), e.m_146903_(), e.m_146907_()));
    }

    /** Adds the madness combat goals to the mob's own goal selector. */
    public static void madness(KenshiMobBase mob) {
        // Unlike the other packages, this reads the mob's own selector field, so it needs no
        // selector argument and is public.
        GoalSelector goals = mob.f_21345_;
        // The finisher at 1 ranks ahead of the throw goals at 2 and 3.
        goals.m_25352_(1, new FinisherGoal<>(mob));
        goals.m_25352_(2, new CriticalArmThrowGoal<>(mob));
        goals.m_25352_(2, new SelfHeadThrowGoal<>(mob));
        goals.m_25352_(3, new ThrowAllyGoal<>(mob));
        goals.m_25352_(3, new BlockThrowGoal<>(mob));
    }

    /** NPC soldier shape: self-care, combat, citizen activity and group cohesion; targets
     * attackers, hostile factions, players of low reputation and monsters. */
    static void npcSoldier(KenshiMobBase mob, GoalSelector goals, GoalSelector targets, boolean withShield) {
        goals.m_25352_(0, new KnockedOutGoal<>(mob));
        goals.m_25352_(1, new CarryLockGoal(mob));
        goals.m_25352_(1, new DialogFreezeGoal(mob));
        goals.m_25352_(1, new KenshiSwimGoal(mob));
        // NPC soldiers always get door opening, unlike recruits where it is optional.
        goals.m_25352_(1, new OpenDoorGoal(mob, true));
        goals.m_25352_(2, new LowHpRetreatGoal<>(mob));
        goals.m_25352_(2, new SurvivalRetreatGoal(mob));
        goals.m_25352_(7, new AmbientFlavorGoal(mob));
        goals.m_25352_(7, new IdleSceneGoal(mob));
        goals.m_25352_(2, new KenshiShieldGoal<>(mob));
        goals.m_25352_(3, new RescueToBedGoal(mob));
        goals.m_25352_(3, new FirstAidGoal(mob));
        goals.m_25352_(3, new RobKoPlayerGoal(mob));
        goals.m_25352_(3, new SquadPostCombatGoal(mob));
        goals.m_25352_(3, new KenshiMeleeGoal<>(mob));
        goals.m_25352_(2, new SapperGoal(mob));
        goals.m_25352_(3, new KenshiCrossbowGoal<>(mob));
        goals.m_25352_(4, new ArcherGuardGoal<>(mob));
        goals.m_25352_(4, new RockThrowGoal(mob));
        // The swarm hunter shares priority 4 with the archer guard and rock throw.
        swarm(mob, goals, 4);
        // With warn 5, chatter 6 and repair 4 the citizen set adds ambient flavour and idle scenes
        // again at 8, next to the copies added at 7 above.
        citizen(mob, goals, 5, 6, 4);
        goals.m_25352_(5, new AlertResponseGoal(mob, 80.0));
        // Cohesion partners: squad mates always; otherwise a nonzero team id decides, else
        // matching non-NONE factions.
        goals.m_25352_(5, new GroupCohesionGoal<>(mob, e -> {
            if (mob.isSquadMate(e)) return true;
            int myTeam = mob.getTeamId();
            // Example: with team 3, only CombatMobEntity instances reporting team 3 count; faction
            // is not consulted once a team is set.
            if (myTeam != 0) return e instanceof CombatMobEntity cme && cme.getTeamId() == myTeam;
            if (e instanceof KenshiMobBase other) {
                com.alvidor.factions.FactionId myFac = mob.getFactionId();
                return myFac != com.alvidor.factions.FactionId.NONE && myFac == other.getFactionId();
            }
            return false;
        }));
        goals.m_25352_(6, wanderGoal(mob));
        goals.m_25352_(7, new WorkerLookAtPlayerGoal(mob, 8f));
        goals.m_25352_(8, new RandomLookAroundGoal(mob));
        // Citizen-tolerance targeting comes first, at target priority 0.
        citizenTarget(mob, targets);
        targets.m_25352_(1, new KenshiHurtByTargetGoal(mob));
        factionTargeting(mob, targets, 2);
        // Unowned soldiers target players of low reputation…
        targets.m_25352_(3, new KenshiTargetGoal<>(mob, Player.class, 10, true, false,
                m -> mob.fightsFactionWars() && mob.getOwnerUUID().isEmpty() && !mob.m_9236_().m_5776_(), p -> {
            if (p.m_5833_() || (p instanceof Player pl && pl.m_7500_())) return false;
            if (p.m_6144_() && !(p instanceof net.minecraft.server.level.ServerPlayer sp
                    && StealthHandler.isSeenWhileSneaking(mob, sp))) return false;
            // A player is targeted only when their reputation with this faction is below
            // the threshold (higher for raiders).
            com.alvidor.factions.FactionId myFac = mob.getFactionId();
            if (myFac == com.alvidor.factions.FactionId.NONE) return false;
            int rep = com.alvidor.factions.FactionManager.get(
                    (net.minecraft.server.level.ServerLevel) mob.m_9236_())
                    .getPlayerReputation(p.m_20148_(), myFac);
            return rep < (myFac.isRaider() ? 20 : -30);
        }));
        // …unfriendly, non-neutral combat mobs are targeted proactively…
        targets.m_25352_(3, new KenshiTargetGoal<>(mob, Monster.class, 10, true, false,
                m -> mob.isProactiveTargetingEnabled(),
                e -> e instanceof CombatMobEntity && !mob.isFriendly(e) && !mob.isNeutralNpcTowards(e)));
        // …and so are all other monsters.
        targets.m_25352_(4, new KenshiTargetGoal<>(mob, Monster.class, 10, true, false,
                m -> mob.isProactiveTargetingEnabled(),
                e -> !(e instanceof CombatMobEntity)));
    }

    /**
     * Adds one monster-target goal whose predicate decides by the order of checks below, so
     * changing that order changes the outcome.
     */
    static void factionTargeting(KenshiMobBase mob, GoalSelector targets, int priority) {
        targets.m_25352_(priority, new KenshiTargetGoal<>(mob, Monster.class, 10, true, false,
                m -> mob.fightsFactionWars() && !mob.m_9236_().m_5776_(), e -> {
            if (!(e instanceof CombatMobEntity cme)) return true; // non-combat-mob monsters: always valid
            com.alvidor.factions.FactionId myFaction = mob.getFactionId();
            com.alvidor.factions.FactionId tgtFaction = cme.getFactionId();
            // This check comes before the NONE and same-faction checks, so an attacks-everything
            // faction on either side always makes a valid target, even its own members.
            if (myFaction.attacksEverything() || tgtFaction.attacksEverything()) return true;
            if (myFaction == com.alvidor.factions.FactionId.NONE
                    || tgtFaction == com.alvidor.factions.FactionId.NONE) return false;
            // Members of the same faction never pick each other here.
            if (myFaction == tgtFaction) return false;
            com.alvidor.factions.FactionManager fm = com.alvidor.factions.FactionManager.get(
                    (net.minecraft.server.level.ServerLevel) mob.m_9236_());
            // No fight is started where the disposition resolver forbids initiating one.
            if (!com.alvidor.entity.npc.DispositionResolver.mayInitiateFightHere(mob))
                return false;
            // Owned mobs are judged by their owner's reputation with this faction.
            if (e instanceof KenshiMobBase tgtMob && tgtMob.getOwnerUUID().isPresent()) {
                // An owned target skips faction hostility and uses the owner's reputation with the
                // same 20 / -30 cutoffs as for players.
                int rep = fm.getPlayerReputation(tgtMob.getOwnerUUID().get(), myFaction);
                return rep < (myFaction.isRaider() ? 20 : -30);
            }
            // Unowned mobs of different factions fall back to the faction manager's hostility
            // table.
            return fm.areHostile(myFaction, tgtFaction);
        }));
    }
}
