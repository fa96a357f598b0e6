// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class ImageButton extends net.minecraft.client.gui.components.Button {
}
