package com.alvidor.client.ragdoll;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Optional extension on a {@link net.minecraft.client.model.geom.ModelPart}-based model for
 * a ragdoll: declares which skeleton parts to use as physical bodies.
 */
public interface RagdollParts {

    /** Roots of the skeleton whose parts should turn into ragdoll bodies. */
    Iterable<ModelPart> ragdollRoots();

    /**
     * The body that serves as the attachment root; null by default.
     */
    @Nullable
    default ModelPart ragdollCore() {
        // Null means no core part is declared. Only implementations that override this name one.
        return null;
    }
}
