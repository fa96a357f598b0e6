// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public enum UseAnim {
    BLOCK, BOW, DRINK, EAT, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN;
}
