// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.phys;

public class Vec2 {
    /** x, y. */
    public float f_82470_, f_82471_;
    public Vec2() {}
    public Vec2(float a0, float a1) { f_82470_ = a0; f_82471_ = a1; }
}
