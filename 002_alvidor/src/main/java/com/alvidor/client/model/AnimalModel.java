package com.alvidor.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.alvidor.animal.AnimalAnimator;
import com.alvidor.animal.AnimalKeep;
import com.alvidor.animal.AnimalRig;
import com.alvidor.animal.AnimalSpecies;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.client.anim.BendablePart;
import com.alvidor.client.ragdoll.RagdollParts;

import java.util.List;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * Generic rig-driven model for any {@link AnimalSpecies}: builds the general {@link AnimalRig}
 * hierarchy and applies the animated pose (body-local angles, bend) on top of the bind pose.
 *
 * <p>Whole-character facing is not applied here; this model only poses the parts relative to
 * the creature root.
 */
public class AnimalModel<T extends Mob & KenshiAnimalEntity> extends HierarchicalModel<T> implements RagdollParts {
    private final ModelPart root;
    private final AnimalSpecies species;
    private final AnimalRig rig;
    private final ModelPart[] parts;
    private final float[] pose;
    /**
     * Reused every frame. plantFeet is set once in the constructor and never changed here.
     */
    private final AnimalAnimator.In in = new AnimalAnimator.In();

    /** Shown only while the creature carries a saddle / a backpack. */
    @Nullable private final ModelPart saddle;
    private final ModelPart[] packs;

    public AnimalModel(ModelPart root, AnimalSpecies species) {
        this.root = root;
        this.species = species;
        this.rig = AnimalRig.get(species.rig);
        this.parts = rigParts(root, rig);
        this.pose = AnimalAnimator.newPose(rig);
        this.in.plantFeet = true;

        // Optional parts start hidden. The list lives in the rig JSON.
        JsonArray opt = RigLibrary.def("animal_" + species.rig).json().getAsJsonArray("optional");
        // Each name in the rig's "optional" list that resolves to a part is hidden. Names with no
        // matching part are ignored.
        for (JsonElement e : opt) m_233393_(e.getAsString()).ifPresent(p -> p.f_104207_ = false);

        this.saddle = m_233393_("saddle").orElse(null);
        this.packs = new ModelPart[3];
        // Parts backpacks0 to backpacks2. Any the model lacks stay null and are skipped later.
        for (int i = 0; i < 3; i++) this.packs[i] = m_233393_("backpacks" + i).orElse(null);
    }

    @Override public ModelPart m_142109_() { return root; }

    @Override
    public Iterable<ModelPart> ragdollRoots() { return List.of(root); }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float age, float yaw, float pitch) {
        // applyPose adds to the current transforms. Resetting every part first stops offsets from
        // piling up frame after frame.
        root.m_171331_().forEach(ModelPart::m_233569_);   // bind pose is the local origin

        // The keep is only looked up when the model has a saddle or a first pack part.
        if (saddle != null || packs[0] != null) {
            AnimalKeep.ClientView keep = entity.body().clientKeep();
            if (saddle != null) saddle.f_104207_ = keep != null && keep.saddled();
            int lv = keep == null ? 0 : keep.packLevel();
            // Pack i shows while i < packLevel. Level 2 shows backpacks0 and backpacks1. With no
            // keep the level is 0, so all packs hide.
            for (int i = 0; i < 3; i++) if (packs[i] != null) packs[i].f_104207_ = i < lv;
        }

        // An age of 100.4 against f_19797_ = 100 gives a partial of 0.4.
        float partial = age - entity.f_19797_;
        AnimalAnimator.compute(rig, entity.anim().input(entity, partial, species, entity.worldScale(), in), pose);
        applyPose(parts, pose);
    }

    /** Resolves each rig part to its {@link ModelPart}, creature-root relative ({@code null} if the
     *  baked model lacks it). */
    public static ModelPart[] rigParts(ModelPart root, AnimalRig rig) {
        ModelPart[] out = new ModelPart[rig.parts.size()];
        for (int i = 0; i < out.length; i++) {
            AnimalRig.Part p = rig.parts.get(i);
            // Parents must come before their children in rig.parts. A missing parent leaves every
            // descendant null.
            ModelPart parent = p.parent >= 0 ? out[p.parent] : root;
            out[i] = parent != null && parent.m_233562_(p.name) ? parent.m_171324_(p.name) : null;
        }
        return out;
    }

    /** Writes a solved pose onto the parts (additive on the bind transforms). */
    public static void applyPose(ModelPart[] parts, float[] pose) {
        for (int i = 0; i < parts.length; i++) {
            ModelPart p = parts[i];
            if (p == null) continue;
            // 8 floats per part: three angle offsets, three position offsets, then two bend
            // values. Part 3 reads pose[24..31].
            int k = i * 8;
            p.f_104203_ += pose[k];     p.f_104204_ += pose[k + 1]; p.f_104205_ += pose[k + 2];
            p.f_104200_ += pose[k + 3]; p.f_104201_ += pose[k + 4]; p.f_104202_ += pose[k + 5];
            // Every non-null part must implement BendablePart, or this cast throws.
            BendablePart b = (BendablePart) p;
            if (pose[k + 6] == 0f && pose[k + 7] == 0f) b.alvidor$clearBend();
            else b.alvidor$setBend(pose[k + 6], 0f, pose[k + 7]);
        }
    }
}
