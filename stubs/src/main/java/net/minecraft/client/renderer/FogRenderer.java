// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public class FogRenderer {
    public FogRenderer() {}
    public static class FogMode {
        public static java.lang.Object FOG_TERRAIN = null;
        public FogMode() {}
    }
}
