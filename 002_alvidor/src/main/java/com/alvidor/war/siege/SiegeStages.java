/*
 * Drives a siege campaign through its stages: approach, camp building, bombardment, storm, outcome
 * and retreat, ending in the homeward stage. Each handler's tick returns a Step naming the next
 * stage and a reason, or null to stay where it is; timeout picks a fallback step once limit is
 * exceeded. The handlers share state on the Campaign, chiefly camp, staff, bodies, won and the x/z
 * position, so the camp planned during approach is what building, bombardment and retreat later
 * read. Siege.stage splits work into WAIT (nothing happens), LIVE (real mobs and blocks are
 * driven) and paper mode, where progress is judged from elapsed time alone.
 */
package com.alvidor.war.siege;

import com.alvidor.alife.Settlement;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.city.CityCapture;
import com.alvidor.city.CityRuleData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.Campaign;
import com.alvidor.war.Campaigns;
import com.alvidor.war.Fate;
import com.alvidor.war.Fighter;
import com.alvidor.war.Fold;
import com.alvidor.war.Stage;
import com.alvidor.war.StageHandler;
import com.alvidor.war.Targets;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Поведенческие стадии штурма.
 */
public final class SiegeStages {
    /**
     * Only a holder for the nested handlers; never instantiated.
     */
    private SiegeStages() {
    }

    /** Подход: выбор места лагеря или сразу штурм. */
    public static final class Approach implements StageHandler {
        @Override
        public long limit(ServerLevel l, Campaign c) {
            // 20 * 30 gives 600; past it, timeout skips the camp and goes straight to assault.
            return 20 * 30L;
        }

        @Override
        public Step tick(ServerLevel l, Campaign c, long now, long dt) {
            // The city is analysed afresh here; raidStyle uses it to decide whether a camp is
            // worth building at all.
            CityAnalysis a = CityAnalysis.of(l, c.target, c.intent);
            if (Siege.raidStyle(c, a)) {
                return new Step(Stage.ASSAULT, a.walled ? "налёт: без машин - сразу штурм" : "стен нет - сразу штурм");
            }
            // The same cap from maxMachines limits both the machines the site is chosen for and
            // the camp plan, which also takes the living fighter count.
            CampSite.Site site = CampSite.choose(l, a, CampBuilder.machines(c.cargo, CampBuilder.maxMachines(c)));
            c.camp = CampBuilder.plan(l, site, c.cargo, c.alive(), CampBuilder.maxMachines(c));
            // The campaign's position moves to the chosen camp site.
            c.x = site.x();
            c.z = site.z();
            if (Siege.live(l, c)) {
                Siege.keep(l, c);
            }
            // Tick returns a step on every path, so approach ends on the first tick that reaches
            // it; "на бумаге" is added when the site was not scored.
            return new Step(Stage.CAMP, "лагерь у " + site.x() + " " + site.z()
                    + (site.scored() ? "" : " (место на бумаге)") + ", вход " + (site.entry().gate() ? "ворота" : "пролом")
                    + ", план " + c.camp.plan.size() + " постановок");
        }

        @Override
        public Step timeout(ServerLevel l, Campaign c, long now) {
            return new Step(Stage.ASSAULT, "подход затянулся - штурм");
        }
    }

    /**
     * Ставит лагерь: машины и турели. Вживую постановки идут по шагам, на бумаге лагерь считается готовым по времени.
     */
    public static final class Build implements StageHandler {
        @Override
        public long limit(ServerLevel l, Campaign c) {
            return 2600L;
        }

        @Override
        public Step tick(ServerLevel l, Campaign c, long now, long dt) {
            // A missing camp cannot be built or waited on, so the campaign goes straight to
            // assault.
            if (c.camp == null) {
                return new Step(Stage.ASSAULT, "лагеря нет - штурм");
            }
            Siege.Mode mode = Siege.stage(l, c, now, dt);
            if (mode == Siege.Mode.WAIT) {
                return null;
            }
            // In paper mode no placements run; the camp is counted ready once since reaches
            // buildTicks for the plan.
            long since = Siege.since(c, now);
            if (mode == Siege.Mode.LIVE) {
                // Live order: hold fighters at the camp, advance placements for the elapsed time,
                // then tick the garrison for the camp stage.
                Siege.holdAtCamp(l, c, now);
                CampBuilder.step(l, c, c.camp, since);
                Garrison.of(l, c).tick(l, now, Stage.CAMP);
            }
            if (since >= CampBuilder.buildTicks(c.camp)) {
                return done(l, c, mode == Siege.Mode.LIVE, "лагерь");
            }
            return null;
        }

        @Override
        public Step timeout(ServerLevel l, Campaign c, long now) {
            return done(l, c, Siege.live(l, c), "лагерь - вышел срок");
        }

        /**
         * Shared by tick and timeout. Only in live mode are unfinished placements completed via
         * finish; e.g. a plan of 10 with 7 done gets finished live, while on paper the count stays
         * at 7.
         */
        private static Step done(ServerLevel l, Campaign c, boolean live, String why) {
            if (c.camp == null) {
                return new Step(Stage.ASSAULT, "лагеря нет - штурм");
            }
            if (live && c.camp.done < c.camp.plan.size()) {
                CampBuilder.finish(l, c, c.camp);
            }
            // Counts are read after finish, so the report reflects any placements finish
            // completed.
            return new Step(Stage.BOMBARD, why + ": поставлено " + c.camp.done + " из " + c.camp.plan.size()
                    + ", машин " + c.camp.machines.size() + ", турелей " + c.camp.turrets.size());
        }
    }

    /**
     * Обстрел из лагеря; {@link Staff} решает, когда идти на штурм.
     */
    public static final class Bombard implements StageHandler {
        @Override
        public long limit(ServerLevel l, Campaign c) {
            return 15600L;
        }

        @Override
        public void enter(ServerLevel l, Campaign c, long now) {
            // The staff reference is cleared on entry; Retreat later checks it for null before
            // stopping an assault.
            c.staff = null;
        }

        @Override
        public Step tick(ServerLevel l, Campaign c, long now, long dt) {
            if (c.camp == null) {
                return new Step(Stage.ASSAULT, "лагеря нет - штурм");
            }
            // Losses are checked before the WAIT test, so withdrawal can trigger even on a tick
            // with no other work.
            if (c.losses() >= c.breakAt()) {
                return new Step(Stage.WITHDRAW, "потери у лагеря до порога отхода");
            }
            Siege.Mode mode = Siege.stage(l, c, now, dt);
            if (mode == Siege.Mode.WAIT) {
                return null;
            }
            Staff staff = Staff.of(l, c);
            String why;
            if (mode == Siege.Mode.LIVE) {
                // Staff returns a reason string when it judges the assault should start, or null
                // to keep bombarding.
                why = staff.live(l, now, Siege.since(c, now));
                Garrison.of(l, c).tick(l, now, Stage.BOMBARD);
            } else {
                why = staff.paper(Siege.since(c, now));
            }
            return why == null ? null : new Step(Stage.ASSAULT, why);
        }

        @Override
        public Step timeout(ServerLevel l, Campaign c, long now) {
            Staff staff = Staff.of(l, c);
            // The level is passed to open only when the campaign is live and ready; otherwise open
            // gets null. Without an opening, stubborn decides between forcing an assault and
            // withdrawing.
            if (staff.open(Siege.live(l, c) && Siege.ready(l, c) ? l : null)) {
                return new Step(Stage.ASSAULT, "предел обстрела - штурм в проход");
            }
            return staff.stubborn()
                    ? new Step(Stage.ASSAULT, "предел обстрела, прохода нет - рубить и лезть")
                    : new Step(Stage.WITHDRAW, "предел обстрела, прохода нет - отход");
        }
    }

    /** Штурм до победы или отхода. */
    public static final class Storm implements StageHandler {
        @Override
        public long limit(ServerLevel l, Campaign c) {
            // 19200 for the storm before timeout sends the campaign to withdraw.
            return 19200L;
        }

        @Override
        public void enter(ServerLevel l, Campaign c, long now) {
            if (Siege.live(l, c)) {
                Siege.keep(l, c);
            }
        }

        @Override
        public Step tick(ServerLevel l, Campaign c, long now, long dt) {
            // Like bombardment, the loss threshold is tested before WAIT.
            if (c.losses() >= c.breakAt()) {
                return new Step(Stage.WITHDRAW, "потери на штурме до порога отхода - отход");
            }
            // The assault is taken from the staff for the campaign before the mode is checked.
            Assault a = Staff.of(l, c).assault();
            Siege.Mode mode = Siege.stage(l, c, now, dt);
            if (mode == Siege.Mode.WAIT) {
                return null;
            }
            Assault.Verdict v;
            if (mode == Siege.Mode.LIVE) {
                Garrison.of(l, c).tick(l, now, Stage.ASSAULT);
                v = a.live(l, now, Siege.since(c, now));
            } else {
                v = a.paper(l, now);
            }
            if (v == null) {
                return null;
            }
            // Only BROKEN means withdrawal; any other end is treated as victory.
            if (v.end() == Assault.End.BROKEN) {
                return new Step(Stage.WITHDRAW, v.why());
            }
            // won is read later by Retreat to skip judging fallen fighters and handing turrets to
            // the city.
            c.won = true;
            return new Step(Stage.OUTCOME, v.why());
        }

        @Override
        public Step timeout(ServerLevel l, Campaign c, long now) {
            return new Step(Stage.WITHDRAW, "предел штурма - отход с тем, что взяли");
        }
    }

    /** Разбор после победы: добивание защитников, руины и передача города. */
    public static final class Outcome implements StageHandler {
        /**
         * HOLD is 20 * 300 = 6000; limit adds 200, giving 6200.
         */
        static final long HOLD = 20 * 300L;

        @Override
        public long limit(ServerLevel l, Campaign c) {
            return HOLD + 200;
        }

        @Override
        public void enter(ServerLevel l, Campaign c, long now) {
            // Order on entry: stop the assault, judge downed defenders, then handle the city; a
            // missing city returns after defenders are judged.
            Staff.of(l, c).assault().stop(l);
            judgeDefenders(l, c);
            CitySites.City city = Targets.city(l, c.target.name());
            if (city == null) {
                return;
            }
            if (city.town()) {
                // Town ruin value is 18 when capturing and 30 for any other intent.
                CityRuleData.get(l).addRuin(Settlement.key(city), 18 + (c.intent == Campaign.Intent.CAPTURE ? 0 : 12));
            }
            if (c.intent != Campaign.Intent.CAPTURE) {
                return;
            }
            // An NPC faction gets the city at once; a player campaign only opens a capture window
            // for the owner's faction leader.
            if (c.owner == null) {
                CityCapture.transfer(l, city, CityOwnership.Holder.of(WorldFaction.of(FactionId.fromString(c.faction))));
            } else {
                UUID leader = PlayerFactionData.get(l).leaderOf(c.owner);
                CityCapture.openWindow(l, city, WorldFaction.of(FactionId.PLAYER), leader);
            }
        }

        @Override
        public Step tick(ServerLevel l, Campaign c, long now, long dt) {
            // Only a player capture waits here; every other outcome heads straight to withdrawal.
            if (c.intent == Campaign.Intent.CAPTURE && c.owner != null) {
                CitySites.City city = Targets.city(l, c.target.name());
                if (city == null) {
                    return new Step(Stage.WITHDRAW, "города нет");
                }
                CityOwnership.Holder holder = CityOwnership.currentHolder(l, city);
                PlayerFactionData pf = PlayerFactionData.get(l);
                // Leaders are compared, so a banner set by any member of the same player faction
                // ends the wait.
                if (holder.player() != null && pf.leaderOf(holder.player()).equals(pf.leaderOf(c.owner))) {
                    return new Step(Stage.WITHDRAW, "знамя поставлено - город наш, поход домой");
                }
                // While waiting for the banner, the live assault keeps running.
                if (Siege.stage(l, c, now, dt) == Siege.Mode.LIVE) {
                    Staff.of(l, c).assault().live(l, now, Siege.since(c, now));
                }
                return null;
            }
            return new Step(Stage.WITHDRAW, "развязка - домой с добычей");
        }

        @Override
        public Step timeout(ServerLevel l, Campaign c, long now) {
            // Reached when no banner went up within 6200.
            return new Step(Stage.WITHDRAW, "знамени нет - отход");
        }

        /**
         * Runs only in live mode. The box extends 24 beyond the city radius and 24 above and below
         * the flat-to-wall-top span; e.g. radius 40 gives r = 64.
         */
        private static void judgeDefenders(ServerLevel l, Campaign c) {
            if (!Siege.live(l, c)) {
                return;
            }
            CityAnalysis a = Staff.of(l, c).city;
            int r = a.radius + 24;
            AABB box = new AABB(a.cx - r, a.flatY - 24, a.cz - r, a.cx + r, a.wallTop + 24, a.cz + r);
            // The winning side is PLAYER for player-owned campaigns, otherwise the campaign's
            // faction.
            FactionId wf = c.owner != null ? FactionId.PLAYER
                    : FactionId.fromString(c.faction);
            FactionManager fm = FactionManager.get(l);
            // Picks mobs that are down, belong to this campaign's clash and stand on side 1.
            for (KenshiMobBase m : l.m_6443_(KenshiMobBase.class, box,
                    mob -> mob.m_6084_() && mob.isDown()
                            && c.id.equals(mob.siege().clash()) && mob.siege().side() == 1)) {
                Fate.Verdict v = Fate.verdict(l, c.owner, wf, m,
                        () -> fm.getRelation(wf, m.getFactionId()), false);
                // Only an EXECUTE verdict acts; other verdicts leave the mob as it is.
                if (v == Fate.Verdict.EXECUTE) {
                    m.m_6074_();
                }
            }
        }
    }

    /** Отход: сбор у точки и сворачивание отряда. */
    public static final class Retreat implements StageHandler {
        /**
         * GATHER is 20 * 60 = 1200; limit adds 400, giving 1600.
         */
        static final long GATHER = 20 * 60L;
        /**
         * Compared directly with the value m_20238_ returns for the anchor point.
         */
        static final double REACH2 = 36.0;

        @Override
        public long limit(ServerLevel l, Campaign c) {
            return GATHER + 400;
        }

        @Override
        public void enter(ServerLevel l, Campaign c, long now) {
            // Releases the garrison and stops any assault before pulling bodies off the staff.
            Garrison.release(l, c);
            if (c.staff != null) {
                c.staff.assault().stop(l);
            }
            if (c.bodies.isEmpty()) {
                return;
            }
            BlockPos anchor = Siege.anchor(l, c);
            for (KenshiMobBase m : c.bodies.values()) {
                Staff.release(m);
                // Only standing fighters are sent to the anchor; downed ones stay where they fell.
                if (!m.isDown()) {
                    Battery.hold(m, anchor, now);
                }
            }
        }

        @Override
        public Step tick(ServerLevel l, Campaign c, long now, long dt) {
            // With nobody deployed there is nothing to gather, so the campaign leaves at once.
            if (c.roster().stream().noneMatch(Fighter::deployed)) {
                return leave(l, c, "свёрнуты - домой");
            }
            if (Siege.live(l, c)) {
                Siege.keep(l, c);
            }
            BlockPos anchor = Siege.anchor(l, c);
            boolean walking = false;
            // Iterating a copy keeps the loop independent of any roster change made during it.
            for (Fighter f : new ArrayList<>(c.roster())) {
                if (!f.deployed()) {
                    continue;
                }
                KenshiMobBase m = c.bodies.get(f.id);
                // Missing, downed or inactive bodies are skipped; downed ones are left for
                // judgeLeft.
                if (m == null || !m.m_6084_() || m.m_213877_() || m.isDown()) {
                    continue;
                }
                // Fighters close enough are folded one at a time; the rest are marked walking and
                // held toward the anchor again.
                if (m.m_20238_(Vec3.m_82512_(anchor)) <= REACH2) {
                    Siege.foldOne(l, c, f);
                    continue;
                }
                walking = true;
                Battery.hold(m, anchor, now);
            }
            // Waits while anyone is still walking, but only until GATHER has passed since the
            // stage began; stragglers are then folded with the rest.
            if (walking && now - c.stageSince() < GATHER) {
                return null;
            }
            // After a lost siege, the city decides the fate of fighters still down on the field.
            if (!c.won) {
                judgeLeft(l, c);
            }
            return leave(l, c, "свёрнуты - домой");
        }

        @Override
        public Step timeout(ServerLevel l, Campaign c, long now) {
            return leave(l, c, "предел отхода - свёрнуты");
        }

        /**
         * Order: turrets go to the city on a loss, the squad is folded, the camp is released, then
         * the campaign heads home.
         */
        private static Step leave(ServerLevel l, Campaign c, String why) {
            if (!c.won) {
                trophies(l, c);
            }
            Siege.fold(l, c);
            abandon(l, c);
            return new Step(Stage.HOMEWARD, why);
        }

        private static void abandon(ServerLevel l, Campaign c) {
            Campaigns.releaseCamp(l, c);
        }

        /** Город решает судьбу упавших бойцов, оставшихся на поле. */
        private static void judgeLeft(ServerLevel l, Campaign c) {
            // The city's side is PLAYER when the target belongs to a player, otherwise whatever
            // faction currently holds the city.
            UUID cityOwner = c.target.player();
            FactionId cf = cityOwner != null ? FactionId.PLAYER : cityFaction(l, c);
            FactionManager fm = FactionManager.get(l);
            for (Fighter f : new ArrayList<>(c.roster())) {
                KenshiMobBase m = f.deployed() ? c.bodies.get(f.id) : null;
                if (m == null || !m.m_6084_() || !m.isDown()) {
                    continue;
                }
                // Player campaigns use the owner's reputation with the city; NPC campaigns use the
                // faction relation.
                int rel = c.owner != null ? fm.getPlayerReputation(c.owner, cf) : fm.getRelation(cf, FactionId.fromString(c.faction));
                if (Fate.verdict(l, cityOwner, cf, m, () -> rel, false)
                        != Fate.Verdict.EXECUTE) {
                    continue;
                }
                // An executed fighter is dropped from bodies, flagged with columnRemoval before
                // m_146870_, marked undeployed and recorded as fallen.
                c.bodies.remove(f.id);
                m.columnRemoval = true;
                m.m_146870_();
                Fold.markDeployed(f, false);
                Campaigns.fallen(l, c, f.id, "добит городом после штурма");
            }
        }

        private static FactionId cityFaction(ServerLevel l, Campaign c) {
            CitySites.City city = Targets.city(l, c.target.name());
            // NONE stands in when the city cannot be found.
            return city == null ? FactionId.NONE : CityOwnership.currentFaction(l, city).toFactionId();
        }

        private static void trophies(ServerLevel l, Campaign c) {
            // Only a camp near a player-owned city leaves turrets behind as trophies.
            if (c.camp == null || c.target.player() == null) {
                return;
            }
            for (BlockPos p : c.camp.turrets) {
                // Turrets in unloaded chunks, or whose block entity is not a turret, are skipped
                // and keep their owner.
                if (LoadedChunks.block(l, p)
                        && l.m_7702_(p) instanceof TurretBlockEntity t) {
                    t.setOwner(c.target.player());
                }
            }
        }
    }

}
