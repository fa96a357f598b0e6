// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class AbstractButton extends net.minecraft.client.gui.components.AbstractWidget {
    public AbstractButton() {}
    public AbstractButton(int a0, int a1, int a2, int a3, net.minecraft.network.chat.Component a4) { super(a0, a1, a2, a3, a4); }
    /** Its press. */
    public void m_5691_() {}
    /** A click presses it. */
    public void m_5716_(double a0, double a1) { m_5691_(); }
}
