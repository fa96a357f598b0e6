// Stand-in for Minecraft's Fluid (host class; no registry serves Minecraft), written from the mod's callers: a kind of fluid under its game id, whose default state is its source.
package net.minecraft.world.level.material;

public class Fluid {
    private final net.minecraft.resources.ResourceLocation id;
    private net.minecraft.world.level.material.FluidState source;
    public Fluid() { this("minecraft:empty"); }
    /** The fluid of that game id. */
    Fluid(String id) { this.id = new net.minecraft.resources.ResourceLocation(id); }
    /** defaultFluidState: the fluid's source state. */
    public net.minecraft.world.level.material.FluidState m_76145_() {
        if (source == null) source = new FluidState(this);
        return source;
    }
    /** The game id (the host's fluid registry key). */
    public net.minecraft.resources.ResourceLocation id() { return id; }
    @Override public String toString() { return id.toString(); }
}
