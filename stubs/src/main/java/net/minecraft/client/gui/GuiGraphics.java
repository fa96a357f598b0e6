// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui;

public class GuiGraphics {
    public GuiGraphics() {}
    /**
     * Each drawing method here draws nothing and each int getter returns 0. Minecraft's
     * GuiGraphics instead renders to the screen and reports real sizes.
     */
    public void m_280509_(int a0, int a1, int a2, int a3, int a4) {}
    public void m_280637_(int a0, int a1, int a2, int a3, int a4) {}
    public void m_280618_() {}
    // Draws nothing; the pose stack a screen's drawing pushes and pops is kept.
    private final com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
    public com.mojang.blaze3d.vertex.PoseStack m_280168_() { return pose; }
    public void m_280262_() {}
    public void m_280480_(net.minecraft.world.item.ItemStack a0, int a1, int a2) {}
    public void m_280411_(net.minecraft.resources.ResourceLocation a0, int a1, int a2, int a3, int a4, float a5, float a6, int a7, int a8, int a9, int a10) {}
    public void m_280056_(net.minecraft.client.gui.Font a0, java.lang.String a1, int a2, int a3, int a4, boolean a5) {}
    public void m_280656_(int a0, int a1, int a2, int a3) {}
    public void m_280315_(int a0, int a1, int a2, int a3) {}
    public void m_280137_(net.minecraft.client.gui.Font a0, java.lang.String a1, int a2, double a3, int a4) {}
    public void m_280666_(net.minecraft.client.gui.Font a0, java.util.List a1, int a2, int a3) {}
    public void m_280153_(net.minecraft.client.gui.Font a0, net.minecraft.world.item.ItemStack a1, int a2, int a3) {}
    public void m_280588_(int a0, int a1, int a2, int a3) {}
    public void m_280246_(float a0, float a1, float a2, float a3) {}
    public void m_280024_(int a0, int a1, int a2, int a3, int a4, int a5) {}
    public int m_280182_() { return 0; }
    public int m_280206_() { return 0; }
    public void m_280614_(net.minecraft.client.gui.Font a0, net.minecraft.network.chat.Component a1, int a2, int a3, int a4, boolean a5) {}
    public void m_280649_(net.minecraft.client.gui.Font a0, net.minecraft.util.FormattedCharSequence a1, int a2, int a3, int a4, boolean a5) {}
    public void m_286007_(java.lang.Runnable a0) {}
    public void m_280159_(int a0, int a1, int a2, int a3, int a4, net.minecraft.client.renderer.texture.TextureAtlasSprite a5) {}
    public void m_280653_(net.minecraft.client.gui.Font a0, net.minecraft.network.chat.Component a1, int a2, double a3, int a4) {}
    public void m_280245_(net.minecraft.client.gui.Font a0, java.util.List a1, int a2, int a3) {}
    public void m_280370_(net.minecraft.client.gui.Font a0, net.minecraft.world.item.ItemStack a1, int a2, int a3) {}
    public void m_280163_(java.lang.Object a0, int a1, int a2, float a3, float a4, int a5, int a6, int a7, int a8) {}
    public void m_280557_(net.minecraft.client.gui.Font a0, net.minecraft.network.chat.MutableComponent a1, int a2, int a3) {}
    public void m_280218_(net.minecraft.resources.ResourceLocation a0, int a1, int a2, int a3, int a4, int a5, int a6) {}
    public void m_280677_(net.minecraft.client.gui.Font a0, java.util.List<net.minecraft.network.chat.Component> a1, java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> a2, int a3, int a4) {}
}
