package com.alvidor.client.layer;

import com.alvidor.animal.AnimalCarry;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.carry.CarryIndex;
import com.alvidor.client.render.crowd.CrowdBatch;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/**
 * Draws a small animal held in the carrier's arms together with the carrier, so it moves with the
 * drawn body in the same frame instead of trailing it by a tick. While a carrier's layer draws, the
 * animal's own renderer skips its carried draw ({@link #drawsFor}); a carrier that is not drawn (first
 * person, culled) leaves the animal to draw itself.
 */
public class HeldBabyLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    /** True while this layer draws the held animal, so its renderer takes the plain path. */
    private static boolean fromLayer;
    /** Carrier id to the crowd frame index in which its layer last drew the held animal. */
    private static final Int2IntOpenHashMap DRAWN = new Int2IntOpenHashMap();

    public HeldBabyLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    /** True while the held animal is being drawn from a carrier's layer. */
    public static boolean drawingFromLayer() {
        return fromLayer;
    }

    /**
     * Whether the carrier's layer is drawing its held animal: it drew it in this frame or the one
     * before, which covers an animal drawn before or after its carrier.
     */
    public static boolean drawsFor(LivingEntity carrier) {
        int id = carrier.m_19879_();
        return DRAWN.containsKey(id) && CrowdBatch.frameIndex() - DRAWN.get(id) <= 1;
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffers, int light, T carrier,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        LivingEntity held = CarryIndex.body(carrier);
        if (!(held instanceof KenshiAnimalEntity) || !AnimalCarry.inArms(carrier, held)) {
            DRAWN.remove(carrier.m_19879_());
            return;
        }
        // Where AnimalCarry holds it, worked out for a carrier at the origin facing yaw 0.
        double[] p = AnimalCarry.place(carrier, held, true, 0, 0, 0, 0f);
        ps.m_85836_();
        // The layer's frame is the model's: turned with the body, y down, feet 1.501 below the
        // origin. Back up to the feet, upright again, then turned so a yaw of 0 looks ahead.
        ps.m_85837_(0, 1.501, 0);
        ps.m_252781_(new Quaternionf().rotationZ((float) Math.PI));
        ps.m_252781_(new Quaternionf().rotationY((float) Math.PI));
        ps.m_85837_(p[0], p[1], p[2]);
        // The held animal's yaws are frozen to the hold yaw in this frame for the draw.
        float by = held.f_20883_, bo = held.f_20884_, hy = held.f_20885_, ho = held.f_20886_;
        float yaw = (float) p[3];
        held.f_20883_ = yaw; held.f_20884_ = yaw; held.f_20885_ = yaw; held.f_20886_ = yaw;
        fromLayer = true;
        try {
            Minecraft.m_91087_().m_91290_().m_114384_(held, 0.0D, 0.0D, 0.0D, yaw, partialTick, ps, buffers, light);
        } finally {
            fromLayer = false;
            held.f_20883_ = by; held.f_20884_ = bo; held.f_20885_ = hy; held.f_20886_ = ho;
            ps.m_85849_();
        }
        DRAWN.put(carrier.m_19879_(), CrowdBatch.frameIndex());
    }
}
