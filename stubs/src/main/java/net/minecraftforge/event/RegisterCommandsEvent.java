// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event;

public class RegisterCommandsEvent {
    public RegisterCommandsEvent() {}
    public com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> getDispatcher() { return null; }
    public net.minecraft.commands.CommandBuildContext getBuildContext() { return null; }
}
