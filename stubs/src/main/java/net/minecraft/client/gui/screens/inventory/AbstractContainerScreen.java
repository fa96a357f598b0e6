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
    public void m_88315_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, float a3) {}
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
