// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
// The player's own menu: the 2x2 crafting grid and its result, the four armour slots, the 27 main and 9 hotbar slots, the offhand.
package net.minecraft.world.inventory;

public class InventoryMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
    public static net.minecraft.resources.ResourceLocation f_39692_ = null;
    public InventoryMenu() {}
    /** The armour slots' kinds, in the menu's order (slots 5-8). */
    private static final java.util.List<net.minecraft.world.entity.EquipmentSlot> WORN = java.util.List.of(net.minecraft.world.entity.EquipmentSlot.HEAD,
            net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET);
    /**
     * The player's menu (container id 0) over its inventory: slot 0 the crafting result, 1-4 the crafting grid, 5-8 the
     * armour (head first, one item each), 9-35 the main slots, 36-44 the hotbar, 45 the offhand, at the screen's places.
     */
    public InventoryMenu(net.minecraft.world.entity.player.Inventory a0, boolean a1, net.minecraft.world.entity.player.Player a2) {
        super(null, 0);
        m_38897_(new Slot(new net.minecraft.world.SimpleContainer(1), 0, 154, 28));
        net.minecraft.world.SimpleContainer craft = new net.minecraft.world.SimpleContainer(4);
        for (int i = 0; i < 4; i++) m_38897_(new Slot(craft, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) {
            net.minecraft.world.entity.EquipmentSlot worn = WORN.get(i);
            m_38897_(new Slot(a0, 39 - i, 8, 8 + i * 18) {
                @Override public int m_6641_() { return 1; }
                /** mayPlace: what may be worn in this slot (Forge's canEquip). */
                @Override public boolean m_5857_(net.minecraft.world.item.ItemStack s) { return s.m_41720_().canEquip(s, worn, a2); }
            });
        }
        for (int i = 0; i < 27; i++) m_38897_(new Slot(a0, 9 + i, 8 + i % 9 * 18, 84 + i / 9 * 18));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(a0, i, 8 + i * 18, 142));
        m_38897_(new Slot(a0, 40, 77, 62));
    }
    /** The player's own menu is always usable. */
    public boolean m_6875_(net.minecraft.world.entity.player.Player a0) { return true; }
    /**
     * quickMoveStack: the result, grid and armour go to the inventory; a piece of armour goes on in its armour slot when
     * that is empty, other main slots to the hotbar and the hotbar to the main slots; what is left stays in the slot; the
     * moved stack's copy, or empty when none moved.
     */
    public net.minecraft.world.item.ItemStack m_7648_(net.minecraft.world.entity.player.Player a0, int a1) {
        Slot slot = m_38853_(a1);
        net.minecraft.world.item.ItemStack in = slot.m_7993_();
        if (in.m_41619_()) return net.minecraft.world.item.ItemStack.f_41583_;
        net.minecraft.world.item.ItemStack was = in.m_41777_();
        int armour = 5 + WORN.indexOf(net.minecraft.world.entity.Mob.m_147233_(in));
        boolean moved = a1 < 9 ? m_38903_(in, 9, 45, a1 == 0) : armour >= 5 && !m_38853_(armour).m_6657_() ? m_38903_(in, armour, armour + 1, false) : a1 < 36 ? m_38903_(in, 36, 45, false) : m_38903_(in, 9, 36, false);
        if (!moved) return net.minecraft.world.item.ItemStack.f_41583_;
        slot.m_5852_(in.m_41619_() ? net.minecraft.world.item.ItemStack.f_41583_ : in);
        return was;
    }
}
