/*
 * Keeps a client-side copy of server-sent marching columns and animates them. receive swaps in the
 * column map from a packet and, when a look payload is present, rebuilds that column's dolls from
 * binary entity data. Each client tick advances every column's distance along its polyline path by
 * the current segment's speed, then eases each doll's height, formation spot and yaw toward the
 * target given by stride and place. Each AFTER_BLOCK_ENTITIES frame interpolates between the
 * previous and current tick values and draws the dolls, plus one label per column at its leader.
 * The static map is shared by all handlers and emptied on logout; counters are logged every 100
 * ticks.
 */
package com.alvidor.client.war;

import com.alvidor.AlviDor;
import com.alvidor.client.event.GroupLabelRenderer;
import com.alvidor.client.render.crowd.CrowdBatch;
import com.alvidor.war.view.ProcessionPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Клиентская проекция «процессий в походе». Сервер шлёт кукол-двойников
 * и их путь; здесь эти куклы каждый тик плавно двигаются по своей дороге
 * и рисуются обычной отрисовкой сущностей в AFTER_BLOCK_ENTITIES.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ProcessionClient {

    /** Шаг по дороге к хвосту: на столько блоков отстаёт каждый следующий ряд. */
    static final double ROW_GAP = 1.7;
    /** Расстояние между соседями в ряду. */
    static final double COL_GAP = 1.1;

    /** Дальше этого расстояния от камеры куколок не рисуем. */
    static final double DRAW_RANGE = 160.0;

    private ProcessionClient() {}

    /** Одна колонна. */
    private static final class Column {
        UUID id;
        int version = -1;
        byte stance;
        Component title = Component.m_237119_();
        Component line = Component.m_237119_();
        /**
         * Path polyline vertices in world x and z; segment k runs from point k to point k+1, so n
         * points give n-1 segments.
         */
        double[] xs = {0.0, 0.0};
        double[] zs = {0.0, 0.0};
        /**
         * Step in blocks per tick for each segment, looked up with segAt; a segment with no entry
         * here gives no movement.
         */
        float[] speed = {0.0F};
        double along;     // куда дошли сейчас (для интерполяции)
        /**
         * Previous tick's along; receive sets it equal to along so a fresh packet snaps rather
         * than interpolates.
         */
        double alongO;
        /**
         * The per-doll arrays below are sized to bodies in receive, and index i names the same
         * doll in every one of them.
         */
        final List<LivingEntity> bodies = new ArrayList<>();
        double[] ys = new double[0];      // высота каждой куклы…
        double[] ysO = new double[0];     // …и за прошлый тик
        double[] px = new double[0];    // сглаженное положение куклы
        double[] pz = new double[0];    // на своей полосе
        double[] pxO = new double[0];
        double[] pzO = new double[0];
        float[] yaw = new float[0];
        float[] yawO = new float[0];
        boolean broken;   // дали сбой — больше не рисуем, лог один
    }

    /** Колонны по id. */
    private static final Map<UUID, Column> COLUMNS = new HashMap<>();

    // диагностические счётчики: шёл ли пакет, видит ли камера куколок,
    // чья рисовка не удалась.
    private static int diagPackets;
    private static int diagFrames;   // кадров с куколками (прошли capturing)
    private static int diagSkipCapture;
    private static int diagDrawn;
    private static int diagNoGround;  // кадр взяли, а под ногами — пусто
    private static int diagFar;       // дальше DRAW_RANGE от камеры
    private static int diagTicks;

    /** Принять картину мира от сервера. */
    public static void receive(List<ProcessionPacket.Entry> entries) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // Building a new map and swapping it in drops every column the packet no longer lists,
        // while columns that stay keep their Column object and so their dolls and smoothed
        // positions.
        Map<UUID, Column> next = new HashMap<>();
        diagPackets++;
        for (ProcessionPacket.Entry e : entries) {
            // getOrDefault does not insert; an unknown id gets a new Column with no dolls, which
            // stays empty until a packet carries its look.
            Column c = COLUMNS.getOrDefault(e.id(), new Column());
            c.id = e.id();
            c.stance = e.stance();
            c.title = e.title();
            c.line = e.line();
            c.xs = e.xs();
            c.zs = e.zs();
            c.speed = e.speed();
            c.along = e.along();
            c.alongO = e.along();
            // облик пересобираем, только если он пришёл в пакете;
            // иначе куколки остаются прежние.
            if (e.look() != null) {
                c.bodies.clear();
                c.broken = false;
                c.bodies.addAll(decode(mc.f_91073_, e.look()));
                // ys starts as NaN so the first tick with ground snaps the height; ysO needs no
                // fill because onTick copies ys into it before use.
                c.ys = new double[c.bodies.size()];
                c.ysO = new double[c.bodies.size()];
                Arrays.fill(c.ys, Double.NaN);
                // NaN — положение ещё не задано, первый тик поставит куклу сразу на место
                c.px = new double[c.bodies.size()];
                c.pz = new double[c.bodies.size()];
                c.pxO = new double[c.bodies.size()];
                c.pzO = new double[c.bodies.size()];
                // Only px is NaN-filled: onTick tests px alone to detect first placement and then
                // writes pz, pxO, pzO, yaw and yawO as well.
                Arrays.fill(c.px, Double.NaN);
                c.yaw = new float[c.bodies.size()];
                c.yawO = new float[c.bodies.size()];
                for (int i = 0; i < c.bodies.size(); i++) {
                    c.bodies.get(i).f_19797_ = i * 13; // не шагают в ногу
                }
                c.version = e.version();
            }
            next.put(e.id(), c);
        }
        COLUMNS.clear();
        COLUMNS.putAll(next);
    }

    /** Собирает кукол из двоичного облика: тип, данные сущности и
     *  снаряжение по слотам для каждой. */
    private static List<LivingEntity> decode(ClientLevel level, byte[] look) {
        List<LivingEntity> out = new ArrayList<>();
        FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.wrappedBuffer(look));
        try {
            // Layout per doll: a type string, then entity data values each starting with an
            // unsigned id byte and ended by 255, then one item stack per EquipmentSlot in values()
            // order.
            int n = b.m_130242_();
            for (int i = 0; i < n; i++) {
                String type = b.m_130277_();
                // For an empty type nothing more is read, so the next entry's type must follow
                // directly.
                if (type.isEmpty()) {
                    continue;
                }
                List<SynchedEntityData.DataValue<?>> vals = new ArrayList<>();
                int id;
                while ((id = b.readUnsignedByte()) != 255) {
                    vals.add(SynchedEntityData.DataValue.m_252860_(b, id));
                }
                ItemStack[] gear = new ItemStack[EquipmentSlot.values().length];
                for (int s = 0; s < gear.length; s++) {
                    gear[s] = b.m_130267_();
                }
                // Types that yield no living entity give no doll, but their bytes were already
                // read, so later entries stay aligned.
                Entity e = EntityType.m_20632_(type)
                        .map(t -> t.m_20615_(level)).orElse(null);
                if (e instanceof LivingEntity le) {
                    le.m_20088_().m_135356_(vals);
                    for (EquipmentSlot s : EquipmentSlot.values()) {
                        le.m_8061_(s, gear[s.ordinal()]);
                    }
                    out.add(le);
                }
            }
        } catch (RuntimeException ex) {
            // A malformed buffer ends decoding early; dolls built before the failure are still
            // returned.
            AlviDor.LOGGER.warn("[war] облик процессии не прочитан: {}", ex.toString());
        }
        return out;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        // diag runs before the empty check so its 100-tick window keeps counting even with no
        // columns.
        diag(mc);
        if (COLUMNS.isEmpty()) {
            return;
        }
        for (Column c : COLUMNS.values()) {
            c.alongO = c.along;
            // шаг — скорость своего участка пути
            double len = length(c);
            // Speed comes from the segment holding the current distance: with xs={0,10,10},
            // zs={0,0,5} and along=12, segment 0 (length 10) is passed and segment 1 is chosen.
            // Clamping to length halts the column at the path end.
            int seg = segAt(c, c.along);
            c.along = Math.min(len,
                    c.along + (seg < c.speed.length ? c.speed[seg] : 0.0f));
            // A column counts as walking only if it really advanced this tick, so one stopped at
            // its end shows the idle pose.
            boolean walking = c.along > c.alongO + 1e-4;
            for (int i = 0; i < c.bodies.size(); i++) {
                LivingEntity e = c.bodies.get(i);
                e.f_19797_++;
                // идущая колонна — походкой, стоящая — в покое
                e.f_267362_.m_267566_(walking ? 0.5f : 0.0f, 0.4f);
                // пол — под каждой куклой свой; нет подгруженного пола —
                // держим прошлую высоту
                c.ysO[i] = c.ys[i];
                // The target uses the doll's own counter, so the sway in stride is out of phase
                // between dolls.
                double[] p = stride(c, c.along, i, e.f_19797_);
                // The height is queried only when the check on chunk coordinates x>>4, z>>4
                // passes; otherwise MIN_VALUE fails the test below and the doll keeps its last
                // height and formation spot.
                int h = mc.f_91073_.m_7232_(
                        Mth.m_14107_(p[0]) >> 4, Mth.m_14107_(p[1]) >> 4)
                        ? mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                                Mth.m_14107_(p[0]), Mth.m_14107_(p[1]))
                        : Integer.MIN_VALUE;
                if (h > mc.f_91073_.m_141937_()) {
                    // Height closes 35% of the gap each tick: from 64 toward ground at 70 it goes
                    // to 66.1, then 67.465.
                    c.ys[i] = Double.isNaN(c.ys[i]) ? h
                            : c.ys[i] + (h - c.ys[i]) * 0.35;
                    if (Double.isNaN(c.ysO[i])) {
                        c.ysO[i] = c.ys[i];
                    }
                    // кукла догоняет своё место в строю плавно, а в первый раз
                    // ставится на него сразу
                    c.pxO[i] = c.px[i];
                    c.pzO[i] = c.pz[i];
                    c.yawO[i] = c.yaw[i];
                    if (Double.isNaN(c.px[i])) {
                        c.px[i] = c.pxO[i] = p[0];
                        c.pz[i] = c.pzO[i] = p[1];
                        c.yaw[i] = c.yawO[i] = (float) p[2];
                    } else {
                        // Position closes half the gap per tick and yaw a fifth of the adjusted
                        // angle difference, so dolls drift into formation instead of jumping.
                        c.px[i] += (p[0] - c.px[i]) * 0.5;
                        c.pz[i] += (p[1] - c.pz[i]) * 0.5;
                        c.yaw[i] += Mth.m_14177_((float) p[2] - c.yaw[i]) * 0.2f;
                    }
                }
            }
        }
    }

    /** Раз в 100 тиков пишет в лог счётчики отрисовки и сбрасывает их. */
    private static void diag(Minecraft mc) {
        if (++diagTicks < 100) {
            return;
        }
        diagTicks = 0;
        // Logging happens only if a packet arrived in this window or columns exist; place with
        // index 0 gives the leader's spot for the line.
        if (diagPackets > 0 || !COLUMNS.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Column c : COLUMNS.values()) {
                double[] p = c.bodies.isEmpty() ? new double[]{Double.NaN, Double.NaN}
                        : place(c, c.along, 0);
                sb.append(String.format(Locale.ROOT,
                        " | %s / %s кукол %d, вожак %.0f,%.0f (от игрока %.0f бл.), путь %.0f из %.0f, сломана %s",
                        c.title.getString(), c.line.getString(), c.bodies.size(),
                        p[0], p[1],
                        Math.hypot(p[0] - mc.f_91074_.m_20185_(), p[1] - mc.f_91074_.m_20189_()),
                        c.along, length(c), c.broken));
            }
            AlviDor.LOGGER.warn(
                    "[war] процессия-прибор: пакетов {}, колонн {}, кадров {} (пропуск сбора {}), нарисовано кукол {}, без земли {}, далеко {}{}",
                    diagPackets, COLUMNS.size(), diagFrames, diagSkipCapture,
                    diagDrawn, diagNoGround, diagFar, sb);
        }
        // сбрасываем всегда: строка показывает только последний отрезок
        diagFar = diagNoGround = diagDrawn = diagSkipCapture = diagFrames = 0;
        diagPackets = 0;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut ev) {
        // Clearing here stops columns from one session appearing after joining another.
        COLUMNS.clear();
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent ev) {
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || COLUMNS.isEmpty()) {
            return;
        }
        if (CrowdBatch.capturing()) {
            // идёт сбор толпы — не мир
            diagSkipCapture++;
            return;
        }
        // Counts frames that reached drawing, before the level and player checks.
        diagFrames++;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        Camera cam = ev.getCamera();
        Vec3 cp = cam.m_90583_();
        float pt = ev.getPartialTick();
        PoseStack pose = ev.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        EntityRenderDispatcher d = mc.m_91290_();
        for (Column c : COLUMNS.values()) {
            if (c.broken || c.bodies.isEmpty()) {
                continue;
            }
            for (int i = 0; i < c.bodies.size(); i++) {
                // A doll with no height or formation spot has never been placed by onTick, so it
                // is skipped and counted as lacking ground.
                if (Double.isNaN(c.ys[i]) || Double.isNaN(c.px[i])) {
                    diagNoGround++;
                    continue;
                }
                // позиция интерполируется между тиками, чтобы не было рывков
                double x = Mth.m_14139_(pt, c.pxO[i], c.px[i]);
                double z = Mth.m_14139_(pt, c.pzO[i], c.pz[i]);
                double y = Mth.m_14139_(pt, c.ysO[i], c.ys[i]);
                // Offsets are camera-relative; the same dx, dy, dz feed the distance cull, the
                // render call and the label translation.
                double dx = x - cp.f_82479_;
                double dy = y - cp.f_82480_;
                double dz = z - cp.f_82481_;
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (dist > DRAW_RANGE) {
                    diagFar++;
                    continue;
                }
                diagDrawn++;
                LivingEntity e = c.bodies.get(i);
                float yaw = Mth.m_14189_(pt, c.yawO[i], c.yaw[i]);
                // Current and old position fields get the same tick pair used for interpolation
                // above, so anything derived from the entity's own fields matches the drawn pose.
                e.m_6034_(c.px[i], c.ys[i], c.pz[i]);
                e.f_19854_ = e.f_19790_ = c.pxO[i];
                e.f_19855_ = e.f_19791_ = c.ysO[i];
                e.f_19856_ = e.f_19792_ = c.pzO[i];
                e.m_146922_(yaw);
                // One interpolated yaw goes into every rotation field so no part of the model
                // turns separately from the body.
                e.f_19859_ = yaw;
                e.f_20883_ = yaw;
                e.f_20884_ = yaw;
                e.f_20885_ = yaw;
                e.f_20886_ = yaw;
                e.m_6853_(true);
                e.f_19789_ = 0.0F;
                int light = d.m_114394_(e, pt);
                try {
                    d.m_114384_(e, dx, dy, dz, yaw, pt, pose, buf, light);
                } catch (RuntimeException ex) {
                    // A failed render marks the whole column broken; later frames skip it until a
                    // packet with a new look clears the flag.
                    c.broken = true;
                    AlviDor.LOGGER.warn("[war] процессия {} не рисуется: {}",
                            c.id, ex.toString());
                    break;
                }
                // табличка — только вожаку: один ярлык на колонну
                if (i == 0) {
                    pose.m_85836_();
                    // The label is translated to the leader inside a pushed pose so the offset
                    // does not leak into later draws.
                    pose.m_85837_(dx, dy, dz);
                    GroupLabelRenderer.draw(pose, buf,
                            dist, e.m_20206_(), light, c.title, c.line, c.stance);
                    pose.m_85849_();
                }
            }
        }
        // Buffered geometry for all columns is flushed once, after the loop.
        buf.m_109911_();
    }

    // ============================================================
    //           ===== ГЕОМЕТРИЯ КОЛОННЫ =====
    // ============================================================

    private static double seglen(Column c, int i) {
        // Horizontal length of segment i from point i to i+1; height plays no part.
        return Math.hypot(c.xs[i + 1] - c.xs[i], c.zs[i + 1] - c.zs[i]);
    }

    private static double length(Column c) {
        // Total path length; zero for a path of fewer than two points.
        double r = 0.0;
        for (int i = 0; i < c.xs.length - 1; i++) {
            r += seglen(c, i);
        }
        return r;
    }
    private static int segAt(Column c, double along) {
        // Subtracts segment lengths until the remainder fits; past the end the last segment index
        // is returned, and 0 for a path of under two points.
        double at = along;
        for (int i = 0; i < c.xs.length - 1; i++) {
            double l = seglen(c, i);
            if (at <= l) {
                return i;
            }
            at -= l;
        }
        return Math.max(0, c.xs.length - 2);
    }

    /** Точка на полилинии: {x, z, yaw}. */
    private static double[] point(Column c, double along) {
        // Negative distances clamp to the start; past the end the last segment is used with t
        // capped at 1, giving the final point.
        double at = Math.max(0.0, along);
        for (int i = 0; i < c.xs.length - 1; i++) {
            double l = seglen(c, i);
            if (at <= l || i == c.xs.length - 2) {
                // A zero-length segment yields its start point rather than dividing by zero.
                double t = l <= 0 ? 0.0 : Math.min(1.0, at / l);
                double dx = c.xs[i + 1] - c.xs[i];
                double dz = c.zs[i + 1] - c.zs[i];
                // The heading of the segment is converted from radians to degrees and shifted by
                // 90 to serve as the dolls' yaw.
                float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0f;
                return new double[]{c.xs[i] + dx * t, c.zs[i] + dz * t, yaw};
            }
            at -= l;
        }
        // Reached only when the path has fewer than two points: the first point with yaw 0.
        return new double[]{c.xs[0], c.zs[0], 0.0};
    }

    /** Место бойца в строю с покачиванием вдоль дороги; у всех, кроме
     *  вожака (индекс 0), — ещё и вбок. */
    private static double[] stride(Column c, double along, int i, int tick) {
        // Distance along the road wobbles by up to 0.25 blocks, with phase offset i*2.1 so
        // neighbours do not move together.
        double[] p = place(c, along + Math.sin(tick * 0.045 + i * 2.1) * 0.25, i);
        if (i == 0) {
            return p;
        }
        // The sideways sway of up to 0.18 blocks uses the same perpendicular (-sin, cos) as the
        // column offset in place.
        double rad = Math.toRadians(p[2] + 90.0);
        double side = Math.sin(tick * 0.06 + i * 1.7) * 0.18;
        return new double[]{p[0] - Math.sin(rad) * side,
                p[1] + Math.cos(rad) * side, p[2]};
    }

    private static double[] place(Column c, double along, int i) {
        if (i == 0) {
            return point(c, along);
        }
        // Followers fill rows of three behind the leader: indices 1 to 3 form row 1, 4 to 6 row 2,
        // with col -1, 0, 1. For i=5, row is 2 and col 0, so it sits 3.4 blocks back on the centre
        // line.
        int row = 1 + (i - 1) / 3;
        int col = (i - 1) % 3 - 1;
        // For a leader still near the start this distance goes negative, which point clamps to 0,
        // so rear rows bunch at the first path point.
        double[] p = point(c, along - row * ROW_GAP);
        double rad = Math.toRadians(p[2] + 90.0);
        // (fx, fz) follows the heading angle plus 90 degrees, and (-fz, fx) scaled by col*COL_GAP
        // moves a doll 1.1 blocks across the road per column.
        double fx = Math.cos(rad);
        double fz = Math.sin(rad);
        return new double[]{p[0] - fz * col * COL_GAP, p[1] + fx * col * COL_GAP,
                p[2]};
    }
}
