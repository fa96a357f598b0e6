// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client;

public class CameraType {
    /** The three views: from the eyes, from behind, from the front (mirrored). */
    public static net.minecraft.client.CameraType FIRST_PERSON = new CameraType(true, false);
    public static net.minecraft.client.CameraType THIRD_PERSON_BACK = new CameraType(false, false);
    public static net.minecraft.client.CameraType THIRD_PERSON_FRONT = new CameraType(false, true);
    private boolean firstPerson, mirrored;
    public CameraType() {}
    private CameraType(boolean firstPerson, boolean mirrored) {
        this.firstPerson = firstPerson;
        this.mirrored = mirrored;
    }
    /** Whether it views from the eyes. */
    public boolean m_90612_() { return firstPerson; }
    /** Whether it views from the front. */
    public boolean m_90613_() { return mirrored; }
}
