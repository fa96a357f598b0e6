// Stand-in for Minecraft's ChestMenu (host class; no registry serves Minecraft), written from the mod's callers: a chest's menu,
// the container's rows of nine slots above the player's inventory (27 slots) and hotbar (9).
package net.minecraft.world.inventory;

public class ChestMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
    private net.minecraft.world.Container container;
    private int rows;
    public ChestMenu() {}
    /** The menu of the type under the id: the container's rows, then the player's inventory and hotbar; the container is told it opens. */
    public ChestMenu(net.minecraft.world.inventory.MenuType<?> a0, int a1, net.minecraft.world.entity.player.Inventory a2, net.minecraft.world.Container a3, int a4) {
        super(a0, a1);
        container = a3;
        rows = a4;
        a3.m_5856_(a2.f_35978_);
        for (int r = 0; r < a4; r++)
            for (int c = 0; c < 9; c++) m_38897_(new Slot(a3, c + r * 9, 8 + c * 18, 18 + r * 18));
        int top = (a4 - 4) * 18;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) m_38897_(new Slot(a2, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + top));
        for (int c = 0; c < 9; c++) m_38897_(new Slot(a2, c, 8 + c * 18, 161 + top));
    }
    /** threeRows: a chest menu of three rows over the container. */
    public static net.minecraft.world.inventory.ChestMenu m_39237_(int a0, net.minecraft.world.entity.player.Inventory a1, net.minecraft.world.Container a2) { return new ChestMenu(MenuType.f_39959_, a0, a1, a2, 3); }
    /** sixRows: a chest menu of six rows over the container (a double chest). */
    public static net.minecraft.world.inventory.ChestMenu m_39246_(int a0, net.minecraft.world.entity.player.Inventory a1, net.minecraft.world.Container a2) { return new ChestMenu(MenuType.f_39962_, a0, a1, a2, 6); }
    /** Open while the container allows the player. */
    public boolean m_6875_(net.minecraft.world.entity.player.Player a0) { return container.m_6542_(a0); }
    public net.minecraft.world.Container m_39261_() { return container; }
    /** Its container's rows of nine. */
    public int m_39265_() { return rows; }
    /** A shift-click: a stack in the chest goes into the player's part (hotbar end first), one in the player's part into the chest. */
    public net.minecraft.world.item.ItemStack m_7648_(net.minecraft.world.entity.player.Player a0, int a1) {
        Slot slot = f_38839_.get(a1);
        net.minecraft.world.item.ItemStack stack = slot.m_7993_();
        if (stack.m_41619_()) return net.minecraft.world.item.ItemStack.f_41583_;
        net.minecraft.world.item.ItemStack was = stack.m_41777_();
        boolean moved = a1 < rows * 9 ? m_38903_(stack, rows * 9, f_38839_.size(), true) : m_38903_(stack, 0, rows * 9, false);
        if (!moved) return net.minecraft.world.item.ItemStack.f_41583_;
        slot.m_5852_(stack.m_41619_() ? net.minecraft.world.item.ItemStack.f_41583_ : stack);
        return was;
    }
    /** Closes: as any menu, then the container is told it closes. */
    public void m_6877_(net.minecraft.world.entity.player.Player a0) {
        super.m_6877_(a0);
        container.m_5785_(a0);
    }
}
