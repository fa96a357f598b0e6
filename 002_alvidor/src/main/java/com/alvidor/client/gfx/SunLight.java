package com.alvidor.client.gfx;

import com.alvidor.client.sky.Astronomy;
import com.alvidor.client.sky.atmo.Atmosphere;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * Общее состояние направленного света: направление, цвет, ночной баланс и доступ
 * к небу. Обновляется раз на кадр.
 */
@OnlyIn(Dist.CLIENT)
public final class SunLight {
    private static final float NIGHT_BALANCE = 0.5F;

    private SunLight(){}

    private static final Vector3f DIR = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final float[] COLOUR = {1f, 1f, 1f};
    private static float height;
    private static boolean night;
    private static float nightBalance;
    private static float skyAccess = 1.0F;
    private static long skyAccessNanos;

    public static void update(ClientLevel level, float partialTick) {
        float timeOfDay = level.m_46942_(partialTick);
        double worldTime = level.m_46467_() + partialTick;
        Astronomy.update(timeOfDay, worldTime);

        float sunY = Astronomy.sunDir().y();
        // When the sun is below the horizon, the light source switches to the planet.
        night = sunY < 0.0F;

        if (night) {
            // Ночью свет идёт от планеты.
            DIR.set(Astronomy.planetDir());
        } else {
            DIR.set(Astronomy.sunDir());
        }
        if (DIR.lengthSquared() < 1.0e-6F) {
            // Вырожденное направление - берём зенит.
            DIR.set(0.0F, 1.0F, 0.0F);
        }
        DIR.normalize();
        // height is the y of the normalised direction, so it lies in -1..1.
        height = DIR.y();

        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        Atmosphere.update(level, partialTick);
        // COLOUR takes a copy, so later changes to Atmosphere's array do not reach it until the
        // next update.
        float[] direct = Atmosphere.direct();
        COLOUR[0] = direct[0];
        COLOUR[1] = direct[1];
        COLOUR[2] = direct[2];

        nightBalance = Mth.m_14036_(Astronomy.nightAmount() * NIGHT_BALANCE, 0.0F, 1.0F);

        // Доступ к небу по небесному свету у камеры, сглаженный по времени.
        BlockPos at = BlockPos.m_274446_(camera.m_90583_());
        // Sky light 4 or less maps to 0 and 12 or more to 1; for example 8 gives 0.5. When the
        // check fails the value is 1.
        float raw = level.m_46749_(at)
            ? Mth.m_14036_((level.m_45517_(LightLayer.SKY, at) - 4.0F) / 8.0F, 0.0F, 1.0F)
            : 1.0F;
        long now = System.nanoTime();
        // The first call uses dt = 1 s. Later steps are capped at 0.25 s, which gives k = 1 -
        // exp(-0.5) ≈ 0.39.
        float dt = skyAccessNanos == 0L ? 1.0F : Math.min(0.25F, (now - skyAccessNanos) / 1.0e9F);
        skyAccessNanos = now;
        // NIGHT_BALANCE also serves as the 0.5 s smoothing time constant.
        float k = 1.0F - (float) Math.exp(-dt / NIGHT_BALANCE);
        skyAccess += (raw - skyAccess) * k;
    }

    public static Vector3f dir() {
        // Returns the shared vector, which update() overwrites every frame; callers must not
        // modify it.
        return DIR;
    }

    /** Высота источника света: y нормализованного направления. */
    public static float height() {
        return height;
    }

    public static boolean night() {
        return night;
    }

    /** RGB прямого света из атмосферы. */
    public static float[] colour() {
        // Returns the same array on every call, overwritten by update().
        return COLOUR;
    }

    /** [0..1] - доля ночи, умноженная на {@code NIGHT_BALANCE}. */
    public static float nightBalance() {
        return nightBalance;
    }

    /** [0..1] - сглаженный доступ камеры к небу. */
    public static float skyAccess() {
        return skyAccess;
    }

    /** У измерения есть небесный свет и нет потолка. */
    public static boolean hasSky(ClientLevel level) {
        return level.m_6042_().f_223549_() && !level.m_6042_().f_63856_();
    }

}
