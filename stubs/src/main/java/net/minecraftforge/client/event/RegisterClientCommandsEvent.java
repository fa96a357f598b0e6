// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RegisterClientCommandsEvent extends net.minecraftforge.eventbus.api.Event {
    public RegisterClientCommandsEvent() {}
    public com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> getDispatcher() { return null; }
}
