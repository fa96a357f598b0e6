// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.multiplayer;

public class ServerData {
    public java.lang.String f_105362_;
    public java.lang.String f_105363_;
    public boolean f_105369_;
    public long f_105366_;
    public net.minecraft.network.chat.Component f_105365_;
    public net.minecraft.network.chat.Component f_105364_;
    public int f_105367_;
    public net.minecraft.network.chat.Component f_105368_;
    public java.util.List<net.minecraft.network.chat.Component> f_105370_;
    public ServerData() {}
    /**
     * Ignores its arguments, so the string fields stay null; Minecraft's constructor stores the
     * given name and address.
     */
    public ServerData(java.lang.String a0, java.lang.String a1, boolean a2) {}
    public net.minecraft.client.multiplayer.ServerData.ServerPackStatus m_105387_() { return null; }
    public byte[] m_271916_() { return null; }
    public void m_271813_(java.lang.Object a0) {}
    public void m_233803_(net.minecraft.client.multiplayer.ServerData a0) {}
    public void m_105381_(net.minecraft.client.multiplayer.ServerData a0) {}
    public void m_105379_(net.minecraft.client.multiplayer.ServerData.ServerPackStatus a0) {}
    public static enum ServerPackStatus {
        ;
        public java.lang.Object m_105400_() { return null; }
    }
}
