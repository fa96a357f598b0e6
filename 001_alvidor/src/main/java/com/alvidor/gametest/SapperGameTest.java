package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.HuntMemory;
import com.alvidor.entity.ai.sapper.SapperGoal;
import com.alvidor.entity.ai.sapper.SapperScenarios;
import com.alvidor.factions.FactionId;
import com.alvidor.territory.Territories;
import com.alvidor.util.TerrainArena;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * The sapper in built terrain with real pathfinding and real AI.
 *
 * <p>A {@link TerrainArena arena} raises a {@link SapperScenarios scenario}, puts a sapper
 * bandit at its start and a target at its end, and runs the brain. The assertion is that the
 * bandit gets there and hits the target, and, depending on the scenario, whether the world
 * may be changed on the way.</p>
 *
 * <p>Enabled with {@code -Dalvidor.sapperTests=true}, optionally limited with
 * {@code alvidor.sapperOnly=name,name}.</p>
 */
@GameTestHolder("alvidor")
public class SapperGameTest {

    /** Height the arenas are built at. */
    private static final int ARENA_Y = 80;

    /**
     * Everything a run leaves in the world. Swept at the start of the next run, so a run that
     * never finished does not leave mobs, blocks or forced chunks in the next one.
     */
    private static final List<Entity> LEFT_MOBS = new ArrayList<>();
    private static final List<BlockPos> LEFT_BLOCKS = new ArrayList<>();
    private static final List<ChunkPos> FORCED = new ArrayList<>();

    /**
     * Is any point in and around the arena's footprint protected from mobs by a territory?
     */
    private static boolean protectedArea(ServerLevel level, BlockPos origin, SapperScenarios.Scenario sc) {
        int sx = sc.layers()[0][0].length();
        int sz = sc.layers()[0].length;
        // Footprint width comes from the length of the first row string and depth from the number
        // of rows. Samples every 4 blocks with an 8-block margin, so a 10-wide layer tests x = -8,
        // -4, 0, 4, 8, 12, 16.
        for (int x = -8; x <= sx + 8; x += 4) {
            for (int z = -8; z <= sz + 8; z += 4) {
                if (Territories.mobProtected(level, origin.m_123341_() + x, origin.m_123343_() + z)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pin the arena's chunks, with a margin, so the mobs in it keep being ticked.
     */
    private static void forceChunks(ServerLevel level, BlockPos origin, SapperScenarios.Scenario sc) {
        int sx = sc.layers()[0][0].length();
        int sz = sc.layers()[0].length;
        // The shift by 4 floors, negatives included. With origin x = -5 and width 10, the range is
        // (-21 >> 4) = -2 to (21 >> 4) = 1, so chunks -2 to 1.
        for (int cx = (origin.m_123341_() - 16) >> 4; cx <= (origin.m_123341_() + sx + 16) >> 4; cx++) {
            for (int cz = (origin.m_123343_() - 16) >> 4; cz <= (origin.m_123343_() + sz + 16) >> 4; cz++) {
                level.m_8602_(cx, cz, true);
                // Every chunk is recorded so the next sweep can release it, even if this run
                // throws before its end.
                FORCED.add(new ChunkPos(cx, cz));
            }
        }
    }

    private static void sweep(ServerLevel level) {
        for (ChunkPos c : FORCED) {
            level.m_8602_(c.f_45578_, c.f_45579_, false);
        }
        FORCED.clear();
        for (Entity e : LEFT_MOBS) {
            // Mobs already removed on success are skipped here.
            if (e.m_6084_()) {
                e.m_146870_();
            }
        }
        LEFT_MOBS.clear();
        for (BlockPos p : LEFT_BLOCKS) {
            level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
        }
        LEFT_BLOCKS.clear();
    }

    private static void releaseForced(ServerLevel level) {
        for (ChunkPos c : FORCED) {
            level.m_8602_(c.f_45578_, c.f_45579_, false);
        }
        FORCED.clear();
    }

    @GameTestGenerator
    public static Collection<TestFunction> scenarios() {
        List<TestFunction> out = new ArrayList<>();
        // Without the property no test functions are generated at all.
        if (!Boolean.getBoolean("alvidor.sapperTests")) {
            return out;
        }
        String only = System.getProperty("alvidor.sapperOnly", "");
        for (SapperScenarios.Scenario sc : SapperScenarios.all()) {
            // Names must match exactly. The value is split on commas without trimming, so "a, b"
            // never selects "b". An empty value runs every scenario.
            if (!only.isEmpty() && !Arrays.asList(only.split(",")).contains(sc.name())) {
                continue;
            }
            // Scenarios that need work on the terrain get a longer clock.
            int ticks = sc.expect() == SapperScenarios.Expect.WORK ? 1800 : 800;
            out.add(new TestFunction(
                    "sapper_" + sc.name(),
                    "sappergametest.scenario_" + sc.name(),
                    "alvidor:gametest_platform",
                    ticks + 40, 0L, true,
                    h -> run(h, sc, ticks)));
        }
        return out;
    }

    private static void run(GameTestHelper h, SapperScenarios.Scenario sc, int ticks) {
        ServerLevel level = h.m_177100_();
        // A previous run that never reached its end must not leave anything inside this one.
        sweep(level);

        // Move the arena along X until it stands outside every mob-protected territory.
        BlockPos at = h.m_177449_(new BlockPos(0, ARENA_Y, 0));
        // At most 8 shifts of 256 blocks each, so the arena never lands more than 2048 blocks east
        // of the test position. Each shift re-checks the whole footprint.
        for (int shifts = 0; shifts < 8 && protectedArea(level, at, sc); shifts++) {
            at = at.m_7918_(256, 0, 0);
        }
        BlockPos origin = at;
        // Checked again because the loop also stops after its eighth shift without knowing whether
        // that last spot is free.
        if (protectedArea(level, origin, sc)) {
            throw new GameTestAssertException(
                    sc.name() + ": не нашлось места вне территорий — стенд не мерит");
        }
        forceChunks(level, origin, sc);
        TerrainArena.Built arena = TerrainArena.build(level, origin, sc.layers());
        // What the arena placed is the reference for whether the world was broken.
        Map<BlockPos, BlockState> before = arena.placed();
        BlockPos[] st = new BlockPos[]{ arena.s(), arena.t() };
        // Recorded before any assertion can fail, so an aborted run still has its arena reset by
        // the next sweep.
        LEFT_BLOCKS.addAll(before.keySet());

        KenshiMobBase dummy = KenshiEntities.HUMAN.get().m_20615_(level);
        h.m_246336_(dummy != null, "не удалось создать мишень");
        dummy.m_7678_(st[1].m_123341_() + 0.5, st[1].m_123342_(), st[1].m_123343_() + 0.5, 0f, 0f);
        dummy.m_6518_(level, level.m_6436_(st[1]), MobSpawnType.COMMAND, null, null);
        dummy.setOwnerUUID(UUID.randomUUID());
        dummy.setFactionId(FactionId.PLAYER);
        level.m_7967_(dummy);
        // The target keeps still, so the bandit has a fixed point to reach.
        dummy.suspendAi(AiSuspension.Reason.SHOWCASE);

        // Keep creating humans until one of them is a sapper, up to 64 tries.
        KenshiMobBase pick = null;
        // The loop stops at the first sapper or after 64 creations. Rejected picks are never added
        // to the level, and only the last one is checked after the loop.
        for (int tries = 0; tries < 64 && (pick == null || !SapperGoal.isSapper(pick)); tries++) {
            pick = KenshiEntities.HUMAN.get().m_20615_(level);
        }
        h.m_246336_(pick != null && SapperGoal.isSapper(pick),
                "не удалось создать бандита-сапёра");
        KenshiMobBase foe = pick;
        foe.m_7678_(st[0].m_123341_() + 0.5, st[0].m_123342_(), st[0].m_123343_() + 0.5, 0f, 0f);
        foe.m_6518_(level, level.m_6436_(st[0]), MobSpawnType.COMMAND, null, null);
        level.m_7967_(foe);
        LEFT_MOBS.add(foe);
        LEFT_MOBS.add(dummy);
        // Set after m_6518_, so nothing chosen during spawn preparation overrides the bandit
        // faction.
        foe.setFactionId(FactionId.DUST_BANDITS);

        foe.m_21553_(false);
        foe.m_6710_(dummy);
        HuntMemory.saw(foe, dummy);

        // Without a SapperGoal the rest of the test proves nothing.
        boolean hasSapper = foe.f_21345_.m_148105_().stream()
                .anyMatch(w -> w.m_26015_() instanceof SapperGoal);
        h.m_246336_(hasSapper, "ПРЕДУСЛОВИЕ: у бандита (роль "
                + foe.clientRole() + ") нет SapperGoal");

        long start = level.m_46467_();
        Item weaponBefore = foe.m_21205_().m_41720_();

        // This branch checks once, after the full clock, and returns so the polling checks below
        // never run for it.
        if (sc.expect() == SapperScenarios.Expect.UNREACHABLE) {
            // The target must stay out of reach, and the world must stay untouched.
            h.m_177306_(ticks, () -> {
                h.m_246336_(!reached(foe, dummy),
                        sc.name() + ": дошёл до недостижимой цели?");
                int[] d = diff(level, before);
                h.m_246336_(d[0] == 0 && d[1] == 0,
                        sc.name() + ": цель недостижима, а мир испорчен — сломано " + d[0]
                                + ", опор " + d[1]);
                clear(level, before);
                releaseForced(level);
                h.m_177412_();
            });
            return;
        }

        // Every check below throws until it holds, and the cleanup at the end runs only after all
        // of them have passed.
        h.m_177361_(() -> {
            h.m_246336_(foe.m_6084_(), sc.name() + ": бандит погиб");
            // A target that moved away from T makes the measurement meaningless.
            if (!reached(foe, dummy) && !dummy.m_20183_().equals(st[1])) {
                throw new GameTestAssertException(sc.name()
                        + ": мишень ушла из T в "
                        + dummy.m_20183_().m_121996_(origin).m_123344_() + " (T = "
                        + st[1].m_121996_(origin).m_123344_() + ") до удара — стенд врёт");
            }
            h.m_246336_(reached(foe, dummy), sc.name() + ": ещё не дошёл — бандит у "
                    + foe.m_20183_().m_121996_(origin).m_123344_() + " относительно арены; " + state(foe));

            int[] d = diff(level, before);
            // Only WALK forbids changes. WORK scenarios may break blocks and place scaffold.
            if (sc.expect() == SapperScenarios.Expect.WALK) {
                h.m_246336_(d[0] == 0 && d[1] == 0, sc.name()
                        + ": дошёл, но испортил мир там, где можно пешком — сломано "
                        + d[0] + ", опор " + d[1]);
            }
            // Passes if the held item is unchanged or is anything other than a DiggerItem, so a
            // tool may stay in hand only if it was already there.
            h.m_246336_(foe.m_21205_().m_41720_() == weaponBefore
                            || !(foe.m_21205_().m_41720_() instanceof DiggerItem),
                    sc.name() + ": после подкопа в руке " + foe.m_21205_() + ", а было " + weaponBefore);

            // Tools must not multiply.
            int picks = count(foe, Items.f_42427_);
            int shovels = count(foe, Items.f_42426_);
            h.m_246336_(picks <= 1 && shovels <= 1, sc.name()
                    + ": инструменты размножились — кирок " + picks + ", лопат " + shovels);

            AlviDor.LOGGER.warn("[SAPPER-TEST] {}: дошёл за {} с, сломано {}, опор {}; бандит {} мишень {}",
                    sc.name(), (level.m_46467_() - start) / 20,
                    d[0], d[1],
                    foe.m_20183_().m_121996_(origin).m_123344_(),
                    dummy.m_20183_().m_121996_(origin).m_123344_());

            foe.m_146870_();
            dummy.m_146870_();
            clear(level, before);
            releaseForced(level);
        });
    }

    private static int count(KenshiMobBase m, Item item) {
        // Sums the main-hand stack and every personal inventory slot. A tool held plus one in a
        // slot gives 2, which fails the limit of one.
        int n = m.m_21205_().m_150930_(item) ? m.m_21205_().m_41613_() : 0;
        SimpleContainer inv = m.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_150930_(item)) n += inv.m_8020_(i).m_41613_();
        }
        return n;
    }

    private static String state(KenshiMobBase foe) {
        StringBuilder sb = new StringBuilder("цель=")
                .append(foe.m_5448_() == null ? "нет" : foe.m_5448_().m_7755_().getString())
                .append(" роль=").append(foe.clientRole())
                .append(" noAi=").append(foe.m_21525_())
                .append(" lod=").append(foe.lodTier)
                .append(" путь=").append(foe.m_21573_().m_26570_() == null ? "нет"
                        : foe.m_21573_().m_26570_().m_77403_() ? "полный" : "частичный")
                .append(" работают:");
        foe.f_21345_.m_25386_().forEach(w -> sb.append(' ').append(w.m_26015_().getClass().getSimpleName()));
        return sb.toString();
    }

    /**
     * The bandit got there if he is the last one who hurt the target.
     */
    private static boolean reached(KenshiMobBase foe, KenshiMobBase dummy) {
        // Compared by reference, so it only holds once this very bandit landed a hit.
        return dummy.m_21188_() == foe;
    }

    /** Counts arena blocks that were broken, and arena positions now holding sapper scaffold. */
    private static int[] diff(ServerLevel level, Map<BlockPos, BlockState> before) {
        int broken = 0;
        int placed = 0;
        for (Map.Entry<BlockPos, BlockState> e : before.entrySet()) {
            BlockState now = level.m_8055_(e.getKey());
            // A position counts as broken only when the arena state fails m_60795_ and the current
            // one passes it.
            if (!e.getValue().m_60795_() && now.m_60795_()) {
                broken++;
            }
            // Scaffold is only counted on arena positions; any placed outside the footprint is not
            // seen.
            if (now.m_60713_(KenshiBlocks.SAPPER_SCAFFOLD.get())) {
                placed++;
            }
        }
        return new int[]{ broken, placed };
    }

    /**
     * Only arena positions are reset. They stay in LEFT_BLOCKS, so the next sweep resets them
     * again.
     */
    private static void clear(ServerLevel level, Map<BlockPos, BlockState> before) {
        for (BlockPos p : before.keySet()) {
            level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
