// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class CrossbowItem extends net.minecraft.world.item.ProjectileWeaponItem {
    public CrossbowItem() {}
    public CrossbowItem(net.minecraft.world.item.Item.Properties a0) { super(a0); }
    /** setCharged: the stack's Charged flag. */
    public static void m_40884_(net.minecraft.world.item.ItemStack a0, boolean a1) { a0.m_41784_().m_128379_("Charged", a1); }
    /** getChargeDuration: 25 ticks (no quick charge here). */
    public static int m_40939_(net.minecraft.world.item.ItemStack a0) { return 25; }
    /** isCharged */
    public static boolean m_40932_(net.minecraft.world.item.ItemStack a0) { return a0.m_41783_() != null && a0.m_41783_().m_128471_("Charged"); }
    public java.util.function.Predicate<net.minecraft.world.item.ItemStack> m_6437_() { return s -> s.m_41720_() instanceof ArrowItem; }
    public int m_6615_() { return 0; }
    public int m_8105_(net.minecraft.world.item.ItemStack a0) { return m_40939_(a0) + 3; }
    public boolean m_41463_(net.minecraft.world.item.ItemStack a0) { return a0.m_41720_() == this; }
    public void m_5929_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.LivingEntity a1, net.minecraft.world.item.ItemStack a2, int a3) {}
    /** releaseUsing: held for the whole charge, an uncharged crossbow loads one of the shooter's ammo (m_6298_; one taken from her stack unless she instabuilds). */
    public void m_5551_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, net.minecraft.world.entity.LivingEntity a2, int a3) {
        if (m_8105_(a0) - a3 < m_40939_(a0) || m_40932_(a0)) return;
        boolean free = a2 instanceof net.minecraft.world.entity.player.Player p && p.m_150110_().f_35937_;
        net.minecraft.world.item.ItemStack ammo = a2.m_6298_(a0);
        if (ammo.m_41619_()) return;
        net.minecraft.world.item.ItemStack one = free ? ammo.m_41777_().m_41620_(1) : ammo.m_41620_(1);
        net.minecraft.nbt.ListTag list = a0.m_41784_().m_128437_("ChargedProjectiles", 10);
        list.add(one.m_41739_(new net.minecraft.nbt.CompoundTag()));
        a0.m_41784_().m_128365_("ChargedProjectiles", list);
        m_40884_(a0, true);
    }
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> a0) {}
    public void m_7373_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, java.util.List<net.minecraft.network.chat.Component> a2, net.minecraft.world.item.TooltipFlag a3) {}
    /** use: a charged crossbow shoots and is uncharged; else, with ammo, its charge starts. */
    public net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_7203_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.player.Player a1, net.minecraft.world.InteractionHand a2) {
        net.minecraft.world.item.ItemStack stack = a1.m_21120_(a2);
        if (m_40932_(stack)) {
            m_40887_(a0, a1, a2, stack, 3.15F, 1.0F);
            m_40884_(stack, false);
        } else if (!a1.m_6298_(stack).m_41619_()) a1.m_6672_(a2);
        else return net.minecraft.world.InteractionResultHolder.m_19100_(stack);
        return net.minecraft.world.InteractionResultHolder.m_19096_(stack);
    }
    /** performShooting: each charged projectile, made by its arrow item, shot where the shooter looks at that speed and spread, into the level, each wearing the crossbow by one; the charge emptied. */
    public static void m_40887_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.LivingEntity a1, net.minecraft.world.InteractionHand a2, net.minecraft.world.item.ItemStack a3, float a4, float a5) {
        net.minecraft.nbt.CompoundTag tag = a3.m_41783_();
        if (tag == null || a0.m_5776_()) return;
        for (net.minecraft.nbt.Tag t : tag.m_128437_("ChargedProjectiles", 10)) {
            net.minecraft.world.item.ItemStack ammo = net.minecraft.world.item.ItemStack.m_41712_((net.minecraft.nbt.CompoundTag) t);
            if (!(ammo.m_41720_() instanceof ArrowItem item)) continue;
            net.minecraft.world.entity.projectile.AbstractArrow arrow = item.m_6394_(a0, ammo, a1);
            net.minecraft.world.phys.Vec3 look = a1.m_20252_(1.0F);
            arrow.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, a4, a5);
            a0.m_7967_(arrow);
            a3.m_41622_(1, a1, e -> e.m_21190_(a2));
        }
        tag.m_128473_("ChargedProjectiles");
    }
}
