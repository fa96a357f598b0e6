// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public class HumanoidArm {
    public static net.minecraft.world.entity.HumanoidArm RIGHT = null;
    public static net.minecraft.world.entity.HumanoidArm LEFT = null;
    public HumanoidArm() {}
    public net.minecraft.world.entity.HumanoidArm m_20828_() { return null; }
}
