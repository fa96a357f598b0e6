// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.entity;

public class SignText {
    public SignText() {}
    public net.minecraft.world.level.block.entity.SignText m_276913_(int a0, net.minecraft.network.chat.Component a1) { return null; }
}
