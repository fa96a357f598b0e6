// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common.extensions;

public interface IForgeMenuType {
    static <T extends net.minecraft.world.inventory.AbstractContainerMenu> net.minecraft.world.inventory.MenuType<T> create(net.minecraftforge.common.extensions.IForgeMenuType.Factory<T> a0) { return new net.minecraft.world.inventory.MenuType<>(a0); }
    @FunctionalInterface
    interface Factory<T> {
        T create(int a0, net.minecraft.world.entity.player.Inventory a1, net.minecraft.network.FriendlyByteBuf a2);
    }
}
