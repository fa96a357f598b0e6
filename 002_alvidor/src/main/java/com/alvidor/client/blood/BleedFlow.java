package com.alvidor.client.blood;

import com.alvidor.config.KenshiClientConfig;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * One blood stream: a ring of falling particles emitted at the wound. Linked
 * particles are drawn as a ribbon of camera-facing segments; particles that
 * reach the ground paint blobs, lines or a growing pool through BleedPaint.
 */
@OnlyIn(Dist.CLIENT)
final class BleedFlow {

	/**
	 * The ring holds 48 slots; once full, each emit overwrites the oldest particle.
	 */
	private static final int CAP = 48;
	private static final float G = 0.03F;
	private static final float DRAG = 0.985F;
	private static final int MAX_AGE = 80;
	static final float PX = 1F / 16F;

	final float[] x = new float[CAP];
	final float[] y = new float[CAP];
	final float[] z = new float[CAP];
	final float[] ox = new float[CAP];
	final float[] oy = new float[CAP];
	final float[] oz = new float[CAP];
	final float[] vx = new float[CAP];
	final float[] vy = new float[CAP];
	final float[] vz = new float[CAP];
	final float[] w = new float[CAP];
	final float[] tone = new float[CAP];
	final int[] age = new int[CAP];
	final boolean[] alive = new boolean[CAP];
	final boolean[] linked = new boolean[CAP];
	int head, count;
	/** Newborns stitch onto the particle before them while connected. */
	boolean attached;

	/*
	 * Per-flow pulse offset, picked once at random, so wounded entities
	 * don't all pulse in lockstep.
	 */
	static final int BEAT = 15;
	int phase = -1;
	boolean rot;
	/** Width scale of the stream while rotting. */
	static final float ROT_WIDTH = 0.6F;

	private static final float STREAM_SHADE = 0.68F;
	/** Crust dries darker than fresh blood. */
	private static final float ROT_SHADE = 0.55F;
	int rgb;

	/*
	 * The last landing, and the standing pool that repeated landings close
	 * to the same spot feed.
	 */
	double landX, landZ;
	float landTop;
	/**
	 * This starts far in the past so the first landing never counts as fresh.
	 */
	long landTick = -1_000_000L;
	int standing;
	double poolX, poolZ;
	/**
	 * NaN fails every closeness test, so nothing pools before the first non-pooling landing sets
	 * this.
	 */
	float poolTop = Float.NaN;
	private static final double POOL_REACH = 0.34;

	int alive() {
		int n = 0;
		for (int i = 0; i < CAP; i++) if (alive[i]) n++;
		return n;
	}

	void emit(double sx, double sy, double sz, double ivx, double ivy, double ivz,
		float width, boolean link) {
		int i = head;
		head = (head + 1) % CAP;
		if (count < CAP) count++;
		// The previous position is set equal to the current one, so the first interpolated frame
		// shows no streak from a stale slot.
		x[i] = ox[i] = (float) sx;
		y[i] = oy[i] = (float) sy;
		z[i] = oz[i] = (float) sz;
		vx[i] = (float) ivx;
		vy[i] = (float) ivy;
		vz[i] = (float) ivz;
		w[i] = width;
		tone[i] = 0.86F + (float) Math.random() * 0.20F;
		age[i] = 0;
		alive[i] = true;
		linked[i] = link;
	}

	/** Emits one particle from the wound; heavy wounds spurt outward on the pulse. */
	void bleed(ClientLevel level, long now, int lv, boolean rot,
		double sx, double sy, double sz,
		double lvx, double lvy, double lvz, double outX, double outZ, int color) {
		this.rot = rot;
		rgb = color;
		if (phase < 0) phase = level.f_46441_.m_188503_(BEAT);
		double ivx = lvx * 0.5;
		// Upward source motion is dropped, so the stream never rises from the wound.
		double ivy = Math.min(0.0, lvy * 0.5);
		double ivz = lvz * 0.5;
		// The pulse covers the first third of each beat: with BEAT 15, five ticks in every
		// fifteen.
		boolean pulse = ((now + phase) % BEAT) < BEAT / 3;
		float width = rot
			? ROT_WIDTH * PX + (pulse ? PX * 0.25F : 0F)
			: ((lv >= 3 ? 2 : 1) * PX) + (pulse ? PX * 1.0F : 0F);
		if (pulse && lv >= 3) {
			// The 0.001 floor keeps a zero outward vector from dividing by zero.
			double l = Math.max(0.001, Math.sqrt(outX * outX + outZ * outZ));
			ivx += outX / l * 0.07;
			ivz += outZ / l * 0.07;
			ivy += 0.02;
		}
		emit(sx, sy, sz, ivx, ivy, ivz, width, attached);
		// This is set after the emit, so the first drop after a detach starts a new chain.
		attached = true;
	}

	/** Breaks the stream from its source; particles in flight keep falling. */
	void detach() {
		attached = false;
	}

	void step(ClientLevel level, long now, BlockPos.MutableBlockPos mp, int lv) {
		for (int i = 0; i < CAP; i++) {
			if (!alive[i]) continue;
			// The previous position is saved before moving, because draw interpolates from it.
			ox[i] = x[i];
			oy[i] = y[i];
			oz[i] = z[i];
			vy[i] -= G;
			vx[i] *= DRAG;
			vy[i] *= DRAG;
			vz[i] *= DRAG;
			x[i] += vx[i];
			y[i] += vy[i];
			z[i] += vz[i];
			if (++age[i] > MAX_AGE || y[i] < level.m_141937_()) {
				kill(i);
				continue;
			}
			mp.m_122178_(Mth.m_14143_(x[i]), Mth.m_14143_(y[i]), Mth.m_14143_(z[i]));
			if (!level.m_46805_(mp)) {
				kill(i);
				continue;
			}
			if (!level.m_6425_(mp).m_76178_()) { // fluids swallow the drop
				kill(i);
				continue;
			}
			VoxelShape shape = level.m_8055_(mp).m_60812_(level, mp);
			if (shape.m_83281_()) continue; // open air, keep falling
			float top = (float) (mp.m_123342_() + shape.m_83297_(Direction.Axis.Y));
			// A drop lands only if it is at or below the surface now and was no more than 0.05
			// below it last tick.
			if (y[i] > top) continue; // still above the surface, keep falling
			if (oy[i] < top - 0.05F) {
				kill(i);
				continue;
			}
			land(level, now, i, top, lv);
		}
	}

	/**
	 * Kills a particle and unlinks the one after it, so the ribbon breaks
	 * at the gap.
	 */
	private void kill(int i) {
		alive[i] = false;
		int next = (i + 1) % CAP;
		// Unlinking the next slot splits the ribbon at the gap.
		linked[next] = false;
	}

	private void land(ClientLevel level, long now, int i, float top, int lv) {
		double px = x[i];
		double pz = z[i];
		// rotting blood paints darker
		int rgb = rot ? darker(this.rgb) : this.rgb;
		// A drop wider than the non-pulse width was emitted on a pulse and gets one extra radius;
		// lv 3 gives 3 + 1 = 4.
		int r = rot ? 1 : ((lv >= 3 ? 3 : 2) + (w[i] > ((lv >= 3 ? 2 : 1) * PX) + 0.001F ? 1 : 0));
		// bleedDetail shrinks or grows the stamp radius.
		int detail = KenshiClientConfig.bleedDetail;
		if (detail == 1) r = Math.max(1, r - 1); else if (detail == 3) r++;
		// Fresh means within 40 ticks of the last landing, on a surface at the same height.
		boolean fresh = now - landTick < 40L && Math.abs(top - landTop) < 0.01F;
		double d = Math.sqrt((px - landX) * (px - landX) + (pz - landZ) * (pz - landZ));
		boolean pooling = fresh
			&& Math.abs(top - poolTop) < 0.01F
			&& (px - poolX) * (px - poolX) + (pz - poolZ) * (pz - poolZ)
			< POOL_REACH * POOL_REACH;
		if (pooling) {
			standing++;
			// the pool grows the longer drops keep landing on it, up to a
			// cap; every fifth drop restamps the pool centre.
			int max = rot ? 4 : (lv >= 3 ? 11 : 8);
			// For example, max 11 becomes 6 at detail 1 and 15 at detail 3.
			if (detail == 1) max = max * 3 / 5; else if (detail == 3) max = max * 7 / 5;
			int pool = Math.min(max, r + standing / 20);
			// This fires on pooling drops 1, 6, 11 and so on; radius is r + standing / 20, so r 3
			// with 45 drops gives 5.
			if (standing % 5 == 1) {
				BleedPaint.blob(level, poolX, poolZ, top, pool, rgb, now);
			} else {
				BleedPaint.blob(level, px, pz, top, 1, rgb, now);
			}
		} else {
			if (fresh && d < 1.5) {
				// close to the previous landing: join the two with a line
				BleedPaint.line(level, landX, landZ, px, pz, top, r, rgb, now);
			} else {
				BleedPaint.blob(level, px, pz, top, r, rgb, now);
			}
			// A non-pooling landing moves the pool here and restarts its count.
			standing = 0;
			poolX = px;
			poolZ = pz;
			poolTop = top;
		}
		landX = px;
		landZ = pz;
		landTop = top;
		landTick = now;
		BleedStreams.nLanded++;
		kill(i);
	}

	/** 0.8 brightness per channel. */
	private static int darker(int c) {
		// The alpha byte is dropped; 0xFF0000 becomes 0xCC0000.
		return ((int) (((c >> 16) & 0xFF) * 0.8F) << 16)
			| ((int) (((c >> 8) & 0xFF) * 0.8F) << 8)
			| (int) ((c & 0xFF) * 0.8F);
	}

	/**
	 * Strip-mesh the ribbon relative to the camera. Each segment is a thin
	 * quad facing the camera, with the newer particle's width.
	 */
	void draw(VertexConsumer vc, Matrix4f pose, Matrix3f normal, Vec3 cam,
		float pt, int light, boolean hasSource, double sx, double sy, double sz) {
		float shade = rot ? ROT_SHADE : STREAM_SHADE;
		int r = (int) (((rgb >> 16) & 0xFF) * shade);
		int g = (int) (((rgb >> 8) & 0xFF) * shade);
		int b = (int) ((rgb & 0xFF) * shade);
		// This is the oldest live slot, so the ribbon is drawn from oldest to newest.
		int start = (head - count + CAP) % CAP;
		float px = 0, py = 0, pz = 0;
		boolean havePrev = false;
		int newest = -1;
		for (int k = 0; k < count; k++) {
			int i = (start + k) % CAP;
			if (!alive[i]) {
				havePrev = false;
				continue;
			}
			float cx = Mth.m_14179_(pt, ox[i], x[i]);
			float cy = Mth.m_14179_(pt, oy[i], y[i]);
			float cz = Mth.m_14179_(pt, oz[i], z[i]);
			int tr = (int) (r * tone[i]);
			int tg = (int) (g * tone[i]);
			int tb = (int) (b * tone[i]);
			if (havePrev && linked[i]) {
				segment(vc, pose, normal, cam, px, py, pz, cx, cy, cz,
					w[i], tr, tg, tb, light);
			} else if (!linked[i] || !havePrev) {
				// a chain head: a short vertical streak above the drop,
				// longer the faster it falls.
				float l = Math.max(PX, Math.abs(vy[i]) * 0.6F);
				segment(vc, pose, normal, cam, cx, cy + l, cz, cx, cy, cz,
					w[i], tr, tg, tb, light);
			}
			px = cx;
			py = cy;
			pz = cz;
			havePrev = true;
			newest = i;
		}
		// the mouth: stitch the newest drop to the live origin so the river
		// has no seam where it leaves the body.
		if (attached && hasSource && newest >= 0 && alive[newest]) {
			// The mouth uses the untoned shade, so it skips the per-drop tone.
			segment(vc, pose, normal, cam, px, py, pz,
		(float) sx, (float) sy, (float) sz,
		w[newest], r, g, b, light);
		}
	}

	private static void segment(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
		Vec3 cam,
		float ax, float ay, float az, float bx, float by, float bz,
		float width, int r, int g, int b, int light) {
		float dx = bx - ax, dy = by - ay, dz = bz - az;
		// side vector = segment x (segment-mid - camera): the camera-facing
		// width axis.
		float mx = (ax + bx) * 0.5F - (float) cam.f_82479_;
		float my = (ay + by) * 0.5F - (float) cam.f_82480_;
		float mz = (az + bz) * 0.5F - (float) cam.f_82481_;
		// This cross product is perpendicular to both the segment and the view ray.
		float sx = dy * mz - dz * my;
		float sy = dz * mx - dx * mz;
		float sz = dx * my - dy * mx;
		float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
		// The quad is skipped when the segment has zero length or points straight at the camera.
		if (sl < 1e-6F) return;
		// This scales the side vector to half the width, so the quad spans the full width.
		float h = width * 0.5F / sl;
		sx *= h;
		sy *= h;
		sz *= h;
		float cx = (float) cam.f_82479_, cy = (float) cam.f_82480_, cz = (float) cam.f_82481_;
		BleedPaint.vert(vc, pose, normal, ax - cx + sx, ay - cy + sy, az - cz + sz, r, g, b, light);
		BleedPaint.vert(vc, pose, normal, ax - cx - sx, ay - cy - sy, az - cz - sz, r, g, b, light);
		BleedPaint.vert(vc, pose, normal, bx - cx - sx, by - cy - sy, bz - cz - sz, r, g, b, light);
		BleedPaint.vert(vc, pose, normal, bx - cx + sx, by - cy + sy, bz - cz + sz, r, g, b, light);
	}
}
