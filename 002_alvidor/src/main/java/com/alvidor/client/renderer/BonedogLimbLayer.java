package com.alvidor.client.renderer;

import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.animal.KenshiBeast;
import com.alvidor.client.model.AnimalModel;
import com.alvidor.combat.limb.LimbType;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.Mob;

/**
 * The bonedog's carried severed limb, shown in its jaws. Reads
 * {@link com.alvidor.animal.KenshiBeast#carriedLimb()} (variant*10 + limb
 * ordinal; negative = empty) and draws the limb model from the variant rig at
 * the jaw.
 */
public class BonedogLimbLayer<T extends Mob & KenshiAnimalEntity> extends RenderLayer<T, AnimalModel<T>> {

    /** Jaw path from the bonedog rig root: root -> body -> chest -> neck -> head -> jaw. */
    private static final String[] TO_JAW = {"root", "body", "chest", "neck", "head", "jaw"};

    private final SeveredLimbParts parts;

    public BonedogLimbLayer(RenderLayerParent<T, AnimalModel<T>> parent, EntityModelSet models) {
        super(parent);
        this.parts = new SeveredLimbParts(models);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T mob,
                        float walkPos, float walkSpeed, float partialTick, float ageInTicks, float yRot, float xRot) {
        if (!(mob instanceof KenshiBeast beast) || beast.carriedLimb() < 0) {
            return;
        }
        // Packed as variant * 10 + limb ordinal, e.g. 23 is variant 2, ordinal 3. Ordinals must
        // stay below 10 and within LimbType.values(), or the decode picks the wrong variant or
        // throws.
        int compound = beast.carriedLimb();
        int variant = compound / 10;
        LimbType type = LimbType.values()[compound % 10];
        ModelPart limb = parts.part(variant, type);
        // No model is registered for this variant and limb pair, so nothing is drawn.
        if (limb == null) {
            return;
        }
        // Everything below is undone by the matching pop at the end, so the jaw walk never leaks
        // into later layers.
        pose.m_85836_();
        // Walk the bones the model animates so we land on the posed jaw.
        ModelPart jaw = ((AnimalModel<?>) m_117386_()).m_142109_();
        // Start from the animated root and apply each bone's own transform in chain order so the
        // limb follows the jaw's current pose. A name the rig lacks is skipped, and the next name
        // is looked up on the last bone found.
        jaw.m_104299_(pose);
        for (String name : TO_JAW) {
            if (jaw.m_233562_(name)) {
                jaw = jaw.m_171324_(name);
                jaw.m_104299_(pose);
            }
        }
        // Sit the limb between the jaws.
        pose.m_85837_(0.0, 0.08, -0.38);     // jaw tip
        // Scaling comes after the jaw-tip offset, so the grip shift below is in scaled units: 0.37
        // * 0.7 = 0.259 of a jaw unit.
        pose.m_85841_(0.7f, 0.7f, 0.7f);     // fit between the jaws
        pose.m_85837_(0.37, 0, 0);           // grip
        // π/2 radians, a quarter turn.
        float hold = (float) (Math.PI / 2);  // hangs straight down from the jaw
        SeveredLimbParts.renderBare(limb, pose,
                buffers.m_6299_(RenderType.m_110458_(parts.texture(variant))), light, 0f, hold);
        pose.m_85849_();
    }
}
