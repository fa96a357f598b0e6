// Stand-in for Minecraft's PlayerList (host class; no registry serves Minecraft): the players online (placed by m_11261_, removed by m_11286_)
// and the data each one had when it left (kept in memory, as the stand-in's levels are), read back at its next login.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final net.minecraft.server.MinecraftServer server;
    // The operators' profile ids.
    private final java.util.Set<UUID> ops = new java.util.HashSet<>();

    public PlayerList() { this(null); }

    public PlayerList(net.minecraft.server.MinecraftServer server) { this.server = server; }

    /** Whether the profile is an operator. */
    public boolean m_11303_(com.mojang.authlib.GameProfile profile) { return ops.contains(profile.getId()); }

    /** The players online. */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** The online player with this UUID, or null. */
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) {
            if (uuid.equals(player.m_36316_().getId())) return player;
        }
        return null;
    }

    /** Mojang name of m_11259_, used by a few files. */
    public ServerPlayer getPlayer(UUID uuid) {
        return m_11259_(uuid);
    }

    /** The online player with this name (any case), or null. */

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }
    /**
     * respawn: the player the server brings back after a death (the same player here, alive again at full health)
     * at the overworld's spawn, then Forge's respawn event ({@code fromEndFight} when leaving the End).
     */
    public ServerPlayer m_11236_(ServerPlayer a0, boolean a1) {
        net.minecraft.server.level.ServerLevel overworld = a0.m_20194_().m_129783_();
        net.minecraft.core.BlockPos spawn = overworld.m_220360_();
        a0.m_21153_(a0.m_21233_());
        a0.m_8999_(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(a0, a1));
        return a0;
    }
    /* members written from the mod's callers */
    /** How many players are online. */
    public int m_11309_() { return players.size(); }
    /** remove: a leaving player: Forge's logout event, its data saved (Forge's SaveToFile), out of its level and offline. */
    public void m_11286_(net.minecraft.server.level.ServerPlayer a0) {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(a0));
        saved.put(a0.m_20148_(), a0.m_20240_(new net.minecraft.nbt.CompoundTag()));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.SaveToFile(a0, playerDir(), a0.m_20148_().toString()));
        if (a0.m_9236_() != null) a0.m_9236_().m_143261_(a0, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(a0);
    }
    // The saved data of the players who left, by UUID.
    private final java.util.Map<UUID, net.minecraft.nbt.CompoundTag> saved = new java.util.HashMap<>();
    /** The player data folder the save and load events name: the world's playerdata. */
    private java.io.File playerDir() { return server == null ? new java.io.File("playerdata") : server.m_129843_(null).resolve("playerdata").toFile(); }
    // The simulation distance in chunks: the dedicated server's default, 10, until set.
    private int simulationDistance = 10;
    /** getSimulationDistance */
    public int m_184213_() { return simulationDistance; }
    /** getViewDistance: the dedicated server's default, 10 chunks. */
    public int m_11312_() { return 10; }
    /** Makes the profile an operator. */
    public void m_5749_(com.mojang.authlib.GameProfile a0) { ops.add(a0.getId()); }
    public void m_240416_(net.minecraft.network.chat.MutableComponent a0, boolean a1) {}
    /** Places a new player: the data it had when it last left, if any (Forge's LoadFromFile), its game connection over the connection (when one is given), its profile in the server's cache, online, and in its level. */
    public void m_11261_(net.minecraft.network.Connection a0, net.minecraft.server.level.ServerPlayer a1) {
        net.minecraft.nbt.CompoundTag data = saved.get(a1.m_20148_());
        if (data != null) a1.m_20258_(data);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.LoadFromFile(a1, playerDir(), a1.m_20148_().toString()));
        if (a0 != null) a1.f_8906_ = new net.minecraft.server.network.ServerPlayerConnection(a0, a1);
        if (server != null) server.m_129927_().add(a1.m_36316_());
        players.add(a1);
        a1.m_284548_().m_7967_(a1);
    }
    /** setSimulationDistance */
    public void m_184211_(int a0) { simulationDistance = a0; }
    /* end of members written from callers */
}
