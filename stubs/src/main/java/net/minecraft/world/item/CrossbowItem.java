// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class CrossbowItem extends net.minecraft.world.item.Item {
    public CrossbowItem() {}
    public CrossbowItem(net.minecraft.world.item.Item.Properties a0) { super(a0); }
    public static void m_40884_(net.minecraft.world.item.ItemStack a0, boolean a1) {}
    public static float m_40939_(net.minecraft.world.item.ItemStack a0) { return 0.0F; }
    public static boolean m_40932_(net.minecraft.world.item.ItemStack a0) { return false; }
    public java.util.function.Predicate<net.minecraft.world.item.ItemStack> m_6437_() { return null; }
    public java.util.function.Predicate<net.minecraft.world.item.ItemStack> m_6442_() { return null; }
    public int m_6615_() { return 0; }
    public int m_8105_(net.minecraft.world.item.ItemStack a0) { return 0; }
    public boolean m_41463_(net.minecraft.world.item.ItemStack a0) { return false; }
    public void m_5929_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.LivingEntity a1, net.minecraft.world.item.ItemStack a2, int a3) {}
    public void m_5551_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, net.minecraft.world.entity.LivingEntity a2, int a3) {}
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> a0) {}
    public void m_7373_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, java.util.List<net.minecraft.network.chat.Component> a2, net.minecraft.world.item.TooltipFlag a3) {}
    public net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_7203_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.player.Player a1, net.minecraft.world.InteractionHand a2) { return null; }
    public static void m_40887_(net.minecraft.world.level.Level a0, net.minecraft.server.level.ServerPlayer a1, net.minecraft.world.InteractionHand a2, net.minecraft.world.item.ItemStack a3, float a4, float a5) {}
}
