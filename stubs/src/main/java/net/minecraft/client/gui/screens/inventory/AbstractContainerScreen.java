// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> extends net.minecraft.client.gui.screens.Screen {
    public int f_97726_;
    public int f_97727_;
    public int f_97729_;
    public int f_97731_;
    public int f_97735_;
    public int f_97736_;
    public T f_97732_;
    public net.minecraft.world.inventory.Slot f_97734_;
    public AbstractContainerScreen() {}
    /** A screen over the menu, with its title; the image is 176 by 166. */
    public AbstractContainerScreen(T a0, net.minecraft.world.entity.player.Inventory a1, net.minecraft.network.chat.Component a2) {
        super(a2);
        f_97732_ = a0;
        f_97726_ = 176;
        f_97727_ = 166;
    }
    /** Draws the background, the image (m_7286_), the widgets, then notes the active slot under the mouse (null: none) and draws the labels. */
    public void m_88315_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, float a3) {
        m_280273_(a0);
        m_7286_(a0, a3, a1, a2);
        super.m_88315_(a0, a1, a2, a3);
        f_97734_ = f_97732_ == null ? null : slotAt(a1, a2);
        m_280003_(a0, a1, a2);
    }
    /** The active slot whose 16 by 16 square holds the point, or null. */
    private net.minecraft.world.inventory.Slot slotAt(double x, double y) {
        for (net.minecraft.world.inventory.Slot s : f_97732_.f_38839_)
            if (s.m_6659_() && x >= f_97735_ + s.f_40220_ - 1 && x < f_97735_ + s.f_40220_ + 17 && y >= f_97736_ + s.f_40221_ - 1 && y < f_97736_ + s.f_40221_ + 17) return s;
        return null;
    }
    /** A click the widgets do not take, on a slot: a pick-up click there (a quick move with shift held), as the slot's click. */
    public boolean m_6375_(double a0, double a1, int a2) {
        if (super.m_6375_(a0, a1, a2)) return true;
        net.minecraft.world.inventory.Slot s = f_97732_ == null ? null : slotAt(a0, a1);
        if (s == null) return false;
        m_6597_(s, s.f_40219_, a2, m_96638_() ? net.minecraft.world.inventory.ClickType.QUICK_MOVE : net.minecraft.world.inventory.ClickType.PICKUP);
        return true;
    }
    /** slotClicked: the game mode handles the click on the menu (the client's copy, then the server's). */
    protected void m_6597_(net.minecraft.world.inventory.Slot a0, int a1, int a2, net.minecraft.world.inventory.ClickType a3) {
        if (f_96541_ != null && f_96541_.f_91072_ != null) f_96541_.f_91072_.m_171799_(f_97732_.f_38840_, a1, a2, a3, f_96541_.f_91074_);
    }
    protected void m_7286_(net.minecraft.client.gui.GuiGraphics a0, float a1, int a2, int a3) {}
    protected void m_280072_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2) {}
    protected void m_280003_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2) {}
    /** Closing the screen closes the player's menu (the server hears of it), then the screen. */
    public void m_7379_() {
        if (f_96541_ != null && f_96541_.f_91074_ != null) f_96541_.f_91074_.m_6915_();
        super.m_7379_();
    }
    /** Centres the image. */
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }
    /** A key press: as any screen's (escape closes it), and the inventory key closes it too. */
    public boolean m_7933_(int a0, int a1, int a2) {
        if (super.m_7933_(a0, a1, a2)) return true;
        if (f_96541_ == null || f_96541_.f_91066_ == null || !f_96541_.f_91066_.f_92092_.m_90832_(a0, a1)) return false;
        m_7379_();
        return true;
    }
    public void m_280273_(net.minecraft.client.gui.GuiGraphics a0) {}
    protected void m_181908_() {}
    public boolean m_6774_(int a0, int a1, int a2, int a3, int a4, int a5) { return false; }
}
