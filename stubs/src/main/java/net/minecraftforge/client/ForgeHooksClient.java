// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client;

public class ForgeHooksClient {
    public ForgeHooksClient() {}
    public static java.lang.String getArmorTexture(net.minecraft.world.entity.Entity a0, net.minecraft.world.item.ItemStack a1, java.lang.String a2, net.minecraft.world.entity.EquipmentSlot a3, java.lang.String a4) { return a2; }
    public static boolean isNameplateInRenderDistance(net.minecraft.world.entity.Entity a0, double a1) { return false; }
}
