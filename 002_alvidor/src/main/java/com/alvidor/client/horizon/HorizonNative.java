/*
 * Loads the far-terrain native library once, on demand, and exposes its JNI entry points to the
 * rest of the horizon package. on() triggers a single load attempt. The platform string picks the
 * library file, NativeLibs.extract unpacks it from the jar, System.load links it, and abi() must
 * report version 2 before loaded is set. Any failure leaves loaded false for the rest of the
 * session. The native methods are only linked after System.load succeeds.
 */
package com.alvidor.client.horizon;

import com.alvidor.AlviDor;
import com.alvidor.util.NativeLibs;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** JNI-обёртка нативного ядра дали. Если нативка не загрузилась, on() возвращает false. */
@OnlyIn(Dist.CLIENT)
final class HorizonNative {
    /**
     * Version that abi() must return. On a mismatch the library stays linked but loaded stays
     * false.
     */
    private static final int ABI = 2;
    /**
     * attempted turns true at the start of the first load() and is never reset, so a failed load
     * is not retried.
     */
    private static volatile boolean attempted, loaded;
    /** Ответы select() от этого значения и ниже — ошибки, а не нехватка буфера узлов. */
    static final int ERR_PANIC = -1000;

    private HorizonNative() {}

    static boolean on() {
        // This check runs without a lock, and load() rechecks attempted under its lock so only one
        // thread extracts and links the library.
        if (!attempted) load();
        return loaded;
    }

    private static synchronized void load() {
        if (attempted) return;
        attempted = true;
        String platform = NativeLibs.platform();
        if (platform == null) {
            AlviDor.LOGGER.warn("[horizon] нет натива дали для {}/{}",
                    System.getProperty("os.name"), System.getProperty("os.arch"));
            return;
        }
        // Windows x64 gets the DLL name, and every other platform that NativeLibs reports gets the
        // lib*.so name.
        String lib = platform.equals("windows-x64") ? "kenshi_far.dll" : "libkenshi_far.so";
        Path dest = NativeLibs.extract("natives/" + platform + "/" + lib, null, HorizonNative.class.getClassLoader());
        if (dest == null) {
            AlviDor.LOGGER.warn("[horizon] натива {} нет в jar", lib);
            return;
        }
        try {
            // Catching Throwable also covers UnsatisfiedLinkError from System.load, or from abi()
            // when the symbol is absent.
            System.load(dest.toAbsolutePath().toString());
            int v = abi();
            if (v != ABI) {
                AlviDor.LOGGER.warn("[horizon] натив версии {} вместо {}", v, ABI);
                return;
            }
            loaded = true;
        } catch (Throwable t) {
            AlviDor.LOGGER.warn("[horizon] натив дали не загрузился: {}", t.toString());
        }
    }

    private static native int abi();

    static native int init(ByteBuffer index, int level, int originX, int originZ, int memoryMb);

    static native int update(int centerX, int centerZ, int radius, int triangleBudget);

    static native int release();

    static native int mesh(byte[] width, short[] fill, int[] traits, int originX, int originZ, int mode, ByteBuffer index);

    static native int columns(int startX, int startZ, int stride, int mode, int step, int levels,
            byte[] heights, short[] colors, byte[] flags);

    /** Узлы пишутся в nodesOut по четыре числа: [x, z, размер, уровень]; при нехватке места возвращает минус нужное число узлов. */
    static native int select(float camX, float camY, float camZ, float[] planes, float feetY,
                             float margin, float range, float[] nodesOut);
}
