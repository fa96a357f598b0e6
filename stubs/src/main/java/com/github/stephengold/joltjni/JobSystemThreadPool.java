// Stand-in for Jolt JNI's JobSystemThreadPool (jolt-jni is served by no registry here; no native library): thread-pool job system, no-op.
package com.github.stephengold.joltjni;

public class JobSystemThreadPool extends JobSystem {
    public JobSystemThreadPool(int maxJobs, int maxBarriers, int numThreads) {
    }
}
