/*
 * Takes over the drawing of four vanilla loading screens. A Render.Pre handler cancels their
 * rendering, paints the KenshiLoadingOverlay look with a status line and progress, then draws the
 * screen's own widgets stacked beneath. An Opening handler restarts the clock runBorn and the
 * smoothed PROGRESS only when a loading screen opens from a non-loading one, so a chain such as
 * ConnectScreen to ReceivingLevelScreen keeps one continuous animation. Chunk progress and the
 * live connect status come from private fields looked up once by reflection. Each lookup is
 * dropped after a failed read, so later frames use the fallback without searching again.
 */
package com.alvidor.client.menu;

import com.alvidor.AlviDor;

import java.lang.reflect.Modifier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.progress.StoringChunkProgressListener;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * vanilla のロード画面（ConnectScreen / ReceivingLevelScreen / LevelLoadingScreen /
 * GenericDirtMessageScreen）の描画を差し止め、KenshiLoadingOverlay の見た目で描き直す。
 * 画面上の widget は中央へ並べ直して描く。
 */
@OnlyIn(Dist.CLIENT)
public final class LoadingSkins {

    /** 状態行の翻訳キー。 */
    public static final String KEY_CONNECTING = "alvidor.menu.loading.connecting";
    public static final String KEY_WORLD      = "alvidor.menu.loading.world";
    public static final String KEY_TERRAIN     = "alvidor.menu.loading.terrain";

    private static final String DOT = " \u00b7 "; // 状態と詳細の区切り

    /**
     * Zero means no run has started; otherwise it is the start time shared by every skinned screen
     * in the current chain.
     */
    private static long runBorn;
    private static final KenshiLoadingOverlay.Smoothed PROGRESS = new KenshiLoadingOverlay.Smoothed();

    /** LevelLoadingScreen のチャンク進捗リスナー（反射で一度だけ探す）。 */
    private static java.lang.reflect.Field chunkListener;   // StoringChunkProgressListener
    private static boolean chunkListenerLooked;

    /** ConnectScreen の状態テキスト欄（反射で一度だけ探す）。 */
    private static java.lang.reflect.Field connectStatus;
    private static boolean connectStatusLooked;

    private static boolean skinnable(Screen screen) {
        return screen instanceof ConnectScreen || screen instanceof ReceivingLevelScreen
                || screen instanceof LevelLoadingScreen || screen instanceof GenericDirtMessageScreen;
    }

    /**
     * ロード画面が開くとき、ロード画面同士の遷移でなければアニメーションと進捗をリセットする。
     */
    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        if (!skinnable(event.getNewScreen())) {
            return;
        }
        Screen current = event.getCurrentScreen();
        // A null or non-loading current screen, or the first open ever, starts a new run.
        // Loading-to-loading transitions keep the clock and the bar where they were.
        if (runBorn == 0L || current == null || !skinnable(current)) {
            runBorn = MenuStyle.now();
            PROGRESS.reset();
        }
    }

    /** vanilla の描画を取り消し、自前で描く。 */
    @SubscribeEvent
    public static void onRenderPre(ScreenEvent.Render.Pre event) {
        Screen screen = event.getScreen();
        if (!skinnable(screen)) {
            return;
        }
        event.setCanceled(true);
        // Covers a first render that arrives without an earlier Opening event.
        if (runBorn == 0L) {
            runBorn = MenuStyle.now();
        }
        GuiGraphics graphics = event.getGuiGraphics();

        float target = progressOf(screen);
        // The -1 from progressOf becomes busy, which paints a fill of 0 and leaves PROGRESS
        // untouched.
        boolean busy = target < 0f;
        Component status = line(graphics, screen);

        report(screen, busy, target, status);

        KenshiLoadingOverlay.paint(graphics, runBorn, 1f,
                busy ? 0f : PROGRESS.approach(target), busy, status);

        // 画面の widget をブロック下に中央揃えで縦に並べて描く
        int by = KenshiLoadingOverlay.blockBottom(graphics.m_280182_(), graphics.m_280206_()) + 8;
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractWidget widget) {
                widget.m_252865_((graphics.m_280182_() - widget.m_5711_()) / 2);
                widget.m_253211_(by);
                by += widget.m_93694_() + 4;
            }
            // Renderable children that are not AbstractWidget are drawn where they already are.
            if (child instanceof Renderable renderable) {
                renderable.m_88315_(graphics, event.getMouseX(), event.getMouseY(), event.getPartialTick());
            }
        }
    }

    /**
     * 状態行 = phase + 詳細（接続先サーバ名）。画面幅に収まらなければ phase のみ。
     */
    private static Component line(GuiGraphics graphics, Screen screen) {
        Component phase = statusOf(screen);
        String detail = detailOf(screen);
        if (detail == null || detail.isBlank()) {
            return phase;
        }
        // detail follows the DOT separator. The whole line must fit within the width minus 48,
        // such as 272 pixels on a width of 320; otherwise, or without a font, only the phase
        // shows.
        Component full = Component.m_237119_().m_7220_(phase).m_130946_(DOT + detail);
        Font font = Minecraft.m_91087_().f_91062_;
        return (font != null && font.m_92852_(full) <= graphics.m_280182_() - 48) ? full : phase;
    }

    /** 画面の種類に応じた状態テキスト。 */
    private static Component statusOf(Screen screen) {
        if (screen instanceof ConnectScreen connect) {
            // vanilla が持つ接続状態テキストを優先する
            Component live = liveConnectStatus(connect);
            // A blank or unreadable live status comes back null, so the translated connecting line
            // is used.
            return live != null ? live : Component.m_237115_(KEY_CONNECTING);
        }
        if (screen instanceof ReceivingLevelScreen) {
            return Component.m_237115_(KEY_TERRAIN);
        }
        if (screen instanceof LevelLoadingScreen) {
            return Component.m_237115_(KEY_WORLD);
        }
        // GenericDirtMessageScreen falls through to whatever its m_96636_ returns.
        return screen.m_96636_();
    }

    /** ConnectScreen なら接続先サーバ名、それ以外は null。 */
    private static String detailOf(Screen screen) {
        if (!(screen instanceof ConnectScreen)) {
            return null;
        }
        // The detail is f_105363_ of the ServerData from m_91089_; without one, the line shows
        // only the phase.
        ServerData server = Minecraft.m_91087_().m_91089_();
        return server == null ? null : server.f_105363_;
    }

    /**
     * ワールド生成の進捗（0..1）。不明なら -1。
     */
    private static float progressOf(Screen screen) {
        if (screen instanceof LevelLoadingScreen loading) {
            try {
                // The search runs once per process; chunkListenerLooked stays true even when
                // nothing matched.
                if (!chunkListenerLooked) {
                    chunkListenerLooked = true;
                    for (java.lang.reflect.Field f : LevelLoadingScreen.class.getDeclaredFields()) {
                        if (!Modifier.isStatic(f.getModifiers())
                                && f.getType() == StoringChunkProgressListener.class) {
                            f.setAccessible(true);
                            chunkListener = f;
                            break;
                        }
                    }
                    if (chunkListener == null) {
                        AlviDor.LOGGER.warn("[Loading] у LevelLoadingScreen не нашлось слушателя чанков - полоса генерации мира будет без процентов");
                    }
                }
                // A missing field, or a value that is not a StoringChunkProgressListener (null
                // included), reports unknown progress.
                if (chunkListener == null || !(chunkListener.get(loading) instanceof StoringChunkProgressListener listener)) {
                    return -1f;
                }
                // m_9674_ is read as a percentage: 45 becomes 0.45, and values outside 0..100 are
                // clamped.
                return Mth.m_14036_(listener.m_9674_() / 100f, 0f, 1f);
            } catch (Throwable t) {
                // Clearing the field while chunkListenerLooked stays true turns progress reading
                // off for the rest of the process instead of failing on every frame.
                chunkListener = null;
                AlviDor.LOGGER.warn("[Loading] не удалось прочитать прогресс генерации мира: {}", t.toString());
                return -1f;
            }
        }
        return -1f;
    }

    /** ConnectScreen の現在の状態テキストを反射で読む。読めないか空なら null。 */
    private static Component liveConnectStatus(ConnectScreen screen) {
        try {
            if (!connectStatusLooked) {
                connectStatusLooked = true;
                // 非 static・非 final の Component 欄が一つだけの場合に限り採用する
                java.lang.reflect.Field match = null;
                for (java.lang.reflect.Field f : ConnectScreen.class.getDeclaredFields()) {
                    int mods = f.getModifiers();
                    // Static and final fields are skipped, so only a changeable Component field
                    // qualifies.
                    if (Modifier.isStatic(mods) || Modifier.isFinal(mods) || f.getType() != Component.class) {
                        continue;
                    }
                    // A second candidate clears match and ends the scan, so an ambiguous class
                    // yields no status field.
                    if (match != null) {
                        match = null;
                        break;
                    }
                    match = f;
                }
                if (match == null) {
                    AlviDor.LOGGER.info("[Loading] у ConnectScreen не нашлось одного нефинального поля статуса - подпись будет нашей строкой");
                } else {
                    match.setAccessible(true);
                    connectStatus = match;
                }
            }
            if (connectStatus == null) {
                return null;
            }
            // Blank text returns null so statusOf falls back to its own line.
            return connectStatus.get(screen) instanceof Component c && !c.getString().isBlank() ? c : null;
        } catch (Throwable t) {
            connectStatus = null;
            AlviDor.LOGGER.warn("[Loading] живой статус подключения не прочитан: {}", t.toString());
            return null;
        }
    }

    /** 画面ごとに一度だけ状態をログへ出す。 */
    private static void report(Screen screen, boolean busy, float target, Component status) {
        // Compared by identity against a weak reference: each new screen instance logs once, and a
        // collected screen reads as null, so the next screen logs.
        if (reported.get() == screen) {
            return;
        }
        reported = new java.lang.ref.WeakReference<>(screen);
        Font font = Minecraft.m_91087_().f_91062_;
        // Logs the ms since runBorn, the progress as a percentage (0.45 gives "45%"), the status
        // text, and the widths of "i" and "W", or -1 without a font.
        AlviDor.LOGGER.info("[Loading] {}: эпоха {} мс, прогресс {}, подпись «{}», шрифт i={} W={}",
                screen.getClass().getSimpleName(),
                MenuStyle.since(runBorn),
                busy ? "неизвестен" : String.format("%.0f%%", target * 100f),
                status == null ? "-" : status.getString(),
                font == null ? -1 : font.m_92895_("i"),
                font == null ? -1 : font.m_92895_("W"));
    }

    // 最後にログへ出した画面
    private static java.lang.ref.WeakReference<Screen> reported = new java.lang.ref.WeakReference<>(null);

    private LoadingSkins() {
    }
}
