/*
 * A debug stand that spawns a group of bandit walkers near the player, strips their goals and
 * sends them to a point dist blocks east, then reports how many got there. far reads the optional
 * count, distance and time, spawns the group and hands it to a Run. Run.step reschedules itself
 * every 10 ticks through KenshiCommand.scheduleTask. Each step records arrivals, re-issues move
 * requests for the rest and now and then moves the player above the group. When time runs out or
 * every walker has arrived, it logs and sends a summary, details for up to ten walkers that did
 * not arrive, and calls m_146870_ on all of them.
 */
package com.alvidor.command;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.factions.FactionId;
import com.alvidor.nav.FarLeg;
import com.alvidor.nav.NavMap;
import com.alvidor.util.LoadedChunks;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Стенд «дальняя цель»: пачка бандитов идёт к точке в dist блоках на восток от игрока.
 * По истечении срока или когда дошли все - сводка в чат и лог.
 *
 *     navmap far                          20 бойцов, 400 блоков, 180 с
 *     navmap far <n> <dist> <s>           своя пачка, дальность и срок
 */
final class DebugNavMapStand {
    private DebugNavMapStand() {}

    /**
     * Horizontal distance in blocks from the target's block centre within which a walker counts as
     * arrived.
     */
    static final double ARRIVED = 6.0;

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Arguments are positional, so dist needs count and seconds needs both; missing ones
        // default to 20 walkers, 400 blocks and 180 seconds.
        return Commands.m_82127_("navmap")
                .then(Commands.m_82127_("far")
                        .executes(c -> far(c, 20, 400, 180))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 100))
                                .executes(c -> far(c, IntegerArgumentType.getInteger(c, "count"), 400, 180))
                                .then(Commands.m_82129_("dist", IntegerArgumentType.integer(32, 4000))
                                        .executes(c -> far(c, IntegerArgumentType.getInteger(c, "count"),
                                                IntegerArgumentType.getInteger(c, "dist"), 180))
                                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(10, 1800))
                                                .executes(c -> far(c, IntegerArgumentType.getInteger(c, "count"),
                                                        IntegerArgumentType.getInteger(c, "dist"),
                                                        IntegerArgumentType.getInteger(c, "seconds")))))));
    }

    private static int far(CommandContext<CommandSourceStack> ctx, int count, int dist, int seconds) {
        ServerPlayer sp;
        try {
            sp = ctx.getSource().m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();
        BlockPos base = sp.m_20183_();
        // Цель - на восток, в dist блоках.
        BlockPos target = new BlockPos(base.m_123341_() + dist, base.m_123342_(), base.m_123343_());
        List<KenshiMobBase> men = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double a = i * 2.399963; // золотой угол: бойцы встают спиралью
            // The radius grows with sqrt(i): walker 0 gets offset (2, 0) since round(1.5) = 2, and
            // walker 4 sits at radius 3.5; LoadedChunks.stand supplies the actual position for
            // each offset.
            double r = 1.5 + Math.sqrt(i);
            BlockPos at = LoadedChunks.stand(level,
                    base.m_123341_() + (int) Math.round(Math.cos(a) * r), base.m_123342_(),
                    base.m_123343_() + (int) Math.round(Math.sin(a) * r));
            KenshiMobBase m = DebugScenarioCommands.spawnHuman(level, at.m_7495_(),
                    FactionId.DUST_BANDITS, "Ходок " + (i + 1));
            // A failed spawn is skipped, so the group can be smaller than count; reports use
            // men.size().
            if (m != null) {
                // Цели и задачи убираем: бойцы только идут к точке.
                m.f_21345_.m_262460_(g -> true);
                m.f_21346_.m_262460_(g -> true);
                men.add(m);
            }
        }
        DebugScenarioCommands.head(ctx.getSource(), "СТЕНД «ДАЛЬНЯЯ ЦЕЛЬ»: " + men.size()
                + " бойцов к точке в " + dist + " блоках, " + seconds + " с, карта "
                + (FarLeg.USE && NavMap.on() ? "включена" : "выключена"));
        // Seconds become ticks at 20 per second in long arithmetic; the first step runs 10 ticks
        // later.
        Run run = new Run(level, sp, men, target, level.m_46467_(), (long) seconds * 20);
        KenshiCommand.scheduleTask(10, run::step);
        return 1;
    }

    /** Ход стенда: раз в 10 тиков гоним недошедших к цели, по концу - сводка. */
    private static final class Run {
        final ServerLevel level;
        final ServerPlayer watcher;
        final List<KenshiMobBase> men;
        final BlockPos target;
        /**
         * start is the game time at launch, and ticks is the time limit measured from it.
         */
        final long start, ticks;
        final long[] arrivedAt; // тик прихода к цели относительно старта; иначе -1.

        Run(ServerLevel level, ServerPlayer watcher, List<KenshiMobBase> men, BlockPos target,
            long start, long ticks) {
            this.level = level;
            this.watcher = watcher;
            this.men = men;
            this.target = target;
            this.start = start;
            this.ticks = ticks;
            // One slot per walker in men order; -1 means not yet arrived, and a slot once set is
            // never cleared, even if the walker later moves away.
            this.arrivedAt = new long[men.size()];
            Arrays.fill(arrivedAt, -1);
        }

        double left(KenshiMobBase m) {
            // Only X and Z count, so a height difference never delays arrival.
            double dx = m.m_20185_() - (target.m_123341_() + 0.5);
            double dz = m.m_20189_() - (target.m_123343_() + 0.5);
            return Math.sqrt(dx * dx + dz * dz);
        }

        void step() {
            long now = level.m_46467_();
            KenshiMobBase lead = null;
            double leadLeft = Double.MAX_VALUE;
            for (int i = 0; i < men.size(); i++) {
                KenshiMobBase m = men.get(i);
                // Dead or removed walkers are skipped without being marked, so their slot stays -1
                // and the stand then runs to the time limit.
                if (!m.m_6084_() || m.m_213877_()) continue;
                double l = left(m);
                if (l <= ARRIVED) {
                    if (arrivedAt[i] < 0) arrivedAt[i] = now - start;
                    continue;
                }
                if (l < leadLeft) {
                    leadLeft = l;
                    lead = m;
                }
                // The move request is re-issued every step for each walker still underway, with
                // this Run passed along with the intent.
                m.locomotion.request(new MoveIntent(Vec3.m_82539_(target), Urgency.DIRECTOR, 1.0), this);
            }
            // Раз в 5 с переносим наблюдателя: над серединой недошедших, на 30 блоков выше передового.
            if ((now - start) % 100 < 10 && lead != null) {
                double sx = 0, sz = 0;
                int n = 0;
                for (int i = 0; i < men.size(); i++) {
                    // The average covers living walkers that have not arrived; the height comes
                    // from the lead, the walker closest to the target.
                    if (arrivedAt[i] < 0 && men.get(i).m_6084_()) {
                        sx += men.get(i).m_20185_();
                        sz += men.get(i).m_20189_();
                        n++;
                    }
                }
                if (n > 0) {
                    // The player's yaw and pitch are kept, so only the position changes.
                    watcher.m_8999_(level, sx / n, lead.m_20186_() + 30, sz / n,
                            watcher.m_146908_(), watcher.m_146909_());
                }
            }

            boolean all = true;
            for (long a : arrivedAt) {
                // An empty men leaves all true, so a stand with no walkers ends on its first step.
                all &= a >= 0;
            }
            // Continues while within the time limit and someone has not arrived; otherwise it
            // falls through to the summary, which runs once because no further step is scheduled.
            if (now - start < ticks && !all) {
                KenshiCommand.scheduleTask(10, this::step);
                return;
            }

            int arrived = 0;
            double sumT = 0, sumLeft = 0;
            int notArr = 0;
            // Arrived walkers add their arrival time in seconds; the rest, dead ones included, add
            // their remaining horizontal distance from their last position.
            for (int i = 0; i < men.size(); i++) {
                if (arrivedAt[i] >= 0) {
                    arrived++;
                    sumT += arrivedAt[i] / 20.0;
                } else {
                    notArr++;
                    sumLeft += left(men.get(i));
                }
            }
            // Each average falls back to 0 when its group is empty, e.g. 0 of 20 arrived prints a
            // 0 s average.
            String msg = String.format(Locale.ROOT,
                    "[NAVMAP] far: дошли %d из %d за %.0f с (в среднем %.0f с); у недошедших "
                            + "осталось в среднем %.0f блоков; карта %s; %s",
                    arrived, men.size(), (now - start) / 20.0,
                    arrived == 0 ? 0.0 : sumT / arrived,
                    notArr == 0 ? 0.0 : sumLeft / notArr,
                    FarLeg.USE && NavMap.on() ? "включена" : "выключена", NavMap.stats());
            AlviDor.LOGGER.warn(msg);
            watcher.m_213846_(Component.m_237113_(msg));
            // Первые десять недошедших - в лог, с состоянием их навигации.
            int shown = 0;
            for (int i = 0; i < men.size() && shown < 10; i++) {
                KenshiMobBase m = men.get(i);
                // Only walkers whose navigation is a KenshiGroundNavigation are listed, and only
                // they count toward the limit of ten.
                if (arrivedAt[i] < 0 && m.m_21573_() instanceof KenshiGroundNavigation nav) {
                    shown++;
                    AlviDor.LOGGER.warn("[NAVMAP] far: не дошёл {} у {} (осталось {}): {}",
                            m.m_7755_().getString(), m.m_20183_().m_123344_(), (int) left(m),
                            nav.debugFar());
                }
            }
            // Every walker, arrived or not, gets m_146870_ once the summary is out.
            for (KenshiMobBase m : men) {
                m.m_146870_();
            }
        }
    }
}
