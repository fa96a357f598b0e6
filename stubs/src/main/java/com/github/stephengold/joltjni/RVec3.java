// Stand-in for Jolt JNI's RVec3 (jolt-jni is served by no registry here): location vector value holder.
package com.github.stephengold.joltjni;

public final class RVec3 {
    private double xx;
    private double yy;
    private double zz;

    public RVec3() {
    }

    public RVec3(double xx, double yy, double zz) {
        this.xx = xx;
        this.yy = yy;
        this.zz = zz;
    }

    public double xx() {
        return xx;
    }

    public double yy() {
        return yy;
    }

    public double zz() {
        return zz;
    }
}
