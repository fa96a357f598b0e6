/*
 * Builds a parkour test stand from a seed, spawns two opposed factions on its west and east
 * platforms, and gives each mob an opponent. A self-rescheduling tick loop then tracks who fell
 * below the platforms, who reached the enemy side and when the two sides first made contact,
 * retargeting mobs that have lost their target and printing status every 15 seconds. It ends with
 * a summary and a verdict. Static state (the built arena, the mob list, the run counter) is shared
 * across runs, and each wipe bumps the counter so an older tick chain stops itself. Jump counts
 * come from MoveRunner telemetry, which is read once at start to reset it and then accumulated.
 */
package com.alvidor.command;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.HuntMemory;
import com.alvidor.entity.ai.path.MoveRunner;
import com.alvidor.factions.FactionId;
import com.alvidor.gametest.path.ParkourField;
import com.alvidor.util.TerrainArena;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;

/**
 * {@code /kenshi test parkour [perSide] [seed]} — паркурный стенд: две площадки с пустотой
 * между ними, бандиты на западной, паладины на восточной.
 * Убрать — {@code /kenshi test parkour clear}.
 */
public final class DebugParkourStand {
    private DebugParkourStand() {}

    /**
     * Report period in ticks: 15 * 20 = 300, i.e. every 15 seconds at 20 ticks per second.
     */
    private static final int REPORT_EVERY = 15 * 20;
    /**
     * Hard cap of 3600 ticks (180 s); the loop ends here even if both sides still have mobs
     * standing.
     */
    private static final int DURATION = 180 * 20;
    /**
     * Period in ticks for re-recording a sighting of a target that is still valid.
     */
    private static final int RETARGET_EVERY = 20;

    /**
     * Arena from the last run; null when nothing is built or after a wipe.
     */
    private static TerrainArena.Built built;
    /**
     * Every mob spawned by the current run, kept so wipe can remove them.
     */
    private static final List<KenshiMobBase> MOBS = new ArrayList<>();
    /**
     * Generation counter bumped by each wipe; a tick chain captures it and quietly stops once it
     * differs.
     */
    private static int run;

    /**
     * A bare "parkour" starts 30 per side with a nanoTime seed; perSide is limited to 1..60; an
     * explicit seed reproduces the layout.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("parkour")
                .executes(c -> start(c, 30, System.nanoTime()))
                .then(Commands.m_82127_("clear").executes(DebugParkourStand::clear))
                .then(Commands.m_82129_("perSide", IntegerArgumentType.integer(1, 60))
                        .executes(c -> start(c, IntegerArgumentType.getInteger(c, "perSide"),
                                System.nanoTime()))
                        .then(Commands.m_82129_("seed", LongArgumentType.longArg())
                                .executes(c -> start(c, IntegerArgumentType.getInteger(c, "perSide"),
                                        LongArgumentType.getLong(c, "seed")))));
    }

    private static void wipe(ServerLevel level) {
        // Bumped first, so any tick already scheduled for the previous stand returns on its next
        // call instead of touching removed mobs.
        run++;
        for (KenshiMobBase m : MOBS) {
            if (m.m_6084_()) {
                m.m_146870_();
            }
        }
        MOBS.clear();
        if (built != null) {
            built.clear(level);
        }
        built = null;
    }

    /**
     * Returns 1 even when there was nothing to remove.
     */
    private static int clear(CommandContext<CommandSourceStack> ctx) {
        wipe(ctx.getSource().m_81372_());
        DebugScenarioCommands.say(ctx.getSource(), "§7Паркур-стенд убран.");
        return 1;
    }

    private static int start(CommandContext<CommandSourceStack> ctx, int perSide, long seed) {
        CommandSourceStack src = ctx.getSource();
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        // Made here only for its dimensions; run builds its own field from the same seed.
        ParkourField.Field field = ParkourField.make(seed);
        // origin — угол поля; по X поле центрируется относительно игрока
        BlockPos origin = at.m_7918_(-field.sx() / 2, 8, 4);
        Consumer<String> out = line -> DebugScenarioCommands.say(src, line);
        // No completion callback for the chat command; on a false result the command returns 0.
        if (!run(src.m_81372_(), origin, perSide, seed, out, null)) {
            src.m_81352_(Component.m_237113_("§cне удалось заспавнить бойцов"));
            return 0;
        }
        // Only creative and spectator players are moved to the viewpoint; others stay where they
        // are.
        if (src.m_81373_() instanceof ServerPlayer sp
                && (sp.f_8941_.m_9290_() == GameType.CREATIVE
                    || sp.f_8941_.m_9290_() == GameType.SPECTATOR)) {
            // Same surface height as in run; the camera sits 10.5 above it, centred on x, 6 blocks
            // past the far z edge, with yaw 180 and pitch 35.
            int surf = origin.m_123342_() + 15;
            sp.m_8999_(src.m_81372_(),
                    origin.m_123341_() + field.sx() / 2.0, surf + 10.5,
                    origin.m_123343_() + field.sz() + 6.0, 180f, 35f);
            if (sp.f_8941_.m_9290_() == GameType.CREATIVE) {
                sp.m_150110_().f_35935_ = true;
                sp.m_6885_();
            }
        }
        return 1;
    }

    /**
     * Returns false when either side ends up with no mobs; otherwise the tick loop is started and
     * onDone, if not null, later receives the verdict.
     */
    public static boolean run(ServerLevel level, BlockPos origin, int perSide, long seed,
                              Consumer<String> out, Consumer<Boolean> onDone) {
        wipe(level);
        // Captured after wipe's increment, so only this run's chain matches.
        int myRun = run;
        out.accept("§6§lСТЕНД «ПАРКУР " + perSide + " НА " + perSide + "»");

        ParkourField.Field field = ParkourField.make(seed);
        built = TerrainArena.build(level, origin, field.layers(), false);
        int surf = origin.m_123342_() + 15;

        // The seed is mixed with a fixed constant, so the same seed repeats the spawn positions.
        Random rng = new Random(seed ^ 0x5eedL);
        List<KenshiMobBase> red = new ArrayList<>();
        List<KenshiMobBase> blue = new ArrayList<>();
        for (int i = 0; i < perSide; i++) {
            // Red x is 1..6 from the west edge, blue x is sx−7..sx−2, and z is 1..sz−2; with sx =
            // 40, red spawns at 1..6 and blue at 33..38. Spawning at +14 puts mobs one block below
            // surf.
            red.add(spawn(level, origin.m_7918_(1 + rng.nextInt(6), 14,
                    1 + rng.nextInt(field.sz() - 2)), FactionId.DUST_BANDITS, "Бандит " + (i + 1)));
            blue.add(spawn(level, origin.m_7918_(field.sx() - 2 - rng.nextInt(6),
                    14, 1 + rng.nextInt(field.sz() - 2)),
                    FactionId.HOLY_NATION, "Паладин " + (i + 1)));
        }
        // spawn can return null, so a side may end up with fewer than perSide mobs.
        red.removeIf(Objects::isNull);
        blue.removeIf(Objects::isNull);
        if (red.isEmpty() || blue.isEmpty()) {
            return false;
        }
        MOBS.addAll(red);
        MOBS.addAll(blue);

        // Round-robin pairing: with 3 red and 2 blue, red 0→blue 0, red 1→blue 1, red 2→blue 0.
        for (int i = 0; i < red.size(); i++) {
            engage(red.get(i), blue.get(i % blue.size()));
        }
        for (int i = 0; i < blue.size(); i++) {
            engage(blue.get(i), red.get(i % red.size()));
        }
        // The returned counts are discarded so the totals cover only this run.
        MoveRunner.telemetry(); // сбросить окно
        out.accept("§eСид " + seed + ". Бандиты на западной площадке, паладины на восточной, "
                + "между ними пустота.");
        for (String r : field.routes()) {
            out.accept("§7маршрут " + r);
        }
        out.accept("§7Верно: толпа расходится по разным маршрутам, прыгает с разбега, "
                + "лезет по лестницам, открывает двери и калитки, срывов единицы. "
                + "Неверно: толпа стоит на краю площадки, прыгает в пустоту, все ломятся "
                + "в один маршрут и толкают друг друга вниз.");

        Stats st = new Stats(red, blue, origin, field.sx(), surf, level.m_46467_(), out, onDone);
        // The first tick (age 0) runs immediately; later ticks are scheduled one tick apart.
        tick(level, st, myRun, 0);
        return true;
    }

    /**
     * Returns null when spawnHuman fails; the attribute read as follow is set to 96 only if the
     * mob has it.
     */
    private static KenshiMobBase spawn(ServerLevel level, BlockPos at, FactionId fid, String name) {
        KenshiMobBase m = DebugScenarioCommands.spawnHuman(level, at, fid, name);
        if (m == null) {
            return null;
        }
        m.m_21553_(false);
        AttributeInstance follow = m.m_21051_(Attributes.f_22277_);
        if (follow != null) {
            follow.m_22100_(96.0);
        }
        return m;
    }

    /**
     * Used both for the initial pairing and for later retargeting, so target and HuntMemory stay
     * in step.
     */
    private static void engage(KenshiMobBase m, KenshiMobBase t) {
        m.m_6710_(t);
        HuntMemory.saw(m, t);
    }

    /**
     * Mutable state of one tick chain; fallen and crossed are keyed by UUID, so each mob counts
     * once.
     */
    private static final class Stats {
        final List<KenshiMobBase> red;
        final List<KenshiMobBase> blue;
        final BlockPos origin;
        final int sx;
        final int surf;
        final long t0;
        final Set<UUID> fallen = new HashSet<>();
        final Set<UUID> crossed = new HashSet<>();
        /**
         * −1 until contact; afterwards the age in ticks at first contact.
         */
        long firstContact = -1;
        /**
         * Indexed as report reads them: started, landed, failed, aborted.
         */
        final long[] jumps = new long[4];
        final Consumer<String> out;
        final Consumer<Boolean> onDone;

        Stats(List<KenshiMobBase> red, List<KenshiMobBase> blue, BlockPos origin, int sx,
              int surf, long t0, Consumer<String> out, Consumer<Boolean> onDone) {
            this.red = red;
            this.blue = blue;
            this.origin = origin;
            this.sx = sx;
            this.surf = surf;
            this.t0 = t0;
            this.out = out;
            this.onDone = onDone;
        }
    }

    /**
     * age counts ticks since start; each call schedules the next one with age + 1.
     */
    private static void tick(ServerLevel level, Stats st, int myRun, int age) {
        if (myRun != run) {
            return; // смыли обстановку — тихо умираем
        }
        boolean redLeft = false, blueLeft = false;
        for (int side = 0; side < 2; side++) {
            List<KenshiMobBase> us = side == 0 ? st.red : st.blue;
            List<KenshiMobBase> them = side == 0 ? st.blue : st.red;
            for (KenshiMobBase m : us) {
                if (!m.m_6084_()) {
                    continue;
                }
                // x offset from the west edge of the field.
                double lx = m.m_20185_() - st.origin.m_123341_();
                // упал — ниже уровня площадок
                if (m.m_20186_() < st.origin.m_123342_() + 4) {
                    st.fallen.add(m.m_20148_());
                }
                // Red counts as on enemy ground past sx − 8, blue below 8; a crossing is recorded
                // only for mobs not fallen.
                boolean onEnemy = side == 0 ? lx > st.sx - 8 : lx < 8;
                if (onEnemy && !st.fallen.contains(m.m_20148_())) {
                    st.crossed.add(m.m_20148_());
                }
                // A side stays in the fight only while it has a mob that is neither fallen nor
                // down; mobs failing m_6084_ were already skipped.
                if (!st.fallen.contains(m.m_20148_()) && !m.isDown()) {
                    if (side == 0) {
                        redLeft = true;
                    } else {
                        blueLeft = true;
                    }
                }
                // Fallen and downed mobs neither retarget nor count for contact.
                if (st.fallen.contains(m.m_20148_()) || m.isDown()) {
                    continue;
                }
                LivingEntity t = m.m_5448_();
                // Retargets to the nearest eligible enemy by m_20280_ when the current target is
                // null, fails m_6084_ or has fallen; with no eligible enemy the old target stays.
                if (t == null || !t.m_6084_()
                        || (t instanceof KenshiMobBase tk && st.fallen.contains(tk.m_20148_()))) {
                    KenshiMobBase best = null;
                    double bd = Double.MAX_VALUE;
                    for (KenshiMobBase e : them) {
                        if (e.m_6084_() && !e.isDown() && !st.fallen.contains(e.m_20148_())
                                && m.m_20280_(e) < bd) {
                            bd = m.m_20280_(e);
                            best = e;
                        }
                    }
                    if (best != null) {
                        engage(m, best);
                    }
                } else if (age % RETARGET_EVERY == 0) {
                    HuntMemory.saw(m, t);
                }
                // Records the first age at which any mob is within 9.0 by m_20280_ of the target
                // it had at the start of this tick.
                if (st.firstContact < 0 && t != null && m.m_20280_(t) < 9.0) {
                    st.firstContact = age;
                }
            }
        }

        // Every 300 ticks the telemetry is drained into jumps and seconds are printed as age / 20,
        // e.g. age 600 → 30.
        if (age > 0 && age % REPORT_EVERY == 0) {
            long[] j = MoveRunner.telemetry();
            for (int i = 0; i < 4; i++) {
                st.jumps[i] += j[i];
            }
            st.out.accept(String.format("§b%d с§r  %s  |  %s", age / 20,
                    side("бандиты", st.red, st, true), side("паладины", st.blue, st, false)));
        }
        // Not rescheduling is what ends the chain.
        boolean over = age >= DURATION || !redLeft || !blueLeft;
        if (over) {
            report(st, age);
            return;
        }
        KenshiCommand.scheduleTask(1, () -> tick(level, st, myRun, age + 1));
    }

    /**
     * Each living mob falls into exactly one bucket, checked in order: dead, fell, home (8 blocks
     * at its own edge), at the enemy edge, or out on the field.
     */
    private static String side(String name, List<KenshiMobBase> team, Stats st, boolean west) {
        int home = 0, field = 0, enemy = 0, fell = 0, dead = 0;
        for (KenshiMobBase m : team) {
            if (!m.m_6084_()) {
                dead++;
                continue;
            }
            if (st.fallen.contains(m.m_20148_())) {
                fell++;
                continue;
            }
            double lx = m.m_20185_() - st.origin.m_123341_();
            boolean atHome = west ? lx < 8 : lx > st.sx - 8;
            boolean atEnemy = west ? lx > st.sx - 8 : lx < 8;
            if (atHome) {
                home++;
            } else if (atEnemy) {
                enemy++;
            } else {
                field++;
            }
        }
        return String.format("%s: дома %d, на поле %d, у врага %d, §cупали %d§r, убиты %d",
                name, home, field, enemy, fell, dead);
    }

    private static void report(Stats st, int age) {
        // Drains what accumulated since the last periodic report.
        long[] j = MoveRunner.telemetry();
        for (int i = 0; i < 4; i++) {
            st.jumps[i] += j[i];
        }
        int total = st.red.size() + st.blue.size();
        st.out.accept("§6§lИТОГ «ПАРКУР» за " + age / 20 + " с");
        st.out.accept(side("Бандиты", st.red, st, true));
        st.out.accept(side("Паладины", st.blue, st, false));
        st.out.accept("§fПервый контакт: "
                + (st.firstContact < 0 ? "§cне было" : st.firstContact / 20 + " с"));
        st.out.accept(String.format("§fПерешли на сторону врага: %d из %d; упали в пустоту: %d (%d%%)",
                st.crossed.size(), total, st.fallen.size(),
                st.fallen.size() * 100 / Math.max(1, total)));
        long started = st.jumps[0], landed = st.jumps[1], failed = st.jumps[2], aborted = st.jumps[3];
        st.out.accept(String.format("§fПрыжков маршрута: начато %d, село %d, сорвалось %d (%d%%), "
                        + "отменено до отрыва %d",
                started, landed, failed, failed * 100 / Math.max(1, landed + failed), aborted));
        // Integer check for "at most 10% fell": with 60 mobs, 6 fallen passes and 7 fails; a run
        // with no contact never passes.
        boolean good = st.firstContact >= 0 && st.fallen.size() * 10 <= total;
        st.out.accept(good
                ? "§aВЕРДИКТ: дошли и сцепились, падений не больше 10%"
                : "§cВЕРДИКТ: " + (st.firstContact < 0
                    ? "до врага не дошли" : "падений больше 10%"));
        // The stand stays until clear or the next run wipes it.
        st.out.accept("§7Стенд остаётся — смотреть дальше; убрать: /kenshi test parkour clear");
        // Called only here, so it never fires when run returns false.
        if (st.onDone != null) {
            st.onDone.accept(good);
        }
    }
}
