// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event;

public class CommandEvent extends net.minecraftforge.eventbus.api.Event {
    public CommandEvent() {}
    public com.mojang.brigadier.ParseResults<net.minecraft.commands.CommandSourceStack> getParseResults() { return null; }
}
