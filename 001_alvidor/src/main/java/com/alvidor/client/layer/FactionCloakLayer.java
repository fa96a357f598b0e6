package com.alvidor.client.layer;

import com.alvidor.client.CloakFit;
import com.alvidor.client.model.FactionCloakModel;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.race.KenshiRace;
import com.alvidor.steelring.SteelRingLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Faction cloak hung from the body of a mob with a faction and a leader tier.
 *
 *  The cloak is attached to the parent model's body part, offset, pitched and scaled by the
 *  per-race {@link CloakFit}, and textured per faction via {@link SteelRingLook#cloakPath}.
 *
 *  Pose: the cloth trails the mob's movement, computed like the vanilla player cape from the
 *  mob's cloak position ({@code xCloak..}) relative to its own position, transformed into the
 *  body frame, plus a small sway driven by the limb swing. */
public class FactionCloakLayer<T extends KenshiMobBase, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /**
     * Plain HashMap, filled lazily with one entry per cloak path.
     */
    private static final Map<String, ResourceLocation> TEX = new HashMap<>();
    private static final ResourceLocation NONE = null;

    private static ResourceLocation texFor(FactionId faction) {
        // Returns NONE (null). The caller compares against NONE before using the texture.
        if (faction == null || faction == FactionId.NONE) return NONE;
        return TEX.computeIfAbsent(SteelRingLook.cloakPath(faction), p -> new ResourceLocation("alvidor", p));
    }

    /** The mob's resolved race as a {@link CloakFit} table key, "DEFAULT" when unknown. */
    private static String raceKey(KenshiMobBase mob) {
        KenshiRace race = KenshiRace.of(mob.raceProfile());
        return race == null ? CloakFit.DEFAULT_KEY : race.name();
    }

    public FactionCloakLayer(RenderLayerParent<T, M> parent, EntityModelSet modelSet) {
        super(parent);
        this.model = new FactionCloakModel(modelSet.m_171103_(FactionCloakModel.LAYER_LOCATION));
    }

    private final FactionCloakModel model;

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int packedLight, T mob,
                        float limbSwing, float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        if (mob.m_20145_()) return;       // no cloak while invisible
        // A negative tier means no cloak, even with a faction.
        if (mob.clientLeaderTier() < 0) return;   // no leader tier: no cloak
        ResourceLocation tex = texFor(mob.getFactionId());
        if (tex == NONE) return;                                   // no faction -> no cloak

        // Unknown races fall back to the "DEFAULT" fit.
        CloakFit.Fit fit = CloakFit.of(raceKey(mob));

        // Paired with the call at the end. Every early return comes before this line, so the pair
        // always matches.
        pose.m_85836_();

        // Follow the body part's pose, then move to the per-race cloak anchor.
        ((HumanoidModel) m_117386_()).f_102810_.m_104299_(pose);
        pose.m_85837_(fit.x, fit.y, fit.z);

        // Trailing movement from the cloak-position delta, in the body frame: vertical lift,
        // backward swing on the forward component, side swing on the lateral component, plus a
        // small sway from the limb swing.
        double d0 = Mth.m_14139_(partialTick, mob.xCloakO, mob.xCloak) - Mth.m_14139_(partialTick, mob.f_19854_, mob.m_20185_());
        double d1 = Mth.m_14139_(partialTick, mob.yCloakO, mob.yCloak) - Mth.m_14139_(partialTick, mob.f_19855_, mob.m_20186_());
        double d2 = Mth.m_14139_(partialTick, mob.zCloakO, mob.zCloak) - Mth.m_14139_(partialTick, mob.f_19856_, mob.m_20189_());
        float bodyRot = Mth.m_14179_(partialTick, mob.f_20884_, mob.f_20883_);
        double sin = Mth.m_14031_(bodyRot * ((float) Math.PI / 180F));
        double cos = -Mth.m_14089_(bodyRot * ((float) Math.PI / 180F));
        // Vertical delta ×10, clamped to [-6, 32] degrees.
        float lift = Mth.m_14036_((float) d1 * 10.0F, -6.0F, 32.0F);
        // Clamped at 0 so the cloak never swings in front of the body. Moving 0.1 blocks forward
        // gives back=10, adding 5° of pitch.
        float back = Mth.m_14036_((float) (d0 * sin + d2 * cos) * 100.0F, 0.0F, 150.0F);
        // Sideways swing clamped to ±20, so at most ±10° is applied.
        float side = Mth.m_14036_((float) (d0 * cos - d2 * sin) * 100.0F, -20.0F, 20.0F);
        // Sway adds up to ±8° (32 × 0.25) scaled by limbSwingAmount.
        lift += Mth.m_14031_(limbSwing * 6.0F) * 32.0F * limbSwingAmount * 0.25F;
        pose.m_252781_(Axis.f_252529_.m_252977_((float) fit.pitch + back / 2.0F + lift));
        pose.m_252781_(Axis.f_252403_.m_252977_(side / 2.0F));
        // Side is applied half on Z and half on Y. The 180° turns the model to face backward.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - side / 2.0F));

        // Skipped at 1.0 to avoid a needless scale.
        if (fit.scale != 1.0) pose.m_85841_((float) fit.scale, (float) fit.scale, (float) fit.scale);

        VertexConsumer vc = buffer.m_6299_(model.m_103119_(tex));
        model.m_7695_(pose, vc, packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        pose.m_85849_();
    }
}
