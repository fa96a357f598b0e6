/*
 * Runs every CYCLE ticks per level and turns nearby fights into orders for KenshiMobBase mobs.
 * Director.cycle first groups players, then gathers mobs from the WorldSnapshot around each
 * group's centre. resolve splits them into fighters and downed, describes each foe into
 * BattleEval, calls decide, and writes each fighter's result into its OvermindOrder. After the
 * player groups it scans the snapshot for NPC-versus-NPC fights in the same way, with a cursor
 * that persists between cycles. Director reuses fixed arrays and the fields snap, cx, cz, seed and
 * nc, so these must be set before forEachNear calls consider. PlayerRead data outlives a cycle and
 * is dropped after READ_TTL ticks untouched.
 */
package com.alvidor.mob.overmind;

import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.BoltSupply;
import com.alvidor.combat.CombatMath;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.Stamina;
import com.alvidor.combat.Woundedness;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.MedevacDirector;
import com.alvidor.mob.WorldSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Боевой надмозг. Раз в {@value #CYCLE} тиков собирает бойцов вокруг каждой
 *  группы игроков и вокруг боёв НПС между собой, решает их намерения через
 *  {@link BattleEval} и раздаёт приказы. {@link PlayerRead} копит наблюдения
 *  за каждым врагом. */
public final class BattleOvermind
    extends LevelOvermind<BattleOvermind.Director> {
    /** Горячий флаг. */
    public static volatile boolean ON =
        !"false".equals(System.getProperty("alvidor.overmind"));

    /**
     * Single shared instance; the private constructor hands CYCLE to LevelOvermind.
     */
    public static final BattleOvermind INSTANCE = new BattleOvermind();

    /** Цикл надмозга: раз на 6 тиков (решение раз в 0,3 с). */
    private static final int    CYCLE       = 6;
    /**
     * 6 / 20.0 = 0.3, the time step passed to PlayerRead.observe, unseen and OvermindOrder.track
     * on each cycle.
     */
    private static final double DT          = CYCLE / 20.0;
    /** Радиус сбора бойцов вокруг центра кластера. */
    private static final double RADIUS      = 36.0;
    /** Радиус объединения игроков в одну группу. */
    private static final double CLUSTER     = 40.0;
    /**
     * Fixed capacities for the eval arrays and the reference arrays; entries past a cap are
     * silently dropped by the add methods.
     */
    private static final int    MAX_FIGHTERS = 48;
    private static final int    MAX_FOES     = 8;
    private static final int    MAX_DOWNS    = 6;
    private static final int    MAX_CANDIDATES = 160;

    /** Отходящего лечиться отпускаем дальше 14 м от врага. */
    private static final double RELEASE_HEAL     = 14.0;
    /** Отступающего отпускаем дальше 24 м от врага. */
    private static final double RELEASE_WITHDRAW = 24.0;
    /** «Подоспел» на помощь — отпускаем. */
    private static final double ARRIVE_HELP      = 3.0;

    /**
     * A PlayerRead whose touchedAt is more than 600 ticks old is removed at the end of cycle.
     */
    private static final long READ_TTL      = 600L;
    /** Сканируем не всех NPC — не больше этого числа за цикл. */
    private static final int MAX_SCAN       = 512;
    private static final int MAX_NPC_BATTLES = 6;
    /**
     * Two milliseconds for NPC battles, checked only after each battle, so the last battle can
     * overrun it.
     */
    private static final long BUDGET_NANOS  = 2_000_000L;

    /** Сколько тиков боец держится за выбранного врага. */
    private static final long FOE_HOLD      = 30L;

    /** Окно подсчёта смен цели и намерения, тиков. */
    private static final long WINDOW        = 1200L;

    private BattleOvermind() { super(CYCLE); }

    @Override public String name() { return "боевой надмозг"; }
    /**
     * Builds the per-level Director that state(level) later returns.
     */
    @Override Director newState() { return new Director(); }

    @Override
    void run(ServerLevel level, Director d, WorldSnapshot s, long now) {
        d.cycle(level, s);
    }

    /**
     * Reports the last finished window's flip counts next to the running ones; a null state means
     * no cycle has run for this level.
     */
    public String stats(ServerLevel level) {
        Director d = state(level);
        return d == null ? "бой: ещё не работал"
            : "бой: намерений " + d.orders + ", боёв НПС " + d.npcFights
                + ", за минуту смен цели " + d.lastFoeFlips
                + ", смен намерения " + d.lastActionFlips
                + " (идёт: " + d.foeFlips + "/" + d.actionFlips + ")"
                + (d.failed ? ", СБОЙ" : "");
    }

    /**
     * Per-level working memory; every array is reused across clusters, and the entity references
     * are cleared after each resolve.
     */
    static final class Director extends State {
        final BattleEval eval = new BattleEval(MAX_FIGHTERS, MAX_FOES, MAX_DOWNS);
        final KenshiMobBase[] fighterRef = new KenshiMobBase[MAX_FIGHTERS];
        final LivingEntity[]  foeRef     = new LivingEntity[MAX_FOES];
        final KenshiMobBase[] downRef    = new KenshiMobBase[MAX_DOWNS];

        /** Индексы кандидатов в снимке. */
        final int[] candidate = new int[MAX_CANDIDATES];
        /**
         * Number of filled entries in candidate.
         */
        int nc;
        /**
         * Set only while cycle runs and nulled at its end; consider, resolve and the helpers read
         * it without a null check.
         */
        WorldSnapshot snap;
        /**
         * Bound once and reused for every forEachNear call.
         */
        final IntConsumer consider = this::consider;

        /**
         * Keyed by the foe's m_19879_ value and kept across cycles.
         */
        final Map<Integer, PlayerRead> readOf = new HashMap<>();

        /** Бойцы прошлого цикла — для подсчёта потерь. */
        final int[] prevId = new int[MAX_FIGHTERS];
        /**
         * prevId, prevX and prevZ are parallel arrays of length nPrev, filled only after player
         * clusters and consumed by countLosses.
         */
        final double[] prevX = new double[MAX_FIGHTERS];
        final double[] prevZ = new double[MAX_FIGHTERS];
        int nPrev;

        /**
         * Centre of the current cluster; consider measures RADIUS from it.
         */
        double cx, cz;
        /** Индекс зачинщика боя НПС в снимке, или -1 для боя с игроками. */
        int seed = -1;
        /** Сколько бойцов проверяют видимость врага. */
        int losChecks = 6;

        void cycle(ServerLevel level, WorldSnapshot s) {
            // Time comes from level.m_46467_(); the now passed to run is not used here.
            long now = level.m_46467_();
            snap = s;

            List<ServerPlayer> all = level.m_6907_();
            // With no players the method returns here, so NPC battles, the window rollover and
            // PlayerRead expiry all wait until a player is present.
            if (all.isEmpty()) return;
            boolean[] used = new boolean[all.size()];
            List<ServerPlayer> group = new ArrayList<>(4);
            // Greedy grouping: the first unused player leads, and any unused player within CLUSTER
            // of the lead (not of the group) joins; with A–B 30 and B–C 30 but A–C 60, A's group
            // is {A, B} and C forms its own.
            for (int i = 0; i < all.size(); i++) {
                if (used[i]) continue;
                group.clear();
                ServerPlayer lead = all.get(i);
                for (int j = i; j < all.size(); j++) {
                    ServerPlayer p = all.get(j);
                    // Players for whom m_5833_ is true are skipped and never marked used.
                    if (used[j] || p.m_5833_()) continue;
                    if (p.m_20280_(lead) > CLUSTER * CLUSTER) continue;
                    used[j] = true;
                    group.add(p);
                }
                // A group is empty only when its lead and every later unused player were skipped
                // above.
                if (!group.isEmpty()) cluster(level, group, now);
            }

            // Раз в окно фиксируем счётчики смен и начинаем заново.
            if (now >= windowEnd) {
                // Freezes this window's counts into the last* fields for stats, then restarts
                // them.
                windowEnd = now + WINDOW;
                lastFoeFlips = foeFlips;
                lastActionFlips = actionFlips;
                actionFlips = 0;
                foeFlips = 0;
            }

            // Бои НПС между собой: меньше проверок видимости, без учёта потерь.
            losChecks = 2;
            npcBattles(now);
            losChecks = 6;
            // Leaves seed at -1, the player-cluster mode that consider and fillFoe test.
            seed = -1;

            // Забываем врагов, не встречавшихся дольше READ_TTL.
            if (!readOf.isEmpty())
                readOf.values().removeIf(r -> now - r.touchedAt > READ_TTL);
            // Drops the snapshot so it is not held between cycles.
            snap = null;
        }

        /** Ищет в снимке НПС, дерущихся не с игроком, и разбирает бой вокруг
         *  каждого — не больше {@link #MAX_NPC_BATTLES} за цикл и в пределах
         *  бюджета времени. */
        private void npcBattles(long now) {
            WorldSnapshot s = snap;
            if (s.n == 0) return;
            // Курсор идёт по кругу между циклами, а не начинает с начала снимка.
            long deadline = System.nanoTime() + BUDGET_NANOS;
            // At most 512 entries per cycle; since cursor persists, a 1000-entry snapshot is
            // scanned across about two cycles when few battles are found.
            int look = Math.min(s.n, MAX_SCAN), battles = 0;
            for (int k = 0; k < look && battles < MAX_NPC_BATTLES; k++) {
                // Advancing before use and taking the remainder keeps the cursor in range even
                // when the snapshot has shrunk since the last cycle.
                cursor = (cursor + 1) % s.n;
                int i = cursor;
                // Skips entries that are not KenshiMobBase and those with snapshot flag 4, which
                // resolve treats as downed.
                if (!(s.ref[i] instanceof KenshiMobBase m) || s.is(i, (byte) 4)) continue;
                LivingEntity t = m.m_5448_();
                // Fights against players are left to the player clusters.
                if (t == null || !t.m_6084_() || t instanceof ServerPlayer) continue;
                if (m.getOwnerUUID().isPresent() || m.lodTier != 0) continue;
                // Skips mobs whose OvermindOrder reports a claim at now; addFighter sets that
                // through claim(now), so a mob already ordered this cycle does not seed a second
                // battle.
                if (m.overmind.claimedAt(now)) continue;
                npcCluster(i, m, t, now);
                battles++;
                npcFights++;
                if (System.nanoTime() > deadline) return;
            }
        }

        /**
         * Scan position in the snapshot, kept between cycles.
         */
        int cursor;

        /**
         * Zero in group or side means none, so two mobs with both zero are allies only when a
         * equals b.
         */
        private boolean ally(int a, int b) {
            WorldSnapshot s = snap;
            return a == b
                || (s.group[a] != 0 && s.group[a] == s.group[b])
                || (s.side[a] != 0 && s.side[a] == s.side[b]);
        }

        /** Бой НПС вокруг середины между зачинщиком и его целью: союзники
         *  зачинщика — бойцы, их цели и нападающие на них — враги. */
        private void npcCluster(int seedIndex, KenshiMobBase first, LivingEntity target, long now) {
            BattleEval e = eval;
            // Resets the eval counts and candidates; seed switches consider into NPC-fight mode.
            e.nd = 0; e.nt = 0; e.nf = 0; nc = 0;
            seed = seedIndex;
            // Centre is the horizontal midpoint between the seeding mob and its target.
            cx = (first.m_20185_() + target.m_20185_()) / 2.0;
            cz = (first.m_20189_() + target.m_20189_()) / 2.0;
            foeRef[e.nt++] = target;
            snap.forEachNear(cx, cz, RADIUS, consider);
            // --- Цели союзников тоже враги.
            for (int k = 0; k < nc; k++) {
                // The cast holds because consider adds only KenshiMobBase entries to candidate.
                KenshiMobBase m = (KenshiMobBase) snap.ref[candidate[k]];
                LivingEntity t = m.m_5448_();
                // Adds each ally's live, non-downed target as a foe once, until MAX_FOES is
                // reached.
                if (t != null && t.m_6084_() && !snap.is(candidate[k], (byte) 4)
                        && foeIndex(t) < 0 && e.nt < MAX_FOES) foeRef[e.nt++] = t;
            }
            // false skips loss counting and saving positions, which apply only to player clusters.
            resolve(now, false);
        }

        /** Общий разбор бойцов и врагов кластера, раунд и применение. */
        private void resolve(long now, boolean players) {
            BattleEval e = eval;
            for (int k = 0; k < nc; k++) {
                int i = candidate[k];
                KenshiMobBase m = (KenshiMobBase) snap.ref[i];
                // Лежачие — в раненые, остальные — в бойцы, если годятся.
                if (snap.is(i, (byte) 4)) { addDown(m); continue; }
                if (eligible(m, now)) addFighter(m, now);
            }
            // Without fighters there is nothing to decide; nPrev is left untouched here.
            if (e.nf == 0) { clearRefs(); return; }
            // Needs the fighter list, since downed are kept by faction match with a fighter.
            pruneDowns();
            // Runs before fillFoe, so kills credited now are already in the PlayerRead that
            // fillFoe reads.
            if (players) countLosses(now);

            for (int t = 0; t < e.nt; t++) fillFoe(t, now);

            // decide fills each fighter's foe, action, sector, point, scores and reason, which
            // applyOrder reads.
            e.decide();

            for (int f = 0; f < e.nf; f++) applyOrder(f, now);

            // Позиции бойцов — для учёта потерь в следующем цикле.
            if (players) {
                nPrev = e.nf;
                for (int f = 0; f < e.nf; f++) {
                    prevId[f] = fighterRef[f].m_19879_();
                    prevX[f] = e.fighters[f].x; prevZ[f] = e.fighters[f].z;
                }
            }
            // Drops entity references so none are kept until the next cluster.
            clearRefs();
        }

        void consider(int i) {
            WorldSnapshot s = snap;
            // Only live KenshiMobBase entries, per m_6084_, are taken.
            if (!(s.ref[i] instanceof KenshiMobBase m) || !m.m_6084_()) return;
            double dx = s.x[i] - cx, dz = s.z[i] - cz;
            // Compares squared distances to avoid a square root.
            if (dx * dx + dz * dz > RADIUS * RADIUS) return;
            if (seed >= 0) { considerForNpcFight(i, m); return; }
            if (m.getOwnerUUID().isPresent()) {
                // In player clusters an owned mob is listed among the foes, with the players.
                if (eval.nt < MAX_FOES) foeRef[eval.nt++] = m; // приручённый — на стороне игроков
            } else if (nc < MAX_CANDIDATES) candidate[nc++] = i;
        }

        /** В бою НПС союзник зачинщика становится кандидатом, а тот, кто бьёт
         *  союзника зачинщика, — врагом. */
        private void considerForNpcFight(int i, KenshiMobBase m) {
            // An ally of the seed becomes a candidate only if unowned and at lodTier 0; other
            // allies are ignored.
            WorldSnapshot s = snap;
            if (ally(i, seed)) {
                if (m.getOwnerUUID().isEmpty() && m.lodTier == 0 && nc < MAX_CANDIDATES)
                    candidate[nc++] = i;
                return;
            }
            LivingEntity t = m.m_5448_();
            // Non-allies with no target or with flag 4 are ignored.
            if (t == null || s.is(i, (byte) 4)) return;
            // indexOf gives a negative value when the target is not in the snapshot, which rules
            // it out below.
            int ti = s.indexOf(t.m_19879_());
            if (ti >= 0 && ally(ti, seed) && foeIndex(m) < 0 && eval.nt < MAX_FOES)
                foeRef[eval.nt++] = m;
        }

        void cluster(ServerLevel level, List<ServerPlayer> group, long now) {
            BattleEval e = eval;
            // seed -1 selects player mode in consider and side 0 in fillFoe.
            e.nd = 0; e.nt = 0; e.nf = 0; nc = 0; seed = -1;
            cx = 0; cz = 0;
            for (ServerPlayer p : group) {
                cx += p.m_20185_(); cz += p.m_20189_();
                // Players fill the first foe slots; past eight they still count toward the centre
                // but are not foes.
                if (e.nt < MAX_FOES) foeRef[e.nt++] = p;
            }
            // Centroid of all players in the group; players at x 0 and 20 give cx 10.
            cx /= group.size(); cz /= group.size();
            snap.forEachNear(cx, cz, RADIUS, consider);
            resolve(now, true);
        }

        private void clearRefs() {
            // Clears every slot, not just the used ones.
            Arrays.fill(fighterRef, null);
            Arrays.fill(foeRef, null);
            Arrays.fill(downRef, null);
        }

        /** Годится ли кандидат в бойцы надмозга. */
        private boolean eligible(KenshiMobBase m, long now) {
            // A fighter must be up and must fail both m_20159_ and m_21525_.
            if (m.isDown() || m.m_20159_() || m.m_21525_()) return false;
            // Арбалетчика с болтами не трогаем.
            if (BoltSupply.keepsCrossbow(m)) return false;
            var siege = m.siege();
            // Mobs under siege direction or all-in are left to that logic.
            if (siege.directed(now) || siege.allIn()) return false;
            if (m.warnTargetId >= 0 || m.arrestTargetId >= 0) return false;
            // Carrying mobs and medevac carriers keep their current task.
            if (CarrySystem.isBusy(m)
                || MedevacDirector.isCarrier(m.m_20148_())) return false;
            LivingEntity t = m.m_5448_();
            // Цель должна быть среди врагов кластера; без цели — только вне боя.
            return t != null ? foeIndex(t) >= 0 : m.overmind.outOfFight(now);
        }

        private int foeIndex(LivingEntity t) {
            // Reference comparison over at most eight slots.
            for (int i = 0; i < eval.nt; i++) if (foeRef[i] == t) return i;
            return -1;
        }

        private void addFighter(KenshiMobBase m, long now) {
            BattleEval e = eval;
            // Past MAX_FIGHTERS the mob gets no order and is not claimed.
            if (e.nf >= MAX_FIGHTERS) return;
            BattleEval.Fighter f = e.fighters[e.nf];
            fighterRef[e.nf++] = m;
            // Claims at once so npcBattles skips this mob later in the same cycle.
            m.overmind.claim(now);

            f.id = m.m_19879_();
            f.x = m.m_20185_(); f.z = m.m_20189_();
            f.condition = Woundedness.condition(m);
            // Stamina as a fraction of max, with max floored at 1 to avoid dividing by zero; 30 of
            // 60 gives 0.5, and a mob without stamina counts as full.
            f.stamina = Stamina.has(m) ? Stamina.get(m) / Math.max(1f, Stamina.max(m)) : 1.0;
            LivingEntity t = m.m_5448_();
            // Square root of the squared melee reach to the current m_5448_ entity, or 2.2 when
            // there is none.
            f.reach = t != null ? Math.sqrt(CombatMath.meleeReachSq(m, t)) : 2.2;
            // hasKit is true when the stack returned by findOrTakeKit is not m_41619_.
            f.hasKit = !FirstAid.findOrTakeKit(m, m, FirstAid.isRobot(m)).m_41619_();
            f.doctrine = Doctrine.of(m.getFactionId().name(), m.brain().trait());
            f.sameAction = m.overmind.sameAction();
            f.sameActionSec = m.overmind.sameActionSec();
            f.lures = m.overmind.lures();
            holdInput(f, m, now);
        }

        /** Прошлый выбор врага — входом для решения. */
        private void holdInput(BattleEval.Fighter f, KenshiMobBase m, long now) {
            OvermindOrder o = m.overmind;
            // --- Запомненный враг ещё в кластере? Иначе берём текущую цель.
            int cur = -1;
            for (int t = 0; t < eval.nt && cur < 0; t++)
                if (foeRef[t].m_19879_() == o.foeId()) cur = t;
            boolean remembered = cur >= 0;
            // With no remembered match it falls back to m_5448_, without a sector or lock.
            if (!remembered && m.m_5448_() != null) cur = foeIndex(m.m_5448_());
            f.curFoe = cur;
            f.curSector = remembered ? o.foeSector() : -1;
            // If foeId matches foeRef[2] and foeSince was 10 ticks ago, curFoe is 2 with the
            // stored sector, and it is locked since 10 < 30.
            f.foeLocked = remembered && now - o.foeSince() < FOE_HOLD;
        }

        private void addDown(KenshiMobBase m) {
            if (eval.nd >= MAX_DOWNS) return;
            // Skips downed mobs that fail m_20159_ or have no wounds.
            if (m.m_20159_() || !FirstAid.hasWounds(m)) return;
            BattleEval.Down d = eval.downs[eval.nd];
            downRef[eval.nd++] = m;
            d.x = m.m_20185_(); d.z = m.m_20189_();
        }

        /** Из лежачих оставляем только тех, чья фракция есть среди бойцов. */
        private void pruneDowns() {
            // Compacts in place, keeping order; coordinates are copied because the Down objects
            // are preallocated per slot.
            BattleEval e = eval;
            int out = 0;
            for (int i = 0; i < e.nd; i++) {
                boolean ours = false;
                for (int f = 0; f < e.nf && !ours; f++)
                    ours = fighterRef[f].getFactionId() == downRef[i].getFactionId();
                if (ours) { downRef[out] = downRef[i]; e.downs[out].x = e.downs[i].x; e.downs[out].z = e.downs[i].z; out++; }
            }
            e.nd = out;
        }

        /** Боец прошлого цикла пропал или упал — убийство засчитываем
         *  ближайшему к его месту врагу (не дальше 12 м). */
        private void countLosses(long now) {
            BattleEval e = eval;
            for (int i = 0; i < nPrev; i++) {
                // A previous fighter counts as lost when it is missing from the snapshot or has
                // flag 4.
                int at = snap.indexOf(prevId[i]);
                if (at >= 0 && !snap.is(at, (byte) 4)) continue;
                // Kill goes to the nearest foe strictly under 12 m; with a loss at the origin and
                // foes at 5 m and 13 m, the 5 m foe gets it, and nobody does if all are past 12 m.
                int best = -1; double bd = 12 * 12;
                for (int t = 0; t < e.nt; t++) {
                    double dx = foeRef[t].m_20185_() - prevX[i], dz = foeRef[t].m_20189_() - prevZ[i];
                    double d = dx * dx + dz * dz;
                    if (d < bd) { bd = d; best = t; }
                }
                if (best >= 0) readFor(foeRef[best], now).kills++;
            }
            // Reset so each fighter's loss is counted once; resolve refills the list afterwards.
            nPrev = 0;
        }

        private PlayerRead readFor(LivingEntity foe, long now) {
            // Creates the read on first sight and marks it touched, which keeps it past the
            // READ_TTL sweep.
            PlayerRead r = readOf.computeIfAbsent(foe.m_19879_(), id -> new PlayerRead());
            r.touchedAt = now;
            return r;
        }

        /** Сторона врага по снимку: сторона, иначе группа, иначе своя
         *  отрицательная метка по номеру. */
        private int sideOf(LivingEntity foe, int t) {
            int at = snap.indexOf(foe.m_19879_());
            // Unaffiliated foes get -(slot+1), so slot 2 gives -3, distinct for each slot.
            if (at < 0) return -(t + 1);
            return snap.side[at] != 0 ? snap.side[at] : snap.group[at] != 0 ? (int) snap.group[at] : -(t + 1);
        }

        private void fillFoe(int t, long now) {
            BattleEval e = eval;
            LivingEntity foe = foeRef[t];
            BattleEval.Foe o = e.foes[t];
            PlayerRead r = readFor(foe, now);

            // Player clusters leave every foe on side 0.
            o.side = seed < 0 ? 0 : sideOf(foe, t);
            o.x = foe.m_20185_(); o.z = foe.m_20189_();
            Vec3 look = foe.m_20154_();
            // Normalises the horizontal look vector; the 1e-3 floor avoids dividing by zero when
            // its horizontal part is zero.
            double h = Math.max(1e-3, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_));
            o.lookX = look.f_82479_ / h; o.lookZ = look.f_82481_ / h;
            o.condition = Woundedness.condition(foe);
            // With m_21230_ at 10, a non-empty m_21205_ stack and condition 0.5 this gives 0.2 +
            // 0.25 + 0.2 + 0.1 = 0.75; it is capped at 1.
            o.threat = Math.min(1.0, 0.2 + foe.m_21230_() / 40.0
                + (foe.m_21205_().m_41619_() ? 0.0 : 0.2) + 0.2 * o.condition);

            // --- Видит ли врага кто-то из бойцов?
            boolean seen = false; double nearest = Double.MAX_VALUE;
            // Reachable when any fighter is within 2.5 blocks of the foe's m_20186_ height.
            boolean reachable = false;
            for (int f = 0; f < e.nf; f++) {
                KenshiMobBase m = fighterRef[f];
                double dx = m.m_20185_() - o.x, dz = m.m_20189_() - o.z;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < nearest) nearest = d;
                if (Math.abs(m.m_20186_() - foe.m_20186_()) < 2.5) reachable = true;
                // --- Видимость дорогая — проверяют только первые losChecks бойцов.
                if (!seen && f < losChecks) seen = m.m_21574_().m_148306_(foe);
            }

            if (seen) {
                // Ticks since m_21215_ and m_21213_; each is passed as a flag when within 6.
                int age = foe.f_19797_ - foe.m_21215_();
                int hurtAge = foe.f_19797_ - foe.m_21213_();
                r.observe(DT, o.x, o.z, nearest, age <= 6, hurtAge <= 6,
                    o.condition, reachable);
            } else {
                // With no sighting the read is only aged by DT.
                r.unseen(DT);
            }

            o.reachable = reachable;
            o.aggression = r.aggression; o.flee = r.flee; o.burst = r.burst;
            o.abuse = r.abuse();
            // Cost depends on how many fighters this cluster holds.
            o.cost = r.cost(e.nf);
            o.stalemateSec = r.stalemateSec;
        }

        /**
         * orders and npcFights only grow; the flip counters roll over each WINDOW.
         */
        long orders, npcFights, windowEnd;
        int foeFlips, actionFlips, lastFoeFlips, lastActionFlips;

        private void applyOrder(int fi, long now) {
            BattleEval e = eval;
            BattleEval.Fighter f = e.fighters[fi];
            KenshiMobBase m = fighterRef[fi];
            LivingEntity foe = f.foe >= 0 ? foeRef[f.foe] : null;

            double dx = foe == null ? 0 : m.m_20185_() - foe.m_20185_();
            double dz = foe == null ? 0 : m.m_20189_() - foe.m_20189_();
            double far = foe == null ? 0 : Math.sqrt(dx * dx + dz * dz);
            // HEAL_BACK and WITHDRAW end once the foe is gone or past 14 or 24 m; HELP ends within
            // 3 m of the point (px, pz). A HEAL_BACK fighter 15 m away is released.
            boolean release = switch (f.action) {
                case HEAL_BACK -> foe == null || far > RELEASE_HEAL;
                case WITHDRAW  -> foe == null || far > RELEASE_WITHDRAW;
                case HELP      -> { double hx = m.m_20185_() - f.px, hz = m.m_20189_() - f.pz;
                                    yield hx * hx + hz * hz < ARRIVE_HELP * ARRIVE_HELP; }
                default        -> false;
            };

            if (release) {
                // Release clears the mob's target with m_6710_(null).
                if (m.m_5448_() != null) m.m_6710_(null);
            } else if (foe != null && f.action != BattleEval.Action.HELP && m.m_5448_() != foe) {
                // Перенацеливаем, только если у бойца есть повод драться с этим
                // врагом; иначе он остаётся при своей цели.
                if (DispositionResolver.hasCause(m, foe))
                    m.m_6710_(foe);
                else foe = m.m_5448_();
            }

            orders++;
            // Counts a target change only when both the old and the new foe are set.
            if (f.curFoe >= 0 && f.foe >= 0 && f.foe != f.curFoe) foeFlips++;
            // Must run before track and set, which replace the stored action with this one.
            if (m.overmind.sameAction() != null && m.overmind.sameAction() != f.action) actionFlips++;
            m.overmind.holdFoe(foe == null ? -1 : foe.m_19879_(), f.sector, now);
            m.overmind.track(f.action, DT);

            // Passes the foe's display name, or "" when there is no foe.
            m.overmind.set(f.action, f.reason, f.px, f.pz, now, release,
                f.score, f.secondAction, f.secondScore,
                foe == null ? "" : foe.m_7755_().getString());
        }
    }
}
