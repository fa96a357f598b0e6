// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common;

public class ForgeTier extends net.minecraft.world.item.Tier {
    public ForgeTier() {}
    public ForgeTier(int a0, int a1, float a2, float a3, int a4, java.lang.Object a5, java.util.function.Supplier a6) {}
}
