// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common.capabilities;

public class ForgeCapabilities {
    public static net.minecraftforge.common.capabilities.Capability<java.lang.Object> ITEM_HANDLER = null;
    public ForgeCapabilities() {}
}
