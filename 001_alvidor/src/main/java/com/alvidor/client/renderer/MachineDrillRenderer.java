package com.alvidor.client.renderer;

import com.alvidor.block.machine.AbstractMachineBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Draws a machine's drill bit as a separate baked model, moved up and down while the
 * machine works: a slow rise, a fast strike down past rest, a small bounce back up,
 * then a settle. A strike sound plays once per cycle.
 */
public class MachineDrillRenderer implements BlockEntityRenderer<AbstractMachineBlockEntity> {

    /** Length of one drill cycle in ticks. */
    private static final float CYCLE_TICKS = 12f;
    /** End of the rise phase. */
    private static final float RISE_END = 9f;
    /** End of the strike phase; the strike sound plays from here. */
    private static final float STRIKE_END = 10.2f;
    /** Highest bit offset, reached at the end of the rise. */
    private static final float PEAK = 1.2f;
    /** How far the strike drives the bit below rest. */
    private static final float OVERSHOOT_DOWN = -0.15f;
    /** Height of the bounce after the strike. */
    private static final float BOUNCE_UP = 0.1f;
    /** Ticks after the last work tick during which the machine still counts as working. */
    private static final long WORK_GRACE_TICKS = 6;
    /** Largest change of the displayed offset per frame. */
    private static final float MAX_STEP = 0.25f;

    private final ResourceLocation bitModel;

    /** {@code bitModel} names the baked model drawn as the drill bit. */
    public MachineDrillRenderer(BlockEntityRendererProvider.Context ctx,
                                ResourceLocation bitModel) {
        this.bitModel = bitModel;
    }

    @Override
    public void m_6922_(AbstractMachineBlockEntity be, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (be.m_58904_() == null) return;
        long now = be.m_58904_().m_46467_();
        // A machine keeps animating for up to 6 ticks after its last work tick.
        boolean working = now - be.getLastWorkTick() <= WORK_GRACE_TICKS;
        // Scrambles the packed position so adjacent blocks get different phases. remainderUnsigned
        // keeps the phase in 0..11 even when the product overflows negative.
        long phase = Long.remainderUnsigned(be.m_58899_().m_121878_() * 2654435761L,
                (long) CYCLE_TICKS); // per-position stagger so neighbours don't strike in sync
        long shifted = now + phase;
        // now 100 with phase 5 gives 105 % 12 = 9, plus partial 0.4 gives 9.4, which is in the
        // strike phase.
        float cyclePos = (shifted % (long) CYCLE_TICKS) + partialTick;
        // Only reached if partialTick hits 1.0; the wrap keeps cyclePos in [0, 12).
        if (cyclePos >= CYCLE_TICKS) cyclePos -= CYCLE_TICKS;
        float target = working ? animOffset(cyclePos) : 0f;

        // The displayed offset follows the animation target, limited to MAX_STEP per frame,
        // so starting and stopping glide instead of snapping.
        if (!be.drillOffsetInit) {
            // The first render snaps to the target, so a machine seen mid-cycle does not glide in
            // from 0.
            be.renderDrillOffset = target;
            be.drillOffsetInit = true;
        }
        // The limit applies per frame: when work stops at PEAK, the fall from 1.2 to 0 takes 5
        // frames.
        be.renderDrillOffset += Mth.m_14036_(target - be.renderDrillOffset, -MAX_STEP, MAX_STEP);

        // The strike sound: one per cycle, keyed on the cycle index.
        long cycleIndex = shifted / (long) CYCLE_TICKS;
        // Many frames fall inside one cycle; the cycle index lets only the first one past
        // STRIKE_END play the sound. It only plays while this block entity is rendered.
        if (working && cyclePos >= STRIKE_END && be.lastStrikeCycle != cycleIndex) {
            be.lastStrikeCycle = cycleIndex;
            Level lvl = be.m_58904_();
            BlockPos p = be.m_58899_();
            // Pitch runs from 0.70 to 0.85.
            lvl.m_7785_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5,
                    SoundEvents.f_12446_, SoundSource.BLOCKS, 0.25f,
                    0.7f + lvl.f_46441_.m_188501_() * 0.15f, false);
        }

        // The bit model is looked up every render.
        BakedModel model = Minecraft.m_91087_().m_91304_().getModel(bitModel);
        pose.m_85836_();
        pose.m_85837_(0, be.renderDrillOffset, 0);
        VertexConsumer buf = buffers.m_6299_(RenderType.m_110451_());
        Minecraft.m_91087_().m_91289_().m_110937_().m_111067_(
                pose.m_85850_(), buf, null, model, 1f, 1f, 1f, packedLight, packedOverlay);
        pose.m_85849_();
    }

    /** Bit offset over the 12-tick cycle: rise (0–9) to PEAK, strike (9–10.2) down to
     *  OVERSHOOT_DOWN, then (10.2–12) up to BOUNCE_UP and back to rest at 0. */
    private static float animOffset(float t) {
        // The segments meet at equal values (PEAK at 9, OVERSHOOT_DOWN at 10.2, BOUNCE_UP halfway
        // through the settle, 0 at both 12 and 0), so the loop never jumps. t = 4.5 gives 0.5 ×
        // 1.2 = 0.6.
        if (t < RISE_END) {
            return smoothstep(t / RISE_END) * PEAK;
        }
        if (t < STRIKE_END) {
            float p = (t - RISE_END) / (STRIKE_END - RISE_END);
            return Mth.m_14179_(easeIn(p), PEAK, OVERSHOOT_DOWN);
        }
        // The settle runs 1.8 ticks: up to BOUNCE_UP by 11.1, then back to rest by 12.
        float p = (t - STRIKE_END) / (CYCLE_TICKS - STRIKE_END);
        return p < 0.5f
                ? Mth.m_14179_(smoothstep(p / 0.5f), OVERSHOOT_DOWN, BOUNCE_UP)
                : Mth.m_14179_(smoothstep((p - 0.5f) / 0.5f), BOUNCE_UP, 0f);
    }

    private static float smoothstep(float t) {
        // Out-of-range inputs are clamped, so the ends hold at 0 and 1.
        t = Mth.m_14036_(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Slow-then-fast: t². */
    private static float easeIn(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        return t * t;
    }
}
