package com.alvidor.client.sky;

import com.alvidor.AlviDor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Активен ли сейчас пакет шейдеров Iris / OptiFine.
 *
 * При включённом паке собственный рендер неба отключается. Обоих модов в
 * рантайме может и не быть — классы ищутся рефлексией, отсутствие молча
 * означает «пака нет».
 */
@OnlyIn(Dist.CLIENT)
public final class ShaderPackCompat {

    private ShaderPackCompat() {}

    /** Как часто переспрашивать проверку, в кадрах. */
    private static final int RECHECK_FRAMES = 60;

    /**
     * Starting at RECHECK_FRAMES makes the first call probe at once, instead of returning false
     * for the first 59 frames.
     */
    private static int framesSinceCheck = RECHECK_FRAMES;
    private static boolean cached;

    private static boolean probed;
    private static Method irisInUse;   // IrisApi.isShaderPackInUse() — Iris/Oculus
    private static Object irisApi;     // IrisApi.getInstance()
    private static Field optifineLoaded; // Shaders.shaderPackLoaded — OptiFine

    /** Активен ли пакет шейдеров прямо сейчас. Кэшируется на RECHECK_FRAMES кадров. */
    public static boolean shaderPackActive() {
        // This counts calls, not time, so a pack switched on or off shows up within 60 calls.
        if (++framesSinceCheck >= RECHECK_FRAMES) {
            framesSinceCheck = 0;
            cached = probe();
        }
        return cached;
    }

    private static boolean probe() {
        // Classes are looked up only once. A mod that fails to resolve here is never looked for
        // again.
        if (!probed) {
            probed = true;
            resolveIris();
            resolveOptiFine();
        }
        if (irisInUse != null) {
            try {
                Object result = irisInUse.invoke(irisApi);
                // When Iris reports no pack, OptiFine is still asked below.
                if (result instanceof Boolean b && b) {
                    return true;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                irisInUse = null; // рефлексия отвалилась на рантайме — дальше не пытаемся
            }
        }
        if (optifineLoaded != null) {
            try {
                // The field is static, so no instance is passed.
                return optifineLoaded.getBoolean(null);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // As in the Iris case, one failure disables this check for good.
                optifineLoaded = null;
                return false;
            }
        }
        return false;
    }

    private static void resolveIris() {
        String[] candidates = {
                "net.irisshaders.iris.api.v0.IrisApi",
                "net.coderbot.iris.api.v0.IrisApi"
        };
        // The first candidate that resolves wins. The second package name is tried only when the
        // first fails.
        for (String name : candidates) {
            try {
                Class<?> cls = Class.forName(name);
                // getInstance is called once here, and its result is reused for every later probe.
                Object api = cls.getMethod("getInstance").invoke(null);
                Method inUse = cls.getMethod("isShaderPackInUse");
                irisApi = api;
                irisInUse = inUse;
                AlviDor.LOGGER.info(
                        "[AlviDor] Небо: обнаружен Iris/Oculus ({}), при включённом паке кастомное небо отключается.",
                        name);
                return;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // класса нет — пробуем следующий кандидат
            }
        }
    }

    private static void resolveOptiFine() {
        try {
            Class<?> cls = Class.forName("net.optifine.shaders.Shaders");
            Field field = cls.getField("shaderPackLoaded"); // public static boolean
            optifineLoaded = field;
            AlviDor.LOGGER.info(
                    "[AlviDor] Небо: обнаружен OptiFine, при включённом паке кастомное небо отключается.");
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // OptiFine нет — пак не проверяется
        }
    }
}
