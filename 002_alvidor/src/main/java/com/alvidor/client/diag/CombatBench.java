/*
 * Runs a client-only combat benchmark as a state machine that tick advances stage by stage and
 * that onFrameEnd serves at the end of each rendered frame. It saves and overrides vsync, the
 * frame limit and one option flag, asks the integrated server to build and freeze the arena,
 * compares frames drawn with and without crowd batching, then measures day, the old path for half
 * as long, and night. Work on the server thread is posted through server.execute with a local copy
 * of centre. The Compare steps pass back and forth between tick, which switches the path, and
 * shot, which captures the frame.
 */
package com.alvidor.client.diag;

import com.alvidor.AlviDor;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.gfx.GfxConfig;
import com.alvidor.client.render.crowd.CrowdBatch;
import com.alvidor.command.BenchArena;
import com.alvidor.entity.KenshiMobBase;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;

/**
 * Стенд боевой нагрузки - включается ключом {@code -Dalvidor.bench=true}.
 * Ставит поле боя, сверяет кадры нового и прежнего пути, затем замеряет день,
 * прежний путь и ночь. Каждые 10 секунд пишет в лог среднее за окно: FPS,
 * мобов у поля, миллисекунды сервера за такт и разбивку кадра.
 */
@OnlyIn(Dist.CLIENT)
public final class CombatBench {
	private CombatBench() {}

	/**
	 * Read once when the class loads; Boolean.getBoolean is true only when the property equals
	 * "true", ignoring case.
	 */
	public static final boolean ON = Boolean.getBoolean("alvidor.bench");

	private static final long LOAD_MS = 20_000;
	private static final long SETTLE_MS = 10_000;
	// Длина дневного и ночного замера (прежний путь идёт половину).
	// Короткий через -Dalvidor.bench.short=true.
	private static final long RUN_MS = Boolean.getBoolean("alvidor.bench.short") ? 40_000 : 120_000;
	private static final long WINDOW_MS = 10_000;
	private static final long TOPUP_MS = 2_000;

	private enum Stage { WAIT, LOAD, COMPARE, DAY_SETTLE, DAY, OLD_PATH, NIGHT_SETTLE, NIGHT, DONE }

	private static Stage stage = Stage.WAIT;
	private static long stageAt;
	private static long windowAt;
	private static long topUpAt;
	/**
	 * Written on the server thread inside the setup task and read on the client thread, hence
	 * volatile; while it is null, aim and topUp do nothing.
	 */
	private static volatile Vec3 centre;

	// {fps} на каждое окно; итог - среднее и худшее за весь прогон.
	private static final List<double[]> DAY_FPS = new ArrayList<>();
	private static final List<double[]> NIGHT_FPS = new ArrayList<>();
	private static final List<double[]> OLD_FPS = new ArrayList<>();

	// Всё, что прогон ставит сам и отдаёт взад ровно как было.
	private static boolean vsyncWas;
	private static int fpsLimitWas;
	private static boolean pauseWas;
	// Где игрок удерживается рядом с полем боя.
	private static Vec3 hold;
	/**
	 * Set when the day run ends and cleared by onFrameEnd once the screenshot is written.
	 */
	private static boolean battleShot;

	/**
	 * Each case either returns early to wait or moves on through go, so one call changes the stage
	 * at most once.
	 */
	static void tick() {
		Minecraft mc = Minecraft.m_91087_();
		// Without a player, a level and an integrated server the bench never leaves WAIT.
		if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) return;

		long now = System.currentTimeMillis();
		switch (stage) {
			case WAIT -> {
				// Saved before anything is changed, because the NIGHT branch restores exactly
				// these values.
				vsyncWas = mc.f_91066_.m_231817_().m_231551_();
				fpsLimitWas = mc.f_91066_.m_232035_().m_231551_();
				pauseWas = mc.f_91066_.f_92126_;
				// Без vsync и без лимита кадров.
				mc.f_91066_.m_231817_().m_231514_(false);
				mc.m_91268_().m_85409_(false);
				mc.f_91066_.m_232035_().m_231514_(260);
				mc.f_91066_.f_92126_ = false;
				log("в мире; подгрузка {} с", LOAD_MS / 1000);
				go(Stage.LOAD, now);
			}
			case LOAD -> {
				if (now - stageAt < LOAD_MS) return;
				IntegratedServer server = mc.m_91092_();
				UUID uuid = mc.f_91074_.m_20148_();
				// Only the UUID crosses threads; the server looks up its own player, and if it
				// finds none, centre stays null and the arena is never built.
				server.execute(() -> {
					ServerPlayer p = server.m_6846_().m_11259_(uuid);
					if (p == null) return;
					BenchArena.freeze(p.m_284548_(), p.m_20182_(), true);
					centre = BenchArena.setup(p);
					BenchArena.setTime(p.m_284548_(), 6000);
				});
				FrameProfiler.setOn(true);
				log("поле боя и свет поставлены, бойцы замерли; сверка кадров");
				go(Stage.COMPARE, now);
			}
			case COMPARE -> {
				aim(mc);
				// Compare gets the time elapsed since COMPARE began, because its first shot waits
				// for 8 seconds of it.
				Compare.tick(mc, now - stageAt);
				if (!Compare.done()) return;
				// Бойцов отпускаем.
				IntegratedServer server = mc.m_91092_();
				// Copied to a local so the task uses the value read here, even if the field
				// changes later.
				Vec3 c = centre;
				server.execute(() -> BenchArena.freeze(server.m_129783_(), c, false));
				log("день");
				go(Stage.DAY_SETTLE, now);
			}
			case DAY_SETTLE, NIGHT_SETTLE -> {
				aim(mc);
				topUp(mc, now);
				if (now - stageAt < SETTLE_MS) return;
				GpuTimer.clear(); // окно видит только свой режим
				// Restarting the window clock here keeps the settle frames out of the first
				// window.
				windowAt = now;
				go(stage == Stage.DAY_SETTLE ? Stage.DAY : Stage.NIGHT, now);
			}
			case DAY, NIGHT, OLD_PATH -> {
				aim(mc);
				topUp(mc, now);
				// With RUN_MS at 120000, the day and night runs give about 12 windows each and the
				// old path about 6; the short run gives about 4 and 2.
				if (now - windowAt >= WINDOW_MS) {
					window(mc, stage);
					windowAt = now;
				}
				if (now - stageAt < (stage == Stage.OLD_PATH ? RUN_MS / 2 : RUN_MS)) return;
				if (stage == Stage.DAY) {
					battleShot = true;
					GfxConfig.crowdBatch = false;
					GpuTimer.clear();
					// The old-path windows start fresh, so none of them overlaps day frames.
					windowAt = now;
					log("прежний путь (без пачек)");
					go(Stage.OLD_PATH, now);
					return;
				}
				// Past this point the stage is either OLD_PATH, which turns batching back on and
				// switches to night, or NIGHT, which ends the run.
				if (stage == Stage.OLD_PATH) {
					GfxConfig.crowdBatch = true;
					IntegratedServer server = mc.m_91092_();
					// 18000 - полночь.
					server.execute(() -> BenchArena.setTime(server.m_129783_(), 18000));
					log("ночь");
					go(Stage.NIGHT_SETTLE, now);
				} else {
					log("ИТОГ: днём {}; прежним путём {}; ночью {}", summary(DAY_FPS), summary(OLD_FPS), summary(NIGHT_FPS));
					log("стенд закончен");
					mc.f_91066_.m_231817_().m_231514_(vsyncWas);
					mc.m_91268_().m_85409_(vsyncWas);
					mc.f_91066_.m_232035_().m_231514_(fpsLimitWas);
					mc.f_91066_.f_92126_ = pauseWas;
					go(Stage.DONE, now);
				}
			}
			// DONE does nothing, so the settings are restored only once.
			case DONE -> {}
		}
	}

	private static void go(Stage s, long now) {
		stage = s;
		stageAt = now;
	}

	/** Добивает поле не чаще TOPUP_MS. */
	private static void topUp(Minecraft mc, long now) {
		// topUpAt starts at 0, so the first call posts a top-up at once; after that, at most one
		// is posted every 2 seconds.
		if (now - topUpAt < TOPUP_MS || centre == null) return;
		topUpAt = now;
		IntegratedServer server = mc.m_91092_();
		Vec3 c = centre;
		server.execute(() -> BenchArena.topUp(server.m_129783_(), c));
	}

	/**
	 * Держит игрока на месте и смотрит в центр живой толпы поля.
	 */
	private static void aim(Minecraft mc) {
		Vec3 c = centre;
		if (c == null) return;
		// Запоминается один раз, когда игрок уже в 60 блоках от центра.
		if (hold == null && mc.f_91074_.m_20182_().m_82557_(c) < 3600) {
			hold = mc.f_91074_.m_20182_();
		}
		if (hold != null) {
			mc.f_91074_.m_150110_().f_35935_ = true;
			mc.f_91074_.m_20256_(Vec3.f_82478_);
			mc.f_91074_.m_6034_(hold.f_82479_, hold.f_82480_, hold.f_82481_);
			// Setting both the old and the new coordinates to the hold point stops render
			// interpolation from drawing any movement.
			mc.f_91074_.f_19854_ = mc.f_91074_.f_19790_ = hold.f_82479_;
			mc.f_91074_.f_19855_ = mc.f_91074_.f_19791_ = hold.f_82480_;
			mc.f_91074_.f_19856_ = mc.f_91074_.f_19792_ = hold.f_82481_;
		}
		double sx = 0, sy = 0, sz = 0;
		int n = 0;
		for (Entity e : mc.f_91073_.m_104735_()) {
			// Only living KenshiMobBase entities within 45 blocks of the centre count, compared as
			// squared distance.
			if (!(e instanceof KenshiMobBase) || !e.m_6084_() || e.m_20238_(c) > 45 * 45) continue;
			sx += e.m_20185_();
			// Adding 1 aims about one block above the mobs' feet.
			sy += e.m_20186_() + 1;
			sz += e.m_20189_();
			n++;
		}
		// Без живых мобов рядом смотрим в сам центр.
		Vec3 t = n > 0 ? new Vec3(sx / n, sy / n, sz / n) : c;
		Vec3 eye = mc.f_91074_.m_146892_();
		double dx = t.f_82479_ - eye.f_82479_, dy = t.f_82480_ - eye.f_82480_, dz = t.f_82481_ - eye.f_82481_;
		// Example: dx=0, dz=10 gives yaw 0; dx=10, dz=0 gives -90. For pitch, dy=10 over a
		// horizontal 10 gives -45, which looks upward.
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
		mc.f_91074_.m_146922_(yaw);
		mc.f_91074_.m_146926_(pitch);
		// The previous rotations are set as well, so the view does not swing back between frames.
		mc.f_91074_.f_19859_ = yaw;
		mc.f_91074_.f_19860_ = pitch;
		mc.f_91074_.m_5616_(yaw);
	}

	private static void window(Minecraft mc, Stage st) {
		int mobs = 0;
		Vec3 c = centre;
		for (Entity e : mc.f_91073_.m_104735_()) {
			// This count uses 60 blocks and does not check whether a mob is alive, so it can
			// differ from the set that aim averages.
			if (e instanceof KenshiMobBase && c != null && e.m_20238_(c) < 3600) mobs++;
		}
		double mspt = mc.m_91092_().m_129903_();
		String gpu = GpuTimer.report();
		StringBuilder cpu = new StringBuilder();
		FrameProfiler.Snapshot snap = FrameProfiler.snapshot();
		if (snap != null) {
			cpu.append(String.format(Locale.ROOT,
					"кадр по процессору: отрисовка %.1f, такт %.1f, прочее %.1f, наше %.1f;",
					snap.renderMs(), snap.tickMs(), snap.otherMs(), snap.ourMs()));
			int k = 0;
			for (FrameProfiler.Entry en : snap.entries()) {
				// Only the first ten profiler entries are added to the line.
				if (k++ >= 10) break;
				cpu.append(String.format(Locale.ROOT, " %s %.2f×%.0f;",
						en.name(), en.msPerFrame(), en.callsPerFrame()));
			}
		}
		// FPS - число с пятого символа отчёта до следующего пробела.
		double fps = parseFps(gpu);
		(st == Stage.DAY ? DAY_FPS : st == Stage.NIGHT ? NIGHT_FPS : OLD_FPS).add(new double[] {fps});
		log("{} · мобов у поля {} · {} · сервер {} мс/такт · {} · {}",
				st == Stage.DAY ? "ДЕНЬ" : st == Stage.NIGHT ? "НОЧЬ" : "ДЕНЬ ПРЕЖНИМ ПУТЁМ",
				mobs, CrowdBatch.line() + "; " + CrowdBatch.replayLine()
						+ "; рывков " + FrameProfiler.takeSpikes() + "; " + KenshiAnimEngine.prepLine(),
				String.format(Locale.ROOT, "%.1f", mspt), gpu, cpu);
		GpuTimer.clear(); // в лог не по кругу, а по окну
	}

	private static double parseFps(String report) {
		try {
			// If no space follows index 4, indexOf returns -1 and substring throws, so the window
			// records 0 FPS, which lowers both the average and the worst window.
			return Double.parseDouble(report.substring(4, report.indexOf(' ', 4)));
		} catch (Exception e) {
			return 0;
		}
	}

	private static String summary(List<double[]> fps) {
		if (fps.isEmpty()) return "нет данных";
		double s = 0, min = Double.MAX_VALUE;
		for (double[] f : fps) {
			s += f[0];
			min = Math.min(min, f[0]);
		}
		// Example: windows of 100 and 80 FPS give an average of 90 and a worst window of 80.
		return String.format(Locale.ROOT, "средний FPS %.0f, худшее окно %.0f", s / fps.size(), min);
	}

	/**
	 * Сверка нового пути со старым попиксельно: два снимка кадра, разный
	 * только путь отрисовки толпы. Расходящиеся пиксели подсвечиваются красным
	 * поверх серого кадра; итог идёт в лог и в PNG.
	 */
	private static final class Compare {
		/**
		 * tick moves step through 0, 1, 3, 4 and 6, and shot moves it from 2 to 3 and from 5 to 6,
		 * so each capture waits for a frame end.
		 */
		private static int step;
		private static NativeImage a;
		private static NativeImage b;
		private static boolean want;
		private static boolean finished;
		private static boolean hideWas;
		private static boolean bobWas;
		// Сколько кадров ждать после переключения пути до второго снимка.
		private static int framesWait;

		static boolean done() { return finished; }

		static void tick(Minecraft mc, long elapsed) {
			if (finished) return;
			if (step == 0) {
				// HUD, покачивание и руку убираем из обоих снимков.
				hideWas = mc.f_91066_.f_92062_;
				mc.f_91066_.f_92062_ = true;
				bobWas = mc.f_91066_.m_231830_().m_231551_();
				mc.f_91066_.m_231830_().m_231514_(false);
				mc.f_91063_.m_172736_(false);
				step = 1;
			}
			// The first shot, with batching on, is requested 8 seconds into COMPARE.
			if (step == 1 && elapsed > 8_000) {
				GfxConfig.crowdBatch = true;
				want = true;
				step = 2;
			}
			if (step == 3) {
				GfxConfig.crowdBatch = false;
				// The countdown runs once per tick call and starts in this same call, so the
				// second shot is requested on the third call after the switch.
				framesWait = 4;
				step = 4;
			}
			if (step == 4 && --framesWait <= 0) {
				want = true;
				step = 5;
			}
			// The view settings are restored before diff, so they come back even if the comparison
			// fails.
			if (step == 6) {
				GfxConfig.crowdBatch = true;
				mc.f_91066_.f_92062_ = hideWas;
				mc.f_91066_.m_231830_().m_231514_(bobWas);
				mc.f_91063_.m_172736_(true);
				diff(mc);
				finished = true;
			}
		}

		/** Вызывается в конце кадра. */
		static void shot(Minecraft mc) {
			// want makes sure only one frame is captured per request; step decides which slot
			// receives the image.
			if (!want) return;
			want = false;
			NativeImage img = Screenshot.m_92279_(mc.m_91385_());
			if (step == 2) {
				a = img;
				step = 3;
			} else if (step == 5) {
				b = img;
				step = 6;
			}
		}

		private static void diff(Minecraft mc) {
			// If a shot is missing or the sizes differ, the images are closed and no diff is made,
			// yet tick still marks the comparison finished.
			if (a == null || b == null || a.m_84982_() != b.m_84982_() || a.m_85084_() != b.m_85084_()) {
				log("сверка: снимки не сняты");
				if (a != null) a.close();
				if (b != null) b.close();
				return;
			}
			int w = a.m_84982_(), h = a.m_85084_(), bad = 0;
			NativeImage d = new NativeImage(w, h, false);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int p = a.m_84985_(x, y);
					int q = b.m_84985_(x, y);
					// The sum of the absolute differences of three channels lies between 0 and
					// 765; for example, each channel off by 16 gives 48, which does not count,
					// while 17 each gives 51, which does.
					int dd = Math.abs((p & 255) - (q & 255))
							+ Math.abs(((p >> 8) & 255) - ((q >> 8) & 255))
							+ Math.abs(((p >> 16) & 255) - ((q >> 16) & 255));
					// The sum is divided by 6, which is half the mean brightness, capping the grey
					// at 127 so that red stands out.
					int g = (((p & 255) + ((p >> 8) & 255) + ((p >> 16) & 255)) / 6);
					if (dd > 48) {
						bad++;
						// Красный (ABGR).
						d.m_84988_(x, y, 0xFF0000FF);
					} else {
						// The same grey is packed into three channels under full alpha.
						d.m_84988_(x, y, 0xFF000000 | (g << 16) | (g << 8) | g);
					}
				}
			}
			try {
				// All three PNGs go into the directory held by mc.f_91069_.
				Path dir = mc.f_91069_.toPath();
				a.m_85066_(dir.resolve("bench_new.png"));
				b.m_85066_(dir.resolve("bench_old.png"));
				d.m_85066_(dir.resolve("bench_diff.png"));
			} catch (Exception e) {
				log("сверка: не записать снимки: {}", e.toString());
			}
			// Example: 2073 bad pixels out of 1920×1080 = 2073600 gives 0.10%.
			log("сверка кадров: расходится {} из {} пикселей ({}%) · снимки bench_new/old/diff.png",
					bad, w * h, String.format(Locale.ROOT, "%.2f", 100.0 * bad / (w * h)));
			// The images are closed after the write attempt whether or not it failed.
			a.close();
			b.close();
			d.close();
		}
	}

	/** В конце кадра снимает кадры для сверки и снимок боя {@code bench_battle.png}. */
	public static void onFrameEnd(TickEvent.RenderTickEvent e) {
		// Nothing happens unless the bench is on and this is the end phase of a render tick.
		if (!ON || e.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ != null) Compare.shot(mc);
		if (battleShot && mc.f_91073_ != null) {
			battleShot = false;
			// try-with-resources closes the image even when saving throws.
			try (NativeImage img = Screenshot.m_92279_(mc.m_91385_())) {
				img.m_85066_(mc.f_91069_.toPath().resolve("bench_battle.png"));
				log("снимок боя: bench_battle.png");
			} catch (Exception ex) {
				log("снимок боя не записан: {}", ex.toString());
			}
		}
	}

	private static void log(String msg, Object... args) {
		// Every message gets the [bench] prefix and is logged at warn level with the logger's {}
		// placeholders.
		AlviDor.LOGGER.warn("[bench] " + msg, args);
	}
}
