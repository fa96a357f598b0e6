// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens.packs;

public class PackSelectionScreen extends net.minecraft.client.gui.screens.Screen {
    public PackSelectionScreen() {}
    public PackSelectionScreen(java.lang.Object a0, java.util.function.Consumer a1, java.lang.Object a2, net.minecraft.network.chat.MutableComponent a3) {}
}
