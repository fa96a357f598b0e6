/*
 * Render layer that draws every equipped KenshiArmorItem on the parent humanoid model, taking the
 * slots in ORDER. For each slot it requires such an item with a registry key that fits the
 * wearer's race, then picks a race-specific unwrap id when one exists. It asks ArmorFitter for a
 * model fitted to the parent model, calls pose() and renders with the fitter's texture. A slot
 * that fails any step is skipped without affecting the others.
 */
package com.alvidor.client.armor;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.race.KenshiRace;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Слой брони {@link KenshiArmorItem}: по слотам ноги, ступни, грудь, голова
 * подгоняет броню под модель носителя с учётом его расы.
 */
public class KenshiArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    /**
     * Slots are drawn in this order, legs first and head last, so later slots reach the buffer
     * after earlier ones.
     */
    private static final EquipmentSlot[] ORDER = {
            EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.CHEST, EquipmentSlot.HEAD };

    public KenshiArmorLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffers, int light, T e,
                       float limbSwing, float limbSwingAmount, float pt,
                       float age, float yaw, float pitch) {
        if (e.m_20145_()) return;

        for (EquipmentSlot slot : ORDER) {
            ItemStack st = e.m_6844_(slot);
            if (!(st.m_41720_() instanceof KenshiArmorItem)) continue;
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(st.m_41720_());
            if (key == null) continue;
            // Броня, не подходящая расе носителя, не рисуется
            var ch = KenshiCharacter.of(e);
            // Entities without a KenshiCharacter are treated as HUMAN.
            var race = ch != null ? ch.raceKind() : KenshiRace.HUMAN;
            if (!KenshiArmorItem.fits(st, race)) continue;

            // Если есть развёртка под телосложение расы, берём её
            String armorId = key.m_135815_();
            // For id leather and a body value b this tries leather__b; when that JSON does not
            // exist the plain id stays.
            String var = armorId + "__" + KenshiArmorItem.body(race);
            if (ArmorWrap.exists(var)) armorId = var;
            ArmorFitter.Fitted f = ArmorFitter.get(m_117386_(), armorId, slot,
                    KenshiArmorItem.livery(st));
            // A missing fitted model skips only this slot.
            if (f == null) continue;
            f.pose();

            f.render(ps, buffers.m_6299_(RenderType.m_110431_(f.texture())),
                    light, OverlayTexture.f_118083_);

        }
    }
}
