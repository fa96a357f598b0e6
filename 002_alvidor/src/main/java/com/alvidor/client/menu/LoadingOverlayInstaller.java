/*
 * Replaces the active loading overlay with KenshiLoadingOverlay or KenshiEarlyLoadingOverlay. It
 * reads the private state of the vanilla LoadingOverlay through reflection and passes it to the
 * new overlay. schedule queues pump on the client's task queue, and pump calls install and queues
 * itself again until an overlay exists or MAX_ATTEMPTS is reached. The static fields finished and
 * attempts are never reset, so the eight attempts form one budget for the whole process.
 */
package com.alvidor.client.menu;

import com.alvidor.AlviDor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 再読込の LoadingOverlay を KenshiLoadingOverlay へ置換する installer。
 */
@OnlyIn(Dist.CLIENT)
public final class LoadingOverlayInstaller {

    private static final int MAX_ATTEMPTS = 8;
    private static boolean finished;
    private static int attempts;

    private LoadingOverlayInstaller() {}

    /**
     * 主スレッドの隊列に pump を積む。Minecraft インスタンスが未だ無ければ何もしない。
     */
    public static void schedule() {
        final Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            AlviDor.LOGGER.warn("[Loading] на конструкции мода нет экземпляра Minecraft - подмена экрана загрузки остаётся на поздний фолбэк из тика");
            return;
        }
        mc.execute(LoadingOverlayInstaller::pump);
    }

    /** install が一度でも成功したか。 */
    public static boolean isFinished() {
        return finished;
    }

    /** overlay が現れるまで主スレッドで再試行する（最大 MAX_ATTEMPTS 回）。 */
    private static void pump() {
        // Once finished is set, any pump still queued returns without touching the overlay.
        if (finished) return;
        final Minecraft mc = Minecraft.m_91087_();
        if (install(mc)) return;
        // attempts counts across every schedule() call, not per call.
        if (++attempts >= MAX_ATTEMPTS) {
            AlviDor.LOGGER.warn("[Loading] оверлей недоступен после {} попыток - оставляем фолбэку из тика", attempts);
            return;
        }
        // Going back through execute puts the next try behind other queued tasks instead of
        // looping in place.
        mc.execute(LoadingOverlayInstaller::pump);
    }

    /**
     * 現在の overlay を Kenshi 版へ置換する。overlay が無ければ false。
     */
    public static boolean install(Minecraft mc) {
        if (mc == null) return false;
        final Overlay overlay = mc.m_91265_();
        if (overlay == null) return false;
        final Overlay dressed = dress(overlay);
        // dress returns the same object for an already replaced overlay, an unsupported type or a
        // failed read, and then the current overlay is left in place.
        if (dressed != overlay) {
            mc.m_91150_(dressed);
        }
        // finished becomes true whenever any overlay existed, even when dress kept the original.
        finished = true;
        return true;
    }

    /**
     * vanilla の LoadingOverlay を同じ状態の Kenshi 版へ差し替える。
     * 対象外か状態が読めなければ元の overlay をそのまま返す。
     */
    public static Overlay dress(Overlay overlay) {
        if (overlay == null || overlay instanceof KenshiLoadingOverlay) {
            return overlay;
        }
        if (!(overlay instanceof LoadingOverlay vanilla)) {
            return overlay;
        }
        // LoadingOverlay のサブクラスは早期画面（early display）由来とみなす
        final boolean earlyDisplay = overlay.getClass() != LoadingOverlay.class;
        try {
            Minecraft mc = LoadingOverlayInstaller.<Minecraft>field(Minecraft.class, vanilla);
            final ReloadInstance reload = LoadingOverlayInstaller.<ReloadInstance>field(ReloadInstance.class, vanilla);
            @SuppressWarnings("unchecked")
            final Consumer<Optional<Throwable>> onFinish =
                    LoadingOverlayInstaller.<Consumer<Optional<Throwable>>>field(Consumer.class, vanilla);
            // The primitive boolean field reads back boxed, or null when no single boolean field
            // exists, which Boolean.TRUE.equals turns into false.
            final Boolean fadeIn = LoadingOverlayInstaller.<Boolean>field(boolean.class, vanilla);
            // Without a single Minecraft field, the current client instance is used.
            if (mc == null) {
                mc = Minecraft.m_91087_();
            }
            if (mc == null || reload == null || onFinish == null) {
                AlviDor.LOGGER.warn("[Loading] не удалось прочитать состояние {} - подмену экрана загрузки отменяем", overlay.getClass().getName());
                return overlay;
            }
            AlviDor.LOGGER.info("[Loading] меняем {} на свой экран ({}% релоада)", overlay.getClass().getSimpleName(), Math.round(reload.m_7750_() * 100.0f));
            return earlyDisplay
                    ? new KenshiEarlyLoadingOverlay(mc, reload, onFinish, Boolean.TRUE.equals(fadeIn),
                            EarlyWindowHandle.inside(overlay))
                    : new KenshiLoadingOverlay(mc, reload, onFinish, Boolean.TRUE.equals(fadeIn));
        } catch (Exception e) {
            AlviDor.LOGGER.error("[Loading] подмена экрана загрузки не удалась: {}", e.toString());
            return overlay;
        }
    }

    /** 型が一意に一致する非 static フィールドを反射で読む。該当なし・複数なら null。 */
    @SuppressWarnings({"unchecked", "SameParameterValue"})
    private static <T> T field(Class<?> type, LoadingOverlay owner) throws IllegalAccessException {
        Field match = null;
        for (Field f : LoadingOverlay.class.getDeclaredFields()) {
            // Types must match exactly, so a field declared as a Consumer subtype is not picked.
            // Only fields declared on LoadingOverlay itself are scanned, even when owner is a
            // subclass.
            if (Modifier.isStatic(f.getModifiers()) || f.getType() != type) continue;
            if (match != null) {
                AlviDor.LOGGER.warn("[Loading] у LoadingOverlay больше одного поля типа {} - однозначно выбрать нельзя", type.getSimpleName());
                return null;
            }
            match = f;
        }
        if (match == null) return null;
        match.setAccessible(true);
        return (T) match.get(owner);
    }
}
