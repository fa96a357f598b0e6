// Stand-in for Minecraft's UUIDUtil (host class; no registry serves Minecraft): UUID helpers.
package net.minecraft.core;

public class UUIDUtil {
    public UUIDUtil() {}
    /** A fixed UUID for a player name (the same name gives the same UUID). */
    public static java.util.UUID m_235879_(java.lang.String a0) { return java.util.UUID.nameUUIDFromBytes(a0.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
}
