package com.alvidor.client.event;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.KenshiItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders a small icon above Kenshi mobs whose name starts with a marker
 * symbol. The icon item is rendered in world space above the mob, turned to
 * face the camera, with a gentle bob.
 *
 * Recognized name markers (matched against the mob's name):
 *
 * <ul>
 *   <li>{@code ⚖} prefix → the KAT item.</li>
 *   <li>{@code ♛}, {@code ★}, {@code ⚔} prefixes → vanilla items.</li>
 * </ul>
 *
 * The icon stacks render in {@link ItemDisplayContext#GUI} mode.
 */
@Mod.EventBusSubscriber(modid = "alvidor",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class TraderIconRenderer {

    /**
     * Icons are created on the first matching name tag and then reused every frame after that.
     */
    private static ItemStack katIcon   = ItemStack.f_41583_;
    private static ItemStack starIcon  = ItemStack.f_41583_;
    private static ItemStack crownIcon = ItemStack.f_41583_;
    private static ItemStack swordIcon = ItemStack.f_41583_;

    private TraderIconRenderer() {}

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof KenshiMobBase mob)) return;
        String name = mob.m_7755_().getString();
        ItemStack icon;
        // Only the first character is tested, and in this order. A name with none of these markers
        // draws no icon.
        if (name.startsWith("⚖")) {
            if (katIcon.m_41619_()) katIcon = new ItemStack(KenshiItems.KAT.get());
            icon = katIcon;
        } else if (name.startsWith("♛")) {
            if (crownIcon.m_41619_()) crownIcon = new ItemStack(Items.f_42476_);
            icon = crownIcon;
        } else if (name.startsWith("★")) {
            if (starIcon.m_41619_()) starIcon = new ItemStack(Items.f_42686_);
            icon = starIcon;
        } else if (name.startsWith("⚔")) {
            if (swordIcon.m_41619_()) swordIcon = new ItemStack(Items.f_42383_);
            icon = swordIcon;
        } else {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // Position above the mob's height with a flat 0.95 lift, plus a
        // gentle bob.
        poseStack.m_85837_(0.0, mob.m_20206_() + 0.95, 0.0);
        // Face the camera.
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        // The phase advances 0.08 rad per tick, so one bob takes 2π/0.08 ≈ 78.5 ticks (about 3.9 s
        // at 20 ticks/s) with an amplitude of ±0.04 blocks. Adding the partial tick keeps the
        // motion smooth between ticks.
        float bob = (float) Math.sin((mob.f_19797_ + event.getPartialTick()) * 0.08) * 0.04f;
        poseStack.m_252880_(0f, bob, 0f);
        // Draws the icon at half size.
        poseStack.m_85841_(0.5f, 0.5f, 0.5f);
        mc.m_91291_().m_269128_(
                icon,
                ItemDisplayContext.GUI,
                event.getPackedLight(),
                OverlayTexture.f_118083_,
                poseStack,
                event.getMultiBufferSource(),
                mob.m_9236_(),
                0);
        poseStack.m_85849_();
    }
}
