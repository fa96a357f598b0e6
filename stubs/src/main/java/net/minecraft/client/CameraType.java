// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client;

public class CameraType {
    public static net.minecraft.client.CameraType FIRST_PERSON = null;
    public static net.minecraft.client.CameraType THIRD_PERSON_BACK = null;
    public CameraType() {}
    public boolean m_90612_() { return false; }
    public boolean m_90613_() { return false; }
}
