/*
 * Colour and label come from the MarkerType of the block at the entity's position, and getDataHint
 * adds a grey second line from the entity's marker tag. Edges go out as line vertices through
 * line(), and the text is drawn in a camera-facing frame above the block.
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
 * Renders wireframe cage outlines and floating labels for nearby city markers.
 *
 * Only draws while the territory overlay is toggled on by its keybind.
 * {@link #m_5932_} returns {@code true} so the cage is rendered even when
 * the block itself is off-screen.
 */
public class CityMarkerRenderer implements BlockEntityRenderer<CityMarkerBlockEntity> {

    public CityMarkerRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(CityMarkerBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        // Checked first, so nothing is queried or drawn while the overlay is off.
        if (!KenshiKeyBindings.territoryShown()) return;

        Level level = be.m_58904_();
        if (level == null) return;

        BlockState state = level.m_8055_(be.m_58899_());
        // The block is read from the level at this position; if it is no longer a city marker,
        // there is no type to draw by.
        if (!(state.m_60734_() instanceof CityMarkerBlock cmb)) return;

        MarkerType type = cmb.markerType;
        float r = type.r();
        float g = type.g();
        float b = type.b();

        // Render wireframe cage as line primitives
        poseStack.m_85836_();

        // The lines render type wants a normal on every vertex, which line() supplies; each call
        // adds one two-vertex segment.
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110504_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();

        // Cage corners (relative to block origin)
        float min = 0.02f;
        // A 0.02 inset on every face: the cage spans 0.02 to 0.98 on each axis, 0.96 across.
        float max = 0.98f;

        // Draw 12 edges of a wireframe cube
        // Bottom
        line(vc, matrix, normalMatrix, min, min, min, max, min, min, r, g, b);
        line(vc, matrix, normalMatrix, max, min, min, max, min, max, r, g, b);
        line(vc, matrix, normalMatrix, max, min, max, min, min, max, r, g, b);
        line(vc, matrix, normalMatrix, min, min, max, min, min, min, r, g, b);
        // Top
        line(vc, matrix, normalMatrix, min, max, min, max, max, min, r, g, b);
        line(vc, matrix, normalMatrix, max, max, min, max, max, max, r, g, b);
        line(vc, matrix, normalMatrix, max, max, max, min, max, max, r, g, b);
        line(vc, matrix, normalMatrix, min, max, max, min, max, min, r, g, b);
        // Vertical
        line(vc, matrix, normalMatrix, min, min, min, min, max, min, r, g, b);
        line(vc, matrix, normalMatrix, max, min, min, max, max, min, r, g, b);
        line(vc, matrix, normalMatrix, max, min, max, max, max, max, r, g, b);
        line(vc, matrix, normalMatrix, min, min, max, min, max, max, r, g, b);

        poseStack.m_85849_();

        // Draw floating label above the marker
        Minecraft mc = Minecraft.m_91087_();
        poseStack.m_85836_();
        // Anchor at the block's horizontal centre and 1.4 up, which is 0.4 above the top face.
        poseStack.m_85837_(0.5, 1.4, 0.5);
        // Turns the text frame to the camera's orientation so the label faces the viewer.
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        // 0.025 makes 40 font pixels one block; the negated X and Y turn the font's downward Y
        // upright without mirroring the text.
        poseStack.m_85841_(-0.025f, -0.025f, 0.025f);

        String label = type.label;
        int labelWidth = mc.f_91062_.m_92895_(label);
        // Starting at minus half the width centres the string, so a 40-pixel label runs from -20
        // to 20.
        mc.f_91062_.m_271703_(label, -labelWidth / 2f, 0, 0xFFFFFF,
                false, poseStack.m_85850_().m_252922_(), bufferSource,
                Font.DisplayMode.SEE_THROUGH,
                0, combinedLight);

        // Draw metadata hint below the label
        String dataHint = getDataHint(be, type);
        if (!dataHint.isEmpty()) {
            int dataWidth = mc.f_91062_.m_92895_(dataHint);
            // y=10 is one text row below the label, since font Y grows downward.
            mc.f_91062_.m_271703_(dataHint, -dataWidth / 2f, 10, 0xAAAAAA,
                    false, poseStack.m_85850_().m_252922_(), bufferSource,
                    Font.DisplayMode.SEE_THROUGH,
                    0, combinedLight);
        }

        poseStack.m_85849_();
    }

    /**
     * Picks the one field each type stores and formats it. The switch has no default, so every
     * MarkerType constant needs a case here.
     */
    private static String getDataHint(CityMarkerBlockEntity be, MarkerType type) {
        CompoundTag data = be.getMarkerData();
        return switch (type) {
            case SPAWN_POINT  -> data.m_128441_("mob_type") ? data.m_128461_("mob_type") : "";
            // patrol_order is read only when route_id exists, and it reads 0 if missing; route
            // 'east' with order 3 shows 'route:east #3'.
            case PATROL_POINT -> data.m_128441_("route_id")
                    ? "route:" + data.m_128461_("route_id") + " #" + data.m_128451_("patrol_order") : "";
            case IDLE_POINT   -> data.m_128441_("idle_radius") ? "r=" + data.m_128457_("idle_radius") : "";
            case GUARD_POST   -> data.m_128441_("post_name") ? data.m_128461_("post_name") : "";
            case SLEEP_POINT  -> data.m_128441_("sleep_capacity") ? "cap=" + data.m_128451_("sleep_capacity") : "";
            case ZONE_CORNER  -> data.m_128441_("zone_name")
                    ? data.m_128461_("zone_name") + " [" + data.m_128451_("zone_corner_index") + "]" : "";
            case TRADE_POINT  -> data.m_128441_("shop_type") ? data.m_128461_("shop_type") : "";
        };
    }

    /** Helper to emit a single line segment (2 vertices) with per-vertex normal. */
    private static void line(VertexConsumer vc, Matrix4f m, Matrix3f nm,
                              float x1, float y1, float z1, float x2, float y2, float z2,
                              float r, float g, float b) {
        // Normalized direction is used as the line normal
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The unit direction serves as the normal, so the first bottom edge (0.96,0,0) becomes
        // (1,0,0). A zero-length segment skips the division and keeps a zero normal.
        if (len > 0) { dx /= len; dy /= len; dz /= len; }

        // Both ends carry the same opaque colour and normal, moved by the pose and normal
        // matrices.
        vc.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, 1.0f).m_252939_(nm, dx, dy, dz).m_5752_();
        vc.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, 1.0f).m_252939_(nm, dx, dy, dz).m_5752_();
    }

    @Override
    public boolean m_5932_(CityMarkerBlockEntity be) {
        // Always render so the cage stays visible when the block is off-screen
        return true;
    }

    @Override
    public int m_142163_() {
        // Drawing range of 32 blocks from the camera.
        return 32;
    }
}
