// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server;

public class TickTask {
    public TickTask() {}
    public TickTask(int a0, java.lang.Runnable a1) {}
}
