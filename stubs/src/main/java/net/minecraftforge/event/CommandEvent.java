// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event;

public class CommandEvent {
    public CommandEvent() {}
    public java.lang.Object getParseResults() { return null; }
}
