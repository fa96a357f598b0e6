// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.narration;

public class NarratedElementType {
    public static java.lang.Object TITLE = null;
    public NarratedElementType() {}
}
