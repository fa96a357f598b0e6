/*
 * Shows a ring of sectors centred on the screen and turns the chosen sector into a packet sent to
 * the server. Three builders fill the item list: orders for one animal, one entry per emote, or
 * the squad stances, whose actions go to every selected sortie squad read from SquadState. Each
 * frame, rendering recomputes which sector the cursor is over. In hold mode the hovered sector
 * runs as soon as the bound key is seen released after being held; otherwise a left click runs it
 * and closes the screen.
 */
package com.alvidor.client.gui;

import com.alvidor.animal.AnimalKeep;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.ui.Confirm;
import com.alvidor.client.ui.Sounds;
import com.alvidor.client.ui.Ui;
import com.alvidor.cosmetic.Emotes;
import com.alvidor.network.AnimalOrderPacket;
import com.alvidor.network.EmoteRequestPacket;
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
import java.util.function.Function;
import java.util.function.IntConsumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

public class SquadRadialMenuScreen extends Screen {

    /**
     * Radii in GUI pixels from the screen centre. Sectors are drawn from 34 to 126, but the
     * pointer selects anywhere from DEADZONE (26) to OUTER_R + 6 (132), so a cursor just inside
     * the inner edge or just past the rim still picks a sector.
     */
    private static final float INNER_R = 34f;
    private static final float OUTER_R = 126f;
    private static final float DEADZONE = 26f;

    /**
     * Entry order in the list is the clockwise sector order, starting at the top of the wheel.
     */
    private record Item(String label, Runnable action) {}
    private final List<Item> items = new ArrayList<>();
    /**
     * -1 means no sector is under the cursor.
     */
    private int hovered = -1;
    /**
     * Set once the bound key has been seen held during a render, and only then does a release
     * count. A wheel opened with the key already up therefore waits for a click instead of firing
     * at once.
     */
    private boolean armed = false;
    private final int keyCode;
    private final boolean holdMode;
    /**
     * True only for the emote wheel, which skips the order-sent message in activate.
     */
    private boolean selfWheel;

    /**
     * Caption under the wheel. When it is non-null, activate also skips the sortie check, so
     * animal and emote wheels act even with no sortie squad selected.
     */
    @Nullable private Component animalName;

    /**
     * Builds the wheel for one mob. Some entries appear only when they apply: home while in the
     * squad, pack when inPack, unsaddle when saddled. Each entry sends an AnimalOrderPacket with
     * the mob's entity id and a fixed order number. A label can change with state while its order
     * stays the same: the first entry reads squad_out when v.squad() is true, and squad_in
     * otherwise, but both send 0.
     */
    public static SquadRadialMenuScreen forAnimal(Mob mob,
                                                  AnimalKeep.ClientView v,
                                                  boolean inPack) {
        SquadRadialMenuScreen s = new SquadRadialMenuScreen(true);
        s.animalName = mob.m_7755_();
        int id = mob.m_19879_();
        IntConsumer send = (order) -> KenshiPackets.CHANNEL.sendToServer(new AnimalOrderPacket(id, order));
        Function<String, String> t = key -> I18n.m_118938_(key);
        s.items.add(new Item(t.apply(v.squad()
                ? "alvidor.animal.wheel.squad_out"
                : "alvidor.animal.wheel.squad_in"), () -> send.accept(0)));
        if (v.squad()) {
            s.items.add(new Item(t.apply("alvidor.animal.wheel.home"), () -> send.accept(4)));
        }
        s.items.add(new Item(t.apply(v.sitting()
                ? "alvidor.animal.wheel.come"
                : "alvidor.animal.wheel.sit"), () -> send.accept(1)));
        if (inPack) {
            s.items.add(new Item(t.apply("alvidor.animal.wheel.pack"), () -> send.accept(2)));
        }
        if (v.saddled()) {
            s.items.add(new Item(t.apply("alvidor.animal.wheel.unsaddle"), () -> send.accept(5)));
        }
        // Both close paths run activate and then close this wheel, so deferring the open lets the
        // confirm screen be set after that close. Order 3 is sent only from the confirm screen's
        // release button.
        Component name = mob.m_7755_();
        // Releasing asks for confirmation first; the screen is opened on the next client task
        s.items.add(new Item(t.apply("alvidor.animal.wheel.release"), () ->
                Minecraft.m_91087_().m_6937_(() ->
                        Minecraft.m_91087_().m_91152_(new Confirm(null,
                                Component.m_237110_(
                                        "alvidor.animal.release_q", name),
                                null, List.of(
                                Confirm.Line.loss(
                                        Component.m_237115_(
                                                "alvidor.animal.release_loss")),
                                Confirm.Line.loss(
                                        Component.m_237115_(
                                                "alvidor.animal.release_pack"))),
                                Component.m_237115_(
                                        "alvidor.animal.release_keep"),
                                Component.m_237115_(
                                        "alvidor.animal.wheel.release"),
                                Ui.Kind.DANGER, () -> send.accept(3))))));
        return s;
    }

    /**
     * One entry per index below Emotes.COUNT, labelled from Emotes.KEYS, each sending its own
     * index. Because animalName holds a title, activate never blocks this wheel on squad
     * selection.
     */
    public static SquadRadialMenuScreen forEmotes() {
        SquadRadialMenuScreen s = new SquadRadialMenuScreen(
                KenshiKeyBindings.EMOTE_WHEEL);
        s.selfWheel = true;
        s.animalName = Component.m_237115_("alvidor.emote.title");
        for (int i = 0; i < Emotes.COUNT; i++) {
            final int emote = i;
            s.items.add(new Item(I18n.m_118938_(
                            "alvidor.emote." + Emotes.KEYS[i]),
                    () -> KenshiPackets.CHANNEL.sendToServer(
                            new EmoteRequestPacket(emote))));
        }
        return s;
    }

    /**
     * Seven stances in this fixed clockwise order, each passed to sendStance when picked.
     */
    public SquadRadialMenuScreen() {
        this(false);
        for (SquadOrder.Stance stance : new SquadOrder.Stance[]{
                SquadOrder.Stance.ATTACK_ENEMIES, SquadOrder.Stance.ATTACK_ALL,
                SquadOrder.Stance.HUDDLE, SquadOrder.Stance.LINE,
                SquadOrder.Stance.RETREAT, SquadOrder.Stance.HOLD_FIRE,
                SquadOrder.Stance.DEFAULT}) {
            items.add(new Item(I18n.m_118938_(stance.displayKey()),
                    () -> sendStance(stance)));
        }
    }

    /**
     * Both values of the flag lead to the squad wheel binding, so the animal wheel's hold mode
     * follows that key.
     */
    private SquadRadialMenuScreen(boolean ignoredAnimalFlag) {
        this(KenshiKeyBindings.SQUAD_WHEEL);
    }

    private SquadRadialMenuScreen(KeyMapping binding) {
        super(Component.m_237119_());
        InputConstants.Key key = binding.getKey();
        // Keyboard bindings work as hold-and-release; other bindings need a click
        this.holdMode = key.m_84868_() == InputConstants.Type.KEYSYM;
        // Read only in hold mode, where it is polled as a keyboard key every frame.
        this.keyCode = key.m_84873_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_280273_(GuiGraphics g) {
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int n = items.size();
        // Each of the n sectors spans 360/n degrees, e.g. 51.43 for the seven stances.
        float seg = 360f / n;
        float cx = f_96543_ / 2f;
        float cy = f_96544_ / 2f;
        // Recomputed every frame, so both the highlight and a key-release pick use the current
        // cursor position.
        hovered = sectorAt(mouseX, mouseY);

        if (holdMode) {
            boolean down = InputConstants.m_84830_(Minecraft.m_91087_().m_91268_().m_85439_(), keyCode);
            if (down) {
                armed = true;
            } else if (armed) {
                // Key released after being held: run the hovered entry and close
                activate(hovered);
                m_7379_();
                return;
            }
        }

        g.m_280262_();

        for (int i = 0; i < n; i++) {
            // Sector i starts at -90 degrees (straight up). With screen y pointing down, later
            // sectors run clockwise, which matches sectorAt.
            float a0 = -90f + i * seg;
            float a1 = a0 + seg;
            drawArc(g, cx, cy, INNER_R, OUTER_R, a0, a1, i == hovered ? 0xFF5A3A26 : 0xC8100C06);
            // A 0.8 degree dark sliver at each sector's start serves as the divider.
            drawArc(g, cx, cy, INNER_R, OUTER_R, a0, a0 + 0.8f, 0xFF120A05);
        }

        // Thin full rings, 1.5 px wide, frame the outer and inner edges.
        drawArc(g, cx, cy, OUTER_R, OUTER_R + 1.5f, 0f, 360f, 0xFF120A05);
        drawArc(g, cx, cy, INNER_R - 1.5f, INNER_R, 0f, 360f, 0xFF120A05);

        if (hovered >= 0) {
            // A 2 px highlight band along the rim of the hovered sector.
            drawArc(g, cx, cy, OUTER_R - 2f, OUTER_R, -90f + hovered * seg,
                    -90f + (hovered + 1) * seg, 0xFF7A6448);
        }

        for (int i = 0; i < n; i++) {
            // Each label sits 84 px from the centre on its sector's middle angle, centred
            // horizontally on that point and raised 4 px.
            double mid = Math.toRadians(-90f + i * seg + seg / 2f);
            float lr = 84f;
            int lx = (int) (cx + Math.cos(mid) * lr);
            int ly = (int) (cy + Math.sin(mid) * lr);
            String txt = items.get(i).label();
            int tw = f_96547_.m_92895_(txt);
            int maxW = 96;
            // Labels wider than 96 px are cut to 90 px and given "..", leaving room for the
            // suffix. tw is measured again so centring uses the shortened width.
            if (tw > maxW) {
                txt = f_96547_.m_92834_(txt, maxW - 6) + "..";
                tw = f_96547_.m_92895_(txt);
            }
            g.m_280056_(f_96547_, txt, lx - tw / 2, ly - 4,
                    i == hovered ? 0xFFF2E8CC : 0xFFE6DCC3, true);
        }

        // Animal and emote wheels count as 1, so their caption keeps its normal colour. The stance
        // wheel shows the sortie count, or a red no-sortie caption when the count is zero, which
        // is exactly when activate does nothing.
        int sortie = animalName != null ? 1 : countSortieSelected();
        Component who = animalName != null ? animalName : sortie > 0
                ? Component.m_237110_("alvidor.gui.radial.sortie_n", sortie)
                : Component.m_237115_("alvidor.gui.radial.no_sortie");
        int ww = f_96547_.m_92852_(who);
        // The caption plate sits 10 px below the outer rim, at cy + 136.
        int wy = (int) (cy + OUTER_R + 10);
        Ui.hudPlate(g, (int) cx - ww / 2 - 4, wy - 3, ww + 8, 14);
        Ui.textCenter(g, who, (int) cx, wy,
                sortie > 0 ? 0xFFE6DCC3 : 0xFFE06A52, true);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Right button closes without acting. Left button runs the sector under the click, which
        // may be none, and closes either way.
        if (button == 1) {
            m_7379_();
            return true;
        }
        if (button == 0) {
            activate(sectorAt(mouseX, mouseY));
            m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Returns the sector index under a point, or -1 outside the 26 to 132 px band. With seven
     * items, a point straight right of centre gives atan2 = 0, so deg = 90, and 90 / 51.43 = 1.75
     * gives sector 1; straight up gives deg 0 and sector 0. The final % n brings a result of
     * exactly n back into range.
     */
    private int sectorAt(double mx, double my) {
        double dx = mx - f_96543_ / 2.0;
        double dy = my - f_96544_ / 2.0;
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist < DEADZONE || dist > OUTER_R + 6) {
            return -1;
        }
        int n = items.size();
        // Angle measured clockwise from the top of the wheel
        double deg = (Math.toDegrees(Math.atan2(dy, dx)) + 90.0 + 360.0) % 360.0;
        return ((int) (deg / (360.0 / n))) % n;
    }

    /**
     * Ignores out-of-range indices, including -1. On the stance wheel it also does nothing when no
     * sortie squad is selected. Otherwise it runs the entry and plays a click, and on every wheel
     * but the emote wheel it shows the player a message naming the entry.
     */
    private void activate(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        if (animalName == null && countSortieSelected() == 0) {
            return;
        }
        hovered = index;
        items.get(index).action().run();
        Minecraft mc = Minecraft.m_91087_();
        Sounds.click();
        if (mc.f_91074_ != null && !selfWheel) {
            mc.f_91074_.m_5661_(
                    Component.m_237110_("alvidor.gui.radial.order_sent", items.get(hovered).label()), true);
        }
    }

    /**
     * Squads that stance orders target, in priority order. First the multi-selection set itself,
     * not a copy, when it is non-empty; else the single selected id; else every synced squad that
     * has an id. Callers then filter these to sortie squads.
     */
    private static Set<UUID> selectedIds() {
        if (!SquadState.selectedSquadIds.isEmpty()) {
            return SquadState.selectedSquadIds;
        }
        Set<UUID> ids = new LinkedHashSet<>();
        if (SquadState.selectedSquadId != null) {
            ids.add(SquadState.selectedSquadId);
        } else {
            for (SquadState.SquadEntry e : SquadState.squads) {
                if (e.id != null) {
                    ids.add(e.id);
                }
            }
        }
        return ids;
    }

    /**
     * Counts the targets whose category ordinal is SORTIE; ids with no synced entry are skipped.
     */
    private static int countSortieSelected() {
        int count = 0;
        for (UUID id : selectedIds()) {
            SquadState.SquadEntry e = findEntry(id);
            if (e != null && e.categoryOrd == Squad.Category.SORTIE.ordinal()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Runs the action for each target that is a sortie squad, so one stance pick sends one
     * SquadStancePacket per such squad.
     */
    private static void forSortie(Consumer<UUID> action) {
        for (UUID id : selectedIds()) {
            SquadState.SquadEntry e = findEntry(id);
            if (e != null && e.categoryOrd == Squad.Category.SORTIE.ordinal()) {
                action.accept(id);
            }
        }
    }

    private static void sendStance(SquadOrder.Stance stance) {
        forSortie(id -> KenshiPackets.CHANNEL.sendToServer(
                new SquadStancePacket(id, stance.ordinal())));
    }

    /**
     * Linear search of the synced list by id; returns null when no entry matches.
     */
    private static SquadState.SquadEntry findEntry(UUID id) {
        return SquadState.squads.stream().filter(e -> id.equals(e.id)).findFirst().orElse(null);
    }

    /**
     * Fills a ring segment between two radii and two angles in degrees, measured clockwise from
     * the +x axis on screen, with one ARGB colour. Every span uses 24 steps, so a full circle gets
     * 15 degree steps and a 0.8 degree divider gets very fine ones.
     */
    private static void drawArc(GuiGraphics g, float cx, float cy, float innerR, float outerR,
                                float startDeg, float endDeg, int argb) {
        // Unpacks ARGB into 0..1 channels. For example, 0xC8100C06 gives alpha 200/255 = 0.78,
        // which makes idle sectors translucent.
        float a = ((argb >> 24) & 0xFF) / 255f;
        float r = ((argb >> 16) & 0xFF) / 255f;
        float gg = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        int steps = 24;
        float range = endDeg - startDeg;
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        // Culling and depth testing are switched off and blending on, so the flat triangles draw
        // in either winding and blend over earlier GUI. After drawing, blending is switched off
        // and depth testing and culling back on.
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShader(GameRenderer::m_172811_);
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        // Each step is a quad of the ring, drawn as two triangles
        for (int i = 0; i < steps; i++) {
            float t0 = (float) Math.toRadians(startDeg + range * i / steps);
            float t1 = (float) Math.toRadians(startDeg + range * (i + 1) / steps);
            float c0 = (float) Math.cos(t0);
            float s0 = (float) Math.sin(t0);
            float c1 = (float) Math.cos(t1);
            float s1 = (float) Math.sin(t1);
            // The triangles (inner0, outer0, outer1) and (inner0, outer1, inner1) together cover
            // this step's quad.
            buf.m_252986_(mat, cx + c0 * innerR, cy + s0 * innerR, 0f).m_85950_(r, gg, b, a).m_5752_();
            buf.m_252986_(mat, cx + c0 * outerR, cy + s0 * outerR, 0f).m_85950_(r, gg, b, a).m_5752_();
            buf.m_252986_(mat, cx + c1 * outerR, cy + s1 * outerR, 0f).m_85950_(r, gg, b, a).m_5752_();
            buf.m_252986_(mat, cx + c0 * innerR, cy + s0 * innerR, 0f).m_85950_(r, gg, b, a).m_5752_();
            buf.m_252986_(mat, cx + c1 * outerR, cy + s1 * outerR, 0f).m_85950_(r, gg, b, a).m_5752_();
            buf.m_252986_(mat, cx + c1 * innerR, cy + s1 * innerR, 0f).m_85950_(r, gg, b, a).m_5752_();
        }

        tess.m_85914_();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }
}
