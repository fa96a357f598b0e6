// Stand-in for Jolt JNI's ObjectVsBroadPhaseLayerFilterTable (jolt-jni is served by no registry here; no native library): table filter, no-ops.
package com.github.stephengold.joltjni;

public class ObjectVsBroadPhaseLayerFilterTable extends ObjectVsBroadPhaseLayerFilter {
    public ObjectVsBroadPhaseLayerFilterTable(BroadPhaseLayerInterfaceTable bplInterface,
            int numBroadPhaseLayers, ObjectLayerPairFilterTable ovoFilter, int numObjectLayers) {
    }
}
