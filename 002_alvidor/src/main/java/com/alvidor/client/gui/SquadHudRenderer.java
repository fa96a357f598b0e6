/*
 * Draws a panel in the top-right corner with one row per sortie squad from SquadState: the squad
 * number, its name fitted to the space left, then either one pip per member or a standing/total
 * counter once a squad has more than MAX_PIPS members. Knocked-out state comes from a cache of
 * KenshiMobBase entities in the client level, refreshed at most every 500 ms, combined with
 * ClientKoPoseTracker. In HUD edit mode with no squads, two stub squads stand in so the panel can
 * still be placed.
 */
package com.alvidor.client.gui;

import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.hud.HudArt;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.entity.KenshiMobBase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Выведенные отряды в правом верхнем углу HUD: номер, имя и состояние бойцов.
 */
public final class SquadHudRenderer {

    private SquadHudRenderer() {}

    private static final int W = 132;
    private static final int MARGIN = 6;
    private static final int ROW = 12;
    private static final int MAX_PIPS = 12;   // больше — счётчик цифрой

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        boolean preview = HudEditContext.active();
        // В режиме правки рисуется всегда, иначе — только при включённом hudSquads
        if (!preview && (mc.f_91066_.f_92063_ || !KenshiClientConfig.hudSquads)) return;
        // Без отрядов рисуется только в режиме правки — с заглушками
        List<SquadState.SquadEntry> sortie = SquadState.sortieSquads();
        if (sortie.isEmpty()) {
            if (!preview) return;
            sortie = List.of(preview("alvidor.hud.squads.preview1", 4, true),
                    preview("alvidor.hud.squads.preview2", 3, false));
        }
        int rows = sortie.size();
        // Four pixels of top padding, 12 per row and 2 at the bottom, so two rows give a panel 30
        // pixels high.
        int h = 4 + rows * ROW + 2;
        int x = sw - MARGIN - W;
        int y = MARGIN;
        HudPos.reportRect("squad_hud", x, y, W, h);
        HudArt.scrim(g, x, y, W, h, true);
        // The cache is refreshed before the row loop, so every pip and counter in one frame reads
        // the same knocked-out set.
        refreshDown(mc);

        for (int i = 0; i < rows; i++) {
            SquadState.SquadEntry e = sortie.get(i);
            int ry = y + 3 + i * ROW;
            if (e.selected) g.m_280509_(x + 2, ry, x + 4, ry + ROW - 1, 0xFFF0E4D4);
            int col = e.selected ? 0xFFF0E4D4 : 0xFFD9CCB4;
            Ui.textLit(g, Component.m_237113_(String.valueOf(i + 1)), x + 7, ry + 2,
                    e.selected ? 0xFFF0E4D4 : 0xFF8A7A62);
            // Справа — пипы бойцов или счётчик «стоящие/всего»; имя обрезается под них
            int total = Math.max(e.headcount, e.members.size());
            // A squad of 4 takes 4*4-1 = 15 pixels of pips; above 12 the width is that of the
            // counter text instead.
            int pipsW = total > MAX_PIPS ? Ui.font().m_92895_(standing(e) + "/" + total) : total * 4 - 1;
            int right = x + W - 5;
            // The name starts at x+16 and is cut to leave a 6-pixel gap before the pips or
            // counter.
            Ui.textLit(g, Ui.fit(Component.m_237113_(e.name), right - pipsW - 6 - (x + 16)), x + 16, ry + 2, col);
            if (total > MAX_PIPS) {
                int up = standing(e);
                Ui.textRight(g, Component.m_237113_(up + "/" + total), right, ry + 2,
                        up < total ? 0xFFCB4D4E : col, true);
            } else {
            int px = right - pipsW;
            int py = ry + 3;
            for (int k = 0; k < total; k++) {
                // A slot is counted as spawned only when its index has a UUID, so only spawned
                // members can be shown as down.
                boolean spawned = k < e.memberUUIDs.size();
                boolean down = spawned && isDown(e.memberUUIDs.get(k));
                g.m_280509_(px, py, px + 3, py + 6, 0xFF3E240C);
                // Пустой слот — тёмный, лежащий боец — красный, остальные — цвет строки
                if (!spawned && k >= e.members.size()) {
                    // The dark inner fill goes only to slots past both the spawned UUIDs and the
                    // member list, i.e. slots that exist only because headcount is larger.
                    g.m_280509_(px + 1, py + 1, px + 3 - 1, py + 6 - 1, 0xFF1C140D);
                } else {
                    g.m_280509_(px, py, px + 3, py + 6 - 1, down ? 0xFFCB4D4E : col);
                }
                px += 4;
            }
            }
        }

    }

    // Кэш нокаутированных мобов, обновляется не чаще раза в 500 мс
    private static final Set<UUID> DOWN = new HashSet<>();
    private static long downAt;

    private static void refreshDown(Minecraft mc) {
        long now = System.currentTimeMillis();
        // Inside the 500 ms window, or with no client level, the previous set is kept unchanged.
        if (now - downAt <= 500L || mc.f_91073_ == null) return;
        downAt = now;
        // The set is rebuilt from scratch, so a mob that got up or left the level stops counting
        // as down.
        DOWN.clear();
        for (Entity ent : mc.f_91073_.m_104735_())
            if (ent instanceof KenshiMobBase m && m.isKnockedOut())
                DOWN.add(m.m_20148_());
    }

    private static boolean isDown(UUID id) {
        // A member counts as down if either the entity scan or ClientKoPoseTracker marks it.
        return DOWN.contains(id) || ClientKoPoseTracker.isDown(id);
    }

    /** Стоящие = всего минус лежащие. */
    private static int standing(SquadState.SquadEntry e) {
        int down = 0;
        for (UUID id : e.memberUUIDs) if (isDown(id)) down++;
        // Example: headcount 5, three members with one down gives 5-1 = 4 standing; the outer max
        // keeps the result at zero or above.
        return Math.max(0, Math.max(e.headcount, e.members.size()) - down);
    }

    // ---- заглушки для режима правки -----------------------------------

    private static SquadState.SquadEntry preview(String nameKey, int n, boolean sel) {
        SquadState.SquadEntry a = new SquadState.SquadEntry();
        a.name = I18n.m_118938_(nameKey);
        // Stub members have names but no UUIDs, so every pip takes the row colour and none show as
        // down.
        for (int i = 0; i < n; i++) a.members.add(String.valueOf(i));
        a.selected = sel;
        return a;
    }
}
