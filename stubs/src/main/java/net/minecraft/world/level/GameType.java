// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), SPECTATOR(3, "spectator");
    private final int id;
    private final String name;
    GameType(int id, String name) { this.id = id; this.name = name; }
    /** byId: the mode with the id, survival for an unknown one. */
    public static net.minecraft.world.level.GameType m_46393_(int a0) { for (GameType t : values()) if (t.id == a0) return t; return SURVIVAL; }
    /** getId. */
    public int m_46392_() { return id; }
    /** getName. */
    public java.lang.String m_46405_() { return name; }
}
