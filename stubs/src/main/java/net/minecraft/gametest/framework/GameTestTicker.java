// Stand-in for Minecraft's GameTestTicker (host class; no registry serves Minecraft): the running game tests, ticked once in each server tick, after the levels and before the server tick's end.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GameTestTicker {
    public static final GameTestTicker SINGLETON = new GameTestTicker();
    private final List<GameTestInfo> running = new ArrayList<>();

    public void add(GameTestInfo test) { running.add(test); }

    /** Each running test's tick. */
    public void tick() { for (GameTestInfo t : List.copyOf(running)) t.tick(); }

    public void clear() { running.clear(); }
}
