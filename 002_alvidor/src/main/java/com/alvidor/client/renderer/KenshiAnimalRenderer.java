package com.alvidor.client.renderer;

import com.google.gson.JsonObject;
import com.alvidor.animal.AnimalCarry;
import com.alvidor.animal.AnimalSpecies;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.client.camera.FirstPersonBody;
import com.alvidor.client.layer.HeldBabyLayer;
import com.alvidor.client.model.AnimalModel;
import com.alvidor.client.model.RigLibrary;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Renderer for Kenshi animals. One texture per species; the model scale
 * comes from the species' rig json.
 */
public class KenshiAnimalRenderer<T extends Mob & KenshiAnimalEntity> extends MobRenderer<T, AnimalModel<T>> {

    private final ResourceLocation texture;
    private final float scale;

    /**
     * The rig name picks both the model layer and the rig json, both under "animal_" plus the rig
     * name.
     */
    public KenshiAnimalRenderer(EntityRendererProvider.Context ctx, AnimalSpecies species) {
        super(ctx, new AnimalModel<>(ctx.m_174023_(RigLibrary.layer("animal_" + species.rig)), species), 0f);
        this.texture = new ResourceLocation("alvidor", "textures/entity/animal/" + species.texture + ".png");
        // per-species model scale from the rig json, 1 if absent
        JsonObject ad = RigLibrary.def("animal_" + species.rig).json();
        // A rig json without "scale" gives scale 1.
        this.scale = ad.has("scale") ? ad.get("scale").getAsFloat() : 1f;
        // the bonedog gets an extra limb layer
        if (species == AnimalSpecies.BONEDOG) m_115326_(new BonedogLimbLayer<>(this, ctx.m_174027_()));
    }

    @Override
    public ResourceLocation m_5478_(T animal) {
        return texture;
    }

    /** A carried animal is drawn at the carrier's hold point, turned to the
     *  carry yaw, instead of at its own position. */
    @Override
    public void m_7392_(T animal, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int light) {
        // A carrier id below zero means the animal is not carried and takes the normal draw at the
        // end.
        int cid = ((KenshiAnimalEntity) animal).body().carrierId();
        // When the held baby layer is the one drawing, this redirect is skipped so the layer's own
        // placement is used.
        if (cid >= 0 && !HeldBabyLayer.drawingFromLayer()
            && animal.m_9236_().m_6815_(cid) instanceof LivingEntity c) {
            boolean inArms = AnimalCarry.inArms(c, animal);
            // held in the arms and already drawn by the carrier's layer
            if (inArms && HeldBabyLayer.drawsFor(c)) return;
            // first person: the carried animal follows the carrier's body shift
            boolean fpOwn = c == Minecraft.m_91087_().f_91074_
                && FirstPersonBody.ownEyes(c);
            // In first person or in the arms, the animal follows the carrier's current yaw.
            // Otherwise it takes a partial-tick blend of two carrier yaw fields.
            float followYaw = (fpOwn || inArms)
                ? c.m_5675_(pt)
                : Mth.m_14189_(pt, c.f_20884_, c.f_20883_);
            // The first-person body shift moves only x and z. y keeps the carrier's own height.
            Vec3 shift = fpOwn
                ? FirstPersonBody.bodyShift()
                : Vec3.f_82478_;
            double[] p = AnimalCarry.place(c, animal, inArms,
                Mth.m_14139_(pt, c.f_19854_, c.m_20185_()) + shift.f_82479_,
                Mth.m_14139_(pt, c.f_19855_, c.m_20186_()),
                Mth.m_14139_(pt, c.f_19856_, c.m_20189_()) + shift.f_82481_,
                followYaw);
            // freeze the four body yaws to the carry yaw across the draw
            float by = animal.f_20883_, bo = animal.f_20884_, hy = animal.f_20885_, ho = animal.f_20886_;
            // Index 3 of the placement is the carry yaw. Indices 0 to 2 are the target position.
            float jaw = (float) p[3];
            animal.f_20886_ = jaw; animal.f_20885_ = jaw; animal.f_20884_ = jaw; animal.f_20883_ = jaw;
            ps.m_85836_();
            // The offset is the target minus the animal's own partial-tick position. For example,
            // a target x of 10.3 with the animal at 12.0 moves the draw by -1.7.
            ps.m_85837_(p[0] - Mth.m_14139_(pt, animal.f_19854_, animal.m_20185_()),
                        p[1] - Mth.m_14139_(pt, animal.f_19855_, animal.m_20186_()),
                        p[2] - Mth.m_14139_(pt, animal.f_19856_, animal.m_20189_()));
            // The carry yaw replaces the incoming yaw for this draw.
            try { super.m_7392_(animal, (float) p[3], pt, ps, buf, light); }
            finally {
                // The pose pop and the yaw restore run even if the draw throws, so the stack stays
                // balanced and the saved yaws come back.
                ps.m_85849_();
                animal.f_20883_ = by; animal.f_20884_ = bo; animal.f_20885_ = hy; animal.f_20886_ = ho;
            }
            return;
        }
        super.m_7392_(animal, yaw, pt, ps, buf, light);
    }

    @Override
    protected float m_6441_(T animal) {
        // Always 0 for every animal.
        return 0f;
    }

    @Override
    protected void m_7546_(T animal, PoseStack ps, float pt) {
        // The rig scale times the world scale, applied on all three axes. For example, 1.5 times
        // 0.8 gives 1.2.
        float s = scale * animal.worldScale();
        ps.m_85841_(s, s, s);
    }
}
