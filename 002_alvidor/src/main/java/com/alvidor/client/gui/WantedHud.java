/*
 * Draws a small status plate on the right of the screen, just above the minimap, for the first
 * state that applies in this order: being carried, enslaved, or caged (from CaptiveClient), then
 * jail seconds (from WantedClientCache), then wanted entries for the faction whose land the player
 * is in. render clears shown at the start of each call and sets shown and height only once a state
 * has been chosen and drawn. top reads those two fields, so its answer always reflects the most
 * recent render call. The plate is 14, 24 or 34 pixels tall depending on how many sub-lines the
 * chosen state adds.
 */
package com.alvidor.client.gui;

import com.alvidor.client.WantedClientCache;
import com.alvidor.client.captivity.CaptiveClient;
import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.hud.HudArt;
import com.alvidor.factions.FactionId;
import com.alvidor.network.WantedSyncPacket;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * 通缉 / 被俘状态小板，贴在屏幕右侧、小地图上沿（`MiniMapHud.top(sh)-4-height`）；摆位键 "wanted_hud"。
 * 显示的状态（按优先级）——
 * <ul>
 *   <li>**carried**：被扛送中 + 扛送者名
 *   <li>**enslaved**：被奴役 + 持有者名；营地时追加一行警戒档位提示
 *   <li>**caged**：被关押，显刑期或赎金 + 持有者名
 *   <li>**刑期**：服刑剩余秒数
 *   <li>**通缉**：当前所在势力领地的通缉剩余时间（最长一条，或永久）
 * </ul>
 * 无上述状态时隐藏，仅编辑 HUD 摆位时占位预览。`shown` 供 [top] 做纵向避让。
 */
public final class WantedHud {

    private static final int H = 14;   // 一行
    private static final int H2 = 24;  // 双行（+ 持有者 / 扛送者）
    private static final int H3 = 34;  // 三行（+ 营地警戒行）

    private static final int COL_TEXT = 0xFFD9CCB4;
    private static final int COL_DANGER = 0xFFCB4D4E;
    private static final int COL_WARN = 0xFFF0E4D4;
    private static final int COL_ALERT = 0xFFBEB840;
    private static final int COL_WARN_DEEP = 0xFF3E240C;

    /**
     * Written only by render and read by top; height keeps its last value while hidden, but top
     * ignores it whenever shown is false.
     */
    private static boolean shown;
    private static int height = H;
    private WantedHud() {}

    /** 显示顶沿的 Y（纵向避让）。 */
    public static int top(int sh) {
        int mt = MiniMapHud.top(sh);
        // For example, with the minimap top at 100 and a two-line plate (24 high) this gives 72;
        // while hidden it gives 97.
        return shown ? mt - 4 - height : mt - 3;
    }

    public static void render(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        // Cleared first so that any early return below leaves the plate reported as hidden for
        // this frame.
        shown = false;
        if (mc.f_91074_ == null || mc.f_91066_.f_92063_) return;
        boolean preview = HudEditContext.active();

        // 状态优先级：扛送 > 奴役 > 关押 > 刑期 > 当前领地通缉
        int jailSec = WantedClientCache.jailRemainSec();
        FactionId here = MiniMapHud.currentFaction();
        // Outside any faction the key is null and lines stays empty, so wanted time is never shown
        // there.
        String hereKey = here == FactionId.NONE ? null : "f:" + here.name();
        List<WantedSyncPacket.Line> lines = hereKey == null ? List.of()
                : WantedClientCache.lines().stream().filter(l -> hereKey.equals(l.authKey())).collect(Collectors.toList());

        Component text;
        Component sub = null;    // 持有者 / 扛送者行
        Component sub2 = null;   // 营地警戒行
        int col2 = COL_TEXT;     // sub2 染色（随档）
        int col;
        CompoundTag captive = CaptiveClient.status();
        // With no captive status this is the empty string, which matches none of the three states
        // and falls through to the jail check.
        String cs = captive == null ? "" : captive.m_128461_("state");
        long term = CaptiveClient.termLeft();
        if (cs.equals("carried")) {
            // 扛送途中
            text = Component.m_237115_("alvidor.hud.captive.carried");
            sub = Component.m_237113_(captive.m_128461_("carrier"));     // 扛送者
            col = COL_DANGER;
        } else if (cs.equals("enslaved")) {
            text = Component.m_237115_(captive.m_128471_("camp")
                    ? "alvidor.hud.captive.camp" : "alvidor.hud.captive.enslaved");
            sub = Component.m_237113_(captive.m_128461_("holder"));       // 持有者
            if (captive.m_128471_("camp")) {                              // 营地警戒档位
                int w = captive.m_128451_("watch");
                sub2 = Component.m_237110_("alvidor.hud.captive.watch." + w,
                        captive.m_128451_("susp"));
                // Watch level 0 uses the plain text colour, 1 and 2 each have their own colour,
                // and any other value uses the danger colour.
                col2 = w == 0 ? COL_TEXT : w == 1 ? COL_WARN : w == 2 ? COL_ALERT : COL_DANGER;
            }
            col = COL_DANGER;
        } else if (cs.equals("caged")) {
            // 关押：显刑期或赎金
            int ransom = captive.m_128451_("ransom");
            // Term first, then ransom, then the bare caged text; a term of 0 with a ransom of 0
            // shows neither.
            text = term > 0
                    ? Component.m_237110_("alvidor.hud.captive.caged_term",
                    Fmt.secs((int) ((term + 19) / 20)))
                    : ransom > 0
                    ? Component.m_237110_("alvidor.hud.captive.caged_ransom", Fmt.kats(ransom))
                    : Component.m_237115_("alvidor.hud.captive.caged");
            sub = Component.m_237113_(captive.m_128461_("holder"));       // 持有者
            col = COL_WARN;
        } else if (jailSec > 0) {
            // Jail time reuses the caged-term text but has no holder line, so the plate stays one
            // row tall.
            text = Component.m_237110_("alvidor.hud.captive.caged_term", Fmt.secs(jailSec));
            col = COL_WARN;
        } else if (!lines.isEmpty()) {
            // A negative remaining value marks a permanent entry and outranks every finite one:
            // entries of -1 and 600 show "forever".
            long longest = 0; boolean forever = false; // 显示最长一条的剩余时间；负值表示永久
            for (WantedSyncPacket.Line l : lines) {
                if (l.expireRemainTicks() < 0) { forever = true; continue; }
                longest = Math.max(longest, l.expireRemainTicks());
            }
            text = Component.m_237110_("alvidor.hud.wanted.line",
                    forever ? Component.m_237115_("alvidor.hud.wanted.forever") : Fmt.ticks(longest));
            col = COL_DANGER;
        } else if (preview) {
            // Placeholder shown only while the HUD layout is being edited and no real state
            // applies, so the plate can still be positioned.
            text = Component.m_237110_("alvidor.hud.wanted.line", Fmt.ticks(52000));
            col = COL_DANGER;
        } else {
            return;
        }

        shown = true;
        // sub2 is only ever set together with sub (enslaved in a camp), so the three heights cover
        // every case.
        height = sub == null ? H : (sub2 == null ? H2 : H3);
        int w = 106;
        int right = sw - 7;                  // 右沿
        // The plate covers columns right-105 through right; with sw 480, right is 473 and x is
        // 368.
        int x = right - w + 1;
        int y = MiniMapHud.top(sh) - 4 - height;   // 与地图轴对齐、在其**上沿**（避让防堆叠）
        // Reports the rectangle under the "wanted_hud" key before drawing, using the same x, y, w
        // and height as the drawing below.
        HudPos.reportRect("wanted_hud", x, y, w, height);
        HudArt.scrim(g, x, y, w, height, true);
        // Two one-pixel-wide strips on the right edge, inset one pixel at top and bottom: the
        // status colour on the outside, a deep shade inside it.
        g.m_280509_(right - 1, y + 1, right + 1, y + height - 1, col);  // 右缘状态色条
        g.m_280509_(right - 2, y + 1, right - 1, y + height - 1, COL_WARN_DEEP);
        Component t = Ui.fit(text, w - 10);
        // Fitted to 96 pixels, then right-aligned so the text ends 6 pixels left of the right
        // edge.
        Ui.textLit(g, t, right - 6 - Ui.font().m_92852_(t), y + 3, col);
        if (sub != null) {
            Component s2 = Ui.fit(sub, w - 10);
            // Each sub-line sits 10 pixels below the one before it, matching the 10-pixel steps
            // between H, H2 and H3.
            Ui.textLit(g, s2, right - 6 - Ui.font().m_92852_(s2), y + 13, COL_TEXT);
        }
        if (sub2 != null) {
            Component s3 = Ui.fit(sub2, w - 10);
            Ui.textLit(g, s3, right - 6 - Ui.font().m_92852_(s3), y + 23, col2);
        }
    }
}
