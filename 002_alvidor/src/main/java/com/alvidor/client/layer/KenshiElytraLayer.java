/*
 * Draws the vanilla elytra wings on any entity whose chest slot holds an elytra item, positioned
 * by a per-race fit. The race comes from the mob's race profile or, for players, from the player
 * race registry; that race's name selects a CloakFit offset and uniform scale. Each draw pushes a
 * pose, follows the body part when the parent is humanoid, applies the fit, then animates and
 * renders the wings before popping.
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

/** The vanilla elytra model and texture, attached to the body and placed and uniformly scaled
 *  per race by {@link CloakFit}. */
public class KenshiElytraLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation WINGS = new ResourceLocation("textures/entity/elytra.png");
    private final ElytraModel<T> model;

    public KenshiElytraLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
        super(parent);
        this.model = new ElytraModel<>(models.m_171103_(ModelLayers.f_171141_));
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, T mob,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack chest = mob.m_6844_(EquipmentSlot.CHEST);
        if (!(chest.m_41720_() instanceof ElytraItem) || mob.m_20145_()) return;

        KenshiRace race = raceOf(mob);
        // An entity with no resolved race uses the default fit key; otherwise the key is the race
        // enum's name.
        CloakFit.Fit fit = CloakFit.of(race == null ? CloakFit.DEFAULT_KEY : race.name());

        // The push here and the pop at the end keep the body, offset and scale transforms out of
        // later layers.
        pose.m_85836_();
        // Follow the body part so the wings turn with the torso, then apply the race fit.
        if (m_117386_() instanceof HumanoidModel<?> hm) {
            // Only a humanoid parent gets body tracking; otherwise the fit offset applies to the
            // incoming pose as is.
            hm.f_102810_.m_104299_(pose);
        }
        pose.m_85837_(fit.x, fit.y, fit.z);
        // A scale of exactly 1.0 is skipped; a fit scale of 1.2 enlarges the wings by 20% on all
        // three axes alike.
        if (fit.scale != 1.0) {
            pose.m_85841_((float) fit.scale, (float) fit.scale, (float) fit.scale);
        }

        // Parent model state is copied onto the wing model before its own animation setup runs.
        this.m_117386_().m_102624_(model);
        this.model.m_6973_(mob, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The final argument, taken from the chest stack, decides whether the glint is drawn.
        VertexConsumer vc = ItemRenderer.m_115184_(buffer, this.model.m_103119_(WINGS), false,
            chest.m_41790_());
        // A white, opaque tint leaves the texture colours unchanged.
        this.model.m_7695_(pose, vc, light, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
        pose.m_85849_();
    }

    /**
     * Null for any entity that is neither a Kenshi mob nor a player.
     */
    private static KenshiRace raceOf(LivingEntity e) {
        if (e instanceof KenshiMobBase mob) return KenshiRace.of(mob.raceProfile());
        if (e instanceof Player p) return PlayerModelRaceRegistry.get(p.m_20148_());
        return null;
    }
}
