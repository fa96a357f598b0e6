package com.alvidor.client.anim;

import com.alvidor.AlviDor;
import com.alvidor.KenshiLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/**
 * Диагностика рывков рук: пишет в журнал, когда правая или левая рука
 * модели за один кадр поворачивается больше чем на JUMP радиан.
 */
public final class ArmTwistWatch {
	/**
	 * Static holder only; check keeps its state in the static fields below.
	 */
	private ArmTwistWatch() {}

	/** порог поворота руки за кадр, радианы. */
	private static final float JUMP = 1.2f;
	/** дальность слежения от игрока, блоки. */
	private static final double RANGE = 12.0;
	/** при большем числе отслеживаемых сущностей таблица сбрасывается. */
	private static final int CAP = 48;

	private static final class Track {
		final Quaternionf r = new Quaternionf(), l = new Quaternionf();
		boolean have;
		long frameNanos;
		long lastLogMs;
	}

	/**
	 * Keyed by entity id. Entries are never removed singly, only cleared as a whole at CAP.
	 */
	private static final Map<Integer, Track> TRACKS = new HashMap<>();
	/**
	 * Shared between calls without locking, as is TRACKS, so concurrent calls to check would
	 * overwrite each other's values.
	 */
	private static final Quaternionf SCRATCH = new Quaternionf();

	/** Сравнивает повороты рук с прошлым кадром и сообщает о резком скачке. */
	static void check(LivingEntity e, HumanoidModel<?> h) {
		Minecraft mc = Minecraft.m_91087_();
		// The distance is compared against RANGE squared, 144.
		if (mc.f_91074_ == null || e.m_20280_(mc.f_91074_) > RANGE * RANGE) return;
		// Кукла в GUI не отслеживается.
		if (KenshiAnimEngine.guiDollDepth > 0) return;
		// Past CAP entries, a new id wipes every track. Each entity then spends one frame with no
		// previous pose and reports zero turn.
		if (TRACKS.size() > CAP && !TRACKS.containsKey(e.m_19879_())) TRACKS.clear();
		Track t = TRACKS.computeIfAbsent(e.m_19879_(), k -> new Track());

		long now = System.nanoTime();
		// A gap of 100 ms or more, or the first frame, gives zero turn instead of a false spike.
		boolean fresh = t.have && now - t.frameNanos < 100_000_000; // >100мс: пауза, не рывок
		// Deltas must be read before set overwrites the stored orientations below.
		float dr = fresh ? turn(t.r, h.f_102811_) : 0;
		float dl = fresh ? turn(t.l, h.f_102812_) : 0;
		set(t.r, h.f_102811_);
		set(t.l, h.f_102812_);
		t.have = true;
		t.frameNanos = now;

		float worst = Math.max(dr, dl);
		if (worst < JUMP) return;
		long nowMs = System.currentTimeMillis();
		// At most one warning per entity per second. The timestamp advances even when verbose
		// logging is off.
		if (nowMs - t.lastLogMs < 1000) return;
		t.lastLogMs = nowMs;

		ItemStack item = e.m_21205_();
		// Журнал всплеска — только в подробном режиме отладки.
		if (!KenshiLog.isVerbose()) return;
		AlviDor.LOGGER.warn(String.format(Locale.ROOT,
				"[рука-рывок] %s: %s рука за кадр %.0f° (правая %.0f°, левая %.0f°) | %s | в руке %s%s | " +
				"правая %.2f/%.2f/%.2f левая %.2f/%.2f/%.2f",
				e.m_7755_().getString(),
				dr >= dl ? "правая" : "левая",
				Math.toDegrees(worst), Math.toDegrees(dr), Math.toDegrees(dl),
				KenshiAnimEngine.describe(e),
				item.m_41619_() ? "пусто" : item.m_41720_().toString(),
				e.m_6117_() ? ", использует " + e.m_21252_() + " т." : "",
				h.f_102811_.f_104203_, h.f_102811_.f_104204_, h.f_102811_.f_104205_,
				h.f_102812_.f_104203_, h.f_102812_.f_104204_, h.f_102812_.f_104205_));
	}

	/** угол поворота между прошлой и текущей ориентацией руки (|dot| — q и -q один поворот). */
	private static float turn(Quaternionf last, ModelPart arm) {
		// Built in the same order as set, so unchanged angles give dot 1 and zero turn.
		SCRATCH.rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_);
		// Rounding can push |dot| just above 1, where acos returns NaN. For example, dot 0.8253
		// gives 2·acos = 1.2 rad, exactly JUMP.
		float d = Math.min(1f, Math.abs(last.dot(SCRATCH)));
		return 2f * (float) Math.acos(d);
	}

	private static void set(Quaternionf q, ModelPart arm) {
		q.rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_);
	}
}
