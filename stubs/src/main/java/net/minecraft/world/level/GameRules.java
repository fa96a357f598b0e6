// Stand-in for Minecraft's GameRules (host class; no registry serves Minecraft): the server's rules, each a value under its key.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    // The rules the mod reads, with the host's defaults: the cycles, visitors and fire on, the entity cramming limit 24.
    public static GameRules.Key f_46140_ = new Key(true, 0);
    public static GameRules.Key f_46134_ = new Key(true, 0);
    public static GameRules.Key f_46149_ = new Key(false, 24);
    public static GameRules.Key f_46125_ = new Key(true, 0);
    public static GameRules.Key f_46124_ = new Key(true, 0);
    public static GameRules.Key f_46154_ = new Key();
    public static GameRules.Key f_46131_ = new Key(true, 0);
    public static GameRules.Key f_46127_ = new Key();
    public static GameRules.Key f_46133_ = new Key();
    /** mobGriefing: on. */
    public static GameRules.Key f_46132_ = new Key(true, 0);

    private final Map<Object, BooleanValue> values = new HashMap<>();

    public GameRules() {}

    public boolean m_46207_(GameRules.Key a0) { return m_46170_(a0).on; }

    public int m_46215_(GameRules.Key a0) { return m_46170_(a0).number; }

    /** The value of a rule, made on first use. */
    public GameRules.BooleanValue m_46170_(java.lang.Object a0) { return values.computeIfAbsent(a0, k -> { BooleanValue v = new BooleanValue(); v.on = ((Key<?>) k).on; v.number = ((Key<?>) k).number; return v; }); }

    public static class Key<T> {
        // The rule's default.
        final boolean on;
        final int number;
        public Key() { this(false, 0); }
        Key(boolean on, int number) { this.on = on; this.number = number; }
    }

    public static class BooleanValue {
        boolean on;
        int number;
        public BooleanValue() {}
        public void m_46246_(boolean a0, net.minecraft.server.MinecraftServer a1) { on = a0; }
        public void m_151489_(int a0, net.minecraft.server.MinecraftServer a1) { number = a0; }
    }
}
