// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.packs.resources;

public class Resource {
    public Resource() {}
    public java.io.InputStream m_215507_() { return null; }
    public java.io.BufferedReader m_215508_() { return null; }
}
