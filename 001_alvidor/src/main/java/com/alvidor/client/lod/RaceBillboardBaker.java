/*
 * Builds a temporary photo booth high above the player in the client world, spawns each mob type
 * in front of a flat backdrop and screenshots it from eight yaw angles, writing PNG frames with
 * the background cut out and cropped to the model. start() records the settings it overrides,
 * places the backdrop and a light grid, makes a marker entity the camera view and arms a phase
 * machine that onClientTick advances once per client tick. Each job spawns one mob, waits for it
 * to settle, then shoots one angle every few ticks before removing it. All state is static, so
 * only one session runs at a time; finish() or abort() puts back the replaced blocks, the view and
 * the GUI flag.
 */
package com.alvidor.client.lod;

import com.alvidor.AlviDor;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Снимает мобов с восьми углов на фоне задника и сохраняет кадры для билбордов.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RaceBillboardBaker {

    /**
     * One mob to shoot; variant, when not null, is applied to the fresh entity before it enters
     * the level, which lets one entity type yield several differently set up jobs.
     */
    private record CaptureJob(EntityType<? extends KenshiMobBase> type, String label, Consumer<KenshiMobBase> variant) {}

    /**
     * IDLE makes the tick handler do nothing; NEXT_JOB spawns the next mob; SHOOT_WAIT counts down
     * waitTicks and then takes one frame.
     */
    private enum Phase { IDLE, NEXT_JOB, SHOOT_WAIT }

    /**
     * Eight yaw steps 45 degrees apart; each job yields exactly ANGLES.length frames, one file per
     * entry.
     */
    private static final int[] ANGLES  = { 0, 45, 90, 135, 180, 225, 270, 315 };
    /**
     * Wall spans WALL_WIDTH columns centred on the booth origin: with 18, x runs from origin-9 to
     * origin+8.
     */
    private static final int   WALL_WIDTH  = 18;

    private static final int WALL_HEIGHT = 18;

    /**
     * Booth sits this many blocks above the player, capped at y 300 in start().
     */
    private static final int BOOTH_UP = 80;

    /**
     * Mob stands this far in front of the backdrop; the camera is CAM_DIST further out, so it sits
     * 7.5 blocks from the wall.
     */
    private static final double MOB_OUT_Z = 3.0;

    private static final double CAM_DIST = 4.5;

    /**
     * Side of the square crop as a share of the shorter screen edge, e.g. 1080 * 0.6 = 648 pixels.
     */
    private static final float CROP_FRACTION = 0.6f;

    /** Допуск близости цвета пикселя к цвету фона (вырезание фона). */
    private static final int CHROMA_TOLERANCE = 20;

    /**
     * Twenty ticks before the first frame of a job, about one second at the standard 20 ticks per
     * second.
     */
    private static final int SPAWN_SETTLE_TICKS = 2 * 10;

    private static final int ANGLE_TICKS = 3;

    /**
     * Session state shared by start(), the tick handler, finish() and abort(); phase IDLE marks
     * that no session is active.
     */
    private static Phase phase = Phase.IDLE;
    private static List<CaptureJob> jobs;
    private static int jobIndex;
    private static CaptureJob currentJob;
    private static KenshiMobBase currentEntity;
    private static String currentKey;
    private static Marker cameraMarker;
    private static int angleIndex;
    private static int waitTicks;
    private static int baked;
    private static Path exportDir;
    private static BlockPos boothOrigin;
    private static boolean savedHideGui;

    /**
     * Original block at each position the booth changed, in placement order, so teardown can write
     * every one back.
     */
    private static final Map<BlockPos, BlockState> savedBlocks = new LinkedHashMap<>();

    private RaceBillboardBaker() {}

    public static boolean start() {
        // Refuses a second session while one runs, and any start without a loaded player and
        // level.
        if (phase != Phase.IDLE) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return false;

        jobs = buildJobs();
        jobIndex = 0;
        baked = 0;
        exportDir = mc.f_91069_.toPath().resolve("kenshi_billboard_export");
        // The GUI flag is saved before being forced on so finish() and abort() can restore the
        // player's own setting.
        savedHideGui = mc.f_91066_.f_92062_;
        mc.f_91066_.f_92062_ = true;

        // Example: a player at y 64 puts the booth centre at y 144; a player at y 250 is capped to
        // 300.
        int y = Math.min((int) mc.f_91074_.m_20186_() + BOOTH_UP, 300);
        boothOrigin = new BlockPos((int) mc.f_91074_.m_20185_(), y, (int) mc.f_91074_.m_20189_());
        buildWall(mc.f_91073_);

        cameraMarker = EntityType.f_147036_.m_20615_(mc.f_91073_);
        // Returns here only after the wall is already placed and the GUI flag changed.
        if (cameraMarker == null) return false;
        positionCamera();
        // The marker is added to the client level under its own id before it becomes the view
        // entity.
        mc.f_91073_.m_104627_(cameraMarker.m_19879_(), cameraMarker);
        mc.m_91118_(cameraMarker);
        AlviDor.LOGGER.info("[RaceBillboardBaker] старт: камера id={} класс={} задник y0={}",
                cameraMarker.m_19879_(), cameraMarker.getClass().getSimpleName(), boothOrigin);

        // The first job is spawned on the next client tick, not here.
        phase = Phase.NEXT_JOB;
        return true;
    }

    /** Метки, которые не снимаются автоматически; human снимается отдельно по вариантам. */
    private static final Set<String> SKIP_LABELS = Set.of("human", "cannibal_skav");

    /**
     * Collects jobs by reflection: every static RegistryObject field of KenshiEntities whose
     * entity type creates a KenshiMobBase, minus SKIP_LABELS, followed by four fixed human
     * variants.
     */
    private static List<CaptureJob> buildJobs() {
        List<CaptureJob> list = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();

        for (Field f : KenshiEntities.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !RegistryObject.class.isAssignableFrom(f.getType())) continue;
            try {
                RegistryObject<?> ro = (RegistryObject<?>) f.get(null);
                // Fields whose object is absent or holds something other than an entity type are
                // passed over silently.
                if (ro == null || !ro.isPresent() || !(ro.get() instanceof EntityType<?> raw)) continue;
                // Берём только типы, чьи сущности — KenshiMobBase
                Entity probe = raw.m_20615_(mc.f_91073_);
                if (!(probe instanceof KenshiMobBase)) continue;
                String label = ForgeRegistries.ENTITY_TYPES.getKey(raw).m_135815_();
                if (SKIP_LABELS.contains(label)) continue;
                @SuppressWarnings("unchecked")
                EntityType<? extends KenshiMobBase> mobType = (EntityType<? extends KenshiMobBase>) raw;
                list.add(new CaptureJob(mobType, label, null));
            } catch (Exception e) {
                AlviDor.LOGGER.warn("[RaceBillboardBaker] пропустил поле {} при поиске рас: {}",
                        f.getName(), e.toString());
            }
        }

        // Each variant sets both flags explicitly, so the result never depends on the entity's
        // defaults.
        list.add(new CaptureJob(KenshiEntities.HUMAN.get(), "human_male",
                e -> { HumanEntity h = (HumanEntity) e; h.setFemale(false); h.setScorch(false); }));
        list.add(new CaptureJob(KenshiEntities.HUMAN.get(), "human_female",
                e -> { HumanEntity h = (HumanEntity) e; h.setFemale(true);  h.setScorch(false); }));
        list.add(new CaptureJob(KenshiEntities.HUMAN.get(), "human_scorch_male",
                e -> { HumanEntity h = (HumanEntity) e; h.setFemale(false); h.setScorch(true);  }));
        list.add(new CaptureJob(KenshiEntities.HUMAN.get(), "human_scorch_female",
                e -> { HumanEntity h = (HumanEntity) e; h.setFemale(true);  h.setScorch(true);  }));

        return list;
    }

    /**
     * Fills an 18 x 18 plane at the origin's z: x from origin-9 to origin+8, y from centre-9 to
     * centre+8, 324 blocks.
     */
    private static void buildWall(ClientLevel level) {
        int x0 = boothOrigin.m_123341_() - WALL_WIDTH / 2;
        int z  = boothOrigin.m_123343_();
        int cy = boothOrigin.m_123342_();

        savedBlocks.clear();
        for (int dx = 0; dx < WALL_WIDTH; dx++) {
            for (int dy = -(WALL_HEIGHT / 2); dy < WALL_HEIGHT / 2; dy++) {
                placeBlock(level, new BlockPos(x0 + dx, cy + dy, z), Blocks.f_50544_.m_49966_());
            }
        }

        // The light grid starts one block in front of the wall, so no position is placed twice and
        // savedBlocks keeps the block that was there first.
        buildLighting(level);
    }

    /** Сетка источников света перед задником, от стены до камеры. */
    private static void buildLighting(ClientLevel level) {
        int x0 = boothOrigin.m_123341_() - WALL_WIDTH / 2;
        int x1 = boothOrigin.m_123341_() + WALL_WIDTH / 2;
        int y0 = boothOrigin.m_123342_() - WALL_HEIGHT / 2;
        int y1 = boothOrigin.m_123342_() + WALL_HEIGHT / 2;
        int z0 = boothOrigin.m_123343_() + 1;
        // ceil(3.0 + 4.5) = 8, so the grid reaches the camera's z; with step 2 it has 10 x 10 x 4
        // = 400 positions.
        int z1 = boothOrigin.m_123343_() + (int) Math.ceil(MOB_OUT_Z + CAM_DIST);
        for (int x = x0; x <= x1; x += 2)
            for (int y = y0; y <= y1; y += 2)
                for (int z = z0; z <= z1; z += 2)
                    placeBlock(level, new BlockPos(x, y, z), Blocks.f_152480_.m_49966_());
    }

    private static void placeBlock(ClientLevel level, BlockPos pos, BlockState state) {
        // The old state is stored before the overwrite; teardownWall writes it back with the same
        // flag 3.
        savedBlocks.put(pos, level.m_8055_(pos));
        level.m_7731_(pos, state, 3);
    }

    private static void teardownWall(ClientLevel level) {
        for (Map.Entry<BlockPos, BlockState> e : savedBlocks.entrySet())
            level.m_7731_(e.getKey(), e.getValue(), 3);
        savedBlocks.clear();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only at the END phase of a tick and only while a session is active.
        if (event.phase != TickEvent.Phase.END || phase == Phase.IDLE) return;
        Minecraft mc = Minecraft.m_91087_();
        // A lost player or level ends the session at once through abort(), without the completion
        // message.
        if (mc.f_91073_ == null || mc.f_91074_ == null) { abort(mc); return; }

        switch (phase) {
            case NEXT_JOB -> {
                if (jobIndex >= jobs.size()) { finish(mc); return; }
                currentJob = jobs.get(jobIndex);
                currentEntity = spawn(mc.f_91073_, currentJob);
                // A job whose type yields no KenshiMobBase is skipped; the next job is tried on
                // the following tick.
                if (currentEntity == null) { jobIndex++; return; }
                // The file key comes from the renderer's texture, not from the label. For example,
                // namespace "alvidor" with path "a/b.png" gives "alvidor_a_b". Jobs that
                // report the same texture write to the same files.
                currentKey = keyFor(mc.m_91290_(), currentEntity);
                angleIndex = 0;
                setAngle(currentEntity, ANGLES[0]);
                // The camera is placed again for every job, so it ends up in the same spot each
                // time.
                positionCamera();
                waitTicks = SPAWN_SETTLE_TICKS;
                phase = Phase.SHOOT_WAIT;
            }
            case SHOOT_WAIT -> {
                // With waitTicks 20 the first frame is taken on the 20th SHOOT_WAIT tick; later
                // angles follow every 3 ticks.
                if (--waitTicks > 0) return;
                shoot(currentJob.label(), currentKey, ANGLES[angleIndex]);
                // Counts every frame attempt, including ones whose file write failed.
                baked++;
                angleIndex++;
                if (angleIndex >= ANGLES.length) {
                    // After the eighth frame the mob is removed before the next job spawns its
                    // own.
                    currentEntity.m_146870_();
                    currentEntity = null;
                    jobIndex++;
                    phase = Phase.NEXT_JOB;
                } else {
                    setAngle(currentEntity, ANGLES[angleIndex]);
                    waitTicks = ANGLE_TICKS;
                }
            }
            default -> {}
        }
    }

    private static KenshiMobBase spawn(ClientLevel level, CaptureJob job) {
        Entity raw = job.type().m_20615_(level);
        if (!(raw instanceof KenshiMobBase mob)) return null;
        double x = boothOrigin.m_123341_() + 0.5;
        // Lowering by half the height centres the mob's body on the booth centre, the same height
        // as the camera.
        double y = boothOrigin.m_123342_() - mob.m_20206_() / 2.0;
        double z = boothOrigin.m_123343_() + MOB_OUT_Z;
        mob.m_7678_(x, y, z, 0f, 0f);
        // Моб не должен сдвигаться между кадрами
        mob.m_20242_(true);
        mob.m_21557_(true);
        // The variant runs before the mob joins the level, and keyFor runs after it, so the
        // texture key can reflect the variant.
        if (job.variant() != null) job.variant().accept(mob);
        level.m_104627_(mob.m_19879_(), mob);
        return mob;
    }

    private static String keyFor(EntityRenderDispatcher dispatcher, KenshiMobBase entity) {
        EntityRenderer<? super KenshiMobBase> r = dispatcher.m_114382_(entity);
        ResourceLocation tex = r.m_5478_(entity);
        // Only the first ".png" occurrence matters in practice, but replace strips every one.
        return tex.m_135827_() + "_" + tex.m_135815_().replace('/', '_').replace(".png", "");
    }

    /**
     * The angle goes to three rotation setters and zero to the fourth, so the model's parts face
     * one direction for the frame.
     */
    private static void setAngle(KenshiMobBase mob, int angle) {
        mob.m_5618_(angle);
        mob.m_146922_(angle);
        mob.m_146926_(0f);
        mob.m_5616_(angle);
    }

    private static void positionCamera() {
        double x = boothOrigin.m_123341_() + 0.5;
        double y = boothOrigin.m_123342_();
        double z = boothOrigin.m_123343_() + MOB_OUT_Z + CAM_DIST;
        // Yaw 180 turns the camera to look along negative z, back at the mob and the wall behind
        // it.
        cameraMarker.m_7678_(x, y, z, 180f, 0f);
        cameraMarker.m_5616_(180f);
    }

    private static void shoot(String label, String key, int angle) {
        Minecraft mc = Minecraft.m_91087_();
        Entity cam = mc.m_91288_();
        AlviDor.LOGGER.info("[RaceBillboardBaker] снимок {} ({}_{}): камера={} pos=({}, {}, {}) сущность моба pos=({}, {}, {})",
                label, key, angle, cam == null ? "null" : cam.getClass().getSimpleName(),
                cam == null ? "?" : cam.m_20185_(), cam == null ? "?" : cam.m_20186_(), cam == null ? "?" : cam.m_20189_(),
                currentEntity.m_20185_(), currentEntity.m_20186_(), currentEntity.m_20189_());
        // Takes the whole rendered frame; full is closed in the outer finally on every path.
        NativeImage full = Screenshot.m_92279_(mc.m_91385_());
        try {
            int fw = full.m_84982_(), fh = full.m_85084_();
            int side = (int) (Math.min(fw, fh) * CROP_FRACTION);
            // Example: 1920 x 1080 gives side 648, x0 636, y0 216, a centred square.
            int x0 = (fw - side) / 2, y0 = (fh - side) / 2;

            // The crop's top-left pixel is taken as the backdrop colour, which assumes the mob
            // does not reach that corner.
            int bg = full.m_84985_(x0, y0);
            // The channels are read from the three low bytes in the same order for every pixel, so
            // the comparison is consistent.
            int bgR = bg & 0xFF, bgG = (bg >> 8) & 0xFF, bgB = (bg >> 16) & 0xFF;

            NativeImage out = new NativeImage(side, side, false);
            NativeImage cropped = null;
            try {
                for (int y = 0; y < side; y++) {
                    for (int x = 0; x < side; x++) {
                        int p = full.m_84985_(x0 + x, y0 + y);
                        int r = p & 0xFF, g = (p >> 8) & 0xFF, b = (p >> 16) & 0xFF;
                        boolean isBg = Math.abs(r - bgR) <= CHROMA_TOLERANCE
                                     && Math.abs(g - bgG) <= CHROMA_TOLERANCE
                                     && Math.abs(b - bgB) <= CHROMA_TOLERANCE;
                        // Backdrop-like pixels keep their colour but get alpha 0; all others are
                        // forced fully opaque, which cropToContent relies on.
                        out.m_84988_(x, y, isBg ? (p & 0x00FFFFFF) : (p | 0xFF000000));
                    }
                }

                cropped = cropToContent(out);
                if (cropped == null) {
                    AlviDor.LOGGER.warn("[RaceBillboardBaker] {} ({}_{}): после вырезания фона кадр пуст целиком — модель не отрисовалась (сломана?), файл всё равно записан целиком",
                            label, key, angle);
                }
                // An empty frame is still written at full square size rather than skipped.
                NativeImage toWrite = cropped != null ? cropped : out;

                // Example: key alvidor_a_b at angle 90 writes alvidor_a_b_90.png in the export
                // folder.
                Path outFile = exportDir.resolve(key + "_" + angle + ".png");
                Files.createDirectories(outFile.getParent());
                toWrite.m_85066_(outFile);
            } finally {
                if (cropped != null) cropped.close();
                out.close();
            }
        } catch (IOException e) {
            AlviDor.LOGGER.error("[RaceBillboardBaker] не смог записать кадр {} ({}_{})", label, key, angle, e);
        } finally {
            full.close();
        }
    }

    /** Bounding-box непрозрачных пикселей + padding. {@code null} — кадр пуст. */
    private static NativeImage cropToContent(NativeImage src) {
        // Finds the bounding box of pixels with non-zero alpha; min starts past the image and max
        // at -1, so no such pixel leaves max below min.
        int w = src.m_84982_(), h = src.m_85084_();
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = (src.m_84985_(x, y) >>> 24) & 0xFF;
                if (a == 0) continue;
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
        }
        if (maxX < minX || maxY < minY) return null;

        // Two pixels of margin, clamped to the image: content at x 100..200 in a 648-wide frame
        // becomes 98..202, width 105.
        int pad = 2;
        minX = Math.max(0, minX - pad);
        minY = Math.max(0, minY - pad);
        maxX = Math.min(w - 1, maxX + pad);
        maxY = Math.min(h - 1, maxY + pad);

        int cw = maxX - minX + 1, ch = maxY - minY + 1;
        NativeImage cropped = new NativeImage(cw, ch, false);
        for (int y = 0; y < ch; y++)
            for (int x = 0; x < cw; x++)
                cropped.m_84988_(x, y, src.m_84985_(minX + x, minY + y));
        return cropped;
    }

    /**
     * Expects the level and player to exist, which the tick handler checked just before calling
     * it.
     */
    private static void finish(Minecraft mc) {
        teardownWall(mc.f_91073_);
        if (cameraMarker != null) cameraMarker.m_146870_();
        cameraMarker = null;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = savedHideGui;
        phase = Phase.IDLE;
        // The count includes frames whose write failed.
        int total = baked;
        Path dir = exportDir;
        mc.f_91074_.m_5661_(
                Component.m_237113_("§a[AlviDor]§r Готово: " + total + " кадров -> " + dir), false);
    }

    /**
     * Unlike finish(), guards every world access since the player or level may already be gone,
     * and sends no message.
     */
    private static void abort(Minecraft mc) {
        if (mc.f_91073_ != null) teardownWall(mc.f_91073_);
        if (cameraMarker != null) cameraMarker.m_146870_();
        cameraMarker = null;
        if (mc.f_91074_ != null) mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = savedHideGui;
        phase = Phase.IDLE;
    }
}
