/*
 * Shows a radial menu of seven tactical stances and sends the chosen one to every selected squad
 * of SORTIE category. The constructor reads the wheel key binding to choose between two modes:
 * hold mode when it is a keyboard key, where releasing the key picks a stance, and click mode
 * otherwise. It then builds the item list, whose order fixes each sector's index clockwise from
 * the top. Each frame, renderContent polls the key, hit-tests the cursor with sectorAt, and draws
 * sectors with drawArc and then the labels. Key release or a left click reaches activate, which
 * checks that a SORTIE squad is selected, runs the item's action and reports it. Targets come from
 * the static SquadState selection, and each stance goes out as one packet per squad.
 */
package com.alvidor.client.gui;

import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.network.KenshiPackets;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadOrder;
import com.alvidor.squad.network.SquadStancePacket;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/** Orden rápida masiva de postura táctica (Huddle/Line/Combate/Retirada/Defensa...) en menú radial.
 *  Aplica a TODAS las unidades SORTIE seleccionadas. */
public class SquadRadialMenuScreen extends ScaledScreen {

    /** Una orden de postura táctica. {@code action} es el envío de red correspondiente. */
    private record Item(String label, int base, int hot, Runnable action) {}

    /**
     * List index equals sector index: with 7 items each sector spans 360/7 ≈ 51.43°, and item 0
     * starts at the top going clockwise.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * -1 means the cursor is in no sector (dead zone or beyond the ring); it is recomputed every
     * frame in renderContent.
     */
    private int hovered = -1;
    /**
     * Last frame's hover, kept only so that a change of sector can restart the pop animation from
     * 0.
     */
    private int prevHover = -1;
    private float popAnim = 0f;
    private final long openMs = System.currentTimeMillis();

    /**
     * Set on the first frame the key is seen held; activation on release requires it, so a wheel
     * opened with the key already up stays open until a click or Escape.
     */
    private boolean armed = false;
    private final int keyCode;
    private final boolean holdMode;

    // Geometría en píxeles LÓGICOS (normalizados con ScaledScreen).
    private static final float INNER_R = 44f;
    private static final float OUTER_R = 160f;
    private static final float DEADZONE = 36f;
    private static final float POP = 12f;
    private static final float DIV_DEG = 1.3f;
    private static final float LABEL_R_FRAC = 0.60f;

    private static final int C_TEXT_NORM = 0xFFE8DCB8;
    private static final int C_TEXT_HOT  = 0xFFFFF4D0;
    private static final int C_HINT      = 0xFFB0904C;
    private static final int C_HOT_EDGE  = 0xFFFFE0A0;

    // Colores de sector por grupo de postura: base y foco (cursor encima).
    private static final int G_ATTACK   = 0xD65A1A12;
    private static final int G_ATTACK_H = 0xF2C8402A;
    private static final int G_CONTROL  = 0xD64A3410;
    private static final int G_CONTROL_H= 0xF2C08828;
    private static final int G_FORM     = 0xD61E3446;
    private static final int G_FORM_H   = 0xF23E7CA8;

    /**
     * The binding is read once here, so rebinding while the menu is open has no effect until it is
     * reopened; a mouse-button binding gives click mode.
     */
    public SquadRadialMenuScreen() {
        super(Component.m_237119_());
        InputConstants.Key bound = KenshiKeyBindings.SQUAD_WHEEL.getKey();
        this.holdMode = bound.m_84868_() == InputConstants.Type.KEYSYM;
        this.keyCode = bound.m_84873_();
        buildItems();
    }

    /**
     * Colors group the stances into attack, formation and control; changing the order here moves
     * the stances to other sectors.
     */
    private void buildItems() {
        items.add(new Item(I18n.m_118938_(SquadOrder.Stance.ATTACK_ENEMIES.displayKey()), G_ATTACK, G_ATTACK_H, () -> sendStance(SquadOrder.Stance.ATTACK_ENEMIES)));
        items.add(new Item(I18n.m_118938_(SquadOrder.Stance.ATTACK_ALL.displayKey()), G_ATTACK, G_ATTACK_H, () -> sendStance(SquadOrder.Stance.ATTACK_ALL)));
        items.add(new Item(I18n.m_118938_(SquadOrder.Stance.HUDDLE.displayKey()), G_FORM, G_FORM_H, () -> sendStance(SquadOrder.Stance.HUDDLE)));
        items.add(new Item(I18n.m_118938_(SquadOrder.Stance.LINE.displayKey()), G_FORM, G_FORM_H, () -> sendStance(SquadOrder.Stance.LINE)));
        items.add(new Item(I18n.m_118938_(SquadOrder.Stance.RETREAT.displayKey()), G_CONTROL, G_CONTROL_H, () -> sendStance(SquadOrder.Stance.RETREAT)));
        items.add(new Item(I18n.m_118938_(SquadOrder.Stance.HOLD_FIRE.displayKey()), G_CONTROL, G_CONTROL_H, () -> sendStance(SquadOrder.Stance.HOLD_FIRE)));
        items.add(new Item(I18n.m_118938_(SquadOrder.Stance.DEFAULT.displayKey()), G_CONTROL, G_CONTROL_H, () -> sendStance(SquadOrder.Stance.DEFAULT)));
    }

    @Override public boolean m_7043_() { return false; }

    @Override
    public void m_280273_(GuiGraphics g) {
        // Sin fondo propio: renderContent oscurece la pantalla.
    }

    @Override
    protected void layout() { /* geometría radial se evalúa en renderContent */ }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int n = items.size();
        // Fixed angular width per item; n is never zero because buildItems always adds seven
        // entries.
        float sector = 360f / n;
        float cx = f_96543_ / 2f, cy = f_96544_ / 2f;
        float outerFull = outerRadius();

        hovered = sectorAt(mouseX, mouseY);

        // In hold mode the physical key is polled every render frame rather than waiting for a key
        // event, so releasing it triggers the sector under the cursor in that same frame.
        if (holdMode) {
            boolean down = InputConstants.m_84830_(
                    Minecraft.m_91087_().m_91268_().m_85439_(), keyCode);
            if (down) armed = true;
            else if (armed) {
                // A release outside the ring passes -1, which activate ignores, so the wheel just
                // closes.
                activate(hovered);
                m_7379_();
                return;
            }
        }

        // Animación de apertura: solo escala + fade (easeOutQuad ~130 ms). Los botones (outerFull)
        // quedan concéntricos al centro en todo momento → sin "abrir de un lado".
        float t = Math.min(1f, (System.currentTimeMillis() - openMs) / 130f);
        // Ease-out quadratic: at 65 ms t=0.5 gives e=0.75 and scale 0.86+0.14·0.75=0.965; from 130
        // ms on, scale is 1 and alpha is full.
        float e = 1f - (1f - t) * (1f - t);
        float openScale = 0.86f + 0.14f * e;
        float openAlpha = e;

        if (hovered != prevHover) { popAnim = 0f; prevHover = hovered; }
        // Moves 35% of the remaining distance each frame toward 1 while hovering: 0.35, 0.5775,
        // 0.725… and decays toward 0 when nothing is hovered.
        popAnim += ((hovered >= 0 ? 1f : 0f) - popAnim) * 0.35f;

        float inner = INNER_R * openScale;
        float outer = outerFull * openScale;
        float pop = POP * openScale * popAnim;

        // Dimming alpha is 0x99 scaled by openAlpha+0.15, so even on the first frame it is
        // (int)(153·0.15)=22, reaching 153 by about 0.85 of the fade.
        g.m_280509_(0, 0, f_96543_, f_96544_, ((int) (0x99 * Math.min(1f, openAlpha + 0.15f))) << 24);

        g.m_280262_();

        for (int i = 0; i < n; i++) {
            // The hovered sector is skipped here and drawn later, so its enlarged arc sits on top
            // of its neighbours.
            if (i == hovered) continue;
            float b0 = -90f + i * sector, b1 = -90f + (i + 1) * sector;
            // Each side is trimmed by half of DIV_DEG, leaving a 1.3° gap between neighbouring
            // sectors.
            drawArc(g, cx, cy, inner, outer, b0 + DIV_DEG / 2f, b1 - DIV_DEG / 2f,
                    mulA(items.get(i).base(), openAlpha));
        }

        if (hovered >= 0) {
            float a0 = -90f + hovered * sector, a1 = -90f + (hovered + 1) * sector;
            float oh = outer + pop;
            // The hot sector uses its full angle with no gap, and its radius grows by pop; the
            // next three arcs draw a 3 px outer rim and two DIV_DEG-wide side strips.
            drawArc(g, cx, cy, inner, oh, a0, a1, mulA(items.get(hovered).hot(), openAlpha));
            drawArc(g, cx, cy, oh - 3f, oh, a0, a1, mulA(C_HOT_EDGE, openAlpha));
            drawArc(g, cx, cy, inner, oh, a0, a0 + DIV_DEG, mulA(C_HOT_EDGE, openAlpha));
            drawArc(g, cx, cy, inner, oh, a1 - DIV_DEG, a1, mulA(C_HOT_EDGE, openAlpha));
        }

        for (int i = 0; i < n; i++) {
            float mid = -90f + i * sector + sector / 2f;
            float rad = (float) Math.toRadians(mid);
            // Labels sit at 60% of the ring's width; with inner 44 and outer 94 that is radius 74,
            // and the hovered label moves out by half of pop.
            float lr = inner + (outer - inner) * LABEL_R_FRAC;
            if (i == hovered) lr += pop * 0.5f;
            int lx = (int) (cx + Math.cos(rad) * lr);
            int ly = (int) (cy + Math.sin(rad) * lr);
            String lbl = items.get(i).label();
            // Text is centered horizontally by its width and vertically by 9/2, which is 4 in
            // integer math.
            g.m_280056_(f_96547_, lbl, lx - f_96547_.m_92895_(lbl) / 2, ly - 9 / 2,
                    i == hovered ? C_TEXT_HOT : C_TEXT_NORM, true);
        }

        // Selección actual de unidades SORTIE (la orden se aplica a todas ellas).
        int selSortie = countSortieSelected();
        String center = hovered >= 0 ? items.get(hovered).label() : I18n.m_118938_("alvidor.gui.radial.order");
        g.m_280056_(f_96547_, center, (int) cx - f_96547_.m_92895_(center) / 2, (int) cy - 9 - 1,
                hovered >= 0 ? C_TEXT_HOT : C_HINT, true);
        String sub = I18n.m_118938_(holdMode ? "alvidor.gui.radial.release" : "alvidor.gui.radial.click");
        g.m_280056_(f_96547_, sub, (int) cx - f_96547_.m_92895_(sub) / 2, (int) cy + 2, C_HINT, true);
        String top = selSortie > 0
                ? I18n.m_118938_("alvidor.gui.radial.sortie_n", selSortie)
                : I18n.m_118938_("alvidor.gui.radial.no_sortie");
        // The count line sits 18 px above the current outer radius, so it follows the opening
        // scale.
        g.m_280056_(f_96547_, top, (int) cx - f_96547_.m_92895_(top) / 2, (int) (cy - outer - 18),
                selSortie > 0 ? 0xFFD4A840 : 0xFFB05030, true);
        renderVanilla(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // Right click closes without sending anything; a left click outside every sector also just
        // closes, because activate rejects -1.
        if (button == 1) { m_7379_(); return true; }
        if (button == 0) { activate(sectorAt(mx, my)); m_7379_(); return true; }
        return clickVanilla(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) { m_7379_(); return true; }
        return super.m_7933_(key, scan, mods);
    }

    private float outerRadius() {
        // Keeps 26 px of margin: on a 320×240 logical screen, 240/2-26=94, so the ring shrinks
        // below 160.
        float available = Math.min(f_96543_, f_96544_) / 2f - 26f;
        return Math.min(OUTER_R, available);
    }

    private int sectorAt(double mx, double my) {
        double dx = mx - f_96543_ / 2.0, dy = my - f_96544_ / 2.0;
        double r = Math.sqrt(dx * dx + dy * dy);
        // Hit ring runs from 36 to the outer radius plus the full pop, so points just inside
        // INNER_R (between 36 and 44) and the popped rim of a sector still count.
        if (r < DEADZONE || r > outerRadius() + POP) return -1;
        int n = items.size();
        // Adding 90° puts 0° at the top, as the drawing does: straight up gives atan2=-90 → 0 →
        // item 0; straight right gives 0 → 90 → 90/51.43=1.75 → item 1.
        double ang = (Math.toDegrees(Math.atan2(dy, dx)) + 90.0 + 360.0) % 360.0;
        // The trailing modulo guards against ang rounding to exactly 360 and giving n.
        return (int) (ang / (360.0 / n)) % n;
    }

    private void activate(int idx) {
        if (idx < 0 || idx >= items.size()) return;
        // Sin al menos una unidad SORTIE seleccionada no hay nada que recibir la orden.
        if (countSortieSelected() == 0) return;
        // Setting hovered makes the confirmation text name the item that was actually sent.
        hovered = idx;
        items.get(idx).action().run();
        Minecraft mc = Minecraft.m_91087_();
        UiFx.click();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237113_(
                    I18n.m_118938_("alvidor.gui.radial.order_sent", items.get(hovered).label())).m_130940_(ChatFormatting.GOLD), true);
        }
    }

    // ── Selección y envío ──────────────────────────────────────────────────────

    /** Unidades objetivo: si hay multi-selección, las seleccionadas; si no, la seleccionada única; si no,
     *  todas. El filtrado por categoría SORTIE lo hacen los llamadores. */
    private static Set<UUID> selectedIds() {
        // Returns the live shared set, not a copy, so callers must only read it; receiveSync
        // normally keeps it non-empty whenever a SORTIE squad exists.
        if (!SquadState.selectedSquadIds.isEmpty()) return SquadState.selectedSquadIds;
        Set<UUID> s = new LinkedHashSet<>();
        if (SquadState.selectedSquadId != null) s.add(SquadState.selectedSquadId);
        else for (SquadState.SquadEntry e : SquadState.squads) if (e.id != null) s.add(e.id);
        return s;
    }

    private static int countSortieSelected() {
        int c = 0;
        for (UUID id : selectedIds()) {
            SquadState.SquadEntry e = findEntry(id);
            // findEntry scans the whole squad list for each id, and ids missing from the current
            // sync are skipped rather than counted.
            if (e != null && e.categoryOrd == Squad.Category.SORTIE.ordinal()) c++;
        }
        return c;
    }

    /** Ejecuta {@code action} por cada unidad SORTIE seleccionada. */
    private static void forSortie(Consumer<UUID> action) {
        for (UUID id : selectedIds()) {
            SquadState.SquadEntry e = findEntry(id);
            if (e != null && e.categoryOrd == Squad.Category.SORTIE.ordinal()) action.accept(id);
        }
    }

    /** Postura táctica a todas las unidades SORTIE seleccionadas. */
    private static void sendStance(SquadOrder.Stance stance) {
        // One packet per target squad, with the stance sent as its enum ordinal; no packet is sent
        // when no SORTIE squad matches.
        forSortie(id -> KenshiPackets.CHANNEL.sendToServer(
                new SquadStancePacket(id, stance.ordinal())));
    }

    private static SquadState.SquadEntry findEntry(UUID id) {
        // Yields null for an id absent from the last sync; both callers treat null as "not a
        // SORTIE squad".
        return SquadState.squads.stream().filter(e -> id.equals(e.id)).findFirst().orElse(null);
    }

    /** Multiplica el alfa de un ARGB por {@code m} (0..1), conservando RGB. Para el fade de apertura. */
    private static int mulA(int argb, float m) {
        // m is clamped to 0..1 before scaling: alpha 0xD6=214 at m=0.5 becomes 107, while RGB
        // stays as it was.
        int a = (int) (((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, m)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Dibuja un sector anular de color uniforme, en triángulos. */
    private static void drawArc(GuiGraphics g, float cx, float cy, float rInner, float rOuter,
                                float startDeg, float endDeg, int argb) {
        float a = ((argb >> 24) & 0xFF) / 255f;
        float r = ((argb >> 16) & 0xFF) / 255f;
        float gc = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        // The segment count is fixed regardless of span, so a 51° sector gets about 2.1° per
        // segment and a thin 1.3° edge strip gets very fine segments.
        int segs = 24;
        float span = endDeg - startDeg;

        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        // Culling is disabled so triangle winding doesn't matter, and blending is enabled for the
        // translucent colors; all three states are restored after the draw.
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShader(GameRenderer::m_172811_);
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        for (int i = 0; i < segs; i++) {
            float a0r = (float) Math.toRadians(startDeg + span * i / segs);
            float a1r = (float) Math.toRadians(startDeg + span * (i + 1) / segs);
            float c0 = (float) Math.cos(a0r), s0 = (float) Math.sin(a0r);
            float c1 = (float) Math.cos(a1r), s1 = (float) Math.sin(a1r);
            // Each segment is a quad between the two radii, split into two triangles of three
            // vertices each; every vertex carries the same unpacked color.
            buf.m_252986_(mat, cx + c0 * rInner, cy + s0 * rInner, 0f).m_85950_(r, gc, b, a).m_5752_();
            buf.m_252986_(mat, cx + c0 * rOuter, cy + s0 * rOuter, 0f).m_85950_(r, gc, b, a).m_5752_();
            buf.m_252986_(mat, cx + c1 * rOuter, cy + s1 * rOuter, 0f).m_85950_(r, gc, b, a).m_5752_();

            buf.m_252986_(mat, cx + c0 * rInner, cy + s0 * rInner, 0f).m_85950_(r, gc, b, a).m_5752_();
            buf.m_252986_(mat, cx + c1 * rOuter, cy + s1 * rOuter, 0f).m_85950_(r, gc, b, a).m_5752_();
            buf.m_252986_(mat, cx + c1 * rInner, cy + s1 * rInner, 0f).m_85950_(r, gc, b, a).m_5752_();
        }

        // Submits all 24×6 vertices in one draw, before the render state is reset below.
        tess.m_85914_();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }
}
