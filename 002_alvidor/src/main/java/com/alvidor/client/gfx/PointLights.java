package com.alvidor.client.gfx;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Динамические точечные огни кадра: свет в руках и от горящих сущностей
 *  вокруг камеры. Цвет и свечение огня берутся из {@link BlockGlow}. */
@OnlyIn(Dist.CLIENT)
public final class PointLights {

    private PointLights() {}

    /** Сколько сущностей из списка рендера просматривается за кадр. */
    private static final int ENTITY_SCAN = 64;
    /** Радиус вокруг глаза, в котором огонь сущности учитывается. */
    private static final float DYNAMIC_RADIUS = 40.0f;
    /** Число слотов под динамические огни; в кадр попадают самые приоритетные. */
    public static final int MAX_DYNAMIC = 4;

    /** Дальность света по эмиссии, с потолком. */
    static float rangeOf(int emission) {
        // Emission 12 gives 8.4 blocks. Anything from about 12.15 up, including 15, is capped at
        // 8.5.
        return Math.min(emission * 0.7f, 8.5f);
    }

    // ---- один кадр динамических огней ---------

    private static final int STRIDE = 10;
    /** {@code [dx, dy, dz, range, r, g, b, strength, glow, flicker]} на огонь;
     *  dx/dy/dz — относительно глаза, r/g/b/glow/flicker — из {@link BlockGlow}. */
    private static final float[] DYN = new float[MAX_DYNAMIC * STRIDE];
    private static final float[] DYN_PRIORITY = new float[MAX_DYNAMIC];
    private static int dynCount;

    /** Собирает огни текущего кадра; при выключенном свете в руках список пуст. */
    public static void frame(ClientLevel level, Camera camera, float partialTick) {
        // Cleared before the config check, so with hand lights off the list is empty and the
        // status line shows zero time.
        dynCount = 0;
        collectNanos = 0;
        if (!GfxConfig.handLights) return;
        long t0 = System.nanoTime();
        collectEntities(level, camera, camera.m_90583_(), partialTick);
        collectNanos = System.nanoTime() - t0;
    }

    public static void reset() {
        dynCount = 0;
    }

    /** Время последнего сбора, нс — для строки статуса. */
    private static long collectNanos;

    /** Сущность камеры и первые {@link #ENTITY_SCAN} сущностей мира в радиусе
     *  {@link #DYNAMIC_RADIUS}. */
    private static void collectEntities(ClientLevel level, Camera camera, Vec3 eye, float partialTick) {
        float radius2 = DYNAMIC_RADIUS * DYNAMIC_RADIUS;
        Entity watched = camera.m_90592_();
        // The camera entity is offered before the scan and outside its budget, so it is considered
        // even when it is not among the first 64. The loop then skips it so it cannot take two
        // slots.
        if (watched != null) offerEntity(watched, eye, radius2, partialTick);
        int considered = 0;
        for (Entity entity : level.m_104735_()) {
            // The counter grows before the skip checks, so the camera entity and spectators still
            // use up the 64-entity budget.
            if (considered++ >= ENTITY_SCAN) break;
            if (entity == watched) continue;
            // наблюдатели не светят
            if (entity instanceof Player p && p.m_5833_()) continue;
            offerEntity(entity, eye, radius2, partialTick);
        }
    }

    private static void offerEntity(Entity entity, Vec3 eye, float radius2,
            float partialTick) {
        double x = Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_());
        double ey = Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_());
        double z = Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_());
        float dx = (float) (x - eye.f_82479_);
        float dy = (float) (ey + entity.m_20192_() - eye.f_82480_);
        float dz = (float) (z - eye.f_82481_);
        // Compared squared to skip the square root: 40 blocks is 1600.
        if (dx * dx + dy * dy + dz * dz > radius2) return;

        LivingEntity living = entity instanceof LivingEntity l ? l : null;
        int emission = 0;
        boolean held = false;
        BlockGlow.Entry glow = BlockGlow.FLAME;
        if (entity.m_6060_()) emission = 12;                  // горящая сущность
        if (living != null) {
            int inHands = Math.max(emissionOf(living.m_21205_()),
                    emissionOf(living.m_21206_()));
            // A held item wins only when it is strictly brighter than the fire. On a tie the flame
            // glow and the mid-body position are kept.
            if (inHands > emission) { emission = inHands; held = true; glow = glowOfItem(living.m_21205_(), living.m_21206_()); }
        }
        if (emission <= 0) return;

        if (held) {
            // огонь в руке: чуть впереди, сбоку со стороны ведущей руки и ниже глаз
            float yaw = living.f_20883_ == living.f_20884_ ? living.f_20883_
                    : Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_);
            float rad = yaw * 0.017453292f;
            float fx = Mth.m_14031_(rad), fz = Mth.m_14089_(rad);
            float side = entity.m_20205_() * 0.5f;
            // Left-handed entities get the side offset mirrored.
            if (living.m_5737_() == HumanoidArm.LEFT) side = -side;
            float fwd = entity.m_20205_() * 0.25f;
            // Forward and side offsets rotated by yaw. Width 0.6 gives 0.3 to the side and 0.15
            // forward.
            dx += -fx * fwd - fz * side;
            dz += fz * fwd - fx * side;
            dy -= entity.m_20192_() * 0.26f;
        } else {
            // горящая сущность светит из середины тела
            dy += entity.m_20206_() * 0.5f - entity.m_20192_();
        }

        // приоритет: квадрат эмиссии на квадрат расстояния
        float priority = (emission * (float) emission) / Math.max(dx * dx + dy * dy + dz * dz, 1.0f) * 1.5f;
        // Emission 15 gives intensity 1.0, and 12 gives 0.8.
        offer(priority, dx, dy, dz, rangeOf(emission), glow, emission / 15.0f);
    }

    /** Эмиссия блока, которым является предмет; не блок — 0. */
    private static int emissionOf(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        Block block = Block.m_49814_(stack.m_41720_());
        // Only the block's default state is read. An item that maps to air gives 0.
        return block == Blocks.f_50016_ ? 0 : block.m_49966_().m_60791_();
    }

    /** Свечение более яркого из двух предметов; не блок — пламя. */
    private static BlockGlow.Entry glowOfItem(ItemStack main, ItemStack off) {
        // On equal emission the main-hand item decides the colour.
        Block block = Block.m_49814_(emissionOf(main) >= emissionOf(off)
                ? main.m_41720_() : off.m_41720_());
        return block == Blocks.f_50016_ ? BlockGlow.FLAME : BlockGlow.of(block.m_49966_());
    }

    /** Берёт огонь в свободный слот, а если слотов нет — на место худшего,
     *  когда приоритет выше. */
    private static void offer(float priority, float dx, float dy, float dz, float range,
            BlockGlow.Entry glow, float intensity) {
        int slot;
        if (dynCount < MAX_DYNAMIC) {
            slot = dynCount++;
        } else {
            slot = 0;
            for (int i = 1; i < dynCount; i++) {
                if (DYN_PRIORITY[i] < DYN_PRIORITY[slot]) slot = i;
            }
            // On a tie the light already in the slot stays. Slots are not kept sorted by priority.
            if (DYN_PRIORITY[slot] >= priority) return;
        }
        DYN_PRIORITY[slot] = priority;
        int base = slot * STRIDE;
        DYN[base] = dx;
        DYN[base + 1] = dy;
        DYN[base + 2] = dz;
        DYN[base + 3] = range;
        DYN[base + 4] = glow.r();
        DYN[base + 5] = glow.g();
        DYN[base + 6] = glow.b();
        DYN[base + 7] = intensity;
        DYN[base + 8] = glow.glow();
        DYN[base + 9] = glow.flicker() ? 1.0f : 0.0f;
    }

    public static int dynamicCount() { return dynCount; }

    /** Компонент {@code j} огня {@code i} в порядке записи {@link #DYN}. */
    public static float dynamic(int i, int j) {
        // i must be below dynamicCount() and j below 10. Slots past the count still hold values
        // from earlier frames, because reset only zeroes the count.
        return DYN[i * STRIDE + j];
    }


    /** Строка статуса: число огней, время сбора и размер таблицы свечения. */
    public static String line() {
        return String.format(Locale.ROOT,
                "в руках %d · сбор %.0f мкс · таблица свечения %d блоков",
                dynCount, collectNanos / 1000f,
                BlockGlow.size());
    }
}
