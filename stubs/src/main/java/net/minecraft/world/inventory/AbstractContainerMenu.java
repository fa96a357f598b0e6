// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    /** The menu's slots, each knowing its index here. */
    public java.util.List<net.minecraft.world.inventory.Slot> f_38839_ = new java.util.ArrayList<>();
    /** The stack the player holds on the cursor. */
    private net.minecraft.world.item.ItemStack carried = net.minecraft.world.item.ItemStack.f_41583_;
    public AbstractContainerMenu() {}
    // The menu's type.
    private net.minecraft.world.inventory.MenuType<?> type;
    /** A menu of this type under this container id (kept in f_38840_). */
    public AbstractContainerMenu(java.lang.Object a0, int a1) {
        this.type = (net.minecraft.world.inventory.MenuType<?>) a0;
        this.f_38840_ = a1;
    }
    public boolean m_6875_(net.minecraft.world.entity.player.Player a0) { return false; }
    public net.minecraft.world.item.ItemStack m_7648_(net.minecraft.world.entity.player.Player a0, int a1) { return null; }
    /** Moves the stack into the slots from a1 (included) to a2 (excluded), last first when a3: onto the same item, then into empty slots that take it; true when any moved. */
    public boolean m_38903_(net.minecraft.world.item.ItemStack a0, int a1, int a2, boolean a3) {
        int before = a0.m_41613_();
        for (int pass = 0; pass < 2 && !a0.m_41619_(); pass++) {
            for (int k = 0; k < a2 - a1 && !a0.m_41619_(); k++) {
                Slot slot = f_38839_.get(a3 ? a2 - 1 - k : a1 + k);
                net.minecraft.world.item.ItemStack in = slot.m_7993_();
                int most = Math.min(slot.m_6641_(), a0.m_41741_());
                if (pass == 0 && !in.m_41619_() && net.minecraft.world.item.ItemStack.m_150942_(in, a0) && in.m_41613_() < most) {
                    int n = Math.min(most - in.m_41613_(), a0.m_41613_());
                    in.m_41769_(n);
                    a0.m_41774_(n);
                    slot.m_6654_();
                } else if (pass == 1 && in.m_41619_() && slot.m_5857_(a0)) {
                    slot.m_5852_(a0.m_41620_(Math.min(most, a0.m_41613_())));
                }
            }
        }
        return a0.m_41613_() != before;
    }
    public net.minecraft.world.inventory.Slot m_38853_(int a0) { return f_38839_.get(a0); }
    /** Adds a slot under the next index. */
    public void m_38897_(net.minecraft.world.inventory.Slot a0) {
        a0.f_40219_ = f_38839_.size();
        f_38839_.add(a0);
    }
    public boolean m_6366_(net.minecraft.world.entity.player.Player a0, int a1) { return false; }
    /** The menu's data (addDataSlots), whose values the server's copy of the menu sends to the client's. */
    private final java.util.List<net.minecraft.world.inventory.ContainerData> data = new java.util.ArrayList<>();
    public void m_38884_(net.minecraft.world.inventory.ContainerData a0) { data.add(a0); }
    /** broadcastChanges: the host's client takes the open menu's slots and data each tick ({@link #sendDataTo}), as the server player's tick sends them. */
    public void m_38946_() {}
    /** The container sync: this menu's changed slots' stacks and its data values go to the client's copy of the menu. */
    public void sendDataTo(AbstractContainerMenu remote) {
        for (int i = 0; i < f_38839_.size() && i < remote.f_38839_.size(); i++)
            if (!net.minecraft.world.item.ItemStack.m_41728_(f_38839_.get(i).m_7993_(), remote.f_38839_.get(i).m_7993_())) remote.f_38839_.get(i).m_5852_(f_38839_.get(i).m_7993_().m_41777_());
        for (int i = 0; i < data.size() && i < remote.data.size(); i++)
            for (int j = 0; j < data.get(i).m_6499_(); j++) remote.data.get(i).m_8050_(j, data.get(i).m_6413_(j));
    }
    public static int m_38918_(java.lang.Object a0) { return 0; }
    /** The menu closes: the stack on the cursor goes back to the player's inventory, or drops where it does not fit. */
    public void m_6877_(net.minecraft.world.entity.player.Player a0) {
        if (!carried.m_41619_() && !a0.m_150109_().m_36054_(carried)) a0.m_36176_(carried, false);
        carried = net.minecraft.world.item.ItemStack.f_41583_;
    }
    /**
     * A click on a slot: a pick-up click takes the slot's stack onto the cursor, or puts the cursor's stack into the slot
     * (all of it, or one with the right button) where the slot takes it, merging with the same item or swapping with
     * another (unless the cursor's item, then the slot's, takes the click itself: overrideStackedOnOther, overrideOtherStackedOnMe); a quick move moves the slot's stack into the menu's other part; a swap trades the slot's stack with that
     * hotbar slot (button 0-8) or the offhand (button 40).
     */
    public void m_150399_(int a0, int a1, net.minecraft.world.inventory.ClickType a2, net.minecraft.world.entity.player.Player a3) {
        if (a0 < 0 || a0 >= f_38839_.size()) return;
        Slot slot = f_38839_.get(a0);
        net.minecraft.world.item.ItemStack in = slot.m_7993_();
        if (a2 == ClickType.QUICK_MOVE) {
            m_7648_(a3, a0);
        } else if (a2 == ClickType.SWAP) {
            net.minecraft.world.entity.player.Inventory inv = a3.m_150109_();
            net.minecraft.world.item.ItemStack other = inv.m_8020_(a1);
            if (!other.m_41619_() && !slot.m_5857_(other)) return;
            inv.m_6836_(a1, in);
            slot.m_5852_(other);
        } else if (a2 == ClickType.PICKUP) {
            ClickAction action = a1 == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
            net.minecraft.world.entity.SlotAccess access = new net.minecraft.world.entity.SlotAccess() { @Override public void m_142104_(net.minecraft.world.item.ItemStack s) { carried = s; } };
            if (carried.m_41720_().m_142207_(carried, slot, action, a3) || in.m_41720_().m_142305_(in, carried, slot, action, a3, access)) return;
            if (carried.m_41619_()) {
                if (in.m_41619_()) return;
                carried = in;
                slot.m_5852_(net.minecraft.world.item.ItemStack.f_41583_);
            } else if (slot.m_5857_(carried)) {
                if (in.m_41619_() || net.minecraft.world.item.ItemStack.m_150942_(in, carried)) {
                    int room = Math.min(slot.m_6641_(), carried.m_41741_()) - in.m_41613_();
                    int n = Math.min(room, a1 == 0 ? carried.m_41613_() : 1);
                    if (n <= 0) return;
                    net.minecraft.world.item.ItemStack put = in.m_41619_() ? carried.m_41620_(n) : in;
                    if (put == in) { in.m_41769_(n); carried.m_41774_(n); }
                    if (carried.m_41619_()) carried = net.minecraft.world.item.ItemStack.f_41583_;
                    slot.m_5852_(put);
                } else {
                    slot.m_5852_(carried);
                    carried = in;
                }
            }
        }
    }
    public void m_150429_() {}
    public net.minecraft.world.item.ItemStack m_142621_() { return carried; }
    /** setCarried: the stack on the cursor. */
    public void m_142503_(net.minecraft.world.item.ItemStack a0) { carried = a0; }
    /** The menu's type. */
    public net.minecraft.world.inventory.MenuType<?> m_6772_() { return type; }
    public int f_38840_;
}
