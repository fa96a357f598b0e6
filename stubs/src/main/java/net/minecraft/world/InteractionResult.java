// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world;

public class InteractionResult {
    public static net.minecraft.world.InteractionResult SUCCESS = null;
    public static net.minecraft.world.InteractionResult CONSUME = null;
    public static net.minecraft.world.InteractionResult PASS = null;
    public static net.minecraft.world.InteractionResult FAIL = null;
    public InteractionResult() {}
    public static net.minecraft.world.InteractionResult m_19078_(boolean a0) { return null; }
    public boolean m_19077_() { return false; }
}
