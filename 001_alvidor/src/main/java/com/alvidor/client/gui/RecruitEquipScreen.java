package com.alvidor.client.gui;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.inventory.MobEquipContainer;
import com.alvidor.inventory.RecruitEquipMenu;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.OpenProstheticPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * GUI de estilo Kenshi para o menu: painel de detalhes do recruta a esquerda,
 * grade de inventario com titulos de secao a direita.
 *
 * Painel esquerdo (x 0..127): paperdoll, slots de equipamento (0..5),
 *   nome (y=6), linha de info (y=18), botao de estatisticas e botao de proteticos.
 * Painel direito (x 132..299): slots do recruta (6..32),
 *   meu inventario (33..59), separador e hotbar (60..68).
 */
public final class RecruitEquipScreen extends AbstractContainerScreen<RecruitEquipMenu> {

    // -- palette --------------------------------------------------------------
    private static final int C_BG        = 0xFF100C06;
    private static final int C_BD        = 0xFF4A3820;
    private static final int C_HDR_BG    = 0xFF0E0A04;   // header section fill
    private static final int C_SEP       = 0xFF3D2A14;   // divider
    private static final int C_TITLE     = 0xFFD4BA84;   // gold headers
    private static final int C_DIM       = 0xFF6A5840;   // subtitles / empty slots
    private static final int C_SLOT_BG   = 0xFF0E0904;
    private static final int C_SLOT_BD   = 0xFF3A2814;
    private static final int C_HOV_BG   = 0xFF1C1408;
    private static final int C_HOV_BD   = 0xFF8A6030;
    private static final int C_LOCK_BG  = 0xFF1A0505;   // slot bloqueado
    private static final int C_LOCK_BD  = 0xFF5A1010;
    private static final int C_LOCK_X   = 0xFF903030;    // vermelho do X
    private static final int C_INFO     = 0xFFCC8844;    // ponto e texto da linha de info

    // -- layout constants -----------------------------------------------------
    private static final int LEFT_W     = 128;
    private static final int PROS_BTN_H = 12;
    private static final int LEFT_H     = 98;   // altura do painel esquerdo
    private static final int PROS_BTN_X = 4, PROS_BTN_Y = 84, PROS_BTN_W = 120;
    private static final int SECT_H     = 12;     // altura do header de secao

    // -- botao de estatisticas (painel esquerdo) --
    // Desenhado em pixel-art conforme o estado:
    //   fechado: chevron apontando para baixo
    //   aberto: chevron apontando para cima
    private static final int STATS_BTN_X = 112, STATS_BTN_Y = 62, STATS_BTN_W = 14, STATS_BTN_H = 14;

    // -- stats panel layout (below left panel, left-aligned with details panel) --
    private static final int STAT_GAP = 3;    // gap below the left panel
    private static final int STAT_ROW = 11;   // row height: number + bar + 1px gap
    private static final int STAT_NUM_W  = 22; // largura da coluna numerica
    private static final int STAT_LBL_X  = 30;   // label x offset from panel left (clears num + gap)
    private static final int STAT_PAD   = 3;    // inner padding

    private boolean showStats = false;

    // Posicoes de header e linha relativas ao topo do painel (y)
    private static final int NAME_X     = 72, NAME_Y  = 6;
    private static final int SQUAD_Y    = 18;


    /**
     * The layout is 300 by 172. The left panel spans x 0..127, there is a 4-pixel gap, and the
     * right panel spans x 132..299, 168 pixels wide.
     */
    public RecruitEquipScreen(RecruitEquipMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_      = 300;
        this.f_97727_     = 172;
        // Oculta os rotulos padroes do vanilla; usamos drawSectHeader para todos os titulos.
        this.f_97729_     = Integer.MIN_VALUE;
        this.f_97731_ = Integer.MIN_VALUE;
    }

    // -------------------------------------------------------------------------
    //  Render
    // -------------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        super.m_88315_(g, mx, my, partial);
        m_280072_(g, mx, my);
    }

    /**
     * Any mouse button toggles the stats panel. The stats hit test runs first, and a consumed
     * click returns true so the default handling never sees it.
     */
    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Botao de alternancia de estatisticas
        int bx = f_97735_ + STATS_BTN_X, by = f_97736_ + STATS_BTN_Y;
        if (mx >= bx && mx < bx + STATS_BTN_W && my >= by && my < by + STATS_BTN_H) {
            showStats = !showStats;
            return true;
        }
        // Botao de protetico -> dispara OpenProstheticPacket
        int px = f_97735_ + PROS_BTN_X, py = f_97736_ + PROS_BTN_Y;
        // The prosthetic button only reacts when a mob is present, even though it is always drawn.
        // The packet carries the value returned by the mob's m_19879_.
        if (f_97732_.mob != null && mx >= px && mx < px + PROS_BTN_W && my >= py && my < py + PROS_BTN_H) {
            KenshiPackets.CHANNEL.sendToServer(
                new OpenProstheticPacket(f_97732_.mob.m_19879_()));
            return true;
        }
        return super.m_6375_(mx, my, btn);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        int lx = f_97735_, ty = f_97736_;
        KenshiMobBase mob = f_97732_.mob;

        // Escurece a tela do jogo
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xA8000000);

        // -- painel esquerdo: detalhes do recruta ------------------------------
        drawBox(g, lx, ty, LEFT_W, LEFT_H, C_BG, C_BD);

        // Paperdoll do mob e slots de equipamento
        renderPaperdoll(g, lx, ty, mx, my, mob);

        // Nome do mob (y=6), truncado com ".." se nao couber
        String mobName = mob != null ? mob.getDialogDisplayName() : "???";
        // The name starts at x 72, so 54 pixels reach x 126, just inside the panel border. Names
        // are cut to 46 pixels so the ".." still fits within 54.
        int maxW = 54; // largura disponivel ate a borda direita do painel esquerdo
        String dn = f_96547_.m_92895_(mobName) > maxW
            ? f_96547_.m_92834_(mobName, maxW - 8) + ".." : mobName;
        g.m_280056_(f_96547_, dn, lx + NAME_X, ty + NAME_Y, C_TITLE, false);

        // Linha de info abaixo do nome (y=18) com ponto de cor
        String info = f_97732_.infoLine;
        if (info != null && !info.isEmpty()) {
            // The info line has a 4 by 4 dot with its text 6 pixels to the right, so its budget is
            // 48 pixels, cut to 40 plus "..".
            g.m_280509_(lx + NAME_X, ty + SQUAD_Y + 1, lx + NAME_X + 4, ty + SQUAD_Y + 5, C_INFO);
            String di = f_96547_.m_92895_(info) > maxW - 6
                ? f_96547_.m_92834_(info, maxW - 14) + ".." : info;
            g.m_280056_(f_96547_, di, lx + NAME_X + 6, ty + SQUAD_Y, C_INFO, false);
        }

        // Botao de alternancia de estatisticas (canto inferior direito do painel esquerdo)
        renderStatsButton(g, lx, ty, mx, my);

        // Botao de proteticos (parte inferior do painel esquerdo)
        renderProstheticButton(g, lx, ty, mx, my);

        // -- painel direito: inventarios ---------------------------------------
        int rx = lx + 132;
        // rw is 300 - 132 = 168. The slot loops still add lx, not rx, because slot offsets are
        // relative to the whole screen origin.
        int rw = f_97726_ - 132;
        drawBox(g, rx, ty, rw, f_97727_, C_BG, C_BD);

        // Header do painel direito com o nome do mob
        drawSectHeader(g, rx + 1, ty + 1, rw - 2, I18n.m_118938_("alvidor.gui.equip.title", mobName));

        // Slots do recruta: 6..32 (27 slots)
        for (int i = 6; i < 33; i++) {
            // Slots 6..32 are the recruit's 27 storage slots, 33..59 the player's main inventory
            // and 60..68 the hotbar.
            Slot slot = f_97732_.f_38839_.get(i);
            int sx = lx + slot.f_40220_, sy = ty + slot.f_40221_;
            boolean hov = hov(mx, my, sx, sy);
            drawBox(g, sx - 1, sy - 1, 18, 18, hov ? C_HOV_BG : C_SLOT_BG, hov ? C_HOV_BD : C_SLOT_BD);
        }

        // Header MEU INVENTARIO
        int piy = ty + 90;
        // With piy = ty + 90, the header fills ty + 76 to ty + 88.
        drawSectHeader(g, rx + 1, piy - SECT_H - 2, rw - 2, I18n.m_118938_("alvidor.gui.equip.my_inventory"));

        // Inventario principal: slots 33..59 (27 slots)
        for (int i = 33; i < 60; i++) {
            Slot slot = f_97732_.f_38839_.get(i);
            int sx = lx + slot.f_40220_, sy = ty + slot.f_40221_;
            boolean hov = hov(mx, my, sx, sy);
            drawBox(g, sx - 1, sy - 1, 18, 18, hov ? C_HOV_BG : C_SLOT_BG, hov ? C_HOV_BD : C_SLOT_BD);
        }

        // Separador da hotbar
        int hoty = ty + 150;
        // This is a 1-pixel divider 3 pixels above the hotbar row at ty + 150, kept inside the
        // right panel's border.
        g.m_280509_(rx + 1, hoty - 3, rx + rw - 1, hoty - 2, C_SEP);

        // HOTBAR: slots 60..68
        for (int i = 60; i < 69; i++) {
            Slot slot = f_97732_.f_38839_.get(i);
            int sx = lx + slot.f_40220_, sy = ty + slot.f_40221_;
            boolean hov = hov(mx, my, sx, sy);
            drawBox(g, sx - 1, sy - 1, 18, 18, hov ? C_HOV_BG : C_SLOT_BG, hov ? C_HOV_BD : C_SLOT_BD);
        }

        // -- painel de estatisticas abaixo do painel esquerdo (alinhado a esquerda a partir de lx) --
        if (showStats) renderStatPanel(g, lx, ty + LEFT_H + STAT_GAP, mob);
    }

    // -------------------------------------------------------------------------
    //  Drawing helpers
    // -------------------------------------------------------------------------

    private void renderPaperdoll(GuiGraphics g, int lx, int ty, int mx, int my, KenshiMobBase mob) {
        // The paperdoll box spans x 20..67 and y 4..75, which keeps it left of the name column at
        // x 72.
        if (mob != null) {
            int px = lx + 20, py = ty + 4;   // Regiao do mini-painel 48 larg x 72 alt
            int pw = 48, ph = 72;
            drawBox(g, px, py, pw, ph, C_SLOT_BG, C_BD);
            // The clip covers the box interior so the model cannot spill over the frame. It must
            // be closed before the slots are drawn, or they would be clipped too.
            g.m_280588_(px + 1, py + 1, px + pw - 1, py + ph - 1);
            // Modelo do mob centrado na base do mini-painel, escala 28, recortado pelo scissor
            InventoryScreen.m_274545_(g, px + pw / 2, py + ph - 4, 28, 0f, 0f, mob);
            g.m_280618_();
        }
        // Slots de equipamento do mob (indices 0..5 no menu)
        for (int i = 0; i < 6; i++) {
            Slot slot = f_97732_.f_38839_.get(i);
            int sx = lx + slot.f_40220_, sy = ty + slot.f_40221_;
            // Blocked equipment slots get the red X and no hover state. Equipment slots are
            // indices 0..5 of the menu.
            boolean locked = !slot.m_6659_();
            boolean hov    = hov(mx, my, sx, sy);
            if (locked) {
                drawBox(g, sx - 1, sy - 1, 18, 18, C_LOCK_BG, C_LOCK_BD);
                drawLockX(g, sx, sy);   // Pixel X vermelho no centro do slot
            } else {
                drawBox(g, sx - 1, sy - 1, 18, 18, hov ? C_HOV_BG : C_SLOT_BG, hov ? C_HOV_BD : C_SLOT_BD);
            }
        }
    }

    /**
     * Botao de alternancia do painel de estatisticas:
     *   fechado: chevron apontando para baixo
     *   aberto: chevron apontando para cima, fundo destacado
     *   hover: destaque de fundo e borda
     * Os icones sao desenhados em pixels a partir de (bx, by); o botao tem STATS_BTN_W x STATS_BTN_H.
     */
    private void renderStatsButton(GuiGraphics g, int lx, int ty, int mx, int my) {
        // The button is drawn square using STATS_BTN_W for both sides. The click test uses
        // STATS_BTN_H, so the two must stay equal (both 14).
        int bx = lx + STATS_BTN_X, by = ty + STATS_BTN_Y, bs = STATS_BTN_W;
        boolean hov = mx >= bx && mx < bx + bs && my >= by && my < by + bs;
        int bg = showStats ? 0xFF221608 : C_SLOT_BG;
        int bd = showStats ? C_HOV_BD   : C_SLOT_BD;
        drawBox(g, bx, by, bs, bs, hov ? C_HOV_BG : bg, hov ? C_HOV_BD : bd);
        int ic = showStats ? C_TITLE : C_DIM;

        // chevroes desenhados linha a linha (5 linhas que estreitam)
        if (!showStats) {
            // Chevron para baixo: linha mais larga no topo
            for (int r = 0; r < 5; r++) {
                // With bs = 14, row r fills from bx + 2 + r to bx + 12 - r. Row 0 is 10 pixels
                // wide and row 4 is 2 pixels, on rows by + 3 to by + 7.
                g.m_280509_(bx+2+r, by+3+r, bx+bs-2-r, by+4+r, ic);
            }
        } else {
            // Chevron para cima: linha mais larga embaixo
            for (int r = 0; r < 5; r++) {
                // This mirrors the down chevron. The widest row is at by + 10 and the rows narrow
                // upward to by + 6.
                g.m_280509_(bx+2+r, by+bs-4-r, bx+bs-2-r, by+bs-3-r, ic);
            }
        }
    }

     private void renderProstheticButton(GuiGraphics g, int lx, int ty, int mx, int my) {
         int bx = lx + PROS_BTN_X, by = ty + PROS_BTN_Y;
         boolean hov = mx >= bx && mx < bx + PROS_BTN_W && my >= by && my < by + PROS_BTN_H;
         drawBox(g, bx, by, PROS_BTN_W, PROS_BTN_H,
             hov ? C_HOV_BG : C_SLOT_BG, hov ? C_HOV_BD : C_SLOT_BD);
         String lbl = I18n.m_118938_("alvidor.gui.prosthetic.open");
         int lw = f_96547_.m_92895_(lbl);
         // The label is centred across the 120-pixel button and sits 2 pixels below its top edge.
         g.m_280056_(f_96547_, lbl, bx + (PROS_BTN_W - lw) / 2, by + 2, hov ? C_TITLE : C_DIM, false);
     }

    // Labels e limbs PARALELOS definem a ordem de renderizacao no painel de estatisticas.
    // null no membro indica a linha de sangue
    private static final String[] STAT_LABELS = {
        "alvidor.hud.limb.blood_t", // sangue
        "alvidor.limb.head",
        "alvidor.limb.stomach",
        "alvidor.limb.chest",
        "alvidor.limb.left_arm_full",
        "alvidor.limb.right_arm_full",
        "alvidor.limb.left_leg_full",
        "alvidor.limb.right_leg_full"
    };
    /**
     * This array runs parallel to STAT_LABELS. The row count comes from STAT_LABELS.length, so
     * both must keep the same length and order.
     */
    private static final LimbType[] STAT_LIMBS = {
        null, LimbType.HEAD, LimbType.STOMACH, LimbType.CHEST,
        LimbType.LEFT_ARM, LimbType.RIGHT_ARM, LimbType.LEFT_LEG, LimbType.RIGHT_LEG
    };

    /**
     * Renders a 128-pixel stats panel below the left panel (left-aligned).
     * Shows blood + 7 limbs as numeric dashboard:
     *   [NUMÉRICO]  [LABEL]
     *   [====|    ] < barra: preenchimento esquerda -> direita
     * Colors react to HP ratio: healthy green to depleted red.
     * Negative values = ruptured -> dark red bar.
     */
    private void renderStatPanel(GuiGraphics g, int lx, int panelTop, KenshiMobBase mob) {
        // With no mob or no limb data, nothing is drawn even while the toggle is open.
        if (mob == null) return;
        LimbHealthData limbs = mob.getLimbs();
        if (limbs == null) return;

        int rows  = STAT_LABELS.length;
        // Eight rows give 8 * 11 + 6 = 94 pixels. Starting at ty + 101, the panel ends at ty +
        // 195, below the 172-pixel layout height.
        int boxH  = rows * STAT_ROW + STAT_PAD * 2;

        drawBox(g, lx, panelTop, LEFT_W, boxH, C_BG, C_BD);

        int numX = lx + 4;
        int lblX = lx + STAT_LBL_X;
        int baseY = panelTop + STAT_PAD;
        // The bar is 22 pixels wide, the same as STAT_NUM_W, so it sits under the number column.
        int barW  = 22;

        for (int i = 0; i < rows; i++) {
            float value, max;
            if (STAT_LIMBS[i] == null) {
                value = limbs.getBlood();
                max   = limbs.getMaxBlood();
            } else {
                LimbType lt = STAT_LIMBS[i];
                value = limbs.getHp(lt);
                max   = limbs.getMaxHp(lt);
            }

            int rowY  = baseY + i * STAT_ROW;
            int color = statColor(value, max);

            // Valor numerico a esquerda
            String numStr = String.valueOf((int) value);
            // The cast truncates toward zero, so 12.9 shows as 12 and -0.5 shows as 0.
            g.m_280056_(f_96547_, numStr, numX, rowY, color, false);

            // Label a direita do valor numerico, cortado para caber no painel
            int maxLblW = LEFT_W - (lblX - lx) - STAT_PAD * 2;
            // The label budget is 128 - 30 - 6 = 92 pixels. Labels are cut without "..".
            String lblFull = I18n.m_118938_(STAT_LABELS[i]);
            String lbl = f_96547_.m_92895_(lblFull) > maxLblW
                ? f_96547_.m_92834_(lblFull, maxLblW) : lblFull;
            g.m_280056_(f_96547_, lbl, lblX, rowY, C_DIM, false);

            // Barra horizontal abaixo do número
            int barY = rowY + f_96547_.f_92710_;
            // The 1-pixel bar lies directly under the number text. A negative value always gives
            // the full dark bar, while max <= 0 with a non-negative value draws no bar.
            if (value < 0) {
                // Ruptura: barra lisa em vermelho escuro
                g.m_280509_(numX, barY, numX + barW, barY + 1, 0xFF4A0000);
            } else if (max > 0) {
                // The fill ratio is capped at 1 so values above max cannot overrun the bar. For
                // example, 30 of 40 gives 22 * 0.75 = 16.5, so 16 pixels are filled and 6 are
                // drawn in the empty colour.
                float pct  = Math.min(1f, value / max);
                int   fillW = Math.max(0, (int)(barW * pct));
                if (fillW > 0) g.m_280509_(numX, barY, numX + fillW, barY + 1, color);
                if (fillW < barW) g.m_280509_(numX + fillW, barY, numX + barW, barY + 1, C_SLOT_BD);
            }
        }
    }

    /** Color keyed to HP% in steps green -> yellow -> red as HP drops; dark crimson if ruptured. */
    private static int statColor(float value, float max) {
        // The order of checks matters. With max 40, a value of -40 or lower is full rupture and
        // -39..0 is plain red. Above 0, a ratio over 0.65 is green and over 0.35 is yellow, so
        // exactly 14/40 = 0.35 falls to red. With max <= 0, a positive value counts as ratio 0.
        if (max > 0 && value <= -max) return 0xFF6A1010;  // ruptura completa - crimson escuro
        if (value <= 0) return 0xFFB02020;                // crítico -> red
        float r = (max > 0) ? value / max : 0f;
        if (r > 0.65f) return 0xFF4AAA30;   // saudável -> green
        if (r > 0.35f) return 0xFFB09030;   // > yellow
        return             0xFFB04020;                    // dano -> red
    }

    @Override
    protected void m_280072_(GuiGraphics g, int mx, int my) {
        // Apresenta o tooltip do slot equip com a razao do bloqueio se o slot estiver em hover
        // e bloqueado, caso contrario, usa o comportamento padrao
        String reason = null;
        // Indices 0..5 must match MobEquipContainer.SLOTS. Only the first hovered blocked slot is
        // used.
        for (int i = 0; i < 6; i++) {
            Slot slot = f_97732_.f_38839_.get(i);
            if (slot.m_6659_()) continue; // desbloqueado, sem tooltip personalizada
            int sx = f_97735_ + slot.f_40220_, sy = f_97736_ + slot.f_40221_;
            if (!hov(mx, my, sx, sy)) continue;
            // Determina a EquipmentSlot real deste indice de slot bloqueado
            EquipmentSlot eSlot =
                MobEquipContainer.SLOTS[i];
            reason = switch (eSlot) {
                case HEAD -> I18n.m_118938_("alvidor.gui.equip.no_helmet");
                case FEET -> I18n.m_118938_("alvidor.gui.equip.no_boots");
                default   -> I18n.m_118938_("alvidor.gui.equip.slot_blocked");
            };
            break;
        }
        // reason already holds translated text, unlike the prosthetic screen, which passes a
        // translation key.
        if (reason != null) g.m_280557_(f_96547_, Component.m_237113_(reason), mx, my);
        else super.m_280072_(g, mx, my);
    }

    /** Oculta o rotulo do titulo do vanilla; usamos drawSectHeader */
    @Override protected void m_280003_(GuiGraphics g2, int mx, int my) {}

    private static boolean hov(double mx, double my, int sx, int sy) {
        // The test is half-open over the 16 by 16 item area. It takes doubles so the click
        // handler's coordinates can use it too.
        return mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16;
    }

    /**
     * The fill spans x to x + w, while the edges use the inclusive last pixel x + w - 1 and y + h
     * - 1.
     */
    private static void drawBox(GuiGraphics g, int x, int y, int w, int h, int bg, int border) {
        g.m_280509_(x,        y,        x + w,     y + h,     bg);
        g.m_280656_ (x,        x + w - 1, y,        border);
        g.m_280656_ (x,        x + w - 1, y + h - 1, border);
        g.m_280315_(x,        y,        y + h - 1, border);
        g.m_280315_(x + w - 1, y,        y + h - 1, border);
    }

    /** Fills header with darker bg + bottom separator, draws text left-aligned. */
    private void drawSectHeader(GuiGraphics g, int x, int y, int w, String text) {
        g.m_280509_(x, y, x + w, y + SECT_H, C_HDR_BG);
        g.m_280656_ (x, x + w - 1, y + SECT_H, C_SEP);
        // The text is centred vertically in the 12-pixel strip, and the separator sits on the row
        // just below the fill.
        g.m_280056_(f_96547_, text, x + 4, y + (SECT_H - f_96547_.f_92710_) / 2, C_TITLE, false);
    }

    /** X vermelho dentro de um slot de equipamento para estado bloqueado. */
    private static void drawLockX(GuiGraphics g, int x, int y) {
        // Duas diagonais de 9 passos desenhadas com quadrados 2x2
        for (int d = 0; d <= 8; d++) {
            // Nine 2 by 2 squares per diagonal cover x + 3 to x + 13, a 10-pixel X with a 3-pixel
            // margin in the 16-pixel slot. The second diagonal mirrors the first around x + 8.
            g.m_280509_(x + 3 + d, y + 3 + d, x + 5 + d, y + 5 + d, C_LOCK_X);
            g.m_280509_(x + 11 - d, y + 3 + d, x + 13 - d, y + 5 + d, C_LOCK_X);
        }
    }
}
