// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class Tooltip {
    public Tooltip() {}
    public static java.lang.Object m_257550_(net.minecraft.network.chat.Component a0) { return null; }
}
