// Stand-in for Minecraft's GameTestSequence (host class; no registry serves Minecraft): the chained steps of a game test, written from the mod's game tests.
package net.minecraft.gametest.framework;

/**
 * Steps run in order, with the test's ticks: as many as can run in one tick run then; a waiting check whose assertion
 * fails holds the sequence until a later tick; anything else a step throws fails the test.
 */
public class GameTestSequence {
    private interface Step {
        /** Runs the step at that tick; whether it is over (the next step may run). */
        boolean run(long tick);
    }

    private final GameTestInfo test;
    private final java.util.ArrayDeque<Step> steps = new java.util.ArrayDeque<>();
    private String waitingFor;

    GameTestSequence(GameTestInfo test) { this.test = test; }

    /** thenWaitUntil: waits until the check passes. */
    public net.minecraft.gametest.framework.GameTestSequence m_177552_(java.lang.Runnable a0) {
        steps.add(tick -> {
            try {
                a0.run();
                waitingFor = null;
                return true;
            } catch (GameTestAssertException e) {
                waitingFor = e.getMessage();
                return false;
            }
        });
        return this;
    }

    /** thenExecute: runs the action. */
    public net.minecraft.gametest.framework.GameTestSequence m_177562_(java.lang.Runnable a0) {
        steps.add(tick -> {
            a0.run();
            return true;
        });
        return this;
    }

    /** thenIdle: waits that many ticks. */
    public net.minecraft.gametest.framework.GameTestSequence m_177544_(int a0) {
        long[] until = {-1};
        steps.add(tick -> {
            if (until[0] < 0) until[0] = tick + a0;
            return tick >= until[0];
        });
        return this;
    }

    /** thenSucceed: the test succeeds when the steps before have run. */
    public void m_177543_() {
        steps.add(tick -> {
            test.succeed();
            return true;
        });
    }

    void tick(long tick) {
        while (!steps.isEmpty() && !test.isDone() && steps.peek().run(tick)) steps.poll();
    }

    /** The message of the check it waits on, or null. */
    String waitingFor() { return waitingFor; }
}
