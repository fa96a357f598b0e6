package com.alvidor.entity.npc;

import com.alvidor.combat.GrudgeTracker;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class DispositionResolver {

    private DispositionResolver() {}

    /**
     * Checks run in order and the first match wins, so moving a block changes outcomes. A self
     * that is not a KenshiMobBase is always neutral.
     */
    public static NpcDisposition resolve(LivingEntity self, LivingEntity other) {
        if (!(self instanceof KenshiMobBase me)) return NpcDisposition.NEUTRAL;
        // Factions that attack everything are hostile to and from everyone
        if (me.getFactionId().attacksEverything()) return NpcDisposition.HOSTILE;
        // Attacks-everything factions are hostile in both directions, ahead of squad and owner
        // checks.
        if (other instanceof KenshiMobBase madOther && madOther.getFactionId().attacksEverything()) {
            return NpcDisposition.HOSTILE;
        }
        // A companion never turns on its own party.
        if (me.isSquadMate(other)) return NpcDisposition.ALLY;
        // Owned mob vs. a player or another owned mob: allied when both owners share a faction leader
        if (me.getOwnerUUID().isPresent() && !me.m_9236_().m_5776_()) {
            // A player counts as its own owner, so a troop and its player compare by the same
            // leader.
            UUID otherOwner = other instanceof Player op ? op.m_20148_()
                    : other instanceof KenshiMobBase okmb ? okmb.getOwnerUUID().orElse(null) : null;
            if (otherOwner != null) {
                PlayerFactionData pfd = PlayerFactionData
                        .get((ServerLevel) me.m_9236_());
                // Any two owned sides end here as ally or neutral, never hostile, and skip the
                // team and faction checks below.
                return pfd.leaderOf(me.getOwnerUUID().get()).equals(pfd.leaderOf(otherOwner))
                        ? NpcDisposition.ALLY : NpcDisposition.NEUTRAL;
            }
        }
        // A hireable stranger is left alone
        if (other instanceof KenshiMobBase okmbRecruit && Recruits.isFreeRecruit(okmbRecruit)) {
            return NpcDisposition.NEUTRAL;
        }
        // Combat teams: same team id = ally, different = hostile.
        if (other instanceof CombatMobEntity cme) {
            int myTeam = me.getTeamId();
            int otherTeam = cme.getTeamId();
            // Team id 0 means no team. Only when both sides have one does the team alone decide.
            if (myTeam != 0 && otherTeam != 0) {
                return myTeam == otherTeam ? NpcDisposition.ALLY : NpcDisposition.HOSTILE;
            }
            if (!me.m_9236_().m_5776_()) {
                FactionId myFaction = me.getFactionId();
                FactionId tgtFaction = cme.getFactionId();
                // An owned mob fights factions its owner holds a grudge against, and ownerless raiders.
                if (me.getOwnerUUID().isPresent()
                        && tgtFaction != FactionId.NONE && GrudgeTracker
                                .isGrudged(me.getOwnerUUID().get(), tgtFaction, me.m_9236_().m_46467_())) {
                    return NpcDisposition.HOSTILE;
                }
                // Raiders that have an owner are spared. A target that is not a KenshiMobBase
                // counts as ownerless.
                if (me.getOwnerUUID().isPresent() && tgtFaction.isRaider() && isOwnerless(other)) {
                    return NpcDisposition.HOSTILE;
                }
                // Besiegers and defenders of the besieged home are hostile to each other
                if (other instanceof KenshiMobBase okmbSiege) {
                    String myHome = me.brain().guardHome();
                    String otHome = okmbSiege.brain().guardHome();
                    String mySiege = me.siege().siegeTarget();
                    String otSiege = okmbSiege.siege().siegeTarget();
                    // A null or empty siege target never matches a home.
                    if (mySiege != null && !mySiege.isEmpty() && mySiege.equals(otHome)) return NpcDisposition.HOSTILE;
                    if (otSiege != null && !otSiege.isEmpty() && otSiege.equals(myHome)) return NpcDisposition.HOSTILE;
                }
                // A mob wanted by this mob's own law authority is hostile
                if (other instanceof KenshiMobBase okmbCrime
                        && !okmbCrime.crimeAuthority().isNone()
                        && okmbCrime.crimeAuthority().equals(LawAuthority.ofNpc(
                        (ServerLevel) me.m_9236_(), me))) {
                    return NpcDisposition.HOSTILE;
                }
                // A faction mob judges a player's troop by the owner's reputation with that faction.
                if (tgtFaction == FactionId.PLAYER
                        && myFaction != FactionId.NONE
                        && myFaction != FactionId.PLAYER
                        && other instanceof KenshiMobBase okmbPlayerTroop
                        && okmbPlayerTroop.getOwnerUUID().isPresent()) {
                    int rep = FactionManager.get((ServerLevel) me.m_9236_())
                            .getPlayerReputation(okmbPlayerTroop.getOwnerUUID().get(), myFaction);
                    // Raider factions turn hostile below 20 reputation and others below -30. At
                    // reputation 0 a raider attacks and a town faction stays neutral.
                    return rep < (myFaction.isRaider() ? 20 : -30) ? NpcDisposition.HOSTILE : NpcDisposition.NEUTRAL;
                }
                // An owned mob judges a faction mob by its owner's reputation with that faction.
                if (me.getOwnerUUID().isPresent()
                        && tgtFaction != FactionId.NONE
                        && tgtFaction != FactionId.PLAYER
                        && (myFaction == FactionId.NONE
                            || myFaction == FactionId.PLAYER)) {
                    int rep = FactionManager.get((ServerLevel) me.m_9236_())
                            .getPlayerReputation(me.getOwnerUUID().get(), tgtFaction);
                    // Same thresholds as above, applied to the target's faction.
                    return rep < (tgtFaction.isRaider() ? 20 : -30) ? NpcDisposition.HOSTILE : NpcDisposition.NEUTRAL;
                }
                // Two factions: same or non-hostile = ally
                if (myFaction != FactionId.NONE && tgtFaction != FactionId.NONE) {
                    // Different factions that are not hostile to each other count as allies, not
                    // neutral.
                    if (myFaction == tgtFaction) return NpcDisposition.ALLY;
                    FactionManager fmgr = FactionManager.get(((ServerLevel) me.m_9236_()));
                    return fmgr.areHostile(myFaction, tgtFaction) ? NpcDisposition.HOSTILE : NpcDisposition.ALLY;
                }
            }
            // no faction on either side or vanilla entity — NEUTRAL
            return NpcDisposition.NEUTRAL;
        }
        // Targets that are not combat mobs are always neutral.
        return NpcDisposition.NEUTRAL;
    }

    private static boolean isOwnerless(LivingEntity other) {
        return !(other instanceof KenshiMobBase k) || k.getOwnerUUID().isEmpty();
    }

    // Owned mobs may start fights only outside cities, in cities of their own law authority, or in player-ruled cities
    public static boolean mayInitiateFightHere(KenshiMobBase mob) {
        // Ownerless mobs are never restricted, and neither is a mob outside a ServerLevel.
        if (mob.getOwnerUUID().isEmpty()) return true;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return true;
        CitySites.City city = Territories.cityAt(sl,
                mob.m_146903_(), mob.m_146907_());
        if (city == null) return true;
        // Inside a city, the city's law authority must equal the mob's own, or the city must
        // currently be held by the player faction.
        return LawAuthority.atCity(sl, city).equals(mob.crimeAuthority())
                || CityOwnership.currentFaction(sl, city).toFactionId()
                == FactionId.PLAYER;
    }

    public static boolean shouldAttack(LivingEntity self, LivingEntity other) {
        return resolve(self, other).isHostile();
    }
}
