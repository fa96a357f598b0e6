package com.alvidor.client.layer;

import com.alvidor.client.KenshiRenderTypes;
import com.alvidor.factions.FactionId;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;

/**
 * Shared armour rendering. Leather pieces render a tinted base layer
 * (dye colour, or the faction colour when undyed) followed by an untinted
 * overlay layer; other materials render a single untinted pass.
 */
public final class LeatherArmor {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private LeatherArmor() {}

    /** True when {@code stack} is leather armour. */
    public static boolean isLeather(ItemStack stack) {
        // The cast needs an ArmorItem. Callers must check for one before calling this.
        return ((ArmorItem) stack.m_41720_()).m_40401_() == ArmorMaterials.LEATHER;
    }

    /** Faction leather colour for {@code stack}; a dye on the piece wins. */
    public static float[] tint(ItemStack stack, FactionId faction) {
        // Only for dyeable items; any other item fails the cast. An undyed piece falls back to
        // faction.leatherColor().
        DyeableLeatherItem dyeable = (DyeableLeatherItem) stack.m_41720_();
        int color = dyeable.m_41113_(stack)
                ? dyeable.m_41121_(stack) : faction.leatherColor();
        // Unpacks 0xRRGGBB into 0..1 channels and ignores the top byte. For example, 0xFF8000
        // gives 1.0, about 0.502, and 0.0.
        return new float[]{((color >> 16) & 0xFF) / 255f,
                ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f};
    }

    /** Armour texture for material {@code mat}, layer {@code n}, base or overlay. */
    private static ResourceLocation tex(String mat, int n, boolean overlay) {
        return ArmorTexture.ofMaterial(mat, n, overlay);
    }

    /** Renders one worn armour piece onto {@code part}. */
    public static void renderPart(ModelPart part, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, ItemStack stack,
            boolean layer2, FactionId faction) {
        // The material's name string picks the texture path. The cast needs an ArmorItem.
        String mat = ((ArmorItem) stack.m_41720_()).m_40401_().m_6082_();
        // layer2 selects texture layer 2 instead of layer 1.
        int n = layer2 ? 2 : 1;
        if (isLeather(stack)) {
            // Both passes use the same pose and part. Only the base pass gets the tint.
            float[] c = tint(stack, faction);
            // Base layer, tinted.
            part.m_104306_(poseStack, bufferSource.m_6299_(
                    KenshiRenderTypes.armorCutoutCull(tex(mat, n, false))),
                    packedLight, OverlayTexture.f_118083_, c[0], c[1], c[2], 1f);
            // Overlay layer, untinted.
            part.m_104306_(poseStack, bufferSource.m_6299_(
                    KenshiRenderTypes.armorCutoutCull(tex(mat, n, true))),
                    packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        } else {
            // Other materials: one untinted pass.
            part.m_104306_(poseStack, bufferSource.m_6299_(
                    KenshiRenderTypes.armorCutoutCull(tex(mat, n, false))),
                    packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        }
    }

    /**
     * Renders a worn armour piece onto a whole {@link Model}, with the same
     * material/leather logic as {@link #renderPart}.
     */
    public static void renderModel(Model model, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, ItemStack stack,
            boolean layer2, FactionId faction) {
        // Mirrors renderPart; any change to the passes there should be made here as well.
        String mat = ((ArmorItem) stack.m_41720_()).m_40401_().m_6082_();
        int n = layer2 ? 2 : 1;
        if (isLeather(stack)) {
            float[] c = tint(stack, faction);
            model.m_7695_(poseStack, bufferSource.m_6299_(
                    KenshiRenderTypes.armorCutoutCull(tex(mat, n, false))),
                    packedLight, OverlayTexture.f_118083_, c[0], c[1], c[2], 1f);
            model.m_7695_(poseStack, bufferSource.m_6299_(
                    KenshiRenderTypes.armorCutoutCull(tex(mat, n, true))),
                    packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        } else {
            model.m_7695_(poseStack, bufferSource.m_6299_(
                    KenshiRenderTypes.armorCutoutCull(tex(mat, n, false))),
                    packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        }
    }
}
