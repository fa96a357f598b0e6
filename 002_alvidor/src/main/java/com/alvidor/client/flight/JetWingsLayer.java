package com.alvidor.client.flight;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.client.armor.ArmorWrap;
import com.alvidor.item.armor.Jetpack;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.race.KenshiRace;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Draws flight-rig wings for entities wearing a wing jetpack in the chest
 *  slot; the wings open while fall-flying and sweep with the engine spool. */
public class JetWingsLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    /**
     * Hinge angles in degrees for x, y, z. OPEN is the fully open pose at s = 1. SWEEP is scaled
     * by spool and s, and it adds to x and y only.
     */
    private static final float[] OPEN  = {-10f, 0f, 75f};
    private static final float[] SWEEP = {0f, -22f, 0f};

    // built wing models, keyed by armor id
    private static final Map<String, ModelPart> MODELS = new HashMap<String, ModelPart>();
    /** {@code [openness, lastTimeSeen]} keyed by entity id. */
    private static final Map<Integer, float[]> STATE = new HashMap<Integer, float[]>();

    public JetWingsLayer(RenderLayerParent<T, M> parent) { super(parent); }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buf, int light, T e,
                        float limbSwing, float swingAmt, float pt, float age,
                        float yaw, float pitch) {
        if (e.m_20145_()) return;
        ItemStack chest = e.m_6844_(EquipmentSlot.CHEST);
        if (!Jetpack.isWings(chest)) return;

        // prefer the body-variant wing set, same fallback as the armor layer
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(chest.m_41720_());
        if (itemId == null) return;
        KenshiCharacter ch = KenshiCharacter.of(e);
        // With no character data, the HUMAN body variant is used.
        KenshiRace race = ch != null ? ch.raceKind() : KenshiRace.HUMAN;
        String key = itemId.m_135815_();
        String v = key + "__" + KenshiArmorItem.body(race);
        // The base id is kept unless an asset exists for the body variant.
        if (ArmorWrap.exists(v)) key = v;

        ArmorWrap w = ArmorWrap.of(key);
        // Models are cached only after this check, so no entry is built for an asset without wings
        // or a texture.
        if (w == null || w.wings.isEmpty() || w.blocksTexture == null) return;

        // One model per key is shared by every entity wearing that asset. The hinge pose is
        // rewritten below on each call before rendering, so no pose carries over between entities.
        ModelPart wings = MODELS.computeIfAbsent(key, k -> build(w));

        // Per-entity [openness, last time]. A time of -1 marks an entity not seen before, so its
        // first frame gets dt = 0.
        float[] st = STATE.computeIfAbsent(e.m_19879_(), k -> new float[] {0f, -1f});
        float now = e.f_19797_ + pt;
        // clamp the step; a backwards time jump holds instead of snapping
        float dt = st[1] < 0 ? 0f : Math.max(0f, Math.min(5f, now - st[1]));
        st[1] = now;
        float target = e.m_21255_() ? 1f : 0f;
        // Eases openness toward the target by 16% of the gap per tick. With dt capped at 5, one
        // step covers at most 80% of the gap.
        st[0] += (target - st[0]) * Math.min(1f, dt * 0.16f);
        // Smoothstep of openness, e.g. 0.25 gives 0.156 and 0.5 gives 0.5.
        float s = st[0] * st[0] * (3f - 2f * st[0]);

        float spool = e == Minecraft.m_91087_().f_91074_
                ? JetFlightClient.spool() : JetRemoteClient.spool(e.m_19879_());

        // flapping: a small sinusoidal flex on top of the glide open,
        // stronger when moving fast through the air
        double speed = Math.sqrt(Mth.m_144952_(e.m_20185_() - e.f_19854_)
                + Mth.m_144952_(e.m_20186_() - e.f_19855_)
                + Mth.m_144952_(e.m_20189_() - e.f_19856_));
        // Speed is capped at 1, so the flap reaches at most 1.6 degrees and is zero when the wings
        // are folded. Adding the entity id to the phase keeps different wearers out of step.
        float flap = (float) Math.min(1.0, speed) * s * 1.6f
                * Mth.m_14031_(now * 2.1f + e.m_19879_());

        for (int i = 0; i < w.wings.size(); i++) {
            // Hinge names must match the "h" + i parts made in build, in the same index order as
            // wingSides.
            ModelPart hinge = wings.m_171324_("h" + i);
            int side = w.wingSides.get(i);
            float x = OPEN[0] * s + SWEEP[0] * spool * s;
            // side flips y and z so mirrored wings open the opposite way. x is not mirrored.
            float y = (OPEN[1] * s + SWEEP[1] * spool * s) * side;
            float z = (OPEN[2] * s + flap) * side;
            // 0.017453292 is π/180, converting degrees to radians.
            hinge.f_104203_ = -x * 0.017453292f;
            hinge.f_104204_ = -y * 0.017453292f;
            hinge.f_104205_ = z * 0.017453292f;
            // push the hinge outward mid-transition so the wing swings
            // clear of the body while opening or folding
            ArmorWrap.Block b = w.wings.get(i);
            // The extra offset is sqrt(sin(s·π)) × 0.75 away from the center: 0 when fully closed
            // or open, 0.75 at s = 0.5. A hinge whose origin x is 0 gets no push.
            hinge.f_104200_ = b.origin()[0]
                    + Math.signum(b.origin()[0]) * 0.75f
                    * Mth.m_14116_(Math.max(0f, Mth.m_14031_(s * 3.1415927f)));
        }

        ps.m_85836_();
        // wings mount on the torso
        ModelPart body = m_117386_().f_102810_;
        body.m_104299_(ps);
        PartPose ip = body.m_233566_();
        // PartPose offsets are in model pixels, so dividing by 16 gives blocks.
        ps.m_252880_(-ip.f_171405_ / 16f, -ip.f_171406_ / 16f, -ip.f_171407_ / 16f);

        ResourceLocation tex = new ResourceLocation("alvidor",
                "kenshi_armor/blocks/" + w.blocksTexture + ".png");
        wings.m_104301_(ps, buf.m_6299_(RenderType.m_110458_(tex)),
                light, OverlayTexture.f_118083_);
        ps.m_85849_();

        // bound the pose cache
        if (STATE.size() > 512) STATE.clear();
    }

    private static ModelPart build(ArmorWrap w) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        for (int i = 0; i < w.wings.size(); i++) {
            ArmorWrap.Block b = w.wings.get(i);
            // origin decomposes into hinge pose + local offset so the asset's
            // own hinge setting doubles as the fold axis
            float ox = b.origin()[0], oy = b.origin()[1], oz = b.origin()[2];
            // The hinge sits at origin and the cube is offset by from − origin. It therefore
            // renders at from but rotates about origin, e.g. origin (4,2,1) and from (5,0,1) give
            // local (1,−2,0).
            PartDefinition hinge = root.m_171599_("h" + i,
                    CubeListBuilder.m_171558_(), PartPose.m_171419_(ox, oy, oz));
            hinge.m_171599_("w", CubeListBuilder.m_171558_()
                            .m_171514_(b.u(), b.v()).m_171555_(b.mirror())
                            .m_171488_(b.from()[0] - ox, b.from()[1] - oy, b.from()[2] - oz,
                                    b.size()[0], b.size()[1], b.size()[2],
                                    zeroSkin(b)),
                    PartPose.m_171430_(b.rot()[0] * 0.017453292f,
                            b.rot()[1] * 0.017453292f,
                            b.rot()[2] * 0.017453292f));
        }
        // Texture size is at least 1 on each axis even when the asset gives 0.
        return LayerDefinition.m_171565_(mesh,
                Math.max(1, w.blockW), Math.max(1, w.blockH)).m_171564_();
    }

    /** The block's inflate, plus a small depth on zero-thickness axes so
     *  flat planes still render. */
    private static CubeDeformation zeroSkin(ArmorWrap.Block b) {
        // e.g. size (0, 8, 6) with inflate 0.1 gives (0.15, 0.1, 0.1).
        float[] sz = b.size();
        float in = b.inflate();
        return new CubeDeformation(
                in + (sz[0] == 0 ? 0.05f : 0f),
                in + (sz[1] == 0 ? 0.05f : 0f),
                in + (sz[2] == 0 ? 0.05f : 0f));
    }

    /** Drop all cached models. */
    public static void clear() { MODELS.clear(); }
}
