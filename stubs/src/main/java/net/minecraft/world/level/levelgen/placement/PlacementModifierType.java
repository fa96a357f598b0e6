// Stand-in for Minecraft's PlacementModifierType (host class; no registry serves Minecraft): a placement modifier kind, a registry entry.
package net.minecraft.world.level.levelgen.placement;

public interface PlacementModifierType<P> {
    /** The codec of the modifiers of this kind. */
    com.mojang.serialization.Codec<P> codec();
}
