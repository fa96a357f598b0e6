package com.alvidor.client.blood;

import com.alvidor.AlviDor;
import com.alvidor.blood.BleedLevels;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.client.KenshiRenderTypes;
import com.alvidor.client.anim.BendablePart;
import com.alvidor.client.diag.FrameProfiler;
import com.alvidor.client.gfx.SunShadows;
import com.alvidor.client.ui.Ui;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.BodyRig;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.config.KenshiClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Кровотечение на живом теле: по тонкой струе на каждую кровоточащую часть тела.
 *
 * <p>{@link #capture} при рендере модели снимает точки частей в виде камеры, {@link #resolve}
 * переводит их в мир и рисует струи, {@link #tick} ведёт струи и лужи под умершими телами.
 */
@OnlyIn(Dist.CLIENT)
public final class BleedStreams {

    private BleedStreams() {}

    /** Число частей тела ({@link LimbType} по ординалу). */
    static final int PARTS = LimbType.values().length;

    /** Дальше этого от камеры источник не берём. */
    static final double RANGE = 40.0;

    /**
     * Far enough in the past that `now - levelsAt >= LEVELS_EVERY` holds at once, so a body with
     * this value refreshes its levels on its next capture.
     */
    private static final long NEVER = -1_000_000L;

    /** Как часто, в тиках, пересчитывать уровни крови тела. */
    private static final int LEVELS_EVERY = 10;

    /** Состояние крови одного тела: уровни, точки частей в виде и в мире, струи. */
    static final class Body {
        int levels;
        long levelsAt = NEVER;
        /** Цвет крови тела: по умолчанию тёмно-красный, иначе из расы. */
        int rgb = 0x8B0A0A;

        /**
         * Точки частей за кадр в <em>виде камеры</em> — до двух на часть тела.
         * {@code INDEX = (часть*2 + n) * 3}: x y z.
         */
        final float[] view = new float[PARTS * 2 * 3];
        /** Сколько точек части снято за кадр (0–2). */
        final byte[] count = new byte[PARTS];
        /** Позиция тела при захвате; {@link #resolve} отбрасывает точки, ушедшие от неё далеко. */
        double ex, ey, ez;
        /**
         * The static frame counter starts at 0, so a new body never matches it and is captured on
         * its first frame.
         */
        long frame = -1;
        /** Точки частей в мире после {@link #resolve}, {@code PARTS * 3}: x y z. */
        final double[] at = new double[PARTS * 3];
        /** Те же точки на прошлом тике {@link #tickFlows} — {@code at - was} есть скорость части. */
        final double[] was = new double[PARTS * 3];
        /** Точка части принята последним {@link #resolve}, и {@code at} свежий. */
        final boolean[] has = new boolean[PARTS];
        /** Был ли у части замер на прошлом тике — иначе {@code was} ещё не годится. */
        final boolean[] hadPrev = new boolean[PARTS];
        /** Струя части, по одной на часть. */
        final BleedFlow[] flows = new BleedFlow[PARTS];
        /** Свет в точке части, снимается раз в тик. */
        final int[] light = new int[PARTS];
        /** Тело умерло — лужа под ним уже заложена. */
        boolean died;
        long seenTick;
    }

    /**
     * Keyed by entity id. An entry is dropped only by reset or after 200 ticks without a capture.
     */
    private static final Int2ObjectOpenHashMap<Body> BODIES = new Int2ObjectOpenHashMap<>();
    /** Уровни крови чужих тел — по id. */
    private static final Int2IntOpenHashMap REMOTE = new Int2IntOpenHashMap();
    /** Тела кадра, ждущие перевода в мир ({@link #resolve}). */
    private static final List<Body> PENDING = new ArrayList<>();
    private static long frame;

    // диагностика: счётчики сбрасываются в отчёте раз в 100 тиков
    static int nBleeding, nCaptured, nAccepted, nRejected, nEmitting, nLanded, nNoRig;
    private static String rejectSample = "";
    private static long reportAt;

    static boolean enabled() {
        return KenshiClientConfig.bloodEnabled && KenshiClientConfig.bleedDetail > 0;
    }

    /** Уровни крови тела из пакета. {@code 0} убирает тело из {@link #REMOTE}. */
    public static void remote(int entityId, int levels) {
        // A missing id reads back as 0 from REMOTE, so removing it and storing 0 mean the same
        // thing: not bleeding.
        if (levels == 0) REMOTE.remove(entityId);
        else REMOTE.put(entityId, levels);
        Body s = BODIES.get(entityId);
        // Makes the next capture re-read levels instead of waiting up to LEVELS_EVERY ticks.
        if (s != null) s.levelsAt = NEVER;
    }

    public static void reset() {
        BODIES.clear();
        REMOTE.clear();
        PENDING.clear();
        POOLS.clear();
        BleedPaint.reset();
    }

    // ── захват ── //

    /**
     * Снять точки кровоточащих частей модели <b>в виде камеры</b>: на каждую часть — до двух
     * точек, через трансформ её {@link ModelPart}.
     */
    public static void capture(LivingEntity entity, HumanoidModel<?> model, PoseStack poseStack) {
        if (!enabled()) return;
        // GUI, тени и проход тела не берём
        if (Ui.guiEntity || SunShadows.inShadowPass() || SunShadows.inBodyPass()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || entity.m_20145_() || entity.m_5833_()) return;
        // Squared distance, so 40 * 40 matches RANGE of 40 blocks.
        if (mc.f_91063_.m_109153_().m_90583_()
                .m_82531_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()) > 40 * 40) return;

        long now = level.m_46467_();
        Body s = BODIES.get(entity.m_19879_());
        if (s == null) BODIES.put(entity.m_19879_(), s = new Body());
        s.seenTick = now;
        if (now - s.levelsAt >= LEVELS_EVERY) refresh(entity, s, now);
        if (s.levels == 0) return;
        // одно тело — один захват на кадр
        if (s.frame == frame) return;

        nBleeding++;
        BodyRig.Rig rig = BodyRig.rig(rigNameOr(entity));
        // mc6 and partIndex use indices 0 to 5, so a rig with fewer parts cannot be mapped.
        if (rig == null || rig.parts().length < 6) { nNoRig++; return; }
        BodyRig.Part[] rp = rig.parts();
        ModelPart[] mc6 = {
                model.f_102808_, model.f_102810_, model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_};

        for (LimbType bloodLimb : LimbType.values()) {
            int p = bloodLimb.ordinal();
            // Cleared every frame, so a part that stopped bleeding keeps count 0 and resolve marks
            // it absent.
            s.count[p] = 0;
            if (BleedLevels.of(s.levels, bloodLimb) == 0) continue;
            // CHEST and STOMACH share the body part at index 1 and differ only in height along it.
            int i = partIndex(bloodLimb);
            ModelPart mp = mc6[i];
            if (mp == null) continue;
            BodyRig.Part part = rp[i];
            float[] min = part.min(), max = part.max();
            // px and pz are the centre of the part's box. The face-bound points sit 0.3 px beyond
            // its min-z face.
            float px = (min[0] + max[0]) * 0.5f, pz = (min[2] + max[2]) * 0.5f;
            float len = max[1] - min[1];
            boolean sev = BleedLevels.severed(s.levels, bloodLimb);
            // у отрубленной части — точка на срезе; у целой руки/ноги — на нижнем куске
            switch (bloodLimb) {
                case HEAD -> point(s, p, poseStack, mp, false, px, max[1] - 1f, min[2] - 0.3f);
                case CHEST -> point(s, p, poseStack, mp, false, px, min[1] + len * 0.5f, min[2] - 0.3f);
                case STOMACH -> point(s, p, poseStack, mp, false, px, min[1] + len * 0.92f, min[2] - 0.3f);
                case RIGHT_ARM, LEFT_ARM -> {
                    if (sev) {
                        point(s, p, poseStack, mp, false, px, min[1] + 1.5f, pz);
                    } else {
                        point(s, p, poseStack, mp, true, px, max[1] - 0.5f, pz);
                        // вторая точка — у сустава
                        float[] jt = part.joint();
                        if (jt != null) point(s, p, poseStack, mp, false, jt[0], jt[1], pz);
                    }
                }
                case RIGHT_LEG, LEFT_LEG -> {
                    if (sev) {
                        point(s, p, poseStack, mp, false, px, min[1] + 1f, pz);
                    } else {
                        point(s, p, poseStack, mp, true, px, min[1] + len * 0.82f, min[2] - 0.2f);
                    }
                }
            }
        }
        s.ex = entity.m_20185_();
        s.ey = entity.m_20186_();
        s.ez = entity.m_20189_();
        s.frame = frame;
        PENDING.add(s);
        nCaptured++;
    }

    /** Точка части в виде камеры; x y z — в пикселях модели относительно части. */
    private static void point(Body s, int p, PoseStack ms, ModelPart mp, boolean lower,
            float x, float y, float z) {
        int n = s.count[p];
        // view holds exactly two slots per part. Extra points are dropped.
        if (n >= 2) return;
        ms.m_85836_();
        mp.m_104299_(ms);
        // Only the arm and leg point with lower=true takes this path, and it requires the
        // ModelPart to be a BendablePart.
        if (lower) ((BendablePart) mp).alvidor$toLowerPiece(ms);
        // пиксели модели (1/16) → блоки
        ms.m_85850_().m_252922_().transform(V.set(x / 16f, y / 16f, z / 16f, 1));
        // Pops what push added, so the caller's pose stack is left as it was.
        ms.m_85849_();
        // Example: part 3, second point (n = 1) gives (6 + 1) * 3 = 21.
        int i = (p * 2 + n) * 3;
        s.view[i]     = V.x;
        s.view[i + 1] = V.y;
        s.view[i + 2] = V.z;
        s.count[p] = (byte)(n + 1);
    }

    private static int partIndex(LimbType lt) {
        return switch (lt) {
            case HEAD -> 0;
            case CHEST, STOMACH -> 1;
            case RIGHT_ARM -> 2;
            case LEFT_ARM -> 3;
            case RIGHT_LEG -> 4;
            case LEFT_LEG -> 5;
        };
    }

    /** Имя рига тела; по умолчанию — игрок. */
    private static String rigNameOr(LivingEntity entity) {
        String n = BodyRig.rigName(entity);
        return n != null ? n : "player";
    }

    private static void refresh(LivingEntity entity, Body s, long now) {
        s.levelsAt = now;
        LimbHealthData limbs = BodyRules.limbs(entity);
        if (entity.m_21224_() || (limbs != null && limbs.isDead())) {
            // мёртвое тело больше не кровит; если кровило — один раз под ним лужа
            if (!s.died && (s.levels != 0 || bled(limbs)) && FirstAid.bleedMult(entity) > 0f)
                deathPool(entity, s.levels != 0 ? s.rgb : colorOf(entity));
            s.died = true;
            s.levels = 0;
            return;
        }
        // Local limb data wins. Otherwise the packet value is used, and an unknown id gives 0.
        int lv = limbs != null ? BleedLevels.pack(limbs, FirstAid.bleedMult(entity)) : REMOTE.get(entity.m_19879_());
        // Colour is looked up only when the levels change.
        if (lv != s.levels) {
            s.levels = lv;
            s.rgb = colorOf(entity);
        }
    }

    /** Цвет крови тела по расе, иначе тёмно-красный. */
    private static int colorOf(LivingEntity entity) {
        var c = KenshiCharacter.of(entity);
        String hex = c != null && c.raceKind() != null ? c.raceKind().bloodHex() : null;
        // Accepts only a seven-character value. The first character is skipped, so "#8B0A0A" gives
        // 0x8B0A0A.
        return hex != null && hex.length() == 7 ? Integer.parseInt(hex.substring(1), 16) : 0x8B0A0A;
    }

    private static boolean bled(LimbHealthData limbs) {
        if (limbs == null) return false;
        for (LimbType lt : LimbType.values()) if (limbs.getBleedRate(lt) > 0) return true;
        return false;
    }

    /** Лужа под умершим телом: растёт до {@code maxR} за {@link #POOL_TICKS} тиков. */
    private record Pool(double x, double z, float top, long start, int rgb, int maxR) {}

    private static final List<Pool> POOLS = new ArrayList<>();
    /** Время роста лужи и шаг её перерисовки, в тиках. */
    private static final int POOL_TICKS = 300, POOL_EVERY = 10;

    /** Заложить лужу под телом: твёрдый верх не выше ног, поиск до четырёх блоков вниз. */
    private static void deathPool(LivingEntity entity, int rgb) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // At most 32 live pools. Further deaths lay none.
        if (level == null || POOLS.size() >= 32) return;
        double x = entity.m_20185_(), z = entity.m_20189_();
        // Example: feet at y = 64.7 gives 65, and the scan covers 65, 64, 63 and 62.
        int y = Mth.m_14107_(entity.m_20186_() + 0.5);
        for (int i = 0; i < 4; i++, y--) {
            MP.m_122178_(Mth.m_14107_(x), y, Mth.m_14107_(z));
            // A position the level rejects ends the search with no pool.
            if (!level.m_46805_(MP)) return;
            var shape = level.m_8055_(MP).m_60812_(level, MP);
            if (shape.m_83281_()) continue;
            float top = (float) (y + shape.m_83297_(Direction.Axis.Y));
            // верх шейпа выше ног — не пол
            if (top > entity.m_20186_() + 0.6) continue;
            // maxR is 7 to 10.
            POOLS.add(new Pool(x, z, top, level.m_46467_(), rgb, 7 + level.f_46441_.m_188503_(4)));
            return;
        }
    }

    /** Раз в {@link #POOL_EVERY} тиков перерисовать лужи; отжившие убрать. */
    private static void growPools(ClientLevel level, long now) {
        if (POOLS.isEmpty()) return;
        var it = POOLS.iterator();
        while (it.hasNext()) {
            Pool p = it.next();
            long age = now - p.start();
            // A pool lives 300 ticks and is then dropped.
            if (age > POOL_TICKS) { it.remove(); continue; }
            // Repaints at ages 0, 10, 20 and so on. A tick that does not run skips that repaint.
            if (age % POOL_EVERY != 0) continue;
            // радиус растёт как корень из возраста
            int r = 2 + (int) ((p.maxR() - 2) * Math.sqrt((double) age / POOL_TICKS));
            BleedPaint.blob(level, p.x(), p.z(), p.top(), r, p.rgb(), now);
        }
    }

    // ── перевод в мир и рисование ── //

    private static final Vector4f V = new Vector4f();
    private static final Matrix4f INV = new Matrix4f();

    /**
     * Перевести точки кадра ({@link #PENDING}) из вида камеры в мир и нарисовать струи. Из точек
     * части берётся самая нижняя; точка дальше 3 блоков по XZ или 5 по высоте от тела отбрасывается.
     */
    public static void resolve(RenderLevelStageEvent event) {
        Vec3 cam = event.getCamera().m_90583_();
        // Inverting the current view pose undoes the camera rotation. Adding the camera position
        // then gives world coordinates.
        INV.set(event.getPoseStack().m_85850_().m_252922_()).invert();
        for (Body s : PENDING) {
            for (int p = 0; p < PARTS; p++) {
                int n = s.count[p];
                if (n == 0) { s.has[p] = false; continue; }
                // by starts at MAX_VALUE, so the first point always wins and the lowest one is
                // kept.
                double bx = 0, by = Double.MAX_VALUE, bz = 0;
                for (int k = 0; k < n; k++) {
                    int i = (p * 2 + k) * 3;
                    INV.transform(V.set(s.view[i], s.view[i + 1], s.view[i + 2], 1));
                    double wy = V.y + cam.f_82480_;
                    if (wy < by) {
                        bx = V.x + cam.f_82479_;
                        by = wy;
                        bz = V.z + cam.f_82481_;
                    }
                }
                double dx = bx - s.ex, dz = bz - s.ez;
                // 9 is 3 squared, which gives the 3-block XZ limit.
                if (dx * dx + dz * dz > 9 || Math.abs(by - s.ey) > 5) {
                    s.has[p] = false;
                    nRejected++;
                    // Only the last rejected point of a report window is kept. Its view
                    // coordinates are taken from the part's first slot.
                    rejectSample = String.format(Locale.ROOT,
                            "часть %s: точка %.1f/%.1f/%.1f, тело %.1f/%.1f/%.1f, вид %.2f/%.2f/%.2f",
                            LimbType.values()[p], bx, by, bz, s.ex, s.ey, s.ez,
                            s.view[p * 6], s.view[p * 6 + 1], s.view[p * 6 + 2]);
                    continue;
                }
                nAccepted++;
                int o = p * 3;
                s.at[o] = bx;
                s.at[o + 1] = by;
                s.at[o + 2] = bz;
                s.has[p] = true;
            }
        }
        // Clearing PENDING and advancing frame re-opens capture for every body.
        PENDING.clear();
        frame++;
        draw(event, cam);
    }

    private static void draw(RenderLevelStageEvent event, Vec3 cam) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || !enabled()) return;
        if (BODIES.isEmpty() && BleedPaint.faces() == 0) return;
        Matrix4f pose = event.getPoseStack().m_85850_().m_252922_();
        Matrix3f normal = event.getPoseStack().m_85850_().m_252943_();
        float pt = event.getPartialTick();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        if (!BODIES.isEmpty()) {
            long ts = FrameProfiler.begin();
            RenderType rt = KenshiRenderTypes.BLEED_STREAM;
            VertexConsumer vc = buf.m_6299_(rt);
            for (Body s : BODIES.values()) {
                for (int p = 0; p < PARTS; p++) {
                    BleedFlow f = s.flows[p];
                    // Parts without a flow or without live drops are skipped.
                    if (f == null || f.count == 0) continue;
                    int o = p * 3;
                    f.draw(vc, pose, normal, cam, pt, s.light[p], s.has[p], s.at[o], s.at[o + 1], s.at[o + 2]);
                }
            }
            // Flushes the streams before the paint is drawn.
            buf.m_109912_(rt);
            FrameProfiler.end("кровь: струи", ts);
        }
        long t = FrameProfiler.begin();
        BleedPaint.draw(pose, event.getProjectionMatrix(), cam, level, level.m_46467_());
        FrameProfiler.end("кровь: краска", t);
    }

    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Nothing advances while the game is paused.
        if (level == null || mc.m_91104_()) return;
        long now = level.m_46467_();
        // отчёт идёт и при выключенной крови
        report(now);
        if (!enabled()) return;
        long pr = FrameProfiler.begin();
        tickFlows(level, now);
        FrameProfiler.end("кровь: тик", pr);
    }

    private static void tickFlows(ClientLevel level, long now) {
        // Pruning runs every 100 ticks and validation every 10.
        if (now % 100 == 0) BleedPaint.prune(now);
        if (now % 10 == 0 && level != null) BleedPaint.validate(level);
        growPools(level, now);
        if (BODIES.isEmpty()) return;
        var it = BODIES.int2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            Body s = it.next().getValue();
            // тело давно не рендерилось — забываем
            if (now - s.seenTick > 200) { it.remove(); continue; }
            // тело кровит и его видели в последние два тика
            boolean bodySeen = s.levels != 0 && now - s.seenTick <= 2;
            for (LimbType bloodLimb : LimbType.values()) {
                int p = bloodLimb.ordinal();
                int o = p * 3;
                int partWant = bodySeen ? BleedLevels.of(s.levels, bloodLimb) : 0;
                BleedFlow f = s.flows[p];
                if (partWant == 0 || !s.has[p]) {
                    // источника нет — струя отрывается и досыпает капли
                    s.hadPrev[p] = false;
                    // step still runs with want 0, so drops already emitted keep falling and
                    // landing.
                    if (f != null) { f.detach(); f.step(level, now, MP, 0); }
                    continue;
                }
                // A severed part bleeds one level harder, capped at 3.
                if (BleedLevels.severed(s.levels, bloodLimb)) partWant = Math.min(3, partWant + 1);
                if (f == null) s.flows[p] = f = new BleedFlow();
                // скорость части — сдвиг её точки с прошлого тика, не больше 0.4 по каждой оси
                double dx = 0, dy = 0, dz = 0;
                // With no previous sample, velocity stays zero so a stale was cannot fling drops.
                if (s.hadPrev[p]) {
                    dx = clamp(s.at[o]     - s.was[o]);
                    dy = clamp(s.at[o + 1] - s.was[o + 1]);
                    dz = clamp(s.at[o + 2] - s.was[o + 2]);
                }
                s.was[o] = s.at[o]; s.was[o + 1] = s.at[o + 1]; s.was[o + 2] = s.at[o + 2];
                s.hadPrev[p] = true;
                s.light[p] = LevelRenderer.m_109541_(level, MP.m_122169_(s.at[o], s.at[o + 1], s.at[o + 2]));
                f.bleed(level, now, partWant, BleedLevels.rotting(s.levels, bloodLimb),
                        s.at[o], s.at[o + 1], s.at[o + 2], dx, dy, dz,
                        s.at[o] - s.ex, s.at[o + 2] - s.ez, s.rgb);
                nEmitting++;
                f.step(level, now, MP, partWant);
            }
        }
    }

    /**
     * Example: a 5-block jump between ticks becomes 0.4.
     */
    private static double clamp(double d) { return d < -0.4 ? -0.4 : d > 0.4 ? 0.4 : d; }

    /** Раз в 100 тиков — сводка в лог; счётчики после неё сбрасываются. */
    private static void report(long now) {
        // reportAt starts at 0, so the first tick reports and later reports follow every 100
        // ticks.
        if (now < reportAt) return;
        reportAt = now + 100;
        // A window with no activity and no bodies or paint writes no log line.
        if (nBleeding + nCaptured + nRejected + nNoRig + nEmitting == 0
                && BODIES.isEmpty() && BleedPaint.faces() == 0) return;
        int drops = 0, bleeding = 0;
        for (Body s : BODIES.values()) {
            if (s.levels != 0) bleeding++;
            for (BleedFlow f : s.flows) if (f != null) drops += f.alive();
        }
        AlviDor.LOGGER.info(
                "[кровь-струйки] тел учтено {}, кровит {}; за 5 с: захватов {} (без рига {}), точек принято {}, отброшено {}, струй-тиков {}, упало {}; в воздухе {}, граней с кровью {}, пикселей закрашено {}{}",
                BODIES.size(), bleeding, nCaptured, nNoRig, nAccepted, nRejected, nEmitting, nLanded,
                drops, BleedPaint.faces(), BleedPaint.painted,
                rejectSample.isEmpty() ? "" : " | отброшена " + rejectSample);
        nCaptured = nAccepted = nRejected = nEmitting = nLanded = nNoRig = nBleeding = BleedPaint.painted = 0;
        rejectSample = "";
    }
}
