/*
 * Draws a marker block's debug view, only while the territory key toggle is on: a wireframe cube
 * tinted with the marker type's colour, then a camera-facing label with the type name and a hint
 * read from the marker's data. The render method takes the marker type from the block state at the
 * entity's position. getDataHint picks the hint per type and returns an empty string when the key
 * is missing, which suppresses the second line. line() emits the two vertices of each cube edge.
 */
package com.alvidor.client.renderer;

import com.alvidor.block.CityMarkerBlock;
import com.alvidor.block.CityMarkerBlockEntity;
import com.alvidor.block.MarkerType;
import com.alvidor.client.input.KenshiKeyBindings;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * BER for {@link CityMarkerBlockEntity}. Renders a tinted wireframe box
 * around the marker and a floating label showing the marker type and
 * key data field. Gated on {@link KenshiKeyBindings#territoryShown()}.
 */
public class CityMarkerRenderer implements BlockEntityRenderer<CityMarkerBlockEntity> {

    public CityMarkerRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void m_6922_(CityMarkerBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                         MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        // Checked first, so turning the toggle off hides every marker without touching the world
        // or the buffers.
        if (!KenshiKeyBindings.territoryShown()) return;

        Level level = blockEntity.m_58904_();
        // A block entity not yet placed in a world has no level, so there is nothing to read the
        // block state from.
        if (level == null) return;

        BlockState state = level.m_8055_(blockEntity.m_58899_());
        // The block at this position may no longer be a marker, and only a CityMarkerBlock carries
        // the markerType that sets colour and label.
        if (!(state.m_60734_() instanceof CityMarkerBlock block)) return;

        MarkerType type = block.markerType;
        float cr = type.r(), cg = type.g(), cb = type.b();

        poseStack.m_85836_();

        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110504_());
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        Matrix3f nrm = poseStack.m_85850_().m_252943_();

        // The box runs from 0.02 to 0.98 on each axis, so its edges sit just inside the block
        // rather than on its faces.
        float o = 0.02f;
        float f = 0.98f;

        // 12 wireframe edges of a 1-block cube
        line(vc, mat, nrm, o,o,o, f,o,o, cr,cg,cb);
        // The first four edges close the bottom square at y = o, the next four the top square at y
        // = f, and the last four are the verticals joining them.
        line(vc, mat, nrm, f,o,o, f,o,f, cr,cg,cb);
        line(vc, mat, nrm, f,o,f, o,o,f, cr,cg,cb);
        line(vc, mat, nrm, o,o,f, o,o,o, cr,cg,cb);
        line(vc, mat, nrm, o,f,o, f,f,o, cr,cg,cb);
        line(vc, mat, nrm, f,f,o, f,f,f, cr,cg,cb);
        line(vc, mat, nrm, f,f,f, o,f,f, cr,cg,cb);
        line(vc, mat, nrm, o,f,f, o,f,o, cr,cg,cb);
        line(vc, mat, nrm, o,o,o, o,f,o, cr,cg,cb);
        line(vc, mat, nrm, f,o,o, f,f,o, cr,cg,cb);
        line(vc, mat, nrm, f,o,f, f,f,f, cr,cg,cb);
        line(vc, mat, nrm, o,o,f, o,f,f, cr,cg,cb);

        poseStack.m_85849_();

        Minecraft mc = Minecraft.m_91087_();

        // Type label
        poseStack.m_85836_();
        poseStack.m_85837_(0.5, 1.4, 0.5);
        // Turning by the camera's orientation keeps the text facing the viewer from any angle.
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        // The negative X and Y flip the text upright for the camera-facing pose, and 0.025 makes
        // 40 font units span one block.
        poseStack.m_85841_(-0.025f, -0.025f, 0.025f);

        String label = type.label;
        int labelWidth = mc.f_91062_.m_92895_(label);
        // Starting at minus half the width centres the text: a label 60 units wide runs from -30
        // to 30. SEE_THROUGH keeps it visible through blocks.
        mc.f_91062_.m_271703_(label, -labelWidth / 2f, 0f, 0xFFFFFF, false,
                poseStack.m_85850_().m_252922_(), bufferSource,
                Font.DisplayMode.SEE_THROUGH, 0, combinedLight);

        // Secondary data hint below the label
        String data = getDataHint(blockEntity, type);
        if (!data.isEmpty()) {
            int dataWidth = mc.f_91062_.m_92895_(data);
            // Drawn 10 font units under the type label in grey, so it reads as a second line.
            mc.f_91062_.m_271703_(data, -dataWidth / 2f, 10f, 0xAAAAAA, false,
                    poseStack.m_85850_().m_252922_(), bufferSource,
                    Font.DisplayMode.SEE_THROUGH, 0, combinedLight);
        }

        poseStack.m_85849_();
    }

    private static String getDataHint(CityMarkerBlockEntity be, MarkerType type) {
        CompoundTag data = be.getMarkerData();
        return switch (type) {
            // Only route_id is checked, so a missing patrol_order reads as 0. For example,
            // route_id "north" with patrol_order 3 gives "route:north #3".
            case PATROL_POINT -> data.m_128441_("route_id")
                    ? "route:" + data.m_128461_("route_id") + " #" + data.m_128451_("patrol_order")
                    : "";
            case SPAWN_POINT -> data.m_128441_("mob_type") ? data.m_128461_("mob_type") : "";
            case IDLE_POINT -> data.m_128441_("idle_radius") ? "r=" + data.m_128457_("idle_radius") : "";
            case GUARD_POST -> data.m_128441_("post_name") ? data.m_128461_("post_name") : "";
            case SLEEP_POINT -> data.m_128441_("sleep_capacity") ? "cap=" + data.m_128451_("sleep_capacity") : "";
            // zone_name "east" with zone_corner_index 2 gives "east [2]".
            case ZONE_CORNER -> data.m_128441_("zone_name")
                    ? data.m_128461_("zone_name") + " [" + data.m_128451_("zone_corner_index") + "]"
                    : "";
            case TRADE_POINT -> data.m_128441_("shop_type") ? data.m_128461_("shop_type") : "";
        };
    }

    private static void line(VertexConsumer vc, Matrix4f m, Matrix3f n,
                               float x1, float y1, float z1,
                               float x2, float y2, float z2,
                               float r, float g, float b) {
        // Normal from the edge direction
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        // len is 0 only when both endpoints coincide, and the guard then skips the division,
        // leaving a zero normal. Edge (0.02,0.02,0.02)→(0.98,0.02,0.02) has dx 0.96, which
        // normalises to (1,0,0).
        float len = (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
        if (len > 0) { dx /= len; dy /= len; dz /= len; }

        // Each edge is one pair of vertices sharing the same colour and edge-direction normal.
        vc.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, 1f).m_252939_(n, dx, dy, dz).m_5752_();
        vc.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, 1f).m_252939_(n, dx, dy, dz).m_5752_();
    }

    @Override
    public boolean m_5932_(CityMarkerBlockEntity blockEntity) {
        return true;
    }

    public int m_142163_() {
        return 32;
    }
}
