package com.alvidor.entity;

import com.alvidor.captivity.SlaveCurfewGoal;
import com.alvidor.captivity.SlaveFollowGoal;
import com.alvidor.captivity.SlaveYardGoal;
import com.alvidor.entity.ai.AmbientFlavorGoal;
import com.alvidor.entity.ai.ArcherGuardGoal;
import com.alvidor.entity.ai.BreedAnimalsGoal;
import com.alvidor.entity.ai.CarryLockGoal;
import com.alvidor.entity.ai.CitizenChatterGoal;
import com.alvidor.entity.ai.CitizenRepairGoal;
import com.alvidor.entity.ai.CitizenShopGoal;
import com.alvidor.entity.ai.CitizenTidyGoal;
import com.alvidor.entity.ai.CitizenWarnGoal;
import com.alvidor.entity.ai.CityGarrisonGoal;
import com.alvidor.entity.ai.CityLootGoal;
import com.alvidor.entity.ai.DanceGoal;
import com.alvidor.entity.ai.DialogFreezeGoal;
import com.alvidor.entity.ai.EatGoal;
import com.alvidor.entity.ai.FarmWorkGoal;
import com.alvidor.entity.ai.FirstAidGoal;
import com.alvidor.entity.ai.FrozenWanderGoal;
import com.alvidor.entity.ai.FurnaceWorkGoal;
import com.alvidor.entity.ai.GarrisonRepairGoal;
import com.alvidor.entity.ai.GearUpgradeGoal;
import com.alvidor.entity.ai.GeneratorWorkGoal;
import com.alvidor.entity.ai.GroupCohesionGoal;
import com.alvidor.entity.ai.HaulWorkGoal;
import com.alvidor.entity.ai.HoldLineGoal;
import com.alvidor.entity.ai.IdleSceneGoal;
import com.alvidor.entity.ai.ItemPickupGoal;
import com.alvidor.entity.ai.KenshiSwimGoal;
import com.alvidor.entity.ai.KenshiTargetGoal;
import com.alvidor.entity.ai.KnockedOutGoal;
import com.alvidor.entity.ai.LowHpRetreatGoal;
import com.alvidor.entity.ai.MachineWorkGoal;
import com.alvidor.entity.ai.MountUpGoal;
import com.alvidor.entity.ai.NightSleepGoal;
import com.alvidor.entity.ai.RescueToBedGoal;
import com.alvidor.entity.ai.RobKoPlayerGoal;
import com.alvidor.entity.ai.RockThrowGoal;
import com.alvidor.entity.ai.SelfMedRestGoal;
import com.alvidor.entity.ai.SiegeCrewGoal;
import com.alvidor.entity.ai.SiegeMedicGoal;
import com.alvidor.entity.ai.SlaverHuntGoal;
import com.alvidor.entity.ai.SortWorkGoal;
import com.alvidor.entity.ai.SquadAgentGoal;
import com.alvidor.entity.ai.SquadFollowGoal;
import com.alvidor.entity.ai.SquadHealOwnerGoal;
import com.alvidor.entity.ai.SquadPostCombatGoal;
import com.alvidor.entity.ai.WorkTidyGoal;
import com.alvidor.entity.ai.WorkbenchWorkGoal;
import com.alvidor.entity.ai.WorkerLookAtPlayerGoal;
import com.alvidor.entity.ai.WoundRestGoal;
import com.alvidor.entity.ai.deed.DeedGoal;
import com.alvidor.entity.ai.flight.FlightGoal;
import com.alvidor.entity.ai.goal.AlertResponseGoal;
import com.alvidor.entity.ai.goal.SearchConeGoal;
import com.alvidor.entity.ai.goal.SurvivalRetreatGoal;
import com.alvidor.entity.ai.goal.crazy.BlockThrowGoal;
import com.alvidor.entity.ai.goal.crazy.CriticalArmThrowGoal;
import com.alvidor.entity.ai.goal.crazy.FinisherGoal;
import com.alvidor.entity.ai.goal.crazy.SelfHeadThrowGoal;
import com.alvidor.entity.ai.goal.crazy.ThrowAllyGoal;
import com.alvidor.entity.ai.sapper.SapperGoal;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.citizen.CitizenDutyGoal;
import com.alvidor.entity.npc.citizen.PlaceSceneGoal;
import com.alvidor.entity.npc.guard.GuardDutyGoal;
import com.alvidor.entity.npc.patrol.PatrolGoal;
import com.alvidor.factions.FactionId;
import com.alvidor.mob.combat.CrossbowFightGoal;
import com.alvidor.mob.combat.DefenceGoal;
import com.alvidor.mob.combat.MeleeFightGoal;
import com.alvidor.mob.combat.TargetPickGoal;
import com.alvidor.mob.combat.Targeting;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.talk.TalkSceneGoal;

import java.util.function.Predicate;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/**
 * The canonical AI packages. Every mob composes its goals from these by
 * role; roles differ only by which pieces they add.
 */
final class KenshiGoalPackages {

  private KenshiGoalPackages() {}

  // ---- Composable generals ----

  /** Civilian layer: emergencies, repair, tidying and ambient chatter.
   *  No combat AI. */
  static void citizen(KenshiMobBase mob, GoalSelector goals, int chatterPri, int workPri) {
    // Emergencies outrank the job.
    goals.m_25352_(0, new SiegeMedicGoal(mob));
    goals.m_25352_(0, new SelfMedRestGoal(mob));
    goals.m_25352_(1, new SiegeCrewGoal(mob));
    goals.m_25352_(workPri, new CitizenRepairGoal<>(mob));
    // Tidying sits one step and chatter two steps below chatterPri, and repair sits at workPri.
    goals.m_25352_(chatterPri + 1, new CitizenTidyGoal(mob));
    addOnce(goals, chatterPri + 2, new AmbientFlavorGoal(mob));
    addOnce(goals, chatterPri + 2, new IdleSceneGoal(mob));
  }

  /**
   * The citizen civil-activity set: siege medic, self-medication rest, siege crew, repair,
   * warn, chatter, tidy, ambient flavour, idle scenes.
   */
  static void citizen(KenshiMobBase mob, GoalSelector goals, int warnPriority, int chatterPriority,
                      int repairPriority) {
    // Siege medic and self-medication rest always sit at 0 and siege crew at 1, whatever
    // priorities the caller passes.
    goals.m_25352_(0, new SiegeMedicGoal(mob));
    goals.m_25352_(0, new SelfMedRestGoal(mob));
    goals.m_25352_(1, new SiegeCrewGoal(mob));
    goals.m_25352_(repairPriority, new CitizenRepairGoal<>(mob));
    goals.m_25352_(warnPriority, new CitizenWarnGoal<>(mob));
    goals.m_25352_(chatterPriority, new CitizenChatterGoal<>(mob));
    // Tidy and the ambient goals sit one and two steps after chatter. With the cavalry's
    // arguments (5, 6, 4): repair 4, warn 5, chatter 6, tidy 7, ambient and idle scene 8.
    goals.m_25352_(chatterPriority + 1, new CitizenTidyGoal(mob));
    goals.m_25352_(chatterPriority + 2, new AmbientFlavorGoal(mob));
    goals.m_25352_(chatterPriority + 2, new IdleSceneGoal(mob));
  }

  /** While the mob is a citizen, targets players whose tolerance in its home city is below 5. */
  static void citizenTarget(KenshiMobBase mob, GoalSelector targets) {
    // Active only while isCitizen holds; no sneaking or reputation check applies, only the
    // origin city's tolerance.
    targets.m_25352_(0, new KenshiTargetGoal<>(mob, Player.class, 10, false, false,
        m -> mob.isCitizen() && !mob.m_9236_().m_5776_(), player -> {
      if (player.m_5833_() || (player instanceof Player pl && pl.m_7500_())) return false;
      com.alvidor.city.CityData cityData = com.alvidor.city.CityData.get(
          (net.minecraft.server.level.ServerLevel) mob.m_9236_());
      // The comparison is strict: tolerance 4 is targeted, 5 is not. Only tolerance in the
      // mob's origin city from getCityOriginLong counts.
      return cityData.getTolerance(mob.getCityOriginLong(), player.m_20148_()) < 5;
    }));
  }

  /**
   * Shared by feral and npcSoldier at the priority each passes; both pass 2, just after
   * retaliation at 1.
   */
  static void factionTargeting(KenshiMobBase mob, GoalSelector targets, int priority) {
    targets.m_25352_(priority, new KenshiTargetGoal<>(mob, Monster.class, 10, true, false,
        m -> mob.fightsFactionWars() && !mob.m_9236_().m_5776_(), e -> {
      if (!(e instanceof CombatMobEntity cme)) return true; // non-combat-mob monsters: always valid
      com.alvidor.factions.FactionId myFaction = mob.getFactionId();
      com.alvidor.factions.FactionId tgtFaction = cme.getFactionId();
      // This runs before the NONE check, so a mob whose own or target faction attacks
      // everything engages even when the other side has no faction.
      if (myFaction.attacksEverything() || tgtFaction.attacksEverything()) return true;
      if (myFaction == com.alvidor.factions.FactionId.NONE
          || tgtFaction == com.alvidor.factions.FactionId.NONE) return false;
      // Same-faction combat mobs are never targeted here, whatever the hostility table says.
      if (myFaction == tgtFaction) return false;
      com.alvidor.factions.FactionManager fm = com.alvidor.factions.FactionManager.get(
          (net.minecraft.server.level.ServerLevel) mob.m_9236_());
      // No fight is started where the disposition resolver forbids initiating one.
      if (!com.alvidor.entity.npc.DispositionResolver.mayInitiateFightHere(mob))
        return false;
      // Owned mobs are judged by their owner's reputation with this faction.
      if (e instanceof KenshiMobBase tgtMob && tgtMob.getOwnerUUID().isPresent()) {
        // Owned targets skip areHostile entirely; the owner's standing alone decides, with
        // the same 20 and -30 thresholds used for players.
        int rep = fm.getPlayerReputation(tgtMob.getOwnerUUID().get(), myFaction);
        return rep < (myFaction.isRaider() ? 20 : -30);
      }
      return fm.areHostile(myFaction, tgtFaction);
    }));
  }

  /** Traders stand still to be talked to — no wander goal. */
  static void trader(KenshiMobBase mob, GoalSelector goals) {
    // Priority 0 is the lowest number here, so it wins any flag conflict with the trader's other
    // goals.
    goals.m_25352_(0, new KnockedOutGoal<>(mob));
    goals.m_25352_(1, new KenshiSwimGoal(mob));
    goals.m_25352_(1, new DialogFreezeGoal(mob));
    goals.m_25352_(1, new TalkSceneGoal(mob)); // on-trigger talk scenes
    // No crossbow, so traders fight in melee behind their defence goal.
    fight(mob, goals, /* crossbow= */ false);
    goals.m_25352_(6, new LookAtPlayerGoal(mob, Player.class, 12.0F));
    goals.m_25352_(7, new RandomLookAroundGoal(mob));
  }

  /** The feral AI: melee, wall charging, wandering; targets by faction and
   *  hunts players. {@code socialPri} is currently unused. */
  static void feral(
      KenshiMobBase mob, GoalSelector goals, GoalSelector targets, int socialPri) {
    goals.m_25352_(0, new KnockedOutGoal<>(mob));
    goals.m_25352_(1, new KenshiSwimGoal(mob));
    // A null defence means feral melee runs without a paired DefenceGoal, unlike the stack from
    // fight().
    goals.m_25352_(3, new MeleeFightGoal<>(mob, null));
    // Priority 2 lets the wall charge win over melee at 3 when their flags overlap.
    goals.m_25352_(2, new SapperGoal(mob)); // charge the wall
    goals.m_25352_(6, wanderGoal(mob));
    goals.m_25352_(7, new LookAtPlayerGoal(mob, Player.class, 8.0F));
    goals.m_25352_(8, new RandomLookAroundGoal(mob));
    // Targeting: retaliate + scan.
    targets.m_25352_(
        0,
        new TargetPickGoal(mob)
            .retaliate(RETALIATE_UNLESS_ORDERED)
            .scan(Targeting.faction(mob))
            .scan(Targeting.huntPlayers(mob)));
  }

  /** Retaliate only when the mob's orders allow fighting. */
  private static final Predicate<KenshiMobBase> RETALIATE_UNLESS_ORDERED =
      KenshiMobBase::ordersAllowFighting;

  /** Any fighter stack: defence goal, melee using that defence, optional
   *  crossbow. */
  static void fight(KenshiMobBase mob, GoalSelector goals, boolean crossbow) {
    // The same DefenceGoal instance is handed to the melee goal, so melee works with the defence
    // that is actually registered.
    DefenceGoal<KenshiMobBase> guard = new DefenceGoal<>(mob);
    goals.m_25352_(2, guard);
    goals.m_25352_(3, new MeleeFightGoal<KenshiMobBase>(mob, guard));
    if (crossbow) {
      // The crossbow shares priority 3 with melee, so neither displaces the other once running.
      goals.m_25352_(3, new CrossbowFightGoal<KenshiMobBase>(mob));
    }
  }

  /** Add a goal only if the selector holds no goal of the same class yet. */
  static void addOnce(GoalSelector goals, int priority, Goal goal) {
    // Matching is by exact class, so a subclass or anonymous subclass counts as a different goal.
    // The first registration's priority stands, and later calls with another priority change
    // nothing.
    Class<?> cls = goal.getClass();
    for (WrappedGoal wrapped : goals.m_148105_()) {
      if (wrapped.m_26015_().getClass() == cls) {
        return;
      }
    }
    goals.m_25352_(priority, goal);
  }

  /** The recruited soldier: squad discipline, self-care, combat and the
   *  work chart. Targeting: retaliate if the owner allows self-defence,
   *  plus garrison raiders and, for owned mobs with proactive targeting,
   *  monsters. */
  static void recruitSoldier(KenshiMobBase mob, GoalSelector goals, GoalSelector targets) {
    goals.m_25352_(0, new KnockedOutGoal<>(mob));
    goals.m_25352_(1, new CarryLockGoal(mob));
    goals.m_25352_(1, new DialogFreezeGoal(mob));
    goals.m_25352_(1, new TalkSceneGoal(mob));
    goals.m_25352_(1, new KenshiSwimGoal(mob));
    goals.m_25352_(2, new LowHpRetreatGoal<>(mob));
    goals.m_25352_(2, new SurvivalRetreatGoal(mob));
    // Self-care and tending the squad.
    goals.m_25352_(1, new FirstAidGoal(mob));
    goals.m_25352_(1, new WoundRestGoal(mob));
    goals.m_25352_(1, new SelfMedRestGoal(mob));
    goals.m_25352_(1, new SquadHealOwnerGoal(mob));
    goals.m_25352_(1, new SquadPostCombatGoal(mob));
    goals.m_25352_(1, new SiegeCrewGoal(mob));
    goals.m_25352_(2, new HoldLineGoal(mob));
    goals.m_25352_(2, new SquadFollowGoal(mob));
    goals.m_25352_(2, new SquadAgentGoal(mob));
    goals.m_25352_(2, new MountUpGoal(mob));
    fight(mob, goals, /* crossbow= */ true);
    // EatGoal is 1 for recruits, against 3 for the roles that forRole composes itself.
    goals.m_25352_(1, new EatGoal(mob));
    goals.m_25352_(3, new NightSleepGoal(mob));
    goals.m_25352_(4, new GarrisonRepairGoal(mob));
    // The work chart, all at the same priority.
    goals.m_25352_(4, new MachineWorkGoal(mob));
    goals.m_25352_(4, new FarmWorkGoal(mob));
    goals.m_25352_(4, new FurnaceWorkGoal(mob));
    goals.m_25352_(4, new WorkbenchWorkGoal(mob));
    goals.m_25352_(4, new WorkTidyGoal(mob));
    goals.m_25352_(4, new SortWorkGoal(mob));
    goals.m_25352_(4, new BreedAnimalsGoal(mob));
    goals.m_25352_(4, new HaulWorkGoal(mob));
    goals.m_25352_(4, new GeneratorWorkGoal(mob));
    goals.m_25352_(4, new GearUpgradeGoal(mob));
    goals.m_25352_(4, new ItemPickupGoal(mob));
    // If a DanceGoal is already on the selector, it keeps its own priority.
    addOnce(goals, 4, new DanceGoal(mob));
    goals.m_25352_(5, new CityGarrisonGoal(mob));
    // Recruits idle and chatter like the civilian layer.
    addOnce(goals, 6, new AmbientFlavorGoal(mob));
    addOnce(goals, 6, new IdleSceneGoal(mob));
    goals.m_25352_(6, wanderGoal(mob));
    goals.m_25352_(7, new WorkerLookAtPlayerGoal(mob, 10.0F));
    goals.m_25352_(8, new RandomLookAroundGoal(mob));
    // Retaliation follows the owner's DEFEND_SELF toggle. Monster scanning needs both an owner
    // UUID and proactive targeting, so an unowned recruit never scans for monsters.
    targets.m_25352_(
        0,
        new TargetPickGoal(mob)
            .retaliate(m -> m.ownerAiEnabled(SquadAiConfig.Toggle.DEFEND_SELF))
            .scan(Targeting.garrisonRaiders(mob))
            .scan(Targeting.monsters(m -> m.getOwnerUUID().isPresent() && m.isProactiveTargetingEnabled())));
  }

  /** Slaves: curfew and following above the work jobs, the slave yard when
   *  idle. No combat AI. */
  static void slave(KenshiMobBase mob, GoalSelector goals) {
    goals.m_25352_(0, new KnockedOutGoal<>(mob));
    goals.m_25352_(1, new KenshiSwimGoal(mob));
    goals.m_25352_(1, new DialogFreezeGoal(mob));
    goals.m_25352_(1, new TalkSceneGoal(mob));
    // Curfew and following at 1 win over the work chart at 3 and the yard at 5.
    goals.m_25352_(1, new SlaveCurfewGoal(mob));
    goals.m_25352_(1, new SlaveFollowGoal(mob));
    // The work chart.
    goals.m_25352_(3, new MachineWorkGoal(mob));
    goals.m_25352_(3, new FarmWorkGoal(mob));
    goals.m_25352_(3, new FurnaceWorkGoal(mob));
    goals.m_25352_(3, new WorkbenchWorkGoal(mob));
    goals.m_25352_(3, new HaulWorkGoal(mob));
    goals.m_25352_(3, new SortWorkGoal(mob));
    goals.m_25352_(3, new WorkTidyGoal(mob));
    goals.m_25352_(3, new BreedAnimalsGoal(mob));
    goals.m_25352_(3, new GeneratorWorkGoal(mob));
    // Idle: the slave yard.
    goals.m_25352_(5, new SlaveYardGoal(mob));
    goals.m_25352_(7, new LookAtPlayerGoal(mob, Player.class, 8.0F));
    goals.m_25352_(8, new RandomLookAroundGoal(mob));
  }

  /** Whether the Overmind currently holds this mob's body. */
  private static boolean heldByOvermind(KenshiMobBase mob) {
    // The hold is checked against the level's current time on every call, so the answer can change
    // from tick to tick.
    return mob.peace.holdsBody(mob.m_9236_().m_46467_());
  }

  /** Robots use a plain stroll, everything else avoids water. Neither
   *  wanders while the Overmind holds the body. */
  private static Goal wanderGoal(KenshiMobBase body) {
    // Each branch is its own anonymous class, so addOnce would not treat the two as the same goal.
    return body.raceProfile().isRobot() ? new RandomStrollGoal(body, 0.8) {
      // The hold is tested first, so while held the parent's own start check is never reached.
      @Override public boolean m_8036_() { return !heldByOvermind(body) && super.m_8036_(); }
    } : new WaterAvoidingRandomStrollGoal(body, 0.8) {
      @Override public boolean m_8036_() { return !heldByOvermind(body) && super.m_8036_(); }
    };
  }

  /** The berserk suite, added to the mob's own goal selector. */
  public static void madness(KenshiMobBase mob) {
    // This writes straight into the mob's own selector field rather than a passed-in selector, so
    // it needs only the mob.
    GoalSelector g = mob.f_21345_;
    g.m_25352_(1, new FinisherGoal<>(mob));
    g.m_25352_(2, new CriticalArmThrowGoal<>(mob));
    g.m_25352_(2, new SelfHeadThrowGoal<>(mob));
    g.m_25352_(3, new ThrowAllyGoal<>(mob));
    g.m_25352_(3, new BlockThrowGoal<>(mob));
  }

  /** The NPC soldier: survival, tending the fallen, combat, the civilian
   *  layer, group cohesion and wandering. {@code shielded} is currently
   *  unused. */
  static void npcSoldier(KenshiMobBase mob, GoalSelector goals, GoalSelector targets, boolean shielded) {
    goals.m_25352_(0, new KnockedOutGoal<>(mob));
    goals.m_25352_(1, new CarryLockGoal(mob));
    goals.m_25352_(1, new DialogFreezeGoal(mob));
    goals.m_25352_(1, new TalkSceneGoal(mob)); // on-trigger talk scenes, like trader()
    goals.m_25352_(1, new KenshiSwimGoal(mob));
    goals.m_25352_(2, new LowHpRetreatGoal<>(mob));
    // SurvivalRetreatGoal is at 1 here but at 2 for recruits, so in this package it outranks
    // LowHpRetreatGoal.
    goals.m_25352_(1, new SurvivalRetreatGoal(mob));
    addOnce(goals, 7, new AmbientFlavorGoal(mob));
    addOnce(goals, 7, new IdleSceneGoal(mob));

    // Tending the fallen.
    goals.m_25352_(3, new RescueToBedGoal(mob));
    goals.m_25352_(3, new FirstAidGoal(mob));
    goals.m_25352_(4, new WoundRestGoal(mob));
    goals.m_25352_(3, new RobKoPlayerGoal(mob)); // strip knocked-out players
    goals.m_25352_(3, new SlaverHuntGoal(mob));
    goals.m_25352_(3, new SquadPostCombatGoal(mob));
    goals.m_25352_(2, new MountUpGoal(mob));
    // fight() adds DefenceGoal at 2 and melee at 3, the same bands as SapperGoal and the rescue
    // goals.
    fight(mob, goals, /* crossbow= */ true);
    goals.m_25352_(2, new SapperGoal(mob));
    goals.m_25352_(4, new ArcherGuardGoal<>(mob));
    goals.m_25352_(4, new RockThrowGoal(mob));

    // The civilian layer: medic, siege crew, repair, tidy, chatter.
    citizen(mob, goals, 6, 4);
    goals.m_25352_(5, new AlertResponseGoal(mob, 80.0));

    // Keep together with squad mates, team mates or, failing a team, the
    // same faction.
    goals.m_25352_(5, new GroupCohesionGoal<>(mob, e -> {
      // Squad membership is checked before any team or faction test.
      if (mob.isSquadMate(e)) return true; // own squad
      int myTeam = mob.getTeamId();
      // A nonzero team decides on its own, with no faction fallback, and any CombatMobEntity may
      // match, not only KenshiMobBase.
      if (myTeam != 0) return e instanceof CombatMobEntity cme && cme.getTeamId() == myTeam;
      if (!(e instanceof KenshiMobBase other)) return false;
      // Factioned mobs only: two faction-less NPCs do not group.
      FactionId myFac = mob.getFactionId();
      return myFac != FactionId.NONE && myFac == other.getFactionId();
    }));
    goals.m_25352_(6, wanderGoal(mob));
    goals.m_25352_(7, new WorkerLookAtPlayerGoal(mob, 8.0F));
    goals.m_25352_(8, new RandomLookAroundGoal(mob));

    // Targeting: retaliate > city alarm > faction > hunted players >
    // fighters > proactive monsters.
    targets.m_25352_(
        0,
        new TargetPickGoal(mob)
            .retaliate(RETALIATE_UNLESS_ORDERED)
            .scan(Targeting.cityAlarm(mob, true))
            .scan(Targeting.cityAlarm(mob, false))
            .scan(Targeting.faction(mob))
            .scan(Targeting.huntPlayers(mob))
            .scan(Targeting.fighters(mob))
            .scan(Targeting.monsters(KenshiMobBase::isProactiveTargetingEnabled)));
  }

  /** Composes the mob's goals from the packages by its behavior role. */
  static void forRole(
      KenshiMobBase mob,
      GoalSelector goals,
      GoalSelector targets,
      BehaviorRole role) {
    // These are added for every role before the early returns, so recruits and slaves get them
    // too. FlightGoal at 0 outranks the frozen wander at 1.
    goals.m_25352_(1, new FrozenWanderGoal(mob));
    goals.m_25352_(0, new FlightGoal(mob));

    // Recruits get the recruit soldier package only.
    if (role == BehaviorRole.RECRUIT) {
      // Returning here means recruits get neither SearchConeGoal nor the priority-3 EatGoal added
      // below.
      mob.addRecruitSoldierGoals();
      return;
    }
    // Slaves get the slave package only.
    if (role == BehaviorRole.SLAVE) {
      // Slaves return before the shared block, so they get no EatGoal or SearchConeGoal.
      slave(mob, goals);
      return;
    }

    // Shared by every other role.
    goals.m_25352_(3, new EatGoal(mob));
    goals.m_25352_(4, new SearchConeGoal(mob));

    if (role == BehaviorRole.FERAL) {
      feral(mob, goals, targets, 4);
      // Feral mobs return here and skip the patrol, guard and item pickup goals further down.
      addOnce(goals, 5, new AmbientFlavorGoal(mob));
      return;
    }
    // Traders stand still and talk; they only retaliate.
    if (role == BehaviorRole.TRADER) {
      trader(mob, goals);
      // Unlike RETALIATE_UNLESS_ORDERED, a trader retaliates whatever its orders say.
      targets.m_25352_(0, new TargetPickGoal(mob).retaliate(m -> true));
      return;
    }

    // This is added before the soldier body, so any later addOnce of AmbientFlavorGoal is skipped
    // and priority 5 stands.
    addOnce(goals, 5, new AmbientFlavorGoal(mob));
    // The NPC soldier body, shield use by race.
    mob.addNpcSoldierGoals(mob.raceProfile().usesShield());
    if (role == BehaviorRole.PATROL || role == BehaviorRole.WANDERER) {
      // Wanderers pass through here too, so they also patrol before the WANDERER block below
      // narrows their targeting.
      goals.m_25352_(4, new AlertResponseGoal(mob, 80.0));
      goals.m_25352_(4, new PatrolGoal(mob));
    }
    // Guards answer alarms nearby, walk their duty, loot and shop.
    if (role == BehaviorRole.GUARD) {
      goals.m_25352_(4, new AlertResponseGoal(mob, 32.0));
      goals.m_25352_(4, new GuardDutyGoal(mob));
      goals.m_25352_(3, new CityLootGoal(mob));
      goals.m_25352_(3, new CitizenShopGoal(mob));
    }
    // Citizens do their place duty, place scenes and the station work.
    if (role == BehaviorRole.CITIZEN) {
      goals.m_25352_(4, new CitizenDutyGoal(mob));
      goals.m_25352_(3, new PlaceSceneGoal(mob));
      goals.m_25352_(3, new MachineWorkGoal(mob));
      goals.m_25352_(3, new FarmWorkGoal(mob));
      goals.m_25352_(3, new FurnaceWorkGoal(mob));
      goals.m_25352_(3, new WorkbenchWorkGoal(mob));
      goals.m_25352_(3, new CitizenShopGoal(mob));
    }
    // Wanderers only retaliate and pursue deeds.
    if (role == BehaviorRole.WANDERER) {
      // A null result leaves targeting unchanged.
      TargetPickGoal pick = TargetPickGoal.of(mob, targets);
      if (pick != null) pick.onlyRetaliate();
      goals.m_25352_(3, new DeedGoal(mob));
    }
    // Only roles that reach this line get pickup at 5. Recruits add their own at 4, while slaves,
    // ferals and traders get none.
    goals.m_25352_(5, new ItemPickupGoal(mob));
  }
}
