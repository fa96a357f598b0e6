// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common.util;

/** Forge's fake players: one per level and profile, made on first ask and kept (not connected, not in the player list). */
public class FakePlayerFactory {
    private static final com.mojang.authlib.GameProfile MINECRAFT = new com.mojang.authlib.GameProfile(java.util.UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    private record FakePlayerKey(net.minecraft.server.level.ServerLevel level, com.mojang.authlib.GameProfile profile) {}
    private static final java.util.Map<FakePlayerKey, FakePlayer> fakePlayers = new java.util.HashMap<>();
    public FakePlayerFactory() {}
    public static FakePlayer get(net.minecraft.server.level.ServerLevel a0, com.mojang.authlib.GameProfile a1) { return fakePlayers.computeIfAbsent(new FakePlayerKey(a0, a1), k -> new FakePlayer(k.level(), k.profile())); }
    public static net.minecraftforge.common.util.FakePlayer getMinecraft(net.minecraft.server.level.ServerLevel a0) { return get(a0, MINECRAFT); }
}
