package com.alvidor.client.gui;

import com.alvidor.inventory.ProstheticMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * GUI de proteticos para as 4 extremidades, ligada ao
 * {@link com.alvidor.inventory.ProstheticMenu ProstheticMenu}
 *   0: Braco direito
 *   1: Braco esquerdo
 *   2: Perna direita
 *   3: Perna esquerda
 * Inventario do jogador
 *   4..39: inventario principal + hotbar (36 slots)
 * Tamanho estatico 176x134.
 */
public final class ProstheticScreen extends AbstractContainerScreen<ProstheticMenu> {

    // -- palette (cores identicas a RecruitEquipScreen) -----------------------
    private static final int C_BG        = 0xFF100C06;  // painel principal
    private static final int C_BD        = 0xFF4A3820;  // borda do painel (marrom)
    private static final int C_HDR_BG    = 0xFF0E0A04;  // fundo do cabecalho de secao
    private static final int C_SEP       = 0xFF3D2A14;  // linha de separacao
    private static final int C_TITLE     = 0xFFD4BA84;  // texto de titulo
    private static final int C_DIM       = 0xFF6A5840;  // texto escurecido
    private static final int C_SLOT_BG   = 0xFF0E0904;  // fundo do slot
    private static final int C_SLOT_BD   = 0xFF3A2814;  // borda do slot
    private static final int C_HOV_BG   = 0xFF1C1408;   // fundo do slot em hover
    private static final int C_HOV_BD   = 0xFF8A6030;   // borda do slot em hover
    private static final int C_LOCK_BG  = 0xFF1A0505;   // fundo de slot bloqueado
    private static final int C_LOCK_BD  = 0xFF5A1010;   // borda de slot bloqueado

    // -- layout ---------------------------------------------------------------
    private static final int SECT_H = 12;

    // Rotulos de extremidade por slot
    private static final String[] SLOT_LABELS = {
        "alvidor.limb.right_arm_full",
        "alvidor.limb.left_arm_full",
        "alvidor.limb.right_leg_full",
        "alvidor.limb.left_leg_full"
    };

    /**
     * Slots 0..3 are the four limbs and 4..39 the player's 36 slots, so the menu must list its
     * slots in that order with at least 40 entries. The indices are hard-coded below.
     */
    public ProstheticScreen(ProstheticMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The panel is 176 by 134. Slot offsets taken from the menu are added to the panel origin,
        // so they must fall inside this box.
        this.f_97726_      = 176;
        this.f_97727_     = 134;
        // Usa rotulos personalizados desenhados no fundo; oculta os padroes do vanilla
        this.f_97729_     = Integer.MIN_VALUE;
        this.f_97731_ = Integer.MIN_VALUE;
    }

    // -- ciclo de render ------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // The tooltip pass runs after the normal render so that it draws on top of the slots and
        // items.
        super.m_88315_(g, mx, my, partial);
        m_280072_(g, mx, my);
    }

    /**
     * Every slot frame is drawn at the slot position minus 1 and is 18 pixels square, which leaves
     * a 1-pixel border around the 16 by 16 item area.
     */
    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        int sx = f_97735_, sy = f_97736_;

        g.m_280509_(0, 0, f_96543_, f_96544_, 0xA8000000);
        drawBox(g, sx, sy, f_97726_, f_97727_, C_BG, C_BD);

        // Cabecalho do titulo
        drawSectHeader(g, sx + 1, sy + 1, f_97726_ - 2,
            I18n.m_118938_("alvidor.gui.prosthetic.title"));

        // 4 slots de protetico com labels de extremidade
        for (int i = 0; i < 4; i++) {
            Slot slot = f_97732_.f_38839_.get(i);
            int lx = sx + slot.f_40220_;
            int ly = sy + slot.f_40221_;
            boolean hov    = hov(mx, my, lx, ly);
            // A slot whose m_6659_ returns false is drawn as blocked and never gets the hover
            // highlight.
            boolean locked = !slot.m_6659_();
            if (locked) {
                drawBox(g, lx - 1, ly - 1, 18, 18, C_LOCK_BG, C_LOCK_BD);
            } else {
                drawBox(g, lx - 1, ly - 1, 18, 18,
                    hov ? C_HOV_BG : C_SLOT_BG,
                    hov ? C_HOV_BD : C_SLOT_BD);
            }
            String lbl = I18n.m_118938_(SLOT_LABELS[i]);
            int lw = f_96547_.m_92895_(lbl);
            // The label is centred over the 16-pixel slot (slot x + 8 minus half the text width)
            // and sits 10 pixels above it.
            g.m_280056_(f_96547_, lbl, lx + 8 - lw / 2, ly - 10, C_DIM, false);
        }

        // Cabecalho do inventario
        int piy = sy + 52;
        // With piy = sy + 52, the header fills sy + 38 to sy + 50 and its separator lies on row sy
        // + 50, just above the inventory rows.
        drawSectHeader(g, sx + 1, piy - SECT_H - 2, f_97726_ - 2,
            I18n.m_118938_("alvidor.gui.equip.my_inventory"));

        // 36 slots do jogador (inventario principal + hotbar)
        for (int i = 4; i < 40; i++) {
            Slot slot = f_97732_.f_38839_.get(i);
            int lx = sx + slot.f_40220_;
            int ly = sy + slot.f_40221_;
            boolean hov = hov(mx, my, lx, ly);
            drawBox(g, lx - 1, ly - 1, 18, 18,
                hov ? C_HOV_BG : C_SLOT_BG,
                hov ? C_HOV_BD : C_SLOT_BD);
        }

        // Separador da hotbar
        int hoty = sy + 110;
        // This is a 1-pixel line 3 pixels above sy + 110, spanning the panel inside its 1-pixel
        // border. It lines up with the hotbar only if the menu places that row there.
        g.m_280509_(sx + 1, hoty - 3, sx + f_97726_ - 1, hoty - 2, C_SEP);
    }

    @Override
    protected void m_280072_(GuiGraphics g, int mx, int my) {
        // Slots bloqueados em hover exibem tooltip propria; caso contrario usa o padrao
        for (int i = 0; i < 4; i++) {
            // Only the first hovered blocked slot shows its tooltip. Returning early skips the
            // default tooltip, so just one tooltip is drawn per frame.
            Slot slot = f_97732_.f_38839_.get(i);
            if (!slot.m_6659_()) {
                int lx = f_97735_ + slot.f_40220_;
                int ly = f_97736_  + slot.f_40221_;
                if (hov(mx, my, lx, ly)) {
                    g.m_280557_(f_96547_,
                        Component.m_237115_(
                            "alvidor.gui.prosthetic.blocked"),
                        mx, my);
                    return;
                }
            }
        }
        super.m_280072_(g, mx, my);
    }

    /**
     * The empty body means the default title and inventory labels are never drawn.
     */
    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {} // oculta o titulo padrao do vanilla

    // -- utilitarios ----------------------------------------------------------

    private static boolean hov(double mx, double my, int sx, int sy) {
        // The test is half-open and 16 pixels wide, matching the item area inside the 18-pixel
        // frame rather than the frame itself.
        return mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16;
    }

    /**
     * The fill covers x to x + w. The four edges then sit on the outermost row and column, which
     * is why their ends are x + w - 1 and y + h - 1.
     */
    private static void drawBox(GuiGraphics g, int x, int y, int w, int h, int bg, int border) {
        g.m_280509_(x,         y,         x + w,     y + h,     bg);
        g.m_280656_   (x,         x + w - 1, y,         border);
        g.m_280656_   (x,         x + w - 1, y + h - 1, border);
        g.m_280315_  (x,         y,         y + h - 1, border);
        g.m_280315_  (x + w - 1, y,         y + h - 1, border);
    }

    private void drawSectHeader(GuiGraphics g, int x, int y, int w, String text) {
        g.m_280509_(x, y, x + w, y + SECT_H, C_HDR_BG);
        g.m_280656_   (x, x + w - 1, y + SECT_H, C_SEP);
        // The text is centred vertically in the 12-pixel strip. For example, a font height of 9
        // gives an offset of (12 - 9) / 2 = 1.
        g.m_280056_(f_96547_, text, x + 4, y + (SECT_H - f_96547_.f_92710_) / 2, C_TITLE, false);
    }
}
