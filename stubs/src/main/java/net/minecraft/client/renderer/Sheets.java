// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public class Sheets {
    public static java.lang.Object f_110740_ = null;
    public Sheets() {}
    public static void addWoodType(net.minecraft.world.level.block.state.properties.WoodType a0) {}
    public static net.minecraft.client.renderer.RenderType m_110792_() { return null; }
}
