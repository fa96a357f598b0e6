// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public class GameRules {
    public static net.minecraft.world.level.GameRules.Key f_46140_ = null;
    public static net.minecraft.world.level.GameRules.Key f_46134_ = null;
    public static net.minecraft.world.level.GameRules.Key f_46149_ = null;
    public static net.minecraft.world.level.GameRules.Key f_46125_ = null;
    public static net.minecraft.world.level.GameRules.Key f_46124_ = null;
    public static net.minecraft.world.level.GameRules.Key f_46154_ = null;
    public static net.minecraft.world.level.GameRules.Key f_46131_ = null;
    public static net.minecraft.world.level.GameRules.Key f_46127_ = null;
    public static net.minecraft.world.level.GameRules.Key f_46133_ = null;
    public GameRules() {}
    public boolean m_46207_(net.minecraft.world.level.GameRules.Key a0) { return false; }
    public int m_46215_(net.minecraft.world.level.GameRules.Key a0) { return 0; }
    public static class Key<T> {
        public Key() {}
    }
    public net.minecraft.world.level.GameRules.BooleanValue m_46170_(java.lang.Object a0) { return null; }
    public static class BooleanValue {
        public BooleanValue() {}
        public void m_46246_(boolean a0, net.minecraft.server.MinecraftServer a1) {}
        public void m_151489_(int a0, net.minecraft.server.MinecraftServer a1) {}
    }
}
