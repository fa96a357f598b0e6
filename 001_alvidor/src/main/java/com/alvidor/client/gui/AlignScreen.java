/*
 * Builds an editor over the public non-static float and boolean fields of WeaponPositions, plus
 * four size values of the held weapon's hit box, reading and writing them by reflection or through
 * WeaponHitboxes. layout() collects the rows and the rig's animation names. Each render recomputes
 * the panel geometry and draws the doll preview, a phase bar, the animation list and the value
 * list, recording where rows and widgets landed. The input handlers read that recorded geometry,
 * so they act on what the last frame drew. Picking an animation sets the shared static forcedClip
 * and forcedPhase, which pose the preview's hit box, and closing clears the clip and saves both
 * stores.
 */
package com.alvidor.client.gui;

import com.alvidor.client.anim.AnimClip;
import com.alvidor.client.anim.AnimLibrary;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.event.WeaponHitboxRenderer;
import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.client.layer.WeaponPositions;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.AttackTrace;
import com.alvidor.combat.swing.AttackTraces;
import com.alvidor.combat.swing.BladeBox;
import com.alvidor.combat.swing.WeaponHitboxes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Экран выравнивания: все нестатические float/boolean поля
 * `WeaponPositions` и размеры коробки удара в руке. Число меняется
 * колёсиком на строке или перетаскиванием вбок.
 */
public class AlignScreen extends ScaledScreen {

    /** Форсированный клип на паузе. */
    public static volatile String forcedClip;
    /** Момент 0..1 внутри форсированного клипа. */
    public static volatile float forcedPhase;

    /**
     * Step sizes for wheel and drag edits, cycled by the first footer button. STEP_LABELS must
     * stay index-aligned with it, since the button text is read with the same stepIdx.
     */
    private static final float[] STEPS = {0.5f, 0.1f, 0.01f, 0.001f};
    private static final String[] STEP_LABELS = {"0.5", "0.1", "0.01", "0.001"};

    /**
     * Maps a field-name prefix to the section title shown in the list and to the Kind that decides
     * when its rows are shown for the held item.
     */
    private record Group(String prefix, String title, Kind kind) {}

    private enum Kind { WEAPON, BIG_WEAPON, SHIELD, CROSSBOW, BACK, OTHER }

    /**
     * groupOf checks these in order, and the first matching prefix wins. Rows of Kind.BACK, or
     * OTHER for fields matching none, never pass relevant, so they appear only with "показать
     * всё".
     */
    private static final Group[] GROUPS = {
            new Group("grip_", "Хват оружия (все виды)", Kind.WEAPON),
            new Group("sword_drawn_", "Поворот оружия в руке", Kind.WEAPON),
            new Group("sword_back_", "Оружие за спиной", Kind.BACK),
            new Group("shield_drawn_", "Щит в руке", Kind.SHIELD),
            new Group("shield_block_", "Щит в блоке", Kind.SHIELD),
            new Group("shield_back_", "Щит за спиной", Kind.BACK),
            new Group("crossbow_drawn_", "Арбалет", Kind.CROSSBOW),
            new Group("hive_crossbow_", "Арбалет улья", Kind.CROSSBOW)
    };

    /** Понятное название поля по окончанию — техническое имя показываем серым справа. */
    private static String human(String field) {
        // Suffix order matters, because "_rot_x" also ends with "_x", so the rotation checks must
        // come first. For example, "grip_rot_x" gets the tilt label while "grip_x" falls through
        // to the sideways shift. An unmatched name is shown as is.
        if (field.endsWith("_rot_x")) return "наклон вперёд-назад";
        if (field.endsWith("_rot_y")) return "поворот вокруг себя";
        if (field.endsWith("_rot_z")) return "крен вбок";
        if (field.endsWith("_scale")) return "размер";
        if (field.endsWith("_flip")) return "перевернуть";
        if (field.endsWith("_x")) return "сдвиг вбок";
        if (field.endsWith("_y")) return "сдвиг вверх-вниз";
        if (field.endsWith("_z")) return "сдвиг вперёд-назад";
        return field;
    }

    /** Что сдвигать в коробке удара: положение, длину, ширину, толщину. */
    private enum BoxPart { ALONG, LENGTH, WIDTH, THICK }

    /**
     * One list line is either a reflected WeaponPositions field (field set, boxPart null) or a
     * hit-box size value (boxPart set, field null). getFloat and setFloat branch on boxPart to
     * tell them apart.
     */
    private static final class Row {
        final Field field;
        BoxPart boxPart;
        final String raw;
        final String label;
        final boolean bool;
        final Kind kind;
        final String group;

        Row(Field f, String label, Kind kind, String group) {
            this.field = f; this.raw = f.getName(); this.label = label;
            this.bool = f.getType() == boolean.class; this.kind = kind; this.group = group;
        }
        /**
         * Box rows are never boolean and carry Kind.WEAPON, but relevant checks boxPart before
         * kind, so they show only while a melee weapon is held.
         */
        Row(BoxPart part, String label, String raw) {
            this.field = null; this.boxPart = part; this.raw = raw; this.label = label;
            this.bool = false; this.kind = Kind.WEAPON;
            this.group = "Коробка удара (в руке)";
        }
    }

    /**
     * Rebuilt by layout. Indices into this list are stored in visible and dragRow, so it must not
     * change while a drag is under way.
     */
    private final List<Row> rows = new ArrayList<>();
    private final List<String> anims = new ArrayList<>();
    /**
     * stepIdx starts at 2, so edits begin at 0.01. dragRow is -1 when no value is being dragged,
     * and dragAccum holds horizontal pixels not yet turned into steps.
     */
    private int stepIdx = 2; private int scroll; private int animScroll;
    private int dragRow = -1; private double dragAccum;
    private boolean showAll; private long savedAt;
    /**
     * The orbit angles feed both the doll drawing and drawBoxInPreview, which must reproduce the
     * same rotation. onScroll keeps previewScale between 15 and 220.
     */
    private float orbitYaw; private float orbitPitch; private int previewScale = 60;
    private boolean orbiting;
    private boolean draggingPhase;

    /**
     * These rectangles are written while drawing and read by the input handlers, so clicks and
     * scrolls use the last rendered frame's geometry. Before the first frame they are all zero.
     */
    private int panelX, panelY, panelW, panelH;
    private int leftW, listX, listW, listY, listH;
    private int animX, animY, animW, animH;
    private int phaseX, phaseY, phaseW;

    public AlignScreen() { super(Component.m_237113_("Выравнивание")); }

    @Override
    protected void layout() {
        // getFields lists only public fields, and only primitive float or boolean ones are kept,
        // so boxed types are skipped.
        rows.clear();
        for (Field f : WeaponPositions.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            Class<?> t = f.getType();
            if (t != float.class && t != boolean.class) continue;
            Group g = groupOf(f.getName());
            rows.add(new Row(f, human(f.getName()), g == null ? Kind.OTHER : g.kind(),
                    g == null ? "Прочее" : g.title()));
        }
        // Sorting is by title string, not by GROUPS order, and List.sort is stable, so fields keep
        // their reflection order within a group. The four box rows are then inserted at index 0 in
        // reverse, which leaves ALONG, LENGTH, WIDTH, THICK at the top.
        rows.sort((a, b) -> a.group.compareTo(b.group));
        rows.add(0, new Row(BoxPart.THICK, "толщина (половина, блоки)", "thick"));
        rows.add(0, new Row(BoxPart.WIDTH, "ширина (половина, блоки)", "width"));
        rows.add(0, new Row(BoxPart.LENGTH, "длина: доля клинка", "length"));
        rows.add(0, new Row(BoxPart.ALONG, "положение: 0 рукоять, 1 кончик", "along"));
        anims.clear();
        // Animation names depend on the local player's rig; with no player the list stays empty.
        LivingEntity me = Minecraft.m_91087_().f_91074_;
        if (me != null) anims.addAll(AnimLibrary.INSTANCE.names(KenshiAnimEngine.rigFor(me)));
    }

    /**
     * Returns null when no prefix matches, which layout maps to the "Прочее" section.
     */
    private static Group groupOf(String field) {
        for (Group g : GROUPS) if (field.startsWith(g.prefix())) return g;
        return null;
    }

    @Override
    public boolean m_7043_() { return true; }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        panelW = TabStyle.panelW(f_96543_, 620);
        panelH = TabStyle.panelH(f_96544_);
        panelX = TabStyle.panelX(f_96543_, panelW);
        panelY = 30;
        TabStyle.panel(g, panelX, panelY, panelW, panelH);
        ItemStack held = heldItem();
        String what = held.m_41619_() ? "рука пуста" : held.m_41786_().getString();
        g.m_280056_(f_96547_, "Выравнивание · в руке: " + what, panelX + 6, panelY + 6, 0xFFFFE0A0, false);
        g.m_280056_(f_96547_, "время остановлено",
                panelX + panelW - 6 - f_96547_.m_92895_("время остановлено"), panelY + 6, 0xFF8A7A58, false);

        // For a panel 620 wide, leftW = max(150, 248) = 248 and listW = 620 - 248 - 12 = 360.
        // listH leaves 22 px for the title and 26 px for the footer. The preview takes its top
        // half, the phase bar sits 3 px below, and the animation list starts 20 px under the
        // preview.
        leftW = Math.max(150, panelW * 2 / 5);
        listX = panelX + leftW + 6; listW = panelW - leftW - 12;
        listY = panelY + 22; listH = panelH - 22 - 26;
        int prevH = listH / 2;
        drawPreview(g, panelX + 6, listY, leftW - 12, prevH);
        drawPhase(g, panelX + 6, listY + prevH + 3, leftW - 12, mouseX);
        drawAnims(g, panelX + 6, listY + prevH + 20, leftW - 12, listH - prevH - 20, mouseX, mouseY);
        drawValues(g, mouseX, mouseY, held);

        drawFooter(g, mouseX, mouseY);
        renderVanilla(g, mouseX, mouseY, partial);
    }

    private void drawPreview(GuiGraphics g, int x, int y, int w, int h) {
        TabStyle.drawBox(g, x, y, w, h, 0xFF0E0904, 0xFF3A2A14);
        LivingEntity e = Minecraft.m_91087_().f_91074_;
        if (e == null) return;
        // Clipping keeps the doll and the box lines inside the preview; it is cleared before the
        // hint and status text are drawn.
        scissor(g, x + 1, y + 1, x + w - 1, y + h - 1);
        int cx = x + w / 2; int cy = y + h - 10;
        // The doll is anchored 10 px above the bottom centre, and drawBoxInPreview gets the same
        // centre and scale so its lines match.
        InventoryScreen.m_274545_(g, cx, cy, previewScale, orbitYaw, orbitPitch, e);
        drawBoxInPreview(g, e, cx, cy, previewScale);
        g.m_280618_();
        g.m_280056_(f_96547_, "тяни — поворот · колесо — приближение",
                x + 3, y + h - 19, 0xFF8A7A58, false);
        String st = WeaponHitboxRenderer.status;
        // The status is cut to 46 characters. It is green when it starts with "рисую" and red
        // otherwise.
        g.m_280056_(f_96547_, st.length() > 46 ? st.substring(0, 46) : st, x + 3, y + h - 10,
                st.startsWith("рисую") ? 0xFF6ECC6E : 0xFFCC5555, false);
    }

    /**
     * Коробка удара поверх куклы в превью и серый отрезок самой кривой
     * клипа для сравнения.
     */
    private void drawBoxInPreview(GuiGraphics g, LivingEntity e, int cx, int cy, int scale) {
        ItemStack held = e.m_21205_();
        if (!AttackMoves.isMeleeWeapon(held)) return;
        String clip = forcedClip;
        // A forced clip is used only if it has a trace; otherwise the first move of the item's
        // attack chain is shown, and with no chain nothing is drawn.
        if (clip == null || AttackTraces.INSTANCE.get(clip) == null) {
            AttackMove[] chain = AttackMoves.chainFor(held);
            clip = (chain == null || chain.length == 0) ? null : chain[0].clip;
        }
        if (clip == null) return;
        AttackTrace trace = AttackTraces.INSTANCE.get(clip);
        if (trace == null) return;
        // Момент внутри клипа берём из forcedPhase.
        float t = forcedPhase * Math.max(1, trace.ticks());
        Vec3[] pts = new Vec3[2];
        trace.sampleLocal(e, t, pts, true);
        // With pts[0] as base and dir = pts[1] - pts[0], fractions of 0.2 and 0.9 would put the
        // box from 20% to 90% of the way to pts[1].
        float[] range = WeaponHitboxes.segmentRange(held);
        Vec3 dir = pts[1].m_82546_(pts[0]);
        Vec3 a = pts[0].m_82549_(dir.m_82490_(range[0]));
        Vec3 b = pts[0].m_82549_(dir.m_82490_(range[1]));
        BladeBox box = BladeBox.of(a, b, trace.sampleNormalLocal(e, t), held);
        if (box == null) return;
        PoseStack ps = g.m_280168_();
        // The pushed pose is popped at the end so these transforms do not leak into later GUI
        // drawing.
        ps.m_85836_();
        // Повторяем сдвиг, масштаб и повороты куклы инвентаря, чтобы
        // линии легли на тело.
        float fYaw = (float) Math.atan(orbitYaw / 40.0F);
        // Each orbit angle is squashed with atan(value / 40). Pitch is scaled by 20 and converted
        // from degrees to radians, and the Y rotation works out to -20 * atan(orbitYaw / 40)
        // degrees.
        float fPit = (float) Math.atan(orbitPitch / 40.0F);
        Quaternionf q = new Quaternionf().rotateZ((float) Math.PI);
        q.mul(new Quaternionf().rotateX(fPit * 20f * 0.017453292f));
        ps.m_85837_(cx, cy, 50.0D);
        // Z is scaled by -scale and X is flipped afterwards; both must match the doll so the box
        // sides land on the correct side.
        ps.m_252931_(new org.joml.Matrix4f().scaling(scale, scale, -scale));
        ps.m_252781_(q);
        float bodyYaw = 180.0F + fYaw * 20.0F;
        ps.m_252781_(new Quaternionf().rotationY((float) Math.toRadians((180.0F - bodyYaw))));
        ps.m_252931_(new org.joml.Matrix4f().scaling(-1.0F, 1.0F, 1.0F));
        MultiBufferSource.BufferSource buf = Minecraft.m_91087_().m_91269_().m_110104_();
        // Lines go to one buffer that is flushed for this render type while the pose is still
        // pushed.
        VertexConsumer vc = buf.m_6299_(net.minecraft.client.renderer.RenderType.m_110504_());
        Vec3[] corners = box.corners();
        // Each EDGES entry is a pair of corner indices, drawn as one orange-yellow line.
        for (int[] ed : BladeBox.EDGES)
            previewLine(ps, vc, corners[ed[0]], corners[ed[1]], 1f, 0.78f, 0.25f);
        // Отрезок оси:
        Vec3[] realPts = new Vec3[2];
        // Sampled again with false, so the edited box can be compared against the clip's own
        // segment.
        trace.sampleLocal(e, t, realPts, false);
        previewLine(ps, vc, realPts[0], realPts[1], 0.55f, 0.55f, 0.55f);
        buf.m_109912_(net.minecraft.client.renderer.RenderType.m_110504_());
        ps.m_85849_();
    }

    private static void previewLine(PoseStack ps, VertexConsumer vc,
                                    Vec3 a, Vec3 b, float cr, float cg, float cb) {
        // Both endpoints carry the segment's unit direction as normal. The length is floored at
        // 1e-4 so coincident points do not divide by zero.
        org.joml.Matrix4f m = ps.m_85850_().m_252922_();
        Vec3 d = b.m_82546_(a);
        double len = Math.max(1e-4, d.m_82553_());
        float nx = (float) (d.f_82479_ / len), ny = (float) (d.f_82480_ / len),
                nz = (float) (d.f_82481_ / len);
        vc.m_252986_(m, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_)
                .m_85950_(cr, cg, cb, 1f).m_252939_(ps.m_85850_().m_252943_(), nx, ny, nz).m_5752_();
        vc.m_252986_(m, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_)
                .m_85950_(cr, cg, cb, 1f).m_252939_(ps.m_85850_().m_252943_(), nx, ny, nz).m_5752_();
    }

    private void drawPhase(GuiGraphics g, int x, int y, int w, int mouseX) {
        // The bar geometry is stored for onClick, onDrag and onScroll.
        phaseX = x; phaseY = y; phaseW = w;
        boolean on = forcedClip != null;
        TabStyle.drawBox(g, x, y, w, 14, 0xFF140E06, on ? 0xFFD4A840 : 0xFF3A2A14);
        if (!on) {
            g.m_280056_(f_96547_, "кадр: выбери анимацию ниже", x + 4, y + 3, 0xFF8A7A58, false);
            return;
        }
        // For example, w = 200 and phase 0.25 fill (198 * 0.25) = 49 px.
        int fill = (int) ((w - 2) * Math.max(0f, Math.min(1f, forcedPhase)));
        g.m_280509_(x + 1, y + 1, x + 1 + fill, y + 13, 0x60D4A840);
        AnimClip c = clipOf(forcedClip);
        // Frames are the clip length times 20, rounded, at least 1. A length of 1.5 gives 30
        // frames, and phase 0.5 shows frame 15. An unknown clip shows 0 frames.
        int ticks = c == null ? 0 : Math.max(1, Math.round(c.length * 20f));
        int cur = Math.round(forcedPhase * ticks);
        g.m_280056_(f_96547_, "кадр " + cur + " из " + ticks + "  ·  тяни здесь",
                x + 4, y + 3, 0xFFFFD070, false);
    }

    private void drawAnims(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Rows are 11 px tall, starting 14 px below the top. Only rows overlapping the clip area
        // are drawn, but ry advances for every name so positions match onClick's index formula.
        animX = x; animY = y; animW = w; animH = h;
        TabStyle.drawBox(g, x, y, w, h, 0xFF140E06, 0xFF3A2A14);
        g.m_280056_(f_96547_,
                forcedClip == null ? "анимация: как в игре" : "держим: " + forcedClip,
                x + 4, y + 3, forcedClip == null ? 0xFF8A7A58 : 0xFFFFD070, false);
        scissor(g, x + 1, y + 13, x + w - 1, y + h - 1);
        int ry = y + 14 - animScroll;
        for (String a : anims) {
            if (ry + 11 >= y + 13 && ry <= y + h) {
                boolean sel = a.equals(forcedClip);
                boolean hov = mouseX >= x && mouseX <= x + w && mouseY >= ry && mouseY < ry + 11;
                if (sel || hov) TabStyle.drawBox(g, x + 2, ry, w - 4, 11, 0xFF140E06, sel ? 0xFFD4A840 : 0xFF8A6030);
                g.m_280056_(f_96547_, a, x + 5, ry + 2, sel ? 0xFFFFD070 : 0xFFE8DFC8, false);
            }
            ry += 11;
        }
        g.m_280618_();
    }

    private void drawValues(GuiGraphics g, int mouseX, int mouseY, ItemStack held) {
        // visible is rebuilt on every draw as {top y, index in rows}. Headers add 14 px and rows
        // 15 px, while rows filtered out by relevant take no space and get no entry.
        TabStyle.drawBox(g, listX, listY, listW, listH, 0xFF140E06, 0xFF3A2A14);
        scissor(g, listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);
        WeaponPositions p = WeaponPositions.get();
        int y = listY + 2 - scroll;
        String lastGroup = "";
        visible.clear();
        for (Row r : rows) {
            if (!showAll && !relevant(r, held)) continue;
            // A header is drawn whenever the group differs from the previous shown row, which
            // relies on layout's sort keeping each group adjacent.
            if (!r.group.equals(lastGroup)) {
                lastGroup = r.group;
                if (y + 12 >= listY && y <= listY + listH) {
                    g.m_280509_(listX + 2, y, listX + listW - 2, y + 12, 0xFF0E0904);
                    g.m_280509_(listX + 2, y + 12, listX + listW - 2, y + 13, 0xFF3D2A14);
                    g.m_280056_(f_96547_, r.group, listX + 5, y + 2, 0xFFFFE0A0, false);
                }
                y += 14;
            }
            visible.add(new int[]{y, rows.indexOf(r)});
            if (y + 15 >= listY && y <= listY + listH) {
                boolean hov = mouseX >= listX && mouseX <= listX + listW && mouseY >= y && mouseY < y + 15;
                if (hov) TabStyle.drawBox(g, listX + 2, y, listW - 4, 14, 0xFF140E06, 0xFF8A6030);
                g.m_280056_(f_96547_, r.label, listX + 6, y + 3, 0xFFE8DFC8, false);
                // The value is right-aligned 8 px from the edge and the raw name sits 6 px to its
                // left. Booleans show "да"/"нет" and floats four decimals.
                int rawW = f_96547_.m_92895_(r.raw);
                String val = r.bool ? (getBool(r, p) ? "да" : "нет")
                        : String.format("%.4f", getFloat(r, p));
                int vw = f_96547_.m_92895_(val);
                g.m_280056_(f_96547_, val, listX + listW - 8 - vw, y + 3, 0xFFFFD070, false);
                g.m_280056_(f_96547_, r.raw, listX + listW - 14 - vw - rawW, y + 3, 0xFF8A7A58, false);
            }
            y += 15;
        }
        g.m_280618_();
    }

    private final List<int[]> visible = new ArrayList<>();

    private boolean relevant(Row r, ItemStack held) {
        // Строки коробки удара видны, пока в руке оружие ближнего боя.
        if (r.boxPart != null) return !held.m_41619_() && AttackMoves.isMeleeWeapon(held);
        // An empty hand shows WEAPON rows, a crossbow only CROSSBOW rows and a shield only SHIELD
        // rows. Any other item shows WEAPON rows, plus BIG_WEAPON rows when the item counts as
        // big.
        if (held.m_41619_()) return r.kind == Kind.WEAPON;
        boolean big = AttackMoves.isBigWeapon(held);
        boolean crossbow = held.m_41720_() instanceof CrossbowItem;
        boolean shield = held.m_41720_() instanceof ShieldItem;
        if (crossbow) return r.kind == Kind.CROSSBOW;
        if (shield) return r.kind == Kind.SHIELD;
        return r.kind == Kind.WEAPON || (big && r.kind == Kind.BIG_WEAPON);
    }

    private void drawFooter(GuiGraphics g, int mouseX, int mouseY) {
        // Button positions and widths here must match the hit tests in onClick.
        int by = panelY + panelH - 22;
        button(g, mouseX, mouseY, panelX + 6, by, 92, "шаг: " + STEP_LABELS[stepIdx]);
        button(g, mouseX, mouseY, panelX + 6 + 96, by, 110, showAll ? "только нужное" : "показать всё");
        button(g, mouseX, mouseY, panelX + 6 + 210, by, 92, "сохранить");
        // The "§a" prefix is stripped before drawing, and the green colour comes from the same
        // 1500 ms test.
        String hint = System.currentTimeMillis() - savedAt < 1500 ? "§aсохранено" : "колёсиком на строке или тяни вбок";
        g.m_280056_(f_96547_, hint.replace("§a", ""), panelX + 6 + 308, by + 5,
                System.currentTimeMillis() - savedAt < 1500 ? 0xFF6ECC6E : 0xFF8A7A58, false);
    }

    private void button(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w, String s) {
        boolean hov = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 16;
        TabStyle.drawBox(g, x, y, w, 16, 0xFF140E06, hov ? 0xFF8A6030 : 0xFF3A2A14);
        g.m_280056_(f_96547_, s, x + (w - f_96547_.m_92895_(s)) / 2, y + 4, 0xFFE8DFC8, false);
    }

    @Override
    protected boolean onClick(double mx, double my, int btn) {
        // Hit tests run in a fixed order: footer buttons, phase bar (only with a forced clip),
        // animation list, value rows, the left column for orbiting, and finally the base handler.
        int by = panelY + panelH - 22;
        if (in(mx, my, panelX + 6, by, 92, 16)) { stepIdx = (stepIdx + 1) % STEPS.length; return true; }
        // The filter changes which rows are listed, so scroll resets to the top.
        if (in(mx, my, panelX + 6 + 96, by, 110, 16)) { showAll = !showAll; scroll = 0; return true; }
        if (in(mx, my, panelX + 6 + 210, by, 92, 16)) { save(); return true; }
        if (in(mx, my, phaseX, phaseY, phaseW, 14) && forcedClip != null) {
            draggingPhase = true;
            forcedPhase = (float) Math.max(0, Math.min(1, (mx - phaseX) / phaseW));
            return true;
        }
        if (in(mx, my, animX, animY + 13, animW, animH - 13)) {
            // This inverts drawAnims' layout. With animScroll 0, a click 40 px below animY gives
            // (40 - 14) / 11 = 2. Picking the held clip again releases it, and any pick resets the
            // phase to 0.
            int i = (int) ((my - animY - 14 + animScroll) / 11);
            if (i >= 0 && i < anims.size()) {
                String a = anims.get(i);
                forcedClip = a.equals(forcedClip) ? null : a;
                forcedPhase = 0f;
            }
            return true;
        }
        // rowAt returns an index into rows from the last draw. Booleans flip at once, while floats
        // start a drag.
        int row = rowAt(my);
        if (row >= 0 && mx >= listX && mx <= listX + listW) {
            Row r = rows.get(row);
            if (r.bool) { WeaponPositions p = WeaponPositions.get(); setBool(r, p, !getBool(r, p)); }
            else { dragRow = row; dragAccum = 0; }
            return true;
        }
        // Any other press in the left column, the preview included, starts orbiting.
        if (mx >= panelX + 6 && mx < listX) { orbiting = true; return true; }
        return clickVanilla(mx, my, btn);
    }

    @Override
    protected boolean onDrag(double mx, double my, int btn, double dx, double dy) {
        // Only one drag mode acts, checked as phase, orbit, then value. Orbit turns 0.35 per
        // pixel.
        if (draggingPhase) {
            forcedPhase = (float) Math.max(0, Math.min(1, (mx - phaseX) / phaseW));
            return true;
        }
        if (orbiting) { orbitYaw += (float) dx * 0.35f; orbitPitch += (float) dy * 0.35f; return true; }
        if (dragRow >= 0) {
            dragAccum += dx;
            // Every 3 px of horizontal motion applies one step and the remainder carries over.
            // With step 0.01, a 7 px move right adds 0.02 and leaves 1 px pending.
            while (Math.abs(dragAccum) >= 3) {
                bump(rows.get(dragRow), dragAccum > 0 ? STEPS[stepIdx] : -STEPS[stepIdx]);
                dragAccum -= dragAccum > 0 ? 3 : -3;
            }
            return true;
        }
        return dragVanilla(mx, my, btn, dx, dy);
    }

    @Override
    protected boolean onRelease(double mx, double my, int btn) {
        // Release ends all three drag modes at once.
        dragRow = -1; orbiting = false; draggingPhase = false;
        return releaseVanilla(mx, my, btn);
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        // One notch moves one frame, so a 30-frame clip changes by 1/30; without clip data, 20
        // frames are assumed.
        if (in(mx, my, phaseX, phaseY, phaseW, 14) && forcedClip != null) {
            AnimClip c = clipOf(forcedClip);
            int ticks = c == null ? 20 : Math.max(1, Math.round(c.length * 20f));
            forcedPhase = Math.max(0f, Math.min(1f, forcedPhase + (float) delta / ticks));
            return true;
        }
        if (in(mx, my, animX, animY, animW, animH)) {
            // The upper bound lets the last name scroll into view: with 20 names and animH 100 it
            // is 220 - 100 + 16 = 136.
            animScroll = Math.max(0, Math.min(Math.max(0, anims.size() * 11 - animH + 16),
                    animScroll - (int) delta * 11));
            return true;
        }
        // Anywhere left of the value list zooms the preview by 8 per notch.
        if (mx < listX) { previewScale = Math.max(15, Math.min(220, previewScale + (int) (delta * 8))); return true; }
        int row = rowAt(my);
        if (row >= 0) {
            Row r = rows.get(row);
            // A notch adds delta times the step. Boolean rows consume the scroll without change.
            if (!r.bool) bump(r, (float) delta * STEPS[stepIdx]);
            return true;
        }
        // Otherwise the list scrolls 15 px per notch, and only the lower bound 0 is enforced.
        scroll = Math.max(0, scroll - (int) delta * 15);
        return true;
    }

    @Override
    public void m_7379_() {
        // Closing clears forcedClip and writes both stores, so edits persist without pressing the
        // save button.
        forcedClip = null;
        save();
        super.m_7379_();
    }

    private void save() {
        WeaponPositions.save();
        WeaponHitboxes.save();
        // savedAt drives the 1.5-second saved hint in drawFooter.
        savedAt = System.currentTimeMillis();
    }

    private static ItemStack heldItem() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Returns the empty stack without a player, so callers test emptiness instead of null.
        return p == null ? ItemStack.f_41583_ : p.m_21205_();
    }

    private static AnimClip clipOf(String name) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Null without a local player; callers treat null as unknown clip data.
        return p == null ? null : AnimLibrary.INSTANCE.get(KenshiAnimEngine.rigFor(p), name);
    }

    /**
     * Only y is tested here; onClick adds its own x check, onScroll does not. Returns -1 outside
     * the list box or over a header.
     */
    private int rowAt(double my) {
        if (my < listY || my >= listY + listH) return -1;
        for (int[] v : visible) if (my >= v[0] && my < v[0] + 15) return v[1];
        return -1;
    }

    /**
     * Edges are inclusive, so width w accepts w + 1 pixels.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private void bump(Row r, float d) {
        WeaponPositions p = WeaponPositions.get();
        // Field rows are written unbounded; box rows are clamped in setFloat.
        setFloat(r, p, getFloat(r, p) + d);
    }

    private static float getFloat(Row r, WeaponPositions p) {
        if (r.boxPart != null) {
            // Values are read from the held item's box, so these rows follow whatever is in hand.
            WeaponHitboxes.Box b = WeaponHitboxes.get(heldItem());
            return switch (r.boxPart) {
                case ALONG -> b.along;
                case LENGTH -> b.length;
                case WIDTH -> b.width;
                case THICK -> b.thick;
            };
        }
        // Reflection failures read as 0.
        try { return r.field.getFloat(p); } catch (Exception e) { return 0f; }
    }

    private static void setFloat(Row r, WeaponPositions p, float v) {
        if (r.boxPart != null) {
            WeaponHitboxes.Box b = WeaponHitboxes.get(heldItem());
            switch (r.boxPart) {
                // Lowering a length of 0.02 by 0.01 leaves it at 0.02, because of the lower bound.
                case ALONG -> b.along = Math.max(0f, Math.min(1f, v));
                case LENGTH -> b.length = Math.max(0.02f, Math.min(1f, v));
                case WIDTH -> b.width = Math.max(0.02f, Math.min(1.5f, v));
                case THICK -> b.thick = Math.max(0.02f, Math.min(1.5f, v));
            }
            return;
        }
        // Failures are ignored, so the value stays as it was.
        try { r.field.setFloat(p, v); } catch (Exception ignored) {}
    }

    private static boolean getBool(Row r, WeaponPositions p) {
        // Only field rows reach here, since box rows are never boolean.
        try { return r.field.getBoolean(p); } catch (Exception e) { return false; }
    }

    private static void setBool(Row r, WeaponPositions p, boolean v) {
        try { r.field.setBoolean(p, v); } catch (Exception ignored) {}
    }
}
