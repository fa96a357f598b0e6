/*
 * Draws the vanilla elytra on a mob whose chest slot holds an ElytraItem, unless the mob is
 * invisible. It is anchored to the humanoid body part and then offset and scaled by the per-race
 * CloakFit. Kenshi mobs get their race from their race profile, while players get theirs from
 * PlayerModelRaceRegistry by UUID. The elytra model copies the parent model's shared properties
 * and runs its own animation setup from the mob, and glint follows the chest stack.
 */
package com.alvidor.client.layer;

import com.alvidor.client.CloakFit;
import com.alvidor.client.limbo.PlayerModelRaceRegistry;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.race.KenshiRace;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.ElytraModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;

/** Elytra layer modelled on {@link net.minecraft.client.renderer.entity.layers.ElytraLayer}:
 *  draws the vanilla elytra model attached to the body part and placed with the per-race
 *  {@link CloakFit} offset and scale, with enchantment glint when the elytra has it. */
public class KenshiElytraLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation WINGS = new ResourceLocation("textures/entity/elytra.png");
    private final ElytraModel<T> model;

    public KenshiElytraLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
        super(parent);
        this.model = new ElytraModel<>(models.m_171103_(ModelLayers.f_171141_));
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, T mob,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        ItemStack chest = mob.m_6844_(EquipmentSlot.CHEST);
        if (!(chest.m_41720_() instanceof ElytraItem) || mob.m_20145_()) return;

        var race = raceOf(mob);
        // When no race is resolved, the fit is looked up under the "DEFAULT" key.
        CloakFit.Fit fit = CloakFit.of(race == null ? "DEFAULT" : race.name());

        pose.m_85836_();
        // Only a humanoid parent model has a body part to follow; for any other parent, the offset
        // starts from the layer's incoming pose.
        if (this.m_117386_() instanceof HumanoidModel<?> hm) hm.f_102810_.m_104299_(pose);
        pose.m_85837_(fit.x, fit.y, fit.z);
        // Scaling is skipped when the fit scale is exactly 1.0.
        if (fit.scale != 1.0) pose.m_85841_((float) fit.scale, (float) fit.scale, (float) fit.scale);
        // The shared properties are copied before the animation setup, so the wings pose from the
        // parent's current state rather than stale values.
        this.m_117386_().m_102624_(model);
        model.m_6973_(mob, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The chest stack's foil flag picks the glint buffer; without foil, the plain elytra
        // render type is used.
        VertexConsumer vc = ItemRenderer.m_115184_(buffer, model.m_103119_(WINGS), false, chest.m_41790_());
        model.m_7695_(pose, vc, light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        // Pops the pose pushed above, so the body transform, offset and scale stay inside this
        // layer.
        pose.m_85849_();
    }

    /** Our Kenshi race for the mob, for the {@link CloakFit} key. Null when none is known. */
    private static KenshiRace raceOf(LivingEntity e) {
        if (e instanceof KenshiMobBase k) return KenshiRace.of(k.raceProfile());
        // Players are matched by UUID, and the result is null when the registry holds no entry.
        if (e instanceof Player p) return PlayerModelRaceRegistry.get(p.m_20148_());
        return null;
    }
}
