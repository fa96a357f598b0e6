/*
 * Shows a status panel for one power block, built from the PowerInfoPacket the server sends.
 * `receive` either swaps a new packet into an already open screen for the same block position, or
 * opens a fresh screen when the packet's open flag is set. While the screen is open it asks the
 * server for new readings every 20 ticks, using action 0. Each frame, `renderContent` recomputes
 * the panel height from the block kind and whether a grid exists, then draws this block's rows and
 * the grid summary. The light toggle's row is recorded while drawing and read back by `onClick`,
 * which sends action 1, so a click can only hit the toggle after a frame has drawn it.
 */
package com.alvidor.client.gui;

import com.alvidor.block.power.PowerType;
import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PowerActionPacket;
import com.alvidor.network.PowerInfoPacket;
import com.alvidor.production.PowerNet;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Status panel for a power block: this machine's readings on top, the grid
 * it belongs to underneath. The panel's height follows its content, and the
 * toggle row exists only for a light.
 */
public final class PowerScreen extends ScaledScreen {

    /**
     * Panel width in design units; `onClick` rebuilds the toggle rectangle from W rather than the
     * local w, so the two must stay equal.
     */
    private static final int W = 300;
    /**
     * Row step used while drawing; the height formula in `renderContent` writes 11 literally, so
     * both must change together.
     */
    private static final int ROW = 11;
    private static final int PAD = 10;

    private static final int LABEL = 0xFFE6DCC3, GREEN = 0xFFA8B774,
            RED = 0xFFE06A52, DIM = 0xFFB0A088;

    /**
     * Latest packet, replaced in place by `receive`, so each frame reads the newest readings.
     */
    private PowerInfoPacket info;
    /**
     * Panel origin and height, recomputed every frame; `onClick` reads x to place the toggle hit
     * box.
     */
    private int x;
    private int y;
    private int h;

    // Row the light switch was drawn at in the last frame, -1 when there is none.
    private int toggleY = -1;
    /**
     * Counts ticks for the polling cadence; it starts at 0, so the first poll goes out on the 20th
     * tick.
     */
    private int ticks;

    /**
     * Private: screens are only created through `receive`.
     */
    private PowerScreen(PowerInfoPacket p) {
        super(Component.m_237115_("alvidor.power.title"));
        this.info = p;
    }

    /** Updates the open screen for the same block, or opens a new one when the packet asks for it. */
    public static void receive(PowerInfoPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        // A packet for the block already on screen keeps this instance, along with its tick count
        // and toggle row, instead of reopening.
        if (mc.f_91080_ instanceof PowerScreen s && s.info.pos.equals(p.pos)) {
            s.info = p;
            return;
        }
        // A packet for another block without the open flag is dropped; with the flag set, it
        // replaces whatever screen is showing.
        if (p.open) mc.m_91152_(new PowerScreen(p));
    }

    // -- state ----------------------------------------------------------

    @Override protected void layout() {
        // The panel sizes itself to its content and is placed in renderContent.
    }

    @Override public void m_86600_() {
        // Poll the server (action 0) every 20 ticks.
        if (++ticks % 20 == 0) {
            // Action 0 asks only for fresh readings; the reply comes back through `receive`.
            KenshiPackets.CHANNEL.sendToServer(new PowerActionPacket(info.pos, 0));
        }
    }

    private PowerType type() {
        PowerType[] all = PowerType.values();
        // An out-of-range index, such as -1 or `values().length`, falls back to GENERATOR rather
        // than throwing.
        return info.type >= 0 && info.type < all.length ? all[info.type] : PowerType.GENERATOR;
    }

    // -- render ---------------------------------------------------------

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my, float pt) {
        UiFx.frame();
        m_280273_(g);
        PowerType t = type();
        PowerNet.Stats net = info.grid;

        // Content-driven height: this plant's rows plus the grid's rows,
        // centred on screen.
        int ownRows = switch (t.kind) {
            // Each count must match the rows drawn below: generator 4, wind 5, battery 3, and
            // light 2 rows plus a 22-unit toggle counted as 2.
            case GENERATOR -> 4;
            case WIND -> 5;
            case BATTERY -> 3;
            case LIGHT -> 4;
        };
        // Without a grid only two hint lines are drawn; with one, nine rows follow: produced,
        // demand, supply, its bar, batteries, their bar, fuel, makers and users.
        int netRows = net == null ? 2 : 9;
        // Example: a generator on a grid gives 22+17+44+6+13+4+99+8 = 213 units tall.
        int H = 22 + 17 + ownRows * 11     // title + "this plant" section + rows
               + 6 + 13                     // gap + grid section header
               + 4                          // small pad
               + netRows * 11               // grid rows
               + 8;                         // bottom pad

        int w = W;
        h = H;
        // Centred with integer division, so an odd leftover space puts the extra unit below and to
        // the right.
        x = (f_96543_ - w) / 2;
        y = (f_96544_ - h) / 2;
        TabStyle.card(g, x, y, w, h);

        // -- this plant ---------------------------------------------------
        g.m_280137_(f_96547_, I18n.m_118938_("block.alvidor." + t.id), x + w / 2, y + 7, 0xFFF2E8CC);

        // py is the running row cursor; it starts below the title, which is drawn at y+7.
        int px = x + PAD, pw = w - PAD * 2, py = y + 22;
        TabStyle.section(g, f_96547_, px, py, pw, I18n.m_118938_("alvidor.power.this"), "");
        py += 17;
        // Cleared every frame so that only the LIGHT branch leaves `onClick` a target.
        toggleY = -1;

        switch (t.kind) {
            case GENERATOR -> {
                // Green when powered, red when the tank is empty, dim otherwise.
                row(g, px, py, pw, "alvidor.power.status", statusGenerator(),
                        info.powered ? GREEN : info.fuel <= 0 ? RED : DIM); py += ROW;
                row(g, px, py, pw, "alvidor.power.output",
                        num(info.output) + " / " + t.power, LABEL); py += ROW;
                // The tank is shown against a fixed 10; the bar below uses fuel / 10, so 2.5 fills
                // a quarter.
                row(g, px, py, pw, "alvidor.power.tank",
                        String.format(Locale.ROOT, "%.1f / %d", info.fuel, 10), LABEL); py += ROW;
                TabStyle.bar(g, px, py + 1, pw, 6, info.fuel / 10f, 0xFFBEB840); py += ROW;
            }
            case WIND -> {
                // The first matching case wins: broken type, roofed site, spinning, wind present
                // but no grid taking power, and finally calm.
                row(g, px, py, pw, "alvidor.power.status", I18n.m_118938_(
                        t.power <= 0 ? "alvidor.power.st.broken"
                                : !info.siteOpen ? "alvidor.power.st.roofed"
                                : info.powered ? "alvidor.power.st.spinning"
                                : t.windFactor(info.windHere) > 0 ? "alvidor.power.st.no_grid"
                                : "alvidor.power.st.calm"),
                        info.powered ? GREEN : !info.siteOpen ? RED : DIM); py += ROW;
                row(g, px, py, pw, "alvidor.power.output",
                        num(info.output) + " / " + Math.round(t.power * t.windFactor(1)), LABEL); py += ROW;
                // Local and, when there is a grid to report, the whole.
                row(g, px, py, pw, "alvidor.power.wind_here",
                        Math.round(info.windHere * 100) + "% / "
                                + (net == null ? "-" : Math.round(net.wind() * 100) + "%"), LABEL); py += ROW;
                // The product of the three site factors; for example, 1.2 × 1.0 × 1.0 = 1.2 reads
                // as good, and 0.9 × 0.9 × 1.0 = 0.81 reads as bad.
                float s = info.siteBiome * info.siteAlt * info.siteExp;
                row(g, px, py, pw, "alvidor.power.site",
                        I18n.m_118938_(!info.siteOpen ? "alvidor.power.site_roof"
                                : s >= 1.15f ? "alvidor.power.site_good"
                                : s <= 0.85f ? "alvidor.power.site_bad" : "alvidor.power.site_ok")
                                + "  " + mult(s), !info.siteOpen || s <= 0.85f ? RED : s >= 1.15f ? GREEN : LABEL);
                py += ROW;
                text(g, px, py, pw, I18n.m_118938_("alvidor.power.site_parts",
                        mult(info.siteBiome), mult(info.siteAlt), mult(info.siteExp)), DIM);
                py += ROW;
            }
            case BATTERY -> {
                // Negative output means the battery is taking charge and positive means it is
                // giving it; full allows 0.01 of slack below capacity.
                row(g, px, py, pw, "alvidor.power.status", I18n.m_118938_(
                        info.output < 0 ? "alvidor.power.st.charging"
                                : info.output > 0 ? "alvidor.power.st.draining"
                                : info.charge >= t.capacity - 0.01f ? "alvidor.power.st.full"
                                : info.charge <= 0 ? "alvidor.power.st.flat" : "alvidor.power.st.idle"),
                        info.output > 0 ? 0xFFBEB840 : info.charge <= 0 ? RED : GREEN); py += ROW;
                // The sign is flipped for display: an output of -2 shows as "+2", because it is
                // charge flowing in.
                row(g, px, py, pw, "alvidor.power.charge",
                        String.format(Locale.ROOT, "%.1f / %d  (%s %s)", info.charge, t.capacity,
                                (info.output < 0 ? "+" : info.output > 0 ? "-" : "") + num(Math.abs(info.output)),
                                I18n.m_118938_("alvidor.power.units")), LABEL); py += ROW;
                // Dividing by at least 1 keeps a zero-capacity type from dividing by zero.
                TabStyle.bar(g, px, py + 1, pw, 6, info.charge / Math.max(1, t.capacity), GREEN); py += ROW;
            }
            case LIGHT -> {
                row(g, px, py, pw, "alvidor.power.status", statusLight(),
                        info.powered ? GREEN : DIM); py += ROW;
                // Shows the type's power negated, so a draw stored as -3 reads as 3.
                row(g, px, py, pw, "alvidor.power.use", "" + (-t.power), LABEL); py += ROW;
                // Remembered for the click test in onClick.
                toggleY = py;
                // Drawn at py-2 with height 17; `onClick` tests the same rectangle against
                // `toggleY`.
                TabStyle.toggleRow(g, f_96547_, px, py - 2, pw, 17,
                        I18n.m_118938_("alvidor.power.switch"), info.switchedOn,
                        UiFx.hover("power.toggle", TabStyle.in(mx, my, px, py - 2, pw, 17)), true);
                // 22 units here stand for the two rows counted in `ownRows` for a light.
                py += 22;
            }
        }

        // Matches the 6-unit gap in the height formula.
        py += 6;
        // -- the grid -----------------------------------------------------
        String gridTitle = net == null
                ? I18n.m_118938_("alvidor.power.grid")
                : I18n.m_118938_("alvidor.power.grid_of",
                net.name().isEmpty() ? I18n.m_118938_("alvidor.power.settlement") : net.name());
        TabStyle.section(g, f_96547_, px, py, pw, gridTitle, "");
        py += 17;

        // The early return still calls `renderVanilla`, so widgets draw even without a grid.
        if (net == null) {
            text(g, px, py, pw, I18n.m_118938_("alvidor.power.no_grid"), RED); py += ROW;
            text(g, px, py, pw, I18n.m_118938_("alvidor.power.no_grid_hint"), DIM);
            renderVanilla(g, mx, my, pt);
            return;
        }

        // The 0.01 slack keeps rounding from flagging a shortfall, so delivering 9.995 against a
        // demand of 10 still reads as enough.
        boolean shortfall = net.delivered() + 0.01f < net.demand();

        row(g, px, py, pw, "alvidor.power.produced",
                num(net.produced()) + " / " + num(net.capacity()), LABEL); py += ROW;
        row(g, px, py, pw, "alvidor.power.demand",
                num(net.demand()), LABEL); py += ROW;

        // Supply against demand.
        float frac = net.demand() <= 0 ? 1 : net.delivered() / net.demand();
        // Example: 6 delivered against 8 demanded shows a 75% shortfall; zero demand sets frac to
        // 1, a full green bar.
        row(g, px, py, pw, "alvidor.power.supply",
                shortfall ? I18n.m_118938_("alvidor.power.short", Math.round(frac * 100))
                        : I18n.m_118938_("alvidor.power.enough"),
                shortfall ? RED : GREEN); py += ROW;
        TabStyle.bar(g, px, py + 1, pw, 6, frac, shortfall ? RED : GREEN); py += ROW;

        // Charge and fuel describe the store; the flow says which way it is
        // moving and at what rate.
        String flow = net.batteryFlow() > 0.01f ? "  (+" + num(net.batteryFlow()) + ")"
                : net.batteryFlow() < -0.01f ? "  (-" + num(-net.batteryFlow()) + ")" : "";
        // Flow within ±0.01 prints nothing, and a positive flow gets a "+".
        row(g, px, py, pw, "alvidor.power.batteries",
                net.batteries() == 0 ? I18n.m_118938_("alvidor.power.none")
                        : String.format(Locale.ROOT, "%.1f / %.0f", net.stored(), net.storeCap()) + flow,
                LABEL); py += ROW;
        // A grid whose storage capacity is 0 or less draws an empty bar instead of dividing.
        TabStyle.bar(g, px, py + 1, pw, 6,
                net.storeCap() <= 0 ? 0 : net.stored() / net.storeCap(), GREEN); py += ROW;

        // Empty fuel turns red only when generators exist that need it.
        row(g, px, py, pw, "alvidor.power.fuel",
                net.generators() == 0 ? I18n.m_118938_("alvidor.power.none")
                        : String.format(Locale.ROOT, "%.1f", net.fuel()) + "  " + fuelLeft(net),
                net.fuel() <= 0 && net.generators() > 0 ? RED : LABEL); py += ROW;

        row(g, px, py, pw, "alvidor.power.makers",
                I18n.m_118938_("alvidor.power.makers_v",
                        net.generators(), net.winds(), net.batteries()), LABEL); py += ROW;
        row(g, px, py, pw, "alvidor.power.users",
                I18n.m_118938_("alvidor.power.users_v",
                        net.lightsLit(), net.lights(), net.stationsWorking(), net.stations()), LABEL);

        renderVanilla(g, mx, my, pt);
    }

    /**
     * Checks run in order: no grid, empty tank, idle, then running at output / power, so 3 of 4
     * shows 75%.
     */
    private String statusGenerator() {
        if (info.grid == null) return I18n.m_118938_("alvidor.power.st.no_grid");
        if (info.fuel <= 0) return I18n.m_118938_("alvidor.power.st.no_fuel");
        if (!info.powered) return I18n.m_118938_("alvidor.power.st.idle_gen");
        return I18n.m_118938_("alvidor.power.st.running",
                Math.round(info.output / Math.max(1, type().power) * 100));
    }

    private String statusLight() {
        if (!info.switchedOn) return I18n.m_118938_("alvidor.power.st.off");
        if (info.grid == null) return I18n.m_118938_("alvidor.power.st.no_grid");
        if (info.powered) return I18n.m_118938_("alvidor.power.st.lit");
        // Uses the same 0.01 slack as the grid supply row; a switched-on light that is unlit on a
        // grid that is not short gets the daylight text.
        boolean short_ = info.grid.delivered() + 0.01f < info.grid.demand();
        return I18n.m_118938_(short_ ? "alvidor.power.st.no_power" : "alvidor.power.st.daylight");
    }

    /** How long the tank holds, as a number a person can plan around. */
    private static String fuelLeft(PowerNet.Stats net) {
        if (net.fuelBurn() <= 0) return I18n.m_118938_("alvidor.power.fuel_idle");
        // Burn is divided by 50 to get hours: fuel 100 at a burn of 0.5 gives 200 / 50 = 4 hours.
        float hours = net.fuel() / net.fuelBurn() / 50f;
        // At 48 hours or more the value is shown in rounded days (60 hours becomes 3); below that,
        // anything under one hour still shows 1.
        return hours >= 48
                ? I18n.m_118938_("alvidor.power.fuel_days", Math.round(hours / 24f))
                : I18n.m_118938_("alvidor.power.fuel_hours", Math.max(1, Math.round(hours)));
    }

    private static String mult(float v) { return String.format(Locale.ROOT, "×%.2f", v); }

    private static String num(float v) {
        // Values within 0.05 of a whole number print as integers: 3.04 gives "3", while 3.06 gives
        // "3.1".
        return Math.abs(v - Math.round(v)) < 0.05f ? "" + Math.round(v)
                : String.format(Locale.ROOT, "%.1f", v);
    }

    private void row(GuiGraphics g, int x, int y, int w, String key, String value, int color) {
        // The key is translated here, so callers pass language keys, not text.
        TabStyle.row(g, f_96547_, x, y, w, I18n.m_118938_(key), value, color);
    }

    /** One line of text, truncated to the row width. */
    private void text(GuiGraphics g, int x, int y, int w, String s, int color) {
        // Cut to the row width using the font's string-width measure.
        g.m_280056_(f_96547_, UiLayout.truncate(s, w, f_96547_::m_92895_), x, y, color, false);
    }

    @Override protected boolean onClick(double mx, double my, int btn) {
        // The coordinates arrive in design space and `toggleY` comes from the last drawn frame; a
        // value of -1 means no toggle was drawn.
        if (toggleY >= 0 && TabStyle.in((int) mx, (int) my, x + PAD, toggleY - 2, W - PAD * 2, 17)) {
            UiFx.click();
            // Action 1 flips the light; the new switch state arrives in a later packet.
            KenshiPackets.CHANNEL.sendToServer(new PowerActionPacket(info.pos, 1));
            return true;
        }
        // Everything else falls through to the default widget handling.
        return clickVanilla(mx, my, btn);
    }

    @Override public boolean m_7043_() { return false; }
}
