package com.alvidor.client.layer;

import com.alvidor.client.model.SlotMachineModel;
import com.alvidor.slot.SlotMachineEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** The emissive lamp glow: drawn bright, with its colour scaled by the model's lamp level and alarm. */
public class SlotGlowLayer extends RenderLayer<SlotMachineEntity, SlotMachineModel> {

    public SlotGlowLayer(RenderLayerParent<SlotMachineEntity, SlotMachineModel> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buf, int light, SlotMachineEntity e, float limb,
            float limbAmt, float partial, float age, float headYaw, float headPitch) {
        // Nothing is drawn for an entity that fails this check.
        if (e.m_20145_()) return;
        // Example: with lamp level 1 and alarm 1 the colour is (1, 0.25, 0.15), which reads red.
        // With alarm 0 it is (k, k, k).
        SlotMachineModel m = m_117386_();
        // The lamp level dims all channels; the alarm pulls green and blue down so the glow turns red.
        float k = m.lampLevel, al = m.alarm;
        m_117386_().m_7695_(ps, buf.m_6299_(RenderType.m_110488_(SlotMachineModel.GLOW)),
                15728640, OverlayTexture.f_118083_, k, k * (1f - 0.75f * al),
                k * (1f - 0.85f * al), 1f);
    }
}
