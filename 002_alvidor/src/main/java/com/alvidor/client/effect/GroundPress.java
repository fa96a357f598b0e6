package com.alvidor.client.effect;

import com.alvidor.client.event.ClientCameraShake;
import com.alvidor.client.gfx.SunShadows;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * Вмятины от шагов: каждый шаг поднимает пыль, а тяжёлый шаг вдавливает блоки земли в чашу.
 * Блоки на месте вмятины временно заменяются заглушкой {@link #HOLD}, а их модели рисуются из
 * собственного {@link VertexBuffer} просевшими и наклонёнными. Вмятина проседает, стоит
 * {@value #LIFE} тиков (из них последние {@value #RECOVER} — плавный подъём), после чего исходные
 * блоки возвращаются, а буфер выкидывается через {@value #LINGER} тиков.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GroundPress {

    /** Сколько тиков (1/20 с) живёт вмятина до восстановления блоков (30 с). */
    private static final int LIFE = 600;
    /** Тиков на подъём (3 с) в конце жизни вмятины. */
    private static final int RECOVER = 60;
    /** Тиков ожидания после восстановления, перед тем как выкинуть {@link Print}. */
    private static final int LINGER = 10;

    /** Максимум одновременно активных вмятин (у каждой свой {@link VertexBuffer}). */
    private static final int MAX = 48;
    /** Дальше этой дистанции до игрока вмятину не создаём. */
    private static final double NEAR = 80;

    /** Небольшое дополнительное опускание геометрии вмятины. */
    private static final float EPS = 0.004f;

    private GroundPress() {}

    /**
     * Pressed cells hold this state in the world. footfall, surface and finish recognise a pressed
     * cell by comparing against the same block.
     */
    private static final BlockState HOLD = Blocks.f_50375_.m_49966_();

    /** Один вдавленный блок: исходное состояние, растение над ним, глубина, наклон, ось наклона и фаза дрожи. */
    private record Pressed(BlockPos pos, BlockState state, BlockState plant,
                           float depth, float tilt, float ax, float az, float phase) {}

    /** Одна вмятина: блоки с собственным трансформом; {@code anchor} — начало координат буфера. */
    private static final class Print {
        final long born;
        /**
         * Vertex positions in vbo are relative to this cell. The camera offset is applied only at
         * draw time.
         */
        final BlockPos anchor;
        final List<Pressed> blocks = new ArrayList<>();
        VertexBuffer vbo;
        /** Ключ, по которому построен текущий vbo; NaN = нужна сборка. -1 — восстановленная поверхность,
         *  -2 — неподвижная вмятина, иначе возраст (пересборка каждый тик движения). */
        float builtKey = Float.NaN;
        /**
         * A restored print stays in PRINTS, drawn flat, until LINGER ticks after restoredAt.
         */
        boolean restored;
        boolean dirty = true;
        long restoredAt;

        Print(long born, BlockPos anchor) {
            this.born = born;
            this.anchor = anchor;
        }
    }

    /**
     * This list is in creation order, so the first unrestored entry is the oldest. Eviction in
     * press relies on that order.
     */
    private static final List<Print> PRINTS = new ArrayList<>();
    /**
     * Each pressed cell has exactly one owner here. A later press over the same cell takes it
     * over.
     */
    private static final Map<BlockPos, Print> OWNER = new HashMap<>();
    /** Shared builder for all rebuilds; it keeps its native buffer and grows as needed. */
    private static BufferBuilder builder;

    /**
     * Every step raises dust. Only an impact shakes the camera by distance, and it presses ground
     * only within NEAR of the player.
     */
    public static void footfall(Entity mob, double x, double y, double z, float width, boolean impact) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) return;
        RandomSource rng = level.m_213780_();

        // Частицы из-под ноги — при каждом шаге; вмятина — только при ударе.
        BlockPos under = BlockPos.m_274561_(x, y - 0.5, z);
        BlockState sample = level.m_8055_(under);
        // When the cell under the step is air or HOLD, the dust takes the block one lower.
        if (sample.m_60795_() || sample.m_60713_(Blocks.f_50375_)) sample = level.m_8055_(under.m_7495_());
        if (!sample.m_60795_() && !sample.m_60713_(Blocks.f_50375_)) {
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123794_, sample);
            // For example, width 2 gives 7 particles spread over a 0.56-block ring.
            int n = (int) (4 + width * 1.5f);
            double spread = 0.4 + width * 0.08;
            for (int i = 0; i < n; i++) {
                double a = rng.m_188500_() * (float) (Math.PI * 2);
                level.m_7106_(dust, x + Math.cos(a) * spread, y + 0.1,
                    z + Math.sin(a) * spread,
                    Math.cos(a) * 0.15, 0.08 + rng.m_188500_() * 0.12, Math.sin(a) * 0.15);
            }
        }
        if (!impact) return;
        double dp = mc.f_91074_.m_20182_().m_82554_(new Vec3(x, y, z));
        // Strength falls linearly to 0 at 2.5 × width. With width 4 and distance 5 it is 0.5,
        // giving an impulse of 0.275. A step too far away to shake the camera can still press.
        float strength = (float) (1.0 - dp / (width * 2.5));
        if (strength > 0f) ClientCameraShake.impulse(strength * 0.55f);
        if (dp > NEAR) return;
        // Width 4 gives radius 2.12 and depth 0.192. Depth reaches its 0.45 cap at about width
        // 18.3.
        press(level, x, y, z, 1.6f + width * 0.13f, Math.min(0.45f, 0.12f + width * 0.018f));
    }

    private static void press(ClientLevel level, double cx, double cy, double cz, float radius, float depth) {
        // Лимит активных вмятин: самые старые отпускаем, пока не освободится место.
        while (activeCount() >= MAX) {
            // Evicted prints are restored immediately but stay in PRINTS until disposed, so they
            // no longer count toward MAX. The break covers the case where nothing is left to
            // evict.
            Print victim = null;
            for (Print q : PRINTS) { if (!q.restored) { victim = q; break; } }
            if (victim == null) break;
            finish(level, victim, level.m_46467_());
        }
        Print print = new Print(level.m_46467_(), BlockPos.m_274561_(cx, cy, cz));
        // The scan covers a square of half-size ceil(radius). Cells whose centre lies farther than
        // radius from the step are skipped.
        int r = Mth.m_14167_(radius);
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        for (int ox = -r; ox <= r; ox++) {
            for (int oz = -r; oz <= r; oz++) {
                // Смещение центра клетки от точки шага.
                double hx = Math.floor(cx) + ox + 0.5 - cx;
                double hz = Math.floor(cz) + oz + 0.5 - cz;
                double d = Math.sqrt(hx * hx + hz * hz);
                if (d > radius) continue;
                // The column starts one block above the step, so surface can reach from Y+1 down
                // to Y-2.
                BlockPos.MutableBlockPos col = mut.m_122169_(Math.floor(cx) + ox,
                    Math.floor(cy) + 1, Math.floor(cz) + oz);
                BlockPos target = surface(level, col);
                if (target == null) continue;
                // at is taken from target because surface returns the same mutable position it was
                // given, which the next column overwrites.
                BlockPos at = target.m_7949_();
                BlockState state;
                BlockState plant;
                // A cell taken from another print keeps that print's recorded state and plant. The
                // world now holds HOLD there, so reading it would record HOLD.
                Print stomper = OWNER.get(at);
                if (stomper != null) {
                    // Блок уже во вмятине: перенимаем его вместе с запомненными исходными состояниями.
                    Pressed mine = null;
                    for (Pressed m : stomper.blocks) {
                        if (m.pos().equals(at)) { mine = m; }
                    }
                    if (mine == null) continue;
                    stomper.blocks.remove(mine);
                    stomper.dirty = true;
                    state = mine.state();
                    plant = mine.plant();
                } else {
                    state = level.m_8055_(at);
                    plant = level.m_8055_(at.m_7494_());
                    // Only air or a replaceable block counts as a plant. Anything else is recorded
                    // as air, so it is neither removed nor restored.
                    if (!plant.m_60795_() && !plant.m_247087_()) plant = Blocks.f_50016_.m_49966_();
                }
                float k = (float)(d / radius);
                // Профиль чаши: u^1.5, где u = 1 - (d/R)², обнуляется на краю.
                float u = Math.max(0, 1 - k * k);
                // For example, with depth 0.3 and d/R 0.5, u is 0.75 and dip is about 0.195. At
                // the rim d equals R and dip is 0.
                float dip = depth * u * (float) Math.sqrt(u);
                // Наклон по касательной того же профиля.
                float slope = depth * 3f * k * (float) Math.sqrt(u) / radius;
                float baseTilt = (float) Math.toDegrees(Math.atan(slope));
                // The 0.001 floor avoids dividing by zero at the centre, where the slope and
                // therefore the tilt are zero anyway.
                float len = (float) Math.max(0.001, d);
                // The axis (-hz, hx)/len is horizontal and perpendicular to the line from the step
                // to the cell centre.
                print.blocks.add(new Pressed(at, state, plant, dip, baseTilt,
                    (float) (-hz / len), (float) (hx / len),
                    level.m_213780_().m_188501_() * (float) (Math.PI * 2)));
                OWNER.put(at, print);
                if (stomper == null) {
                    // Первый владелец клетки: ставим заглушку и убираем растение над ней.
                    level.m_7731_(at, HOLD, 18);
                    // The plant above is removed from the world and drawn from the vbo instead, in
                    // the same transform as its block.
                    if (!plant.m_60795_()) level.m_7731_(at.m_7494_(), Blocks.f_50016_.m_49966_(), 18);
                }
            }
        }
        // A print that took no cells is dropped. A print that lost all its cells to this one is
        // finished in onTick.
        if (!print.blocks.isEmpty()) PRINTS.add(print);
    }

    private static int activeCount() {
        int n = 0;
        for (Print q : PRINTS) if (!q.restored) n++;
        return n;
    }

    /** Поверхность колонки: спускаемся до 4 блоков сквозь воздух и заменяемые блоки без жидкости.
     *  Заглушка чужой вмятины тоже считается поверхностью. {@code null} — подходящего блока нет. */
    private static BlockPos surface(ClientLevel level, BlockPos.MutableBlockPos mut) {
        // Descends at most 4 cells. A replaceable block containing fluid is not passed through,
        // and then fails the fluid check below, so surface returns null.
        for (int up = 0; up < 4; up++) {
            BlockState s = level.m_8055_(mut);
            // HOLD counts as a surface only while OWNER still lists the cell.
            if (s.m_60713_(Blocks.f_50375_) && OWNER.containsKey(mut)) return mut;
            if (s.m_60795_() || (s.m_247087_() && s.m_60819_().m_76178_())) {
                mut.m_122184_(0, -1, 0);
                continue;
            }
            if (s.m_60819_().m_76178_() && !s.m_155947_() && s.m_60799_() == RenderShape.MODEL
                    && s.m_60838_(level, mut) && s.m_60815_()) return mut;
            return null;
        }
        return null;
    }

    /** Отпустить вмятину: вернуть исходные блоки и растения на свои места и отметить её восстановленной. */
    private static void finish(ClientLevel level, Print print, long tick) {
        // Repeated calls do nothing.
        if (print.restored) return;
        for (Pressed p : print.blocks) {
            // A cell taken over by a later print is left for that print to restore.
            if (OWNER.get(p.pos()) != print) continue; // клетку перенял другой принт
            OWNER.remove(p.pos());
            // Возвращаем только если на месте всё ещё заглушка / над ней воздух.
            if (level.m_8055_(p.pos()).m_60713_(Blocks.f_50375_))
                level.m_7731_(p.pos(), p.state(), 18);
            if (!p.plant().m_60795_() && level.m_8055_(p.pos().m_7494_()).m_60795_())
                level.m_7731_(p.pos().m_7494_(), p.plant(), 18);
        }
        print.restored = true;
        print.restoredAt = tick;
        // The next render rebuilds the vbo with effDepth 0.
        print.dirty = true; // пересобрать в плоскую
    }

    private static void dispose(Print print) {
        if (print.vbo != null) { print.vbo.close(); print.vbo = null; }
        PRINTS.remove(print);
    }

    // ---------- жизненный цикл ----------

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PRINTS.isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) { reset(); return; }
        long tick = level.m_46467_();
        // dispose меняет PRINTS во время обхода — обходим снимок.
        for (Print p : new ArrayList<>(PRINTS)) {
            // A print whose cells were all taken over is finished right away rather than after
            // LIFE.
            if (!p.restored && (tick - p.born >= LIFE || p.blocks.isEmpty())) finish(level, p, tick);
            // A print finished in this pass has restoredAt equal to tick, so it is disposed no
            // earlier than LINGER ticks later.
            if (p.restored && tick - p.restoredAt >= LINGER) dispose(p);
        }
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        // Resets only when m_5776_ holds for the unloaded level.
        if (event.getLevel().m_5776_()) reset();
    }

    private static void reset() {
        // Closes the buffers and forgets ownership. Original blocks are not written back.
        for (Print p : PRINTS) if (p.vbo != null) p.vbo.close();
        PRINTS.clear();
        OWNER.clear();
    }

    // ---------- отрисовка ----------

    /** Доля проседания по возрасту: быстрый провал за 3 тика, затем полная глубина, в последние
     *  {@value #RECOVER} тиков — плавный подъём по S-кривой с небольшим перелётом. */
    private static float sink(float age) {
        // For example, age 1.5 gives sin(π/4) ≈ 0.71. The rise starts at age 540. At p 0.5 the
        // result is 0.47, and at p 0.95 it is about -0.002, so blocks briefly sit above rest
        // before ending at 0.
        if (age < 3f) return Mth.m_14031_(age / 3f * (float) (Math.PI / 2));
        if (age < LIFE - RECOVER) return 1f;
        float p = Mth.m_14036_((age - (LIFE - RECOVER)) / RECOVER, 0f, 1f);
        float e = 1f - (p * p * (3f - 2f * p)); // S-кривая вниз
        return e - 0.06f * Mth.m_14031_(p * (float) Math.PI) * p; // лёгкий перелёт
    }

    /** Собрать VBO вмятины: каждый блок опущен на свою глубину и наклонён, в первые 8 тиков — с дрожью. */
    private static void rebuild(Print print, ClientLevel level, float age, float sinkFactor, boolean done) {
        BlockRenderDispatcher brd = Minecraft.m_91087_().m_91289_();
        // The shared builder is created on first use with 2048 bytes per block.
        if (builder == null) builder = new BufferBuilder(2048 * Math.max(1, print.blocks.size()));
        BufferBuilder bb = builder;
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
        PoseStack pose = new PoseStack();
        RandomSource rng = RandomSource.m_216327_();
        for (Pressed p : print.blocks) {
            // A restored print is drawn flat, with no tilt and no jitter.
            float effDepth = done ? 0f : sinkFactor;
            // Jitter amplitude is 1.2 degrees, fading linearly to 0 by age 8. Each block shakes
            // out of step with the others through its phase.
            float jitter = done || age >= 8f ? 0f
                : (1f - age / 8f) * Mth.m_14031_(age * 3.1f + p.phase()) * 1.2f;
            pose.m_85836_();
            // Центр блока относительно anchor, опущенный на глубину вмятины.
            pose.m_85837_(p.pos().m_123341_() - print.anchor.m_123341_() + 0.5,
                p.pos().m_123342_() - print.anchor.m_123342_() - p.depth() * effDepth - EPS + 0.5,
                p.pos().m_123343_() - print.anchor.m_123343_() + 0.5);
            // Наклон вокруг горизонтальной оси (ax, 0, az).
            pose.m_252781_(new Quaternionf().rotateAxis(
                (p.tilt() * effDepth + jitter) * (float) (Math.PI / 180.0), p.ax(), 0f, p.az()));
            // The rotation is applied about the block centre, then the origin moves back to the
            // block corner.
            pose.m_85837_(-0.5, -0.5, -0.5);
            render(brd, p.state(), p.pos(), level, pose, bb, rng);
            // Растение рисуем на блок выше, в том же трансформе.
            if (!p.plant().m_60795_()) {
                pose.m_252880_(0f, 1f, 0f);
                render(brd, p.plant(), p.pos().m_7494_(), level, pose, bb, rng);
            }
            pose.m_85849_();
        }
        BufferBuilder.RenderedBuffer rendered = bb.m_231175_();
        // The vbo is created once and refilled on every rebuild.
        if (print.vbo == null) print.vbo = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        print.vbo.m_85921_();
        print.vbo.m_231221_(rendered);
        VertexBuffer.m_85931_();
    }

    /** Записать модель блока {@code state} во все её render-типы в {@code buf} через {@code pose}. */
    private static void render(BlockRenderDispatcher brd, BlockState state, BlockPos pos,
                               ClientLevel level, PoseStack pose, BufferBuilder buf, RandomSource rng) {
        BakedModel model = brd.m_110910_(state);
        // The rng is reseeded per model from the cell, so repeated rebuilds pick the same model
        // variant.
        rng.m_188584_(state.m_60726_(pos));
        for (RenderType rt : model.getRenderTypes(state, rng, ModelData.EMPTY)) {
            brd.renderBatched(state, pos, level, pose, buf, false, rng, ModelData.EMPTY, rt);
        }
    }

    /**
     * Draws after cutout blocks and is skipped during the SunShadows shadow pass. Each print is
     * redrawn only when its key changes.
     */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS || PRINTS.isEmpty()) return;
        if (SunShadows.inShadowPass()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        long tick = level.m_46467_();
        Vec3 cam = event.getCamera().m_90583_();
        RenderType rt = RenderType.m_110457_();
        // The shader is read after this setup and used for every print. The setup is cleared once,
        // after the loop.
        rt.m_110185_();
        ShaderInstance shader = RenderSystem.getShader();
        PoseStack pose = event.getPoseStack();
        for (Print p : PRINTS) {
            if (p.blocks.isEmpty()) continue;
            float age = tick - p.born;
            boolean rest = p.restored;
            // Геометрия меняется только в начале (провал и дрожь) и на подъёме.
            boolean moving = !rest && (age < 10f || age >= LIFE - RECOVER);
            // Still prints reuse their vbo. During the first 10 ticks (the 3-tick drop plus 8
            // ticks of jitter) and during the rise, age changes every tick, forcing a rebuild each
            // tick.
            float key = rest ? -1f : moving ? age : -2f;
            if (p.dirty || p.vbo == null || key != p.builtKey) {
                rebuild(p, level, age, sink(age), rest);
                p.builtKey = key;
                p.dirty = false;
            }
            pose.m_85836_();
            // The anchor offset minus the camera position places the anchor-relative vertices in
            // camera space.
            pose.m_85837_(p.anchor.m_123341_() - cam.f_82479_, p.anchor.m_123342_() - cam.f_82480_,
                p.anchor.m_123343_() - cam.f_82481_);
            p.vbo.m_85921_();
            p.vbo.m_253207_(pose.m_85850_().m_252922_(), event.getProjectionMatrix(), shader);
            VertexBuffer.m_85931_();
            pose.m_85849_();
        }
        rt.m_110188_();
    }
}
