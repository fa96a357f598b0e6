/*
 * Poses a horse-like model from a named AnimalRig. The constructor maps rig bones to model parts
 * and looks up the gear parts by name. Each animation call first runs m_233569_ on every part
 * under the root, then switches the gear's visibility from the entity's state, then lays on the
 * HorsePose pose for the current partial tick. The root alone is given to the ragdoll.
 */
package com.alvidor.client.horse;

import com.alvidor.animal.AnimalRig;
import com.alvidor.animal.HorsePose;
import com.alvidor.client.model.AnimalModel;
import com.alvidor.client.ragdoll.RagdollParts;

import java.util.List;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/**
 * Модель коня по ригу {@link AnimalRig}: позы строятся в {@link HorsePose} и
 * раскладываются по костям через {@link AnimalModel#applyPose}. Корень модели
 * отдаётся рэгдоллу через {@link #ragdollRoots()}.
 */
public class KenshiHorseModel<T extends AbstractHorse> extends HierarchicalModel<T> implements RagdollParts {

    private final ModelPart root;

    /** Кости рига. */
    private final ModelPart[] parts;

    private final ModelPart saddle;
    private final ModelPart bridle;
    private final ModelPart reins;
    private final ModelPart bagL;
    private final ModelPart bagR;

    public KenshiHorseModel(ModelPart root, String rigName) {
        this.root = root;
        AnimalRig rig = AnimalRig.get(rigName);
        this.parts = AnimalModel.rigParts(root, rig);
        // Saddle, bridle and reins are required, so the constructor throws if the layer lacks any
        // of them; the bags are optional and stay null.
        this.saddle = m_233393_("saddle").orElseThrow();
        this.bridle = m_233393_("bridle").orElseThrow();
        this.reins = m_233393_("reins").orElseThrow();
        this.bagL = m_233393_("bag_l").orElse(null);
        this.bagR = m_233393_("bag_r").orElse(null);
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    @Override
    public Iterable<ModelPart> ragdollRoots() {
        return List.of(root);
    }

    @Override
    public void m_6973_(T horse, float limbSwing, float limbAmount, float age, float netHeadYaw, float headPitch) {
        // Runs before the gear and the pose, so each frame starts from every part's m_233569_
        // state instead of building on the previous frame's transforms.
        root.m_171331_().forEach(ModelPart::m_233569_);

        boolean saddled = horse.m_6254_();
        saddle.f_104207_ = saddled;
        bridle.f_104207_ = saddled;
        // Reins show only when both the saddle flag and m_20160_() are true.
        reins.f_104207_ = saddled && horse.m_20160_();

        // Only bagL is checked; both bags take the same visibility.
        if (bagL != null) {
            boolean bags = horse instanceof AbstractChestedHorse ch && ch.m_30502_();
            bagL.f_104207_ = bags;
            bagR.f_104207_ = bags;
        }

        // age минус tickCount - доля текущего тика
        AnimalModel.applyPose(parts, HorsePose.pose(horse, age - horse.f_19797_));
    }

}
