package com.alvidor.client.dev;

import com.alvidor.AlviDor;
import com.alvidor.client.gfx.GfxConfig;
import com.alvidor.client.horizon.HorizonRenderer;
import com.alvidor.client.horizon.LodConfig;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * DEV: фотобудка — серия скриншотов по спеку.
 *
 * Включается только System property {@code alvidor.scenic}; при пустом спеке
 * ничего не делает. Каждый кадр: телепорт в режиме наблюдателя, время суток,
 * погода, подмены конфига, ожидание готовности горизонта и чанков, скриншот
 * и следующий кадр. После последнего кадра клиент закрывается.
 *
 * Строка спека (кадры через ';'):
 * <pre>
 *   имя:x_или_@город:z_или_дальность:yaw:pitch:time[:хвост...]
 * </pre>
 * Хвостовые поля: {@code rain} — дождь, {@code dbgN} — режим дебага N,
 * {@code ключ=значение} — подмена поля конфига ({@code lod.*} — LodConfig,
 * иначе GfxConfig), любое другое — высота камеры над землёй (по умолчанию 2).
 * Для {@code @город} второе число — дальность от центра города.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class ScenicBooth {

    private ScenicBooth() {}

    private static final String SPEC = System.getProperty("alvidor.scenic", "");
    /** Минимум тиков ожидания перед кадром. */
    private static final int MIN_WAIT = 300;
    /** Максимум тиков ожидания: дальше кадр снимается по таймауту. */
    private static final int MAX_WAIT = 1400;

    /** Один кадр из спека. */
    private record Shot(String name, String city, int x, int z, float yaw,
                        float pitch, long time, int alt, boolean rain, int debugView,
                        Map<String, String> overrides) {}

    private static final Map<Field, Object> RESTORE = new HashMap<>();

    private static List<Shot> shots;
    private static int index = -1;
    private static int tick;
    /** Тиков ожидания после входа в мир перед разбором спека. */
    private static int joinWait = 100;
    private static File out;

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (SPEC.isEmpty() || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) return;

        if (joinWait > 0) {
            // The countdown only runs while the player, level and server all exist. Parsing
            // happens once, on the hundredth such tick.
            if (--joinWait == 0) setup(mc);
            return;
        }
        // Nothing runs before setup, or once the index is past the last frame.
        if (shots == null || index >= shots.size()) return;
        if (mc.f_91080_ != null) mc.m_91152_(null);

        Shot s = shots.get(index);

        // Пока игрок не в верхнем мире — каждые 40 тиков повторяем телепорт.
        Level lvl = mc.f_91073_;
        if (lvl.m_46472_() != Level.f_46428_) {
            // begin() resets tick to 0, so every retry starts a new 40-tick count.
            if (++tick % 40 == 0) begin(mc);
            return;
        }

        // Ориентацию камеры держим на клиенте каждый тик.
        mc.f_91074_.m_146922_(s.yaw);
        mc.f_91074_.m_146926_(s.pitch);
        // The previous-tick angles are set too, so the rendered view is not interpolated from an
        // older orientation.
        mc.f_91074_.f_19859_ = s.yaw;
        mc.f_91074_.f_19860_ = s.pitch;

        tick++;
        // Кадр снимаем, когда горизонт готов и чанки вокруг загружены и отрисованы,
        // но не раньше MIN_WAIT и не позже MAX_WAIT.
        boolean horizonReady = HorizonRenderer.settled();
        int rd = mc.f_91066_.m_193772_();
        // The frame waits for at least 90% of the (2·rd+1)² chunk square. With rd = 12 that is 0.9
        // · 625 = 562.5, so 563 chunks, plus the section under the player's ground column must be
        // compiled.
        boolean chunksReady = mc.f_91073_.m_7726_().m_8482_()
                >= 0.9 * (2 * rd + 1) * (2 * rd + 1)
                && mc.f_91060_.m_202430_(
                        mc.f_91074_.m_20183_().m_175288_(mc.f_91073_.m_6924_(
                                Heightmap.Types.MOTION_BLOCKING,
                                mc.f_91074_.m_146903_(), mc.f_91074_.m_146907_())));
        // A frame is taken at MAX_WAIT regardless of readiness. Otherwise readiness only counts
        // from MIN_WAIT on, so if everything is ready by tick 50 the shot still waits until tick
        // 300.
        if (tick < MAX_WAIT && (tick < MIN_WAIT || !horizonReady || !chunksReady)) return;
        if (tick >= MAX_WAIT)
            AlviDor.LOGGER.warn("[scenic] {}: снимаю по таймауту (горизонт готов={}, "
                    + "чанки готовы={})", s.name, horizonReady, chunksReady);
        shoot(mc, s);
        next(mc);
    }

    private static void setup(Minecraft mc) {
        shots = new ArrayList<>();
        for (String spec : SPEC.split(";")) {
            String[] f = spec.trim().split(":");
            // Segments with fewer than six fields are skipped, including empty ones between two
            // ';'.
            if (f.length < 6) continue;
            boolean city = f[1].startsWith("@");
            // Хвост после шести полей: rain, dbgN, ключ=значение, иначе высота над землёй.
            int alt = 2;
            int dbg = 0;
            boolean rain = false;
            Map<String, String> ov = new LinkedHashMap<>();
            for (int i = 6; i < f.length; i++) {
                String t = f[i];
                if (t.equals("rain")) rain = true;
                else if (t.startsWith("dbg")) dbg = Integer.parseInt(t.substring(3));
                else if (t.contains("=")) ov.put(t.substring(0, t.indexOf('=')),
                        t.substring(t.indexOf('=') + 1));
                else alt = Integer.parseInt(t);
            }
            shots.add(new Shot(f[0],
                    city ? f[1].substring(1) : null,
                    city ? 0 : Integer.parseInt(f[1]),
                    Integer.parseInt(f[2]),
                    Float.parseFloat(f[3]),
                    Float.parseFloat(f[4]),
                    Long.parseLong(f[5]),
                    alt, rain, dbg, ov));
        }
        out = new File(mc.f_91069_, "scenic");
        //noinspection ResultOfMethodCallIgnored
        out.mkdirs();
        // GUI и руки не нужны в кадре.
        mc.f_91066_.f_92062_ = true;
        mc.f_91066_.f_92126_ = false;
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // Фиксированный размер окна — одинаковое разрешение всех кадров.
        com.mojang.blaze3d.platform.Window w = mc.m_91268_();
        GLFW.glfwSetWindowSize(w.m_85439_(), 1600, 900);
        AlviDor.LOGGER.info("[scenic] кадров: {}", shots.size());
        index = 0;
        if (!shots.isEmpty()) begin(mc);
    }

    private static void begin(Minecraft mc) {
        Shot s = shots.get(index);
        tick = 0;
        restore();                       // откат подмен прошлого кадра перед загрузкой конфигов
        GfxConfig.load();
        LodConfig.load();
        // Set after the configs are reloaded and before the overrides, so a debugView override
        // still wins.
        GfxConfig.debugView = s.debugView;
        s.overrides.forEach(ScenicBooth::override);
        IntegratedServer server = mc.m_91092_();
        UUID id = mc.f_91074_.m_20148_();
        // Server state is changed on the server thread. If the player is not found, nothing
        // happens for this frame.
        server.execute(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp == null) return;
            // Флаг kenshiSpawned в сохраняемых данных игрока.
            CompoundTag root = sp.getPersistentData().m_128469_("PlayerPersisted");
            root.m_128379_("kenshiSpawned", true);
            sp.getPersistentData().m_128365_("PlayerPersisted", root);
            // Spectators have no gravity or collision, so the camera stays at ground + alt.
            sp.m_143403_(GameType.SPECTATOR);
            ServerLevel lvl = server.m_129783_();
            lvl.m_8615_(s.time);
            if (s.rain) lvl.m_8606_(0, 6000, true, false);
            else lvl.m_8606_(6000, 0, false, false);

            int x = s.x, z = s.z;
            if (s.city != null) {
                CitySites.City c = city(lvl, s.city);
                if (c == null) {
                    AlviDor.LOGGER.warn("[scenic] {}: нет города «{}»", s.name, s.city);
                } else {
                    // z — дальность от центра города; камера ставится так,
                    // чтобы при данном yaw смотреть на центр.
                    double yr = Math.toRadians(s.yaw);
                    // Yaw 0 with a range of 200 puts the camera at (cx, cz − 200), looking toward
                    // +z at the centre. Yaw 90 puts it at (cx + 200, cz), looking toward −x.
                    x = c.cx() + (int) Math.round(Math.sin(yr) * s.z);
                    z = c.cz() - (int) Math.round(Math.cos(yr) * s.z);
                }
            }
            // Высота земли без листвы: камера не встаёт на кроны деревьев.
            int ground = lvl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            AlviDor.LOGGER.info("[scenic] {}: точка {} {} {}", s.name, x, ground + s.alt, z);
            // The +0.5 puts the camera in the middle of the block column.
            sp.m_8999_(lvl, x + 0.5, ground + s.alt, z + 0.5, s.yaw, s.pitch);
        });
    }

    /** Ищет город по имени (без учёта регистра) среди городов мира; null, если не найден. */
    public static CitySites.City city(ServerLevel lvl, String name) {
        var bs = KenshiBiomeSource.of(lvl);
        if (bs == null) return null;
        var tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c : CitySites.named(lvl.m_7328_(), tdf))
            if (c.name().equalsIgnoreCase(name)) return c;
        return null;
    }

    private static void shoot(Minecraft mc, Shot s) {
        NativeImage img = Screenshot.m_92279_(mc.m_91385_());
        File file = new File(out, s.name + ".png");
        // Запись синхронная, сразу в файл.
        try {
            img.m_85056_(file);
            AlviDor.LOGGER.info("[scenic] снят {}", file);
        } catch (IOException e) {
            AlviDor.LOGGER.error("[scenic] не записан {}", file, e);
        } finally {
            // The native image is closed even when the write fails.
            img.close();
        }
    }

    /** Подменяет публичное статическое поле LodConfig (ключ {@code lod.*}) или GfxConfig;
     *  исходное значение запоминается для {@link #restore()}. */
    private static void override(String key, String val) {
        try {
            Class<?> owner = key.startsWith("lod.") ? LodConfig.class : GfxConfig.class;
            // The field name is whatever follows the first dot: "lod.a" becomes "a" on LodConfig,
            // "g.b" becomes "b" on GfxConfig, and a key with no dot is used whole.
            Field f = owner.getField(key.substring(key.indexOf('.') + 1));
            // putIfAbsent keeps the value from before the first override, so overriding a field
            // twice in one frame still restores the original.
            RESTORE.putIfAbsent(f, f.get(null));
            Class<?> t = f.getType();
            // Only int, float and boolean fields can be overridden. Any other type, a missing
            // field or a bad number is logged and the frame goes on.
            Object nv = t == int.class ? Integer.parseInt(val)
                    : t == float.class ? Float.parseFloat(val)
                    : t == boolean.class ? Boolean.parseBoolean(val) : null;
            if (nv == null) throw new IllegalArgumentException("тип " + t);
            f.set(null, nv);
        } catch (Exception e) {
            AlviDor.LOGGER.warn("[scenic] подмена {}={} не удалась: {}", key, val, e.toString());
        }
    }

    private static void restore() {
        RESTORE.forEach((f, v) -> { try { f.set(null, v); } catch (IllegalAccessException ignored) {} });
        RESTORE.clear();
        GfxConfig.debugView = 0;
    }

    private static void next(Minecraft mc) {
        if (++index >= shots.size()) {
            // Overrides are rolled back before the client shuts down.
            restore();
            AlviDor.LOGGER.info("[scenic] готово: {}", out);
            mc.m_91395_();
            return;
        }
        begin(mc);
    }
}
