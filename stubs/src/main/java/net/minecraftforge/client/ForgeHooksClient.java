// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client;

public class ForgeHooksClient {
    public ForgeHooksClient() {}
    public static boolean isNameplateInRenderDistance(net.minecraft.world.entity.Entity a0, double a1) { return false; }
}
