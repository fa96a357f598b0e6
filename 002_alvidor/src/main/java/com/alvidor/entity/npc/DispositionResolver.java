package com.alvidor.entity.npc;

import com.alvidor.character.PlayerSide;
import com.alvidor.combat.GrudgeTracker;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.law.LawCourt;
import com.alvidor.polity.PlayerStances;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.pvp.PvpRules;
import com.alvidor.stealth.Disguise;
import com.alvidor.territory.Territories;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Единая точка решения, как NPC-mob относится к другой сущности: ALLY / NEUTRAL / HOSTILE.
 *
 * <p>Правила проверяются сверху вниз, first-match wins.
 */
public final class DispositionResolver {
    /** Окно (в тиках), в течение которого недавний удар считается поводом для драки. */
    private static final int HIT_WINDOW = 600;
    /** Сколько тиков NPC без owner'а держит игрока в таргете, прежде чем проверять повод. */
    private static final int NEUTRAL_AGGRO_LEASE = 1200;

    private DispositionResolver() {}

    /**
     * Rule order is the contract, because the first match returns. The siege and raid rules run
     * before the squad check, so a squad mate on the other side of the same clash is still
     * HOSTILE.
     */
    public static NpcDisposition resolve(LivingEntity self, LivingEntity other) {
        // Any self that is not a KenshiMobBase always gets NEUTRAL, whatever the other entity is.
        if (!(self instanceof KenshiMobBase me)) return NpcDisposition.NEUTRAL;

        // attacksEverything с любой стороны ⇒ HOSTILE.
        if (me.getFactionId().attacksEverything()) return NpcDisposition.HOSTILE;
        if (other instanceof KenshiMobBase oMonster && oMonster.getFactionId().attacksEverything()) {
            return NpcDisposition.HOSTILE;
        }
        FactionId otherF0 = other instanceof KenshiMobBase p ? p.getFactionId() : null;
        // attacksAllButOwn с любой стороны: своя фракция ⇒ ALLY, остальные ⇒ HOSTILE.
        if (me.getFactionId().attacksAllButOwn() || (otherF0 != null && otherF0.attacksAllButOwn())) {
            // A player or any other non-KenshiMobBase has no faction here, so this rule always
            // makes it HOSTILE.
            return me.getFactionId() == otherF0 ? NpcDisposition.ALLY : NpcDisposition.HOSTILE;
        }

        // Участники одного siege-clash'а: та же сторона ⇒ ALLY, иначе ⇒ HOSTILE.
        if (me.siege().clash() != null && other instanceof KenshiMobBase oMob
                && me.siege().clash().equals(oMob.siege().clash())) {
            // This rule only applies when both mobs share the same clash id; the side then
            // decides.
            return me.siege().side() == oMob.siege().side()
                    ? NpcDisposition.ALLY : NpcDisposition.HOSTILE;
        }

        // Игрок — цель raid-кампании, в которой этот mob защищается.
        if (other instanceof Player rPlayer && raidTarget(me, rPlayer)) {
            return NpcDisposition.HOSTILE;
        }

        // Тот же squad ⇒ ALLY.
        if (me.isSquadMate(other)) return NpcDisposition.ALLY;

        // Разыскиваемый местной властью — HOSTILE, если суд разрешает применить силу.
        if (me.m_9236_() instanceof ServerLevel lawLevel) {
            LawAuthority authority = LawAuthority.ofNpc(lawLevel, me);
            // Being wanted is not enough on its own. The court must also allow force, or the check
            // falls through to the later rules.
            if (CrimeData.get(lawLevel).isWantedBy(other.m_20148_(), authority)
                    && LawCourt.forceAllowed(lawLevel, PolityRef.of(authority), other, me)) {
                return NpcDisposition.HOSTILE;
            }
        }

        // Mob с owner'ом против чужой player-стороны: свой Polity ⇒ ALLY,
        // declared-enemy ⇒ HOSTILE, иначе NEUTRAL.
        if (me.getOwnerUUID().isPresent() && !me.m_9236_().m_5776_()) {
            // This branch only runs on the server side, and the ServerLevel cast below relies on
            // that check.
            UUID otherSide = PlayerSide.of(other);
            // Городской mob без owner'а с фракцией PLAYER — сторона берётся через PvpRules.
            if (otherSide == null && other instanceof KenshiMobBase kmob
                    && kmob.getOwnerUUID().isEmpty() && kmob.getFactionId() == FactionId.PLAYER) {
                // Ownerless PLAYER-faction city mobs have no PlayerSide, so their side comes from
                // PvpRules instead.
                otherSide = PvpRules.sideOf(other);
            }
            if (otherSide != null) {
                ServerLevel sl = (ServerLevel) me.m_9236_();
                UUID mySide = me.getOwnerUUID().get();
                if (Polity.same(sl, mySide, otherSide)) return NpcDisposition.ALLY;
                // Once the other side is known, this returns in every case. Sides with no declared
                // stance end up NEUTRAL, and the faction rules further down never see them.
                return declaredEnemy(sl, mySide, otherSide, me, other)
                        ? NpcDisposition.HOSTILE : NpcDisposition.NEUTRAL;
            }
        }

        // Городской mob игрока (PLAYER без owner'а): owner/ally территории ⇒ ALLY,
        // declared-enemy ⇒ HOSTILE.
        if (me.getOwnerUUID().isEmpty() && me.getFactionId() == FactionId.PLAYER
                && me.m_9236_() instanceof ServerLevel slBA) {
            UUID mySideBA = PvpRules.sideOf(me);
            // If this mob's own side is unknown, the other side is not looked up and the rule is
            // skipped rather than returning NEUTRAL.
            UUID otherSideBA = mySideBA == null ? null : PvpRules.sideOf(other);
            if (otherSideBA != null
                    && Territories.isOwnerOrAlly(slBA, mySideBA, otherSideBA)) return NpcDisposition.ALLY;
            if (otherSideBA != null
                    && declaredEnemy(slBA, mySideBA, otherSideBA, me, other)) return NpcDisposition.HOSTILE;
        }

        // Free recruit ⇒ NEUTRAL.
        if (other instanceof KenshiMobBase recruit && Recruits.isFreeRecruit(recruit)) {
            // A free recruit is NEUTRAL only if none of the side, law or siege rules above
            // matched.
            return NpcDisposition.NEUTRAL;
        }

        // Игрок против mob'а без owner'а: враждебность фракции, если disguise не проходит.
        if (other instanceof Player op && me.getOwnerUUID().isEmpty()) {
            if (me.m_9236_() instanceof ServerLevel sl) {
                // HOSTILE needs both faction hostility and a failed disguise check.
                return FactionManager.get(sl).hostileToPlayer(op.m_20148_(), me.getFactionId())
                        && !Disguise.passes(me, op) ? NpcDisposition.HOSTILE : NpcDisposition.NEUTRAL;
            }
            // On the client there is no faction data, so the result is NEUTRAL.
            return NpcDisposition.NEUTRAL;
        }

        // KenshiMobBase vs CombatMobEntity: обе стороны с team — решает team,
        // иначе фракционные правила (только на сервере).
        if (other instanceof CombatMobEntity co) {
            int myT = me.getTeamId();
            int oT = co.getTeamId();
            // A team id of 0 means no team. When both sides have a team, the team decides and
            // faction rules are ignored.
            if (myT != 0 && oT != 0) return myT == oT ? NpcDisposition.ALLY : NpcDisposition.HOSTILE;
            // All faction checks below cast to ServerLevel, so the client stops here.
            if (me.m_9236_().m_5776_()) return NpcDisposition.NEUTRAL;
            FactionId myF = me.getFactionId();
            FactionId tF = co.getFactionId();
            // Owner держит grudge на фракцию цели.
            if (me.getOwnerUUID().isPresent() && tF != FactionId.NONE
                    && GrudgeTracker.isGrudged(me.getOwnerUUID().get(), tF, me.m_9236_().m_46467_())) {
                return NpcDisposition.HOSTILE;
            }
            // Mob с owner'ом бьёт raider'ов без owner'а.
            if (me.getOwnerUUID().isPresent() && tF.isRaider() && isOwnerless(other)) {
                return NpcDisposition.HOSTILE;
            }
            // Осаждающий против защитника своей siege-цели (в обе стороны).
            if (other instanceof KenshiMobBase oMob) {
                String myHome = me.brain().guardHome();
                String oHome = oMob.brain().guardHome();
                String mySiege = me.siege().siegeTarget();
                String oSiege = oMob.siege().siegeTarget();
                // A null or empty siege target never matches a home, and the check runs in both
                // directions.
                if (mySiege != null && !mySiege.isEmpty() && mySiege.equals(oHome)) return NpcDisposition.HOSTILE;
                if (oSiege != null && !oSiege.isEmpty() && oSiege.equals(myHome)) return NpcDisposition.HOSTILE;
            }
            // Цель — преступник перед той же властью, что и этот NPC.
            if (other instanceof KenshiMobBase oMobCrime
                    && !oMobCrime.crimeAuthority().isNone()
                    && oMobCrime.crimeAuthority().equals(
                            LawAuthority.ofNpc((ServerLevel) me.m_9236_(), me))) {
                return NpcDisposition.HOSTILE;
            }
            // Фракционный NPC против бойца игрока: враждебность фракции к owner'у бойца.
            if (tF == FactionId.PLAYER && myF != FactionId.NONE && myF != FactionId.PLAYER
                    && other instanceof KenshiMobBase playerTroop && playerTroop.getOwnerUUID().isPresent()) {
                return FactionManager.get((ServerLevel) me.m_9236_())
                        .hostileToPlayer(playerTroop.getOwnerUUID().get(), myF)
                        ? NpcDisposition.HOSTILE : NpcDisposition.NEUTRAL;
            }
            // Боец игрока (NONE/PLAYER) против фракционного NPC: враждебность фракции к owner'у.
            if (me.getOwnerUUID().isPresent() && tF != FactionId.NONE && tF != FactionId.PLAYER
                    && (myF == FactionId.NONE || myF == FactionId.PLAYER)) {
                return FactionManager.get((ServerLevel) me.m_9236_())
                        .hostileToPlayer(me.getOwnerUUID().get(), tF)
                        ? NpcDisposition.HOSTILE : NpcDisposition.NEUTRAL;
            }
            if (myF != FactionId.NONE && tF != FactionId.NONE) {
                if (myF == tF) return NpcDisposition.ALLY;
                // Two different factions that are not hostile count as ALLY, not NEUTRAL.
                return FactionManager.get((ServerLevel) me.m_9236_())
                        .areHostile(myF, tF) ? NpcDisposition.HOSTILE : NpcDisposition.ALLY;
            }
        }

        return NpcDisposition.NEUTRAL;
    }

    /** Игрок — цель raid-кампании, которую защищает этот mob. */
    public static boolean raidTarget(KenshiMobBase me, Player p) {
        return raidsOn(me, p.m_20148_());
    }

    /** Вариант по UUID стороны: цель raid-кампании (clash) этого mob'а на стороне 0 — тот же Polity. */
    public static boolean raidsOn(KenshiMobBase me, UUID side) {
        UUID clash = me.siege().clash();
        // Only mobs on side 0 of their clash count as raid defenders; any other side returns
        // false.
        if (clash == null || me.siege().side() != 0) return false;
        if (me.m_9236_() instanceof ServerLevel sl) {
            Campaign c = CampaignData.get(sl).byId(clash);
            return c != null && c.kind == Campaign.Kind.RAID
                    && c.target.player() != null
                    && Polity.same(sl, c.target.player(), side);
        }
        // На клиенте данных кампаний нет.
        return false;
    }

    /**
     * Лидеры двух сторон в stance ENEMY и PvP-правила не запрещают бой между сущностями.
     */
    private static boolean declaredEnemy(ServerLevel sl,
            UUID mySide, UUID otherSide, LivingEntity me, LivingEntity other) {
        PlayerFactionData pf = PlayerFactionData.get(sl);
        // The stance is read between the two sides' leaders, so every member inherits their
        // leader's stance.
        if (FactionManager.get(sl).stances().of(pf.leaderOf(mySide), pf.leaderOf(otherSide))
                != PlayerStances.Stance.ENEMY) return false;
        // A declared enemy still does not fight when PvP rules block the pair.
        return !PvpRules.blocks(me, other);
    }

    /** true, если цель не KenshiMobBase или у неё нет owner'а. */
    private static boolean isOwnerless(LivingEntity other) {
        return !(other instanceof KenshiMobBase k) || k.getOwnerUUID().isEmpty();
    }

    /**
     * Есть ли у mob'а повод драться с целью: недавний обмен ударами, явная метка
     * (warn/arrest), HOSTILE-вердикт resolver'а или разыскиваемый игрок.
     */
    public static boolean hasCause(KenshiMobBase me, LivingEntity foe) {
        // The client always answers true, so a stale target is never dropped there.
        if (!(me.m_9236_() instanceof ServerLevel sl)) return true; // клиент: не решаем
        // Цель недавно ударила этого mob'а.
        if (me.m_21188_() == foe
                && me.f_19797_ - me.m_21213_() < HIT_WINDOW) return true;
        // Цель недавно ударила этого mob'а, его фракцию или его сторону.
        if (foe.m_21214_() instanceof KenshiMobBase v
                && (v == me || v.getFactionId() == me.getFactionId() || v.sameSideAs(me))
                && foe.f_19797_ - foe.m_21215_() < HIT_WINDOW) return true;
        // Явная метка warn/arrest на цели.
        if (me.warnTargetId == foe.m_19879_() || me.arrestTargetId == foe.m_19879_()) return true;
        // resolve never calls hasCause, so this call cannot recurse.
        if (resolve(me, foe) == NpcDisposition.HOSTILE) return true;
        // A warrant from any authority counts here, not just the local one.
        if (foe instanceof Player fp && CrimeData.get(sl).isWantedAnywhere(fp.m_20148_())) return true;
        return false;
    }

    /**
     * Mob без owner'а держит игрока в таргете дольше {@link #NEUTRAL_AGGRO_LEASE} тиков
     * без повода — таргет пора сбросить.
     */
    public static boolean staleNeutralTarget(KenshiMobBase me, Player p) {
        // Owned mobs never have their player target marked stale.
        if (me.getOwnerUUID().isPresent()) return false;
        // With NEUTRAL_AGGRO_LEASE at 1200 ticks, a target is kept for at least 60 seconds before
        // the cause is checked.
        if (me.f_19797_ - me.playerTargetSince < NEUTRAL_AGGRO_LEASE) return false;
        return !hasCause(me, p);
    }

    /**
     * Может ли mob с owner'ом начать драку на своём месте: вне города, в городе своей
     * власти или в городе, которым правит фракция PLAYER.
     */
    public static boolean mayInitiateFightHere(KenshiMobBase mob) {
        if (mob.getOwnerUUID().isEmpty()) return true;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return true;
        CitySites.City city = Territories.cityAt(sl, mob.m_146903_(), mob.m_146907_());
        if (city == null) return true;
        // The mob may fight in a city whose law authority equals its own crime authority.
        if (LawAuthority.atCity(sl, city).equals(mob.crimeAuthority())) return true;
        return CityOwnership.currentFaction(sl, city).toFactionId() == FactionId.PLAYER;
    }

    /** Shortcut: {@link #resolve} даёт HOSTILE-вердикт. */
    public static boolean shouldAttack(LivingEntity self, LivingEntity other) {
        return resolve(self, other).isHostile();
    }
}
