// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client;

public class GraphicsStatus {
    public static java.lang.Object FABULOUS = new GraphicsStatus();
    public GraphicsStatus() {}
}
