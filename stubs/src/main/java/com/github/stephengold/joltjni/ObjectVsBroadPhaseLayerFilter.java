// Stand-in for Jolt JNI's ObjectVsBroadPhaseLayerFilter (jolt-jni is served by no registry here; no native library): object-vs-broad-phase filter type.
package com.github.stephengold.joltjni;

public class ObjectVsBroadPhaseLayerFilter extends JoltPhysicsObject {
}
