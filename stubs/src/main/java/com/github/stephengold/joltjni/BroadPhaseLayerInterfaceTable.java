// Stand-in for Jolt JNI's BroadPhaseLayerInterfaceTable (jolt-jni is served by no registry here; no native library): layer map, no-ops.
package com.github.stephengold.joltjni;

public class BroadPhaseLayerInterfaceTable extends JoltPhysicsObject {
    public BroadPhaseLayerInterfaceTable(int numObjectLayers, int numBroadPhaseLayers) {
    }

    public void mapObjectToBroadPhaseLayer(int objectLayer, int broadPhaseLayer) {
    }
}
