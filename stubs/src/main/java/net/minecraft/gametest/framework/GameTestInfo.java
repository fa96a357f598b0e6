// Stand-in for Minecraft's GameTestInfo (host class; no registry serves Minecraft): one game test running at its own place in a level.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * A test placed at {@code origin} (its template's corner): after its setup ticks its body runs, then each tick of the level
 * it runs what is due (the runnables set for that tick, those of every tick, its sequences) until it succeeds, fails (a
 * check or anything its body or its steps throw) or reaches its timeout.
 */
public class GameTestInfo {
    private final TestFunction function;
    private final ServerLevel level;
    private final BlockPos origin;
    private final GameTestHelper helper = new GameTestHelper(this);
    private final Map<Long, List<Runnable>> atTick = new HashMap<>();
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private long setupLeft;
    private long tick = -1;
    private boolean done, succeeded, timedOut;
    private String error;

    public GameTestInfo(TestFunction function, ServerLevel level, BlockPos origin) {
        this.function = function;
        this.level = level;
        this.origin = origin;
        this.setupLeft = function.getSetupTicks();
    }

    /** One tick of the test (after the level's). */
    public void tick() {
        if (done) return;
        if (tick < 0 && setupLeft-- > 0) return;
        try {
            if (tick < 0) {
                tick = 0;
                function.run(helper);
            } else {
                tick++;
                List<Runnable> due = atTick.remove(tick);
                if (due != null) for (Runnable r : due) if (!done) r.run();
                for (Runnable r : new ArrayList<>(eachTick)) if (!done) r.run();
                for (GameTestSequence s : new ArrayList<>(sequences)) if (!done) s.tick(tick);
            }
        } catch (Throwable t) {
            fail(t instanceof GameTestAssertException ? t.getMessage() : t.toString());
        }
        if (!done && tick >= function.getMaxTicks()) {
            StringBuilder message = new StringBuilder("Didn't succeed or fail within " + function.getMaxTicks() + " ticks");
            for (GameTestSequence s : sequences) if (s.waitingFor() != null) message.append(": ").append(s.waitingFor());
            fail(message.toString());
            timedOut = true;
        }
    }

    public void succeed() {
        if (done) return;
        done = true;
        succeeded = true;
    }

    public void fail(String message) {
        if (done) return;
        done = true;
        error = message;
    }

    void runAtTick(long at, Runnable r) { atTick.computeIfAbsent(at, k -> new ArrayList<>()).add(r); }

    void onEachTick(Runnable r) { eachTick.add(r); }

    GameTestSequence startSequence() {
        GameTestSequence s = new GameTestSequence(this);
        sequences.add(s);
        return s;
    }

    public TestFunction function() { return function; }
    public ServerLevel level() { return level; }
    public BlockPos origin() { return origin; }
    /** The ticks since the test's body ran. */
    public long tickCount() { return Math.max(tick, 0); }
    public boolean isDone() { return done; }
    public boolean succeeded() { return succeeded; }
    public boolean timedOut() { return timedOut; }
    /** The failure's message, or null. */
    public String error() { return error; }
}
