// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.scores;

public class Scoreboard {
    public Scoreboard() {}
    public java.util.Collection<?> m_83491_() { return java.util.List.of(); }
}
