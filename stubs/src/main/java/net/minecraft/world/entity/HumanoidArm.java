// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

/** An arm's side. */
public enum HumanoidArm {
    LEFT, RIGHT;
    /** getOpposite: the other side. */
    public net.minecraft.world.entity.HumanoidArm m_20828_() { return this == LEFT ? RIGHT : LEFT; }
}
