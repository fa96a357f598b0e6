// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens;

public class DeathScreen extends net.minecraft.client.gui.screens.Screen {
    public DeathScreen() {}
    /** What the player died of (read by the mod's accessor under this name). */
    private net.minecraft.network.chat.Component causeOfDeath;
    public DeathScreen(net.minecraft.network.chat.MutableComponent a0, boolean a1) { causeOfDeath = a0; }
}
