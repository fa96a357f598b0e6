// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common.util;

public class FakePlayerFactory {
    public FakePlayerFactory() {}
    public static net.minecraft.server.level.ServerPlayer get(net.minecraft.server.level.ServerLevel a0, com.mojang.authlib.GameProfile a1) { return null; }
    public static net.minecraftforge.common.util.FakePlayer getMinecraft(net.minecraft.server.level.ServerLevel a0) { return null; }
}
