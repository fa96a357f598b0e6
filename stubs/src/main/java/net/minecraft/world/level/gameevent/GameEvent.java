// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public static java.lang.Object f_157810_ = null;
    public GameEvent() {}
}
