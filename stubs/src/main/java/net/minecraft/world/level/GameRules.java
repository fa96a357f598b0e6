// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public class GameRules {
    public static java.lang.Object f_46140_ = null;
    public static java.lang.Object f_46134_ = null;
    public static java.lang.Object f_46149_ = null;
    public static java.lang.Object f_46125_ = null;
    public static java.lang.Object f_46124_ = null;
    public static java.lang.Object f_46154_ = null;
    public static java.lang.Object f_46131_ = null;
    public static java.lang.Object f_46127_ = null;
    public static java.lang.Object f_46133_ = null;
    public GameRules() {}
    public net.minecraft.world.level.GameRules.BooleanValue m_46170_(java.lang.Object a0) { return null; }
    public static class BooleanValue {
        public BooleanValue() {}
        public void m_46246_(boolean a0, net.minecraft.server.MinecraftServer a1) {}
        public void m_151489_(int a0, net.minecraft.server.MinecraftServer a1) {}
    }
}
