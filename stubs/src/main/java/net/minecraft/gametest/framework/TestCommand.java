// Stand-in for Minecraft's TestCommand (host class; no registry serves Minecraft): the operator's `test` command, running the registered game tests.
package net.minecraft.gametest.framework;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * {@code test runall}: every registered game test; {@code test run <name>}: that one (an unknown name is refused). The tests
 * run in their batches, a batch's tests side by side, at most {@link #SIDE_BY_SIDE} at a time, each at its own place in the
 * source's level ({@link #SPACING} blocks apart, in rows from the source's position) with its template placed there and its
 * chunks forced; the server ticks (each tick ticks the tests, GameTestTicker) until each has succeeded, failed or timed out; then the entities they put into the level are removed, as
 * their places unload (their chunks are no longer forced). Each test's result is printed (a failure with its message), then the totals.
 */
public final class TestCommand {
    /** The tests of one batch that run at once. */
    private static final int SIDE_BY_SIDE = 8;
    /** The distance between two tests' places, and the places in a row. */
    private static final int SPACING = 256, ROW = 8;
    /** The templates read, by name. */
    private static final Map<String, CompoundTag> TEMPLATES = new HashMap<>();
    /** The tests placed so far on this server (each gets a new place). */
    private static int placed;

    private TestCommand() {}

    /** Registers {@code test} on the dispatcher; {@code serverTick} runs one tick of the server. */
    public static void register(CommandDispatcher<CommandSourceStack> d, Runnable serverTick) {
        d.register(Commands.m_82127_("test").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("runall").executes(c -> runTests(c.getSource(), GameTestRegistry.getAllTestFunctions(), serverTick)))
                .then(Commands.m_82127_("run").then(Commands.m_82129_("testName", StringArgumentType.word()).executes(c -> {
                    String name = StringArgumentType.getString(c, "testName");
                    var test = GameTestRegistry.findTestFunction(name);
                    if (test.isEmpty()) {
                        c.getSource().m_81352_(Component.m_237113_("No test named " + name));
                        return 0;
                    }
                    return runTests(c.getSource(), List.of(test.get()), serverTick);
                }))));
    }

    /** Runs the tests to their results; the number that passed. */
    private static int runTests(CommandSourceStack source, Collection<TestFunction> tests, Runnable serverTick) {
        ServerLevel level = source.m_81372_();
        BlockPos base = BlockPos.m_274446_(source.m_81371_());
        Map<String, List<TestFunction>> batches = new LinkedHashMap<>();
        for (TestFunction f : tests) batches.computeIfAbsent(f.getBatchName(), k -> new ArrayList<>()).add(f);
        say(source, "Running " + tests.size() + " test(s) in " + batches.size() + " batch(es)");
        int passed = 0, failed = 0, timedOut = 0;
        for (List<TestFunction> batch : batches.values()) {
            for (int from = 0; from < batch.size(); from += SIDE_BY_SIDE) {
                List<GameTestInfo> running = new ArrayList<>();
                List<Long> forced = new ArrayList<>();
                java.util.Set<Entity> before = new java.util.HashSet<>();
                level.m_8583_().forEach(before::add);
                for (TestFunction f : batch.subList(from, Math.min(batch.size(), from + SIDE_BY_SIDE))) {
                    int n = placed++;
                    GameTestInfo test = new GameTestInfo(f, level, base.m_7918_(n % ROW * SPACING, 0, n / ROW * SPACING));
                    place(test, forced);
                    running.add(test);
                }
                running.forEach(GameTestTicker.SINGLETON::add);
                while (running.stream().anyMatch(t -> !t.isDone())) serverTick.run();
                GameTestTicker.SINGLETON.clear();
                for (Entity e : level.m_8583_()) if (!before.contains(e) && !(e instanceof Player)) e.m_146870_();
                for (long k : forced) level.m_8602_(net.minecraft.world.level.ChunkPos.m_45592_(k), net.minecraft.world.level.ChunkPos.m_45602_(k), false);
                for (GameTestInfo t : running) {
                    if (t.succeeded()) {
                        passed++;
                        say(source, t.function().m_128075_() + " passed in " + t.tickCount() + " ticks");
                    } else {
                        if (t.timedOut()) timedOut++;
                        else failed++;
                        say(source, t.function().m_128075_() + (t.function().isRequired() ? "" : " (optional)") + (t.timedOut() ? " timed out: " : " failed: ") + t.error());
                    }
                }
            }
        }
        say(source, tests.size() + " test(s): " + passed + " passed, " + failed + " failed, " + timedOut + " timed out");
        return passed;
    }

    private static void say(CommandSourceStack source, String text) { source.m_288197_(() -> Component.m_237113_(text), false); }

    /**
     * Places the test's template at its place, one block above the test's corner as a structure block loads it (its blocks' states from its palette),
     * and forces the chunks of its box, adding those it forced to {@code forced}; a missing one fails the test.
     */
    private static void place(GameTestInfo test, List<Long> forced) {
        CompoundTag template = template(test.function().getStructureName());
        if (template == null) {
            test.fail("Missing test structure: " + test.function().getStructureName());
            return;
        }
        ListTag palette = template.m_128437_("palette", Tag.TAG_COMPOUND);
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(palette.m_128728_(i).m_128461_("Name")));
            states.add(block == null ? null : block.m_49966_());
        }
        ListTag blocks = template.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            ListTag pos = b.m_128437_("pos", Tag.TAG_INT);
            BlockState state = states.get(b.m_128451_("state"));
            if (state != null) test.level().m_7731_(test.origin().m_7918_(pos.m_128763_(0), pos.m_128763_(1) + 1, pos.m_128763_(2)), state, 2);
        }
        ListTag size = template.m_128437_("size", Tag.TAG_INT);
        int x = test.origin().m_123341_(), z = test.origin().m_123343_();
        for (int cx = x >> 4; cx <= (x + size.m_128763_(0) - 1) >> 4; cx++)
            for (int cz = z >> 4; cz <= (z + size.m_128763_(2) - 1) >> 4; cz++)
                if (test.level().m_8602_(cx, cz, true)) forced.add(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz));
    }

    /** The template {@code namespace:path}, read from {@code data/<namespace>/structures/<path>.nbt} on the class path, or null. */
    private static CompoundTag template(String name) {
        return TEMPLATES.computeIfAbsent(name, n -> {
            ResourceLocation id = new ResourceLocation(n);
            try (InputStream in = TestCommand.class.getClassLoader().getResourceAsStream("data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt")) {
                return in == null ? null : NbtIo.read(new DataInputStream(new GZIPInputStream(in)));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }
}
