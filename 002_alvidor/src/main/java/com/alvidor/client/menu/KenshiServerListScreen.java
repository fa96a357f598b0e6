package com.alvidor.client.menu;

import com.alvidor.Edition;
import com.alvidor.client.gui.UiFx;
import com.alvidor.client.gui.UiLayout;
import com.alvidor.client.gui.tabs.TabStyle;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.glfw.GLFW;

/**
 * Multiplayer server list in the menu skin: a styled panel of server cards with favicon,
 * name, ping bars, MOTD and address line, plus Join / Add / Edit / Delete / Direct
 * Connect / Refresh / Back. Outside CurseForge builds the official server is pinned first
 * and can be neither edited nor deleted. Double-clicking a card joins it.
 */
@OnlyIn(Dist.CLIENT)
public class KenshiServerListScreen extends Screen {

    /** Address of the official server entry - pinned first and never editable/deletable. */
    public static final String OFFICIAL_ADDRESS = "play.official-server.example:33010";

    private static final int ROW_H = 38;
    private static final int ROW_GAP = 4;
    private static final int ICON = 32;
    private static final int PAD = 6;
    private static final int BAR_GUTTER = 7;
    private static final int BTN_GAP = 4;
    private static final int DOUBLE_CLICK_MS = 250;
    private static final int PING_W = 14;

    /** One daemon pool shared by every instance of this screen, so reopening it does not
     * spawn new threads. */
    private static final ThreadPoolExecutor PING_POOL = new ThreadPoolExecutor(5, 5, 60L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            r -> {
                // Daemon threads, so a ping still waiting on a slow host does not keep the client
                // process alive on exit.
                Thread t = new Thread(r, "Kenshi Server Pinger");
                t.setDaemon(true);
                return t;
            });

    /**
     * One server card. Wraps the persistent {@link ServerData} (the only things it adds
     * are the live favicon texture and the list index, refreshed by
     * {@link #reindex()} after every mutation).
     */
    private final class Row {
        final ServerData data;
        final boolean official;
        /** Index in {@link #servers}; -1 for the official pin. */
        int listIndex;
        final FaviconTexture icon;
        @Nullable
        byte[] lastIconBytes;

        Row(ServerData data, boolean official, int listIndex) {
            this.data = data;
            this.official = official;
            this.listIndex = listIndex;
            this.icon = FaviconTexture.m_289187_(
                    KenshiServerListScreen.this.f_96541_.m_91097_(), data.f_105363_);
        }

        /**
         * Uploads the favicon bytes to the row texture, or clears it for null.
         *
         * @return false only when decoding the bytes threw, so the caller can stop
         *         retrying them.
         */
        boolean uploadIcon(@Nullable byte[] bytes) {
            if (bytes == null) {
                icon.m_289218_();
                return true;
            }
            // Throwable is caught, so any failure while decoding or uploading counts as unreadable
            // bytes instead of escaping from the render pass.
            try {
                icon.m_289201_(NativeImage.m_271751_(bytes));
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
    }

    private final Screen parent;
    private final ServerStatusPinger pinger = new ServerStatusPinger();
    private ServerList servers;
    private final List<Row> rows = new ArrayList<>();
    /** True after {@link #releaseRows()} until the rows are built again. */
    private boolean rowsReleased = true;

    private int selected = -1;
    private long lastClickMs;
    private int lastClickRow = -1;
    private long born = MenuStyle.now();

    /** Smooth list scroll: {@link #scrollTarget} is set by clamped wheel steps, and
     * {@link #advanceScroll()} eases {@link #scroll} toward it exponentially every
     * frame. */
    private int scrollTarget;
    private float scroll;
    private long scrollClock;
    private boolean draggingBar;

    // Layout
    private int titleY;
    private int ruleY;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int listX;
    private int listY;
    private int listW;
    private int listH;

    private MenuButton joinBtn;
    private MenuButton editBtn;
    private MenuButton deleteBtn;

    @Nullable
    private Row confirmDelete;
    @Nullable
    private List<Component> tooltip;

    public KenshiServerListScreen(Screen parent) {
        super(Component.m_237115_("alvidor.menu.servers.title"));
        this.parent = SplashGate.backTarget(parent);
    }

    @Override
    protected void m_7856_() {
        born = MenuStyle.now();
        // servers is loaded only once per instance; a resize keeps the same list object, so the
        // Row data references stay valid.
        if (servers == null) {
            servers = new ServerList(f_96541_);
            servers.m_105431_();
        }
        // Rows survive resize; after removed() freed them they are rebuilt - and
        // re-pinged.
        if (rowsReleased) {
            buildRows();
        }

        panelW = TabStyle.panelW(f_96543_, 460);
        panelX = TabStyle.panelX(f_96543_, panelW);
        titleY = 14;
        // 9 is the font line height plus a 6 px gap. With titleY 14 the rule sits at 29 and the
        // panel starts at 39.
        ruleY = titleY + 9 + 6;
        panelY = ruleY + 10;
        // Two 22 px button rows plus the 4 px BTN_GAP between them.
        int footerH = 48;
        int footerTop = f_96544_ - 10 - footerH;
        // Example: height 240 gives footerTop 182 and panelH = max(50, 182 - 10 - 39) = 133, so
        // listH is 121. The 50 floor keeps the panel usable on very short windows.
        panelH = Math.max(50, footerTop - 10 - panelY);
        listX = panelX + PAD;
        listY = panelY + 6;
        // BAR_GUTTER is held back on the right for the scrollbar, which renderScrollbar draws at
        // listX + listW + 2 and 5 px wide.
        listW = panelW - PAD * 2 - BAR_GUTTER;
        listH = panelH - 12;

        int w4 = UiLayout.tabWidth(panelW, 4, BTN_GAP);
        int w4last = UiLayout.tabWidthLast(panelW, 4, BTN_GAP);
        int w3 = UiLayout.tabWidth(panelW, 3, BTN_GAP);
        int w3last = UiLayout.tabWidthLast(panelW, 3, BTN_GAP);

        joinBtn = button(UiLayout.tabX(panelX, 0, w4, BTN_GAP), footerTop, w4, "join", 0, this::joinSelected);
        button(UiLayout.tabX(panelX, 1, w4, BTN_GAP), footerTop, w4, "add", 1, this::addServer);
        editBtn = button(UiLayout.tabX(panelX, 2, w4, BTN_GAP), footerTop, w4, "edit", 2, this::editSelected);
        deleteBtn = button(UiLayout.tabX(panelX, 3, w4, BTN_GAP), footerTop, w4last, "delete", 3, this::askDeleteSelected);

        int row2 = footerTop + 22 + BTN_GAP;
        button(UiLayout.tabX(panelX, 0, w3, BTN_GAP), row2, w3, "direct", 4, this::directConnect);
        button(UiLayout.tabX(panelX, 1, w3, BTN_GAP), row2, w3, "refresh", 5, this::refresh);
        button(UiLayout.tabX(panelX, 2, w3, BTN_GAP), row2, w3last, "back", 6, () -> f_96541_.m_91152_(parent));

        onSelectionChanged();
    }

    private MenuButton button(int x, int y, int w, String key, int index, Runnable action) {
        return m_142416_(new MenuButton(x, y, w,
                Component.m_237115_("alvidor.menu.servers." + key).getString(), index, action));
    }

    /** Rebuilds all card rows: the pinned official entry first (not on CurseForge), then
     * the saved servers in their own order, skipping a saved copy of the official
     * address. Every row starts pinging right away. */
    private void buildRows() {
        // Closes the textures of the previous rows before new ones are made, so rebuilding never
        // leaves GL objects behind.
        releaseRows();
        boolean withOfficial = !Edition.isCurseForge();
        if (withOfficial) {
            ServerData official = new ServerData(
                    Component.m_237115_("alvidor.menu.servers.official_name").getString(),
                    OFFICIAL_ADDRESS, false);
            rows.add(new Row(official, true, -1));
        }
        for (int i = 0; i < servers.m_105445_(); i++) {
            ServerData d = servers.m_105432_(i);
            // On CurseForge there is no pin, so a saved copy of the official address is listed
            // like any other entry.
            if (!withOfficial || !isOfficial(d.f_105363_)) {
                rows.add(new Row(d, false, i));
            }
        }
        rowsReleased = false;
        // Indices shift when rows are rebuilt, so any old selection or pending delete would point
        // at the wrong card.
        selected = -1;
        scroll = 0f;
        scrollTarget = 0;
        confirmDelete = null;
        for (Row r : rows) {
            startPing(r);
        }
    }

    /** Frees the FaviconTexture GL objects and empties the list. */
    private void releaseRows() {
        for (Row r : rows) {
            // Each Row owns its FaviconTexture, so the texture must be closed before the row is
            // dropped from the list.
            r.icon.close();
        }
        rows.clear();
        rowsReleased = true;
    }

    private static boolean isOfficial(@Nullable String ip) {
        // The match trims and ignores case, so a hand-typed copy of the official address is still
        // treated as the pin.
        return ip != null && ip.trim().equalsIgnoreCase(OFFICIAL_ADDRESS);
    }

    // --- indices ------------------------------------------------------------

    private void reindex() {
        for (Row r : rows) {
            if (r.official) {
                continue;
            }
            r.listIndex = -1;
            for (int i = 0; i < servers.m_105445_(); i++) {
                // Matches by identity rather than by address, because two saved entries may share
                // an address. This is why editSelected changes the entry in place instead of
                // replacing it.
                if (servers.m_105432_(i) == r.data) {
                    r.listIndex = i;
                    break;
                }
            }
        }
    }

    // --- pinging ------------------------------------------------------------

    /** Marks the row pending (ping -2) immediately, then pings it on the shared daemon
     * pool; resolve/connect failures set ping -1 and a red status line. */
    private void startPing(Row row) {
        ServerData d = row.data;
        d.f_105369_ = true;
        // -2 marks the ping as pending, so the first frame already shows the wave even before a
        // pool thread picks the task up.
        d.f_105366_ = -2L;
        d.f_105365_ = CommonComponents.f_237098_;
        d.f_105364_ = CommonComponents.f_237098_;
        PING_POOL.submit(() -> {
            try {
                // The pinger callback runs on a pool thread, so the save is handed to the client
                // thread before it touches servers.
                pinger.m_105459_(d, () -> f_96541_.execute(() -> {
                    // Persist the updated info of saved entries.
                    if (!row.official && servers != null) {
                        servers.m_105442_();
                    }
                }));
            } catch (UnknownHostException e) {
                // Leaving -2 for -1 makes pingDone true, so the row shows a single red bar and the
                // no_connection tooltip.
                d.f_105366_ = -1L;
                d.f_105365_ = Component.m_237115_("multiplayer.status.cannot_resolve")
                        .m_130940_(ChatFormatting.RED);
            } catch (Exception e) {
                d.f_105366_ = -1L;
                d.f_105365_ = Component.m_237115_("multiplayer.status.cannot_connect")
                        .m_130940_(ChatFormatting.RED);
            }
        });
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Advances this screen's pinger every tick; without this, started pings would never
        // finish.
        pinger.m_105453_();
    }

    // --- render -------------------------------------------------------------

    @Override
    public void m_280273_(GuiGraphics g) {
        // The background is drawn in render().
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        UiFx.frame();
        tooltip = null;
        if (f_96541_ != null && f_96541_.f_91073_ != null) {
            // With a world loaded, that world shows through a darker scrim; without one, the
            // panorama is drawn first.
            MenuStyle.scrim(g, f_96543_, f_96544_, 0.75f);
        } else {
            MenuPanorama.render(pt, 1f);
            MenuStyle.scrim(g, f_96543_, f_96544_, 0.6f);
        }

        int cx = f_96543_ / 2;
        float in = MenuStyle.easeOut(MenuStyle.phase(born, 0, 320));
        g.m_280653_(f_96547_, f_96539_, cx, titleY,
                TabStyle.alpha(0xFFF2E8CC, Math.round(in * 255)));
        MenuStyle.rule(g, cx, ruleY, panelW / 2, in);

        TabStyle.card(g, panelX, panelY, panelW, panelH);
        advanceScroll();
        renderList(g, mx, my);
        renderScrollbar(g);

        // super draws the buttons after the list so they sit on top; the dialog and the tooltip
        // come last so they cover everything.
        super.m_88315_(g, mx, my, pt);

        if (confirmDelete != null) {
            renderConfirm(g, mx, my);
        } else if (tooltip != null && !tooltip.isEmpty()) {
            g.m_280666_(f_96547_, tooltip, mx, my);
        }
    }

    /** Total height of the card stack - 0 when there are no rows. */
    private int contentH() {
        // Example: 3 rows give 3 * 42 - 4 = 122 px, with no trailing gap after the last card.
        return rows.isEmpty() ? 0 : rows.size() * (ROW_H + ROW_GAP) - ROW_GAP;
    }

    /** Eases {@link #scroll} toward {@link #scrollTarget}: frame-rate independent
     * exponential approach, snapping once within half a pixel. */
    private void advanceScroll() {
        long now = MenuStyle.now();
        // dt is capped at 100 ms so a stalled frame does not jump the list. On the first frame
        // scrollClock is 0, so dt is 0 and nothing moves.
        long dt = scrollClock == 0L ? 0L : Math.min(100L, now - scrollClock);
        scrollClock = now;
        // Clamp the target every frame: the list can shrink under it (e.g. after a delete).
        scrollTarget = UiLayout.clampScroll(scrollTarget, contentH(), listH);
        float diff = scrollTarget - scroll;
        if (Math.abs(diff) < 0.5f || dt <= 0L) {
            if (Math.abs(diff) < 0.5f) {
                scroll = scrollTarget;
            }
            return;
        }
        // Per frame the scroll moves 1 - e^(-dt/60) of the remaining distance. At dt 16 that is
        // about 23%, so the curve is the same at any frame rate.
        scroll += diff * (1f - (float) Math.exp(-dt / 60.0));
    }

    private void renderList(GuiGraphics g, int mx, int my) {
        g.m_280588_(panelX + 1, listY, panelX + panelW - 1, listY + listH);
        int sc = Math.round(scroll);
        // While the dialog is up, rows get no hover and no tooltip.
        boolean live = confirmDelete == null && UiLayout.in(mx, my, listX, listY, listW, listH);
        for (int i = 0; i < rows.size(); i++) {
            // The row stride is ROW_H + ROW_GAP = 42 px. Example: row 3 starts 126 px below listY,
            // minus the rounded scroll.
            int y = listY + i * (ROW_H + ROW_GAP) - sc;
            if (y + ROW_H < listY || y > listY + listH) {
                UiFx.hover(hoverKey(i), false); // decay off screen instead of freezing
                continue;
            }
            drawRow(g, rows.get(i), i, y, mx, my, live);
        }
        if (rows.size() <= (Edition.isCurseForge() ? 0 : 1)) {
            // Drawn at the second row slot so the text sits below the pinned entry.
            g.m_280614_(f_96547_, Component.m_237115_("alvidor.menu.servers.empty"),
                    listX + 4, listY + ROW_H + ROW_GAP + 6, 0xFF8A7A62, false);
        }
        g.m_280618_();
    }

    private String hoverKey(int i) {
        // Hover state is keyed by slot, not by entry, so after a swap or a delete the hover fade
        // stays with the position.
        return "servers:row:" + i;
    }

    private void drawRow(GuiGraphics g, Row row, int i, int y, int mx, int my, boolean live) {
        // Each row fades in 55 ms after the one above it, and fully transparent rows are skipped.
        float in = MenuStyle.easeOut(MenuStyle.phase(born, i * 55, 320));
        if (in <= 0.001f) {
            return;
        }
        boolean hovered = live && UiLayout.in(mx, my, listX, y, listW, ROW_H);
        float hov = UiFx.hover(hoverKey(i), hovered);
        boolean sel = selected == i;
        ServerData d = row.data;
        int x = listX;
        int w = listW;

        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, in);

        // Card background: fully lit when selected, otherwise by hover.
        float shown = sel ? 1f : hov;
        if (row.official) {
            // The official card is never lit less than 0.3, so it stands out even when it is
            // neither hovered nor selected.
            TabStyle.cardRow(g, x, y, w, ROW_H, Math.max(shown, 0.3f), true);
            g.m_280509_(x + 1, y + 1, x + 4, y + ROW_H - 1, 0xFF7A6448); // accent spine
        } else {
            TabStyle.cardRow(g, x, y, w, ROW_H, shown, sel);
        }

        drawIcon(g, row, x + 4, y + 3);

        // Only checked after the ping is done, so a pending row is never shown in red as
        // incompatible.
        boolean incompatible = d.f_105367_ != SharedConstants.m_183709_().m_132495_()
                && pingDone(d);
        int pingX = x + w - PAD - PING_W;
        int pingY = y + 5;
        drawPing(g, pingX, pingY, d, incompatible, i);
        Component right = incompatible
                ? d.f_105368_.m_6881_().m_130940_(ChatFormatting.RED)
                : d.f_105364_ == null ? CommonComponents.f_237098_ : d.f_105364_;
        int rightW = f_96547_.m_92852_(right);
        // The right-hand status text is measured first, and the name gets only the space left of
        // it, with a floor of 10 px.
        int rightX = pingX - 4 - rightW;
        g.m_280614_(f_96547_, right, rightX, y + 4, 0xFFB0A088, false);

        int tx = x + 4 + ICON + 6;
        int tw = Math.max(10, rightX - 6 - tx);
        g.m_280056_(f_96547_, UiLayout.truncate(
                        d.f_105362_ == null ? "" : d.f_105362_, tw, f_96547_::m_92895_),
                tx, y + 4, row.official ? 0xFFF2E8CC : 0xFFE6DCC3, false);
        if (d.f_105365_ != null) {
            List<FormattedCharSequence> motd = f_96547_.m_92923_(d.f_105365_,
                    x + w - PAD - tx);
            if (!motd.isEmpty()) {
                g.m_280649_(f_96547_, motd.get(0), tx, y + 16, 0xFFB0A088, false);
            }
        }
        if (row.official) {
            g.m_280614_(f_96547_, Component.m_237115_("alvidor.menu.servers.official"),
                    tx, y + 26, 0xFFF2E8CC, false);
        } else {
            String addr = f_96541_.f_91066_.f_92124_
                    ? Component.m_237115_("selectServer.hiddenAddress").getString()
                    : d.f_105363_ == null ? "" : d.f_105363_;
            g.m_280056_(f_96547_, UiLayout.truncate(addr, tw, f_96547_::m_92895_),
                    tx, y + 26, 0xFF8A7A62, false);
        }

        // Resets the tint and blend so the fade alpha does not bleed into later draws such as the
        // buttons.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();

        // The tooltip only appears over the 14x8 ping box of the hovered row.
        if (hovered && UiLayout.in(mx, my, pingX, pingY, PING_W, 8)) {
            tooltip = incompatible
                    ? List.of(Component.m_237115_("multiplayer.status.incompatible"))
                    : pingDone(d) && d.f_105366_ >= 0L
                    ? players(d)
                    : List.of(Component.m_237115_(d.f_105366_ < 0L && pingDone(d)
                            ? "multiplayer.status.no_connection" : "multiplayer.status.pinging"));
        }
    }

    /** Tooltip for successful pings: the ping ms plus the player sample. */
    private List<Component> players(ServerData d) {
        List<Component> out = new ArrayList<>();
        out.add(Component.m_237110_("multiplayer.status.ping", d.f_105366_));
        if (d.f_105370_ != null) {
            out.addAll(d.f_105370_);
        }
        return out;
    }

    /** A ping is done once it has left the pending state (ping -2). */
    private static boolean pingDone(ServerData d) {
        return d.f_105369_ && d.f_105366_ != -2L;
    }

    private void drawIcon(GuiGraphics g, Row row, int x, int y) {
        // ServerData stores the favicon as raw PNG bytes; re-upload to the GPU texture
        // whenever their content changes.
        byte[] bytes = row.data.m_271916_();
        // Arrays.equals treats two nulls as equal and compares content, so the same bytes in a new
        // array are not uploaded again.
        if (!Arrays.equals(bytes, row.lastIconBytes)) {
            if (row.uploadIcon(bytes)) {
                row.lastIconBytes = bytes;
            } else {
                // Unreadable icon bytes: drop them so they are not retried every frame,
                // and fall through to the letter tile.
                row.data.m_271813_(null);
                row.lastIconBytes = null;
            }
        }
        if (row.lastIconBytes != null) {
            g.m_280163_(row.icon.m_289196_(), x, y, 0f, 0f, ICON, ICON, ICON, ICON);
            return;
        }
        TabStyle.drawBox(g, x, y, ICON, ICON, 0xFF0E0904, 0xFF3A2A14);
        String name = row.data.f_105362_ == null || row.data.f_105362_.isEmpty()
                ? "?" : row.data.f_105362_;
        // Locale.ROOT keeps the upper-casing independent of the player's locale.
        String letter = name.substring(0, 1).toUpperCase(Locale.ROOT);
        g.m_280137_(f_96547_, letter, x + ICON / 2,
                y + (ICON - f_96547_.f_92718_) / 2,
                row.official ? 0xFFF2E8CC : 0xFFC8B478);
    }

    /** Ping indicator of 5 bars. Pending shows a moving wave, an incompatible version
     * shows all bars red, a failed ping (ping -1) a single red bar. */
    private void drawPing(GuiGraphics g, int x, int y, ServerData d, boolean incompatible, int i) {
        int lit;
        int color;
        if (incompatible) {
            lit = 5;
            color = 0xFFE06A52;
        } else if (!pingDone(d)) {
            // The lit bar moves one step every 120 ms. It is offset by the row index, so the waves
            // of different rows do not move in step.
            int step = (int) ((Util.m_137550_() / 120L + i) % 5L);
            for (int k = 0; k < 5; k++) {
                // Bars are 2, 4, 6, 8 and 10 px tall, 2 px wide on a 3 px pitch, so five bars fill
                // exactly PING_W = 14.
                int h = 2 + k * 2;
                int bx = x + k * 3;
                g.m_280509_(bx, y + 8 - h, bx + 2, y + 8,
                        k == step ? 0xFFC8B478 : 0xFF3D2A14);
            }
            return;
        } else if (d.f_105366_ < 0L) {
            lit = 1;
            color = 0xFFE06A52;
        } else {
            // Example: 200 ms lights 4 bars in the green colour, 450 ms lights 3 in yellow, and
            // 700 ms lights 2 in red.
            lit = d.f_105366_ < 150L ? 5 : d.f_105366_ < 300L ? 4
                    : d.f_105366_ < 600L ? 3 : d.f_105366_ < 1000L ? 2 : 1;
            color = lit >= 4 ? 0xFFA8B774 : lit == 3 ? 0xFFBEB840 : 0xFFE06A52;
        }
        for (int k = 0; k < 5; k++) {
            int h = 2 + k * 2;
            int bx = x + k * 3;
            g.m_280509_(bx, y + 8 - h, bx + 2, y + 8,
                    k < lit ? color : 0xFF3D2A14);
        }
    }

    private void renderScrollbar(GuiGraphics g) {
        int content = contentH();
        if (content <= listH) {
            return;
        }
        int bx = listX + listW + 2;
        TabStyle.drawBox(g, bx, listY, 5, listH, 0xFF0E0A04, 0xFF3D2A14);
        // Thumb size is proportional to the visible share, with a 12 px floor. Example: listH 121
        // and content 250 give 58 px.
        int thumb = Math.max(12, listH * listH / content);
        int max = UiLayout.maxScroll(content, listH);
        // Uses the eased scroll, not the target, so the thumb moves with the list.
        int ty = listY + 1 + (max == 0 ? 0 : Math.round((listH - 2 - thumb) * (scroll / (float) max)));
        g.m_280509_(bx + 1, ty, bx + 4, ty + thumb, 0xFF7A6448);
    }

    // --- delete confirmation -----------------------------------------------

    /** Centered confirmation dialog; the same geometry is used by {@link #m_6375_}'s
     * hit-tests. */
    private int[] confirmGeom() {
        // The dialog is 46% of the screen width, kept between 220 and 340 px. The click hit-tests
        // call the same method, so drawing and clicking cannot drift apart.
        int w = Math.max(220, Math.min(340, Math.round(f_96543_ * 0.46f)));
        int h = 92;
        return new int[]{(f_96543_ - w) / 2, (f_96544_ - h) / 2, w, h};
    }

    private int[] confirmButton(boolean yes) {
        int[] r = confirmGeom();
        // 6 px outer margins and a 6 px middle gap. Example: width 300 gives two 141 px buttons.
        int bw = (r[2] - 18) / 2;
        int bh = 18;
        int by = r[1] + r[3] - bh - 8;
        return new int[]{yes ? r[0] + 6 : r[0] + r[2] - 6 - bw, by, bw, bh};
    }

    private void renderConfirm(GuiGraphics g, int mx, int my) {
        int[] r = confirmGeom();
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);
        TabStyle.card(g, r[0], r[1], r[2], r[3]);
        int cx = r[0] + r[2] / 2;
        g.m_280653_(f_96547_, Component.m_237115_("alvidor.menu.servers.delete_question"),
                cx, r[1] + 10, 0xFFF2E8CC);
        String name = confirmDelete == null || confirmDelete.data.f_105362_ == null
                ? "" : confirmDelete.data.f_105362_;
        g.m_280137_(f_96547_, UiLayout.truncate(name, r[2] - 16, f_96547_::m_92895_),
                cx, r[1] + 26, 0xFFE6DCC3);
        g.m_280653_(f_96547_, Component.m_237115_("alvidor.menu.servers.delete_warning"),
                cx, r[1] + 40, 0xFFB0A088);

        int[] yes = confirmButton(true);
        int[] no = confirmButton(false);
        TabStyle.button(g, f_96547_, yes[0], yes[1], yes[2], yes[3],
                Component.m_237115_("alvidor.menu.servers.delete").getString(),
                UiFx.hover("servers:del:yes", UiLayout.in(mx, my, yes[0], yes[1], yes[2], yes[3])), true);
        TabStyle.button(g, f_96547_, no[0], no[1], no[2], no[3],
                Component.m_237115_("alvidor.menu.servers.cancel").getString(),
                UiFx.hover("servers:del:no", UiLayout.in(mx, my, no[0], no[1], no[2], no[3])), true);
    }

    // --- actions ------------------------------------------------------------

    private void onSelectionChanged() {
        boolean any = selected >= 0 && selected < rows.size();
        // any and own need a selection that is in range, so a stale index after a rebuild disables
        // all three buttons.
        boolean own = any && !rows.get(selected).official;
        // Edit/delete only apply to the player's own entries, never the official pin.
        if (joinBtn != null) joinBtn.f_93623_ = any;
        if (editBtn != null) editBtn.f_93623_ = own;
        if (deleteBtn != null) deleteBtn.f_93623_ = own;
    }

    private void joinSelected() {
        if (selected >= 0 && selected < rows.size()) {
            join(rows.get(selected).data);
        }
    }

    private void join(ServerData d) {
        // Same call as vanilla's join button: parsed address, not a quick-play join.
        ConnectScreen.m_278792_(this, f_96541_,
                ServerAddress.m_171864_(d.f_105363_), d, false);
    }

    private void addServer() {
        ServerData draft = new ServerData(
                Component.m_237115_("alvidor.menu.servers.default_name").getString(),
                "", false);
        f_96541_.m_91152_(new KenshiServerEditScreen(draft, KenshiServerEditScreen.Mode.ADD, ok -> {
            if (ok) {
                // A hidden entry with the same address is revived instead of added again.
                ServerData hidden = servers.m_233847_(draft.f_105363_);
                if (hidden != null) {
                    hidden.m_233803_(draft);
                } else {
                    servers.m_233842_(draft, false);
                }
                servers.m_105442_();
            }
            f_96541_.m_91152_(this);
        }));
    }

    private void editSelected() {
        if (selected < 0 || selected >= rows.size()) {
            return;
        }
        Row row = rows.get(selected);
        if (row.official) {
            return;
        }
        ServerData target = row.data;
        // Edit a clone and apply in place on confirm: the entry object survives, so the
        // Row, selection and pinger callbacks keep pointing at live data.
        ServerData draft = new ServerData(target.f_105362_, target.f_105363_, false);
        draft.m_105381_(target);
        f_96541_.m_91152_(new KenshiServerEditScreen(draft, KenshiServerEditScreen.Mode.EDIT, ok -> {
            if (ok) {
                target.f_105362_ = draft.f_105362_;
                target.f_105363_ = draft.f_105363_;
                target.m_105381_(draft);
                servers.m_105442_();
            }
            f_96541_.m_91152_(this);
        }));
    }

    private void directConnect() {
        ServerData draft = new ServerData(
                Component.m_237115_("alvidor.menu.servers.default_name").getString(),
                "", false);
        f_96541_.m_91152_(new KenshiServerEditScreen(draft, KenshiServerEditScreen.Mode.DIRECT, ok -> {
            if (!ok) {
                // Only a cancel returns here; on confirm, join() leaves the screen directly.
                f_96541_.m_91152_(this);
                return;
            }
            ServerData known = servers.m_233845_(draft.f_105363_);
            if (known == null) {
                // Unknown address: store it as a hidden entry, then join.
                servers.m_233842_(draft, true);
                servers.m_105442_();
                join(draft);
            } else {
                join(known);
            }
        }));
    }

    private void askDeleteSelected() {
        if (selected < 0 || selected >= rows.size()) {
            return;
        }
        Row row = rows.get(selected);
        if (row.official) {
            // The official pin cannot be deleted - reject instead of opening the dialog.
            UiFx.deny();
            return;
        }
        confirmDelete = row;
    }

    private void doDelete() {
        Row row = confirmDelete;
        // Cleared before the checks, so the dialog closes on every path, including when it was
        // opened for the pin.
        confirmDelete = null;
        if (row == null || row.official) {
            return;
        }
        servers.m_105440_(row.data);
        servers.m_105442_();
        // Closed before the row is dropped, since nothing else holds the texture afterwards.
        row.icon.close();
        rows.remove(row);
        // Deleting shifts the list index of every later entry, so all rows are matched against
        // servers again.
        reindex();
        selected = -1;
        onSelectionChanged();
    }

    private void refresh() {
        // Cancel in-flight pings, reload the server list file, rebuild, re-ping.
        pinger.m_105465_();
        servers.m_105431_();
        buildRows();
        onSelectionChanged();
        // Resetting born replays the staggered fade-in for the rebuilt cards.
        born = MenuStyle.now();
    }

    /** Moves the selection one row (arrow keys). */
    private void moveSelection(int step) {
        if (rows.isEmpty()) {
            return;
        }
        // From no selection, Down picks the first row and Up picks the last. After that it clamps
        // at both ends without wrapping.
        selected = selected < 0 ? (step > 0 ? 0 : rows.size() - 1)
                : Math.max(0, Math.min(rows.size() - 1, selected + step));
        ensureVisible(selected);
        onSelectionChanged();
        UiFx.tab();
    }

    /** Shift+Up/Down: swap the selected entry with its neighbor in the saved list,
     * keeping the selection on the moved entry. The pinned official entry never moves. */
    private void moveSelected(int step) {
        if (selected < 0 || selected >= rows.size()) {
            return;
        }
        Row row = rows.get(selected);
        int other = selected + step;
        if (row.official || other < 0 || other >= rows.size()) {
            return;
        }
        Row swapWith = rows.get(other);
        // The list indices must be valid before the swap on the next line, or the saved order and
        // the cards would disagree.
        if (swapWith.official || row.listIndex < 0 || swapWith.listIndex < 0) {
            return; // never swap with the official pin or an entry missing from the list
        }
        servers.m_105434_(row.listIndex, swapWith.listIndex);
        rows.set(selected, swapWith);
        rows.set(other, row);
        // Both rows' indices changed with the swap, so they are matched against servers again.
        reindex();
        selected = other;
        ensureVisible(selected);
        UiFx.click();
    }

    private void ensureVisible(int i) {
        int top = i * (ROW_H + ROW_GAP);
        int bottom = top + ROW_H;
        // Target-based: eases to the row on the same curve as the wheel.
        if (top < scrollTarget) {
            scrollTarget = top;
        } else if (bottom > scrollTarget + listH) {
            // Example: row 4 spans 168 to 206. With listH 121 the target becomes 85, which puts
            // the row's bottom on the list's bottom edge.
            scrollTarget = bottom - listH;
        }
        scrollTarget = UiLayout.clampScroll(scrollTarget, contentH(), listH);
    }

    /** Row index at height my, or -1 - clipping and confirm gating are the caller's job. */
    private int rowAt(double my) {
        // The pointer is truncated to a whole pixel. The rounded scroll matches what renderList
        // draws.
        int off = (int) my - listY + Math.round(scroll);
        if (off < 0) {
            return -1;
        }
        int stride = ROW_H + ROW_GAP;
        int i = off / stride;
        // Clicks in the 4 px gap between cards hit nothing. Example: off 40 gives i 0, and 40 % 42
        // = 40 is at least 38, so -1.
        return i < rows.size() && off % stride < ROW_H ? i : -1;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (confirmDelete != null) {
            int[] yes = confirmButton(true);
            int[] no = confirmButton(false);
            if (UiLayout.in((int) mx, (int) my, yes[0], yes[1], yes[2], yes[3])) {
                UiFx.click();
                doDelete();
            } else if (UiLayout.in((int) mx, (int) my, no[0], no[1], no[2], no[3])) {
                UiFx.click();
                confirmDelete = null;
            }
            return true; // the dialog swallows all clicks while it is up
        }
        if (button == 0) {
            // Scrollbar grab.
            if (contentH() > listH && UiLayout.in((int) mx, (int) my, listX + listW + 2, listY, 5, listH)) {
                draggingBar = true;
                dragBar(my);
                return true;
            }
            if (UiLayout.in((int) mx, (int) my, listX, listY, listW, listH)) {
                int i = rowAt(my);
                if (i >= 0) {
                    boolean dbl = i == lastClickRow
                            && Util.m_137550_() - lastClickMs < DOUBLE_CLICK_MS;
                    lastClickRow = i;
                    lastClickMs = Util.m_137550_();
                    selected = i;
                    onSelectionChanged();
                    UiFx.click();
                    if (dbl) {
                        join(rows.get(i).data); // double-click = join
                    }
                } else {
                    // A click in the list but outside any card clears the selection.
                    selected = -1;
                    onSelectionChanged();
                }
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (draggingBar) {
            dragBar(my);
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        draggingBar = false;
        return super.m_6348_(mx, my, button);
    }

    private void dragBar(double my) {
        int content = contentH();
        int max = UiLayout.maxScroll(content, listH);
        if (max <= 0) {
            return;
        }
        int thumb = Math.max(12, listH * listH / content);
        // The travel is at least 1 px, so a thumb as tall as the track cannot divide by zero.
        int travel = Math.max(1, listH - 2 - thumb);
        // The thumb is centred on the pointer.
        float f = (float) ((my - listY - thumb / 2.0) / travel);
        scrollTarget = UiLayout.clampScroll(Math.round(f * max), content, listH);
        scroll = scrollTarget; // direct: the thumb follows the hand, not the ease
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (confirmDelete != null) {
            return true;
        }
        // Accumulates onto the easing target, clamped to the list.
        scrollTarget = UiLayout.clampScroll(scrollTarget - (int) (delta * 21), contentH(), listH);
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (confirmDelete != null) {
            // Keys are GLFW key codes.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { // Enter / numpad Enter
                doDelete();
            } else if (key == GLFW.GLFW_KEY_ESCAPE) { // Escape
                confirmDelete = null;
            }
            return true;
        }
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { // Enter / numpad Enter
                // With no selection, Enter leaves the switch and goes to super.
                if (selected >= 0 && selected < rows.size()) {
                    join(rows.get(selected).data);
                    return true;
                }
            }
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> { // Up / Down
                int step = key == GLFW.GLFW_KEY_DOWN ? 1 : -1;
                if (m_96638_()) {
                    moveSelected(step); // shift+up/down: reorder
                } else {
                    moveSelection(step);
                }
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> { // Delete
                askDeleteSelected();
                return true;
            }
            case GLFW.GLFW_KEY_F5 -> { // F5
                refresh();
                return true;
            }
            default -> {
            }
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7861_() {
        // Stop this instance's in-flight pings and free the row icons' GL objects.
        pinger.m_105465_();
        releaseRows();
        UiFx.clearAll();
        super.m_7861_();
    }
}
