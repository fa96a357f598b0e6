// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.material;

public class Fluids {
    public static net.minecraft.world.level.material.Fluid f_76191_ = null;
    public Fluids() {}
}
