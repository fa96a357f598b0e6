// Stand-in for Minecraft's Fluids (host class; no registry serves Minecraft), written from the mod's callers: the host's fluids, each under its game id.
package net.minecraft.world.level.material;

public class Fluids {
    /** EMPTY */
    public static net.minecraft.world.level.material.Fluid f_76191_ = new Fluid("minecraft:empty");
    /** WATER and FLOWING_WATER */
    public static net.minecraft.world.level.material.Fluid f_76193_ = new Fluid("minecraft:water");
    public static net.minecraft.world.level.material.Fluid f_76192_ = new Fluid("minecraft:flowing_water");
    /** LAVA and FLOWING_LAVA */
    public static net.minecraft.world.level.material.Fluid f_76195_ = new Fluid("minecraft:lava");
    public static net.minecraft.world.level.material.Fluid f_76194_ = new Fluid("minecraft:flowing_lava");
    public Fluids() {}
}
