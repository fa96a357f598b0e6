// Stand-in for Minecraft's CreativeModeTab (host class; no registry serves Minecraft): a creative tab, a registry entry.
package net.minecraft.world.item;

public class CreativeModeTab {
    /* members written from the mod's callers */
    public static java.lang.Object builder() { return null; }
    public static class Output {
        public Output() {}
    }
    /* end of members written from callers */
}
