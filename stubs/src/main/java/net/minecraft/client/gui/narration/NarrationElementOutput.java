// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.narration;

public class NarrationElementOutput {
    public NarrationElementOutput() {}
    public void m_169146_(java.lang.Object a0, net.minecraft.network.chat.Component a1) {}
}
