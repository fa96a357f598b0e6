// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.block.model;

public class ItemTransform {
    public org.joml.Vector3f f_111757_;
    public org.joml.Vector3f f_111755_;
    public org.joml.Vector3f f_111756_;
    public ItemTransform() {}
}
