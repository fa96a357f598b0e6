// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class Checkbox extends net.minecraft.client.gui.components.AbstractButton {
    private boolean f_93823_;
    public Checkbox() {}
    public boolean m_93840_() { return false; }
}
