// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: a sign side's four lines; setting one gives a new text.
package net.minecraft.world.level.block.entity;

public class SignText {
    private final net.minecraft.network.chat.Component[] lines;
    public SignText() { this(new net.minecraft.network.chat.Component[] {net.minecraft.network.chat.Component.m_237119_(), net.minecraft.network.chat.Component.m_237119_(), net.minecraft.network.chat.Component.m_237119_(), net.minecraft.network.chat.Component.m_237119_()}); }
    private SignText(net.minecraft.network.chat.Component[] lines) { this.lines = lines; }
    /** setMessage: this text with line a0 set to a1. */
    public net.minecraft.world.level.block.entity.SignText m_276913_(int a0, net.minecraft.network.chat.Component a1) { net.minecraft.network.chat.Component[] l = lines.clone(); l[a0] = a1; return new SignText(l); }
}
