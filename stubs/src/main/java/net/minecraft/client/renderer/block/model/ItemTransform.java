// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.block.model;

public class ItemTransform {
    public org.joml.Matrix3x2fc f_111757_;
    public net.minecraft.world.phys.Vec3 f_111755_;
    public net.minecraft.world.phys.Vec3 f_111756_;
    public ItemTransform() {}
}
