/*
 * Draws each production station from a rig model baked once per station type and shared by every
 * station of that type, then poses it from per-station state kept on the block entity. Each frame
 * it derives a working flag from the last work tick, eases the entity's work level toward it by
 * real elapsed time, advances the spin angle, and passes time, work, spin and a position-based
 * phase to RigAnimator before drawing. The pose must be reset and the variant parts chosen before
 * animating, since the shared model keeps whatever the previous station set. While work is above
 * half, smoke and spark particles come from named rig points.
 */
package com.alvidor.client.renderer;

import com.alvidor.block.MountFrame;
import com.alvidor.client.model.RigLibrary;
import com.alvidor.production.StationBlock;
import com.alvidor.production.StationBlockEntity;
import com.alvidor.production.StationType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Renders production stations from their rig models, animating the rigged
 * parts by how busy the station is, and emitting smoke and spark particles
 * from the rig's anchor points while it works.
 */
public class StationRenderer implements BlockEntityRenderer<StationBlockEntity> {

    /**
     * Filled lazily by model(); a type's rig is baked on its first render and reused after that.
     */
    private final Map<StationType, RigLibrary.RigModel> models = new EnumMap<>(StationType.class);
    private final BlockEntityRendererProvider.Context ctx;

    public StationRenderer(BlockEntityRendererProvider.Context ctx) {
        this.ctx = ctx;
    }

    private RigLibrary.RigModel model(StationType t) {
        return models.computeIfAbsent(t, k -> RigLibrary.bake(ctx.m_173585_(), k.rig()));
    }

    @Override
    public boolean m_5932_(StationBlockEntity be) {
        return true;
    }

    @Override
    public void m_6922_(StationBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        Level level = be.m_58904_();
        if (level == null) return;
        StationType type = be.type();
        RigLibrary.RigModel m = model(type);
        Direction facing = be.m_58900_().m_61143_(StationBlock.FACING);
        Quaternionf frame = MountFrame.rotation(facing);
        float time = level.m_46467_() + pt;
        // the station counts as working for 12 ticks after its last work tick
        boolean working = level.m_46467_() - be.getLastWorkTick() < 12L;

        // Spin-up and wind-down advance by real elapsed time between frames,
        // capped at 0.1 s per frame; the first frame advances nothing.
        long now = Util.m_137569_();
        // Work rises at 2 per second and falls at 0.8, so with 0.1 s frames a busy station reaches
        // full work in 5 frames and winds down over about 13; a 2 s stall still counts as only 0.1
        // s.
        float dt = be.lastFrameNanos == 0L
            ? 0f
            : Math.min(0.1f, (now - be.lastFrameNanos) / 1E9f);
        be.lastFrameNanos = now;
        be.work = Math.max(0f, Math.min(1f, be.work + (working ? dt * 2.0f : -dt * 0.8f)));
        // At full work the spin advances 240 degrees per second; the modulo keeps the angle below
        // 360.
        be.spin = (be.spin + 240f * be.work * dt) % 360f;

        m.resetPose();
        List<String> variant = switch (type) {
            case WEAPON_SMITH_2 -> List.of("tier2");
            case WEAPON_SMITH_3 -> List.of("tier2", "tier3");
            case ORE_DRILL -> List.of("levers");
            case ORE_DRILL_2 -> List.of("levers", "tier2");
            case ORE_DRILL_3 -> List.of("tier2", "tier3", "glow_lamps");
            default -> List.of();
        };
        m.showVariant(variant);
        // The low 8 bits of the position hash give 0 to 255, scaled to a phase offset of 0 to
        // about 94, so neighbouring stations do not move in step.
        RigAnimator.animate(m, time, be.work, be.spin, (be.m_58899_().hashCode() & 0xff) * 0.37f);

        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(frame);
        pose.m_85837_(0.0, 1.0, 0.0);
        // Raises the origin one block and mirrors x and y, bringing the rig's coordinates into
        // block space.
        pose.m_85841_(-1.0f, -1.0f, 1.0f);
        VertexConsumer buf = buffers.m_6299_(m.m_103119_(m.def.texture()));
        m.m_7695_(pose, buf, light, OverlayTexture.f_118083_, 1, 1, 1, 1);
        RigAnimator.glow(m, pose, buf, be.work);
        pose.m_85849_();

        // work particles from rig anchor points
        if (be.work > 0.5f && level.f_46441_.m_188501_() < 0.25f) {
            // Smoke has a 25% chance each frame; sparks need a further 40%, so about 10% per frame
            // overall.
            RigLibrary.Point smoke = m.def.points().get("smoke");
            if (smoke != null) {
                Vec3 p = RigAnimator.point(be.m_58899_(), frame, smoke);
                level.m_7106_(ParticleTypes.f_123762_, p.f_82479_, p.f_82480_, p.f_82481_, 0.0, 0.05, 0.0);
            }
            RigLibrary.Point sparks = m.def.points().get("sparks");
            if (sparks != null && level.f_46441_.m_188501_() < 0.4f) {
                Vec3 p = RigAnimator.point(be.m_58899_(), frame, sparks);
                level.m_7106_(ParticleTypes.f_175834_, p.f_82479_, p.f_82480_, p.f_82481_,
                    (level.f_46441_.m_188501_() - 0.5f) * 0.06f, 0.04f,
                    (level.f_46441_.m_188501_() - 0.5f) * 0.06f);
            }
        }
    }
}
