// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.chat;

public class CommonComponents {
    public static net.minecraft.network.chat.Component f_237098_ = null;
    public CommonComponents() {}
}
