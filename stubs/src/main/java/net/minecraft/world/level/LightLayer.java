// Stand-in for Minecraft's LightLayer (host class; no registry serves Minecraft): which light a level is asked for.
package net.minecraft.world.level;

public class LightLayer {
    public static java.lang.Object SKY = new LightLayer();
    public LightLayer() {}
}
