// Stand-in for Jolt JNI's ObjectLayerPairFilterTable (jolt-jni is served by no registry here; no native library): layer-pair filter, no-ops.
package com.github.stephengold.joltjni;

public class ObjectLayerPairFilterTable extends JoltPhysicsObject {
    public ObjectLayerPairFilterTable(int numObjectLayers) {
    }

    public void enableCollision(int layer1, int layer2) {
    }

    public void disableCollision(int layer1, int layer2) {
    }
}
