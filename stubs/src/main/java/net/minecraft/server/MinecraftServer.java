// Stand-in for Minecraft's MinecraftServer (host class; no registry serves Minecraft): the server with its players and levels.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final List<ServerLevel> levels = new ArrayList<>();

    public PlayerList m_6846_() {
        return playerList;
    }

    /** Every level of the server. */
    public Iterable<ServerLevel> m_129785_() {
        return levels;
    }
    /* members written from the mod's callers */
    public int m_129921_() { return 0; }
    public net.minecraft.server.level.ServerLevel m_129783_() { return null; }
    public boolean m_6982_() { return false; }
    public java.lang.Object m_129910_() { return null; }
    public java.lang.Object m_6237_() { return null; }
    public java.lang.Object m_129892_() { return null; }
    public float m_129903_() { return 0.0F; }
    public long m_7416_() { return 0L; }
    public net.minecraft.world.level.GameRules m_129900_() { return null; }
    public net.minecraft.server.level.ServerLevel m_129880_(net.minecraft.resources.ResourceKey a0) { return null; }
    public void execute(java.lang.Runnable a0) {}
    public net.minecraftforge.event.entity.item.ItemTossEvent getPlayerList() { return null; }
    public net.minecraft.server.players.GameProfileCache m_129927_() { return null; }
    public net.minecraft.server.level.ServerLevel overworld() { return null; }
    public boolean m_130010_() { return false; }
    public java.lang.Object m_278653_() { return null; }
    public boolean m_18695_() { return false; }
    public java.lang.Object m_129893_() { return null; }
    public boolean isSingleplayerOwner(com.mojang.authlib.GameProfile a0) { return false; }
    public void m_6937_(net.minecraft.server.TickTask a0) {}
    public java.nio.file.Path m_129843_(java.lang.Object a0) { return null; }
    public void halt(boolean a0) {}
    public java.lang.Object getWorldPath(java.lang.Object a0) { return null; }
    public net.minecraft.server.level.ServerLevel getLevel(java.lang.Object a0) { return null; }
    /* end of members written from callers */
}
