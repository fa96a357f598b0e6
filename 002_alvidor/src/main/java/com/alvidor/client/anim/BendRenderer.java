package com.alvidor.client.anim;

import com.alvidor.AlviDor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Рисует кубы части тела с изгибом в суставе: грани режутся плоскостью
 * сустава, верхняя часть идёт по позе родителя, нижняя дополнительно
 * поворачивается кватернионом вокруг точки сустава.
 */
public final class BendRenderer {
	private BendRenderer() {}

	// Геометрия куба, прочитанная из его полигонов через отражение.
	private static final class Mesh {
		float[] pos, uv, nrm;    // по 4 вершины на полигон, нормаль на полигон
		int faces;
		float cx, cz, midY, halfX, halfZ, height;  // центр/половины/высота куба
	}

	/** Приёмник вершин шаблона изгиба. */
	public interface TemplateSink {
		void vertex(float x, float y, float z, float u, float v,
				float nx, float ny, float nz, float cx, float cy, float cz,
				int piece, float gradU, float gradV, float weight, boolean seam);
	}

	/**
	 * Weak keys let an entry go once its cube is no longer referenced elsewhere.
	 */
	private static final Map<ModelPart.Cube, Mesh> CACHE = new WeakHashMap<>();
	private static Field cubePolys, polyVerts, polyNormal, vertPos, vertU, vertV;
	/**
	 * Once set, render and template return false for every cube, and the error is logged only the
	 * first time.
	 */
	private static boolean broken;

	/**
	 * Полигоны куба: позиции (x,y,z по 4 вершины на грань) и UV.
	 * null, если геометрию прочитать не удалось.
	 */
	public static float[][] faces(ModelPart.Cube c) {
		Mesh m = mesh(c);
		return m == null ? null : new float[][]{ m.pos, m.uv };
	}

	/**
	 * Synchronized so the one-time field lookup and cache fill are not raced. The render statics
	 * below have no such guard.
	 */
	private static synchronized Mesh mesh(ModelPart.Cube c) {
		Mesh m = CACHE.get(c);
		if (m != null) return m;
		try {
			if (cubePolys == null) {
				cubePolys = ObfuscationReflectionHelper.findField(ModelPart.Cube.class, "f_104341_");
				Class<?> poly = Class.forName("net.minecraft.client.model.geom.ModelPart$Polygon");
				Class<?> vert = Class.forName("net.minecraft.client.model.geom.ModelPart$Vertex");
				polyVerts = ObfuscationReflectionHelper.findField(poly, "f_104359_");
				polyNormal = ObfuscationReflectionHelper.findField(poly, "f_104360_");
				vertPos = ObfuscationReflectionHelper.findField(vert, "f_104371_");
				vertU = ObfuscationReflectionHelper.findField(vert, "f_104372_");
				vertV = ObfuscationReflectionHelper.findField(vert, "f_104373_");
			}
			Object[] polys = (Object[]) cubePolys.get(c);
			m = new Mesh();
			m.faces = polys.length;
			// Per polygon: 12 floats for 4 vertices of xyz, 8 for their UV, and 3 for the normal.
			m.pos = new float[polys.length * 12];
			m.uv = new float[polys.length * 8];
			m.nrm = new float[polys.length * 3];
			for (int f = 0; f < polys.length; f++) {
				Object[] vs = (Object[]) polyVerts.get(polys[f]);
				Vector3f n = (Vector3f) polyNormal.get(polys[f]);
				m.nrm[f * 3] = n.x(); m.nrm[f * 3 + 1] = n.y(); m.nrm[f * 3 + 2] = n.z();
				// Only the first 4 vertices of each polygon are read, so every polygon must have
				// at least 4.
				for (int k = 0; k < 4; k++) {
					Vector3f p = (Vector3f) vertPos.get(vs[k]);
					m.pos[f * 12 + k * 3] = p.x();
					m.pos[f * 12 + k * 3 + 1] = p.y();
					m.pos[f * 12 + k * 3 + 2] = p.z();
					m.uv[f * 8 + k * 2] = vertU.getFloat(vs[k]);
					m.uv[f * 8 + k * 2 + 1] = vertV.getFloat(vs[k]);
				}
			}
			// Midpoints and half-spans of the cube's bounds. For example, bounds -3 and 1 give cx
			// -1 and halfX 2.
			m.cx = (c.f_104335_ + c.f_104338_) / 2f;
			m.cz = (c.f_104337_ + c.f_104340_) / 2f;
			m.halfX = (c.f_104338_ - c.f_104335_) / 2f;
			m.halfZ = (c.f_104340_ - c.f_104337_) / 2f;
			m.midY = (c.f_104336_ + c.f_104339_) / 2f;
			m.height = c.f_104339_ - c.f_104336_;
			CACHE.put(c, m);
			return m;
		} catch (ReflectiveOperationException | RuntimeException e) {
			if (!broken) AlviDor.LOGGER.error("[anim] изгиб: не прочитана геометрия куба, рисую прямо", e);
			broken = true;
			return null;
		}
	}

	private static final Quaternionf Q = new Quaternionf();
	private static final Vector3f TMP = new Vector3f();
	private static final Vector3f NRM = new Vector3f();
	private static final Vector3f DIR = new Vector3f();
	private static final Vector4f OUT = new Vector4f();

	private static final float[] POLY = new float[8 * 5];  // вершина: x,y,z,u,v
	private static final float[] POLY2 = new float[8 * 5];
	private static final float EPS = 1e-4f;

	/**
	 * Текущий сгиб: точка сустава, направление наклона нижней части в XZ
	 * и tanHalf — тангенс половины угла сгиба (не больше 1).
	 */
	private static float jointY, jointX, jointZ, offX, offZ, tanHalf;

	public static boolean render(List<ModelPart.Cube> cubes, float[] q,
			PoseStack.Pose pose, VertexConsumer vc,
			int light, int overlay, float r, float g, float b, float a) {
		// False before anything is emitted. A later cube whose mesh fails still returns false
		// after earlier cubes were drawn.
		if (broken || cubes.isEmpty()) return false;
		Mesh lead = mesh(cubes.get(0));
		if (lead == null) return false;
		// q must hold x, y, z, w in that order.
		Q.set(q[0], q[1], q[2], q[3]);
		// Сустав по высоте — середина первого куба, по XZ — центр каждого куба.
		jointY = lead.midY;
		// Куда уходит ось Y нижней части после поворота.
		DIR.set(0, 1, 0);
		Q.transform(DIR);

		// hz is the sine of the bend angle. Below 1e-3 there is no usable tilt direction, so the
		// offsets become zero.
		float hz = (float) Math.sqrt(DIR.x * DIR.x + DIR.z * DIR.z);
		float dx = hz > 1e-3f ? DIR.x / hz : 0f, dz = hz > 1e-3f ? DIR.z / hz : 0f;
		offX = -dx; offZ = -dz;
		// sinθ / (1 + cosθ) = tg(θ/2)
		tanHalf = Math.min(1f, hz / Math.max(0.05f, 1f + DIR.y));

		Matrix4f poseM = pose.m_252922_();
		Matrix3f normalM = pose.m_252943_();
		for (ModelPart.Cube cube : cubes) {
			Mesh m = mesh(cube);
			if (m == null) return false;
			jointX = m.cx; jointZ = m.cz;
			for (int f = 0; f < m.faces; f++) {
				float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
				for (int k = 0; k < 4; k++) {
					float py = m.pos[f * 12 + k * 3 + 1];
					yMin = Math.min(yMin, py);
					yMax = Math.max(yMax, py);
				}
				if (yMax - yMin < EPS) {
					// Грань в одной плоскости Y (торец) не режется: ниже
					// сустава она целиком уходит нижней части.
					boolean belowJoint = yMin > jointY;
					load(m, f);
					emit(4, m.nrm, f, belowJoint ? 1 : 0, poseM, normalM, vc,
							light, overlay, r, g, b, a);
					continue;
				}
				// A face lying wholly on one side leaves fewer than 3 vertices, and that piece is
				// skipped.
				int nu = band(m, f, yMin, jointY);
				// joint, grabUv, miter and grab must run before the next band call, which
				// overwrites POLY. The seam takes UV from before miter and positions from after
				// it.
				boolean wu = nu >= 3 && joint(nu, pa);
				// Верхняя часть (родитель)
				if (nu >= 3) { grabUv(pa, wu); miter(nu, +1f); grab(pa, wu); emit(nu, m.nrm, f, 0, poseM, normalM, vc, light, overlay, r, g, b, a); }
				// Нижняя часть (повёрнута вокруг сустава)
				int nd = band(m, f, jointY, yMax);
				boolean wd = nd >= 3 && joint(nd, pb);
				if (nd >= 3) { grabUv(pb, wd); miter(nd, -1f); grab(pb, wd); emit(nd, m.nrm, f, 1, poseM, normalM, vc, light, overlay, r, g, b, a); }
				// Шов между частями — только если обе легли ребром на линию сустава.
				if (wu && wd && tanHalf > 1e-3f) bridge(m.nrm, f, poseM, normalM, vc, light, overlay, r, g, b, a);
			}
		}
		return true;
	}

	// Индексы ребра на линии сустава и его концы (x,y,z,u,v) для верхней и нижней частей
	private static final int[] pa = new int[2], pb = new int[2];
	/**
	 * Each holds two edge endpoints as x,y,z,u,v at offsets 0 and 5.
	 */
	private static final float[] ta = new float[10], tb = new float[10];

	// Ищет ребро полигона, целиком лежащее на линии сустава.
	private static boolean joint(int n, int[] tri) {
		for (int i = 0; i < n; i++) {
			// The last vertex wraps to the first, so the closing edge is checked too.
			int j = (i + 1) % n;
			if (Math.abs(POLY[i * 5 + 1] - jointY) <= EPS
					&& Math.abs(POLY[j * 5 + 1] - jointY) <= EPS) { tri[0] = i; tri[1] = j; return true; }
		}
		return false;
	}

	private static void grabUv(int[] tri, boolean ok) {
		if (!ok) return;
		// The buffer is chosen by array identity: pa writes ta, anything else writes tb.
		float[] t = tri == pa ? ta : tb;
		t[3] = POLY[tri[0] * 5 + 3]; t[4] = POLY[tri[0] * 5 + 4];
		t[8] = POLY[tri[1] * 5 + 3]; t[9] = POLY[tri[1] * 5 + 4];
	}

	private static void grab(int[] tri, boolean ok) {
		if (!ok) return;
		float[] t = tri == pa ? ta : tb;
		System.arraycopy(POLY, tri[0] * 5, t, 0, 3);
		System.arraycopy(POLY, tri[1] * 5, t, 5, 3);
	}

	// Шов между частями по линии сустава; нормаль — среднее нормалей двух частей.
	// Концы нижнего ребра сопоставляются верхним по XZ, а не по индексам.
	private static void bridge(float[] nrm, int f, Matrix4f poseM, Matrix3f normalM,
			VertexConsumer vc, int light, int overlay,
			float r, float g, float b, float a) {
		// Clipping may list the lower edge in reverse. Matching by XZ keeps the seam quad from
		// twisting.
		boolean straight = sameXZ(ta, 0, tb);
		int u0 = straight ? 0 : 5, u1 = 5 - u0;
		NRM.set(nrm[f * 3], nrm[f * 3 + 1], nrm[f * 3 + 2]);
		// The normal is the normalized sum of the unrotated and rotated face normals, halfway
		// between the two pieces.
		TMP.set(NRM); Q.transform(TMP); NRM.add(TMP).normalize();
		normalM.transform(NRM);
		bvert(ta, 5, false, poseM, vc, light, overlay, r, g, b, a);
		bvert(ta, 0, false, poseM, vc, light, overlay, r, g, b, a);
		bvert(tb, u0, true, poseM, vc, light, overlay, r, g, b, a);
		bvert(tb, u1, true, poseM, vc, light, overlay, r, g, b, a);
	}

	private static boolean sameXZ(float[] a, int i, float[] b) {
		// true, если точка a[i] по XZ ближе к первому концу ребра b, чем ко второму.
		return Math.abs(a[i] - b[0]) + Math.abs(a[i + 2] - b[2])
				<= Math.abs(a[i] - b[5]) + Math.abs(a[i + 2] - b[7]);
	}

	private static void bvert(float[] p, int i, boolean bottom, Matrix4f poseM,
			VertexConsumer vc, int light, int overlay,
			float r, float g, float b, float a) {
		float x = p[i], y = p[i + 1], z = p[i + 2];
		if (bottom) {
			TMP.set(x - jointX, y - jointY, z - jointZ);
			Q.transform(TMP);
			x = TMP.x + jointX; y = TMP.y + jointY; z = TMP.z + jointZ;
		}
		// Model coordinates are in sixteenths of a block.
		OUT.set(x / 16f, y / 16f, z / 16f, 1f);
		poseM.transform(OUT);
		vc.m_5954_(OUT.x(), OUT.y(), OUT.z(), r, g, b, a, p[i + 3], p[i + 4],
				overlay, light, NRM.x(), NRM.y(), NRM.z());
	}

	/**
	 * Сдвигает по Y вершины на линии сустава пропорционально их смещению
	 * вдоль направления наклона, чтобы части сходились под углом; UV
	 * сдвигаются вдоль вертикального ребра.
	 */
	private static void miter(int n, float side) {
		if (tanHalf < EPS) return;
		for (int k = 0; k < n; k++) {
			float y = POLY[k * 5 + 1];
			if (Math.abs(y - jointY) > EPS) continue;
			// t is the vertex's offset from the joint centre along the tilt direction. With t = 2
			// and tanHalf = 1, the upper piece moves +2 and the lower −2.
			float t = (POLY[k * 5 + 0] - jointX) * offX + (POLY[k * 5 + 2] - jointZ) * offZ;
			if (Math.abs(t) <= EPS) continue;
			float s = side * t * tanHalf;
			// градиент UV по соседней вершине на том же вертикальном ребре
			for (int j = 0; j < n; j++) {
				if (j == k) continue;
				int oe = j * 5;
				if (Math.abs(POLY[oe + 0] - POLY[k * 5 + 0]) > EPS
						|| Math.abs(POLY[oe + 2] - POLY[k * 5 + 2]) > EPS) continue;
				float span = POLY[k * 5 + 1] - POLY[oe + 1];
				if (Math.abs(span) < EPS) continue;
				// The UV change per unit of Y along the vertical edge is applied over the same
				// shift s, so texture density is kept.
				POLY[k * 5 + 3] += (POLY[k * 5 + 3] - POLY[oe + 3]) / span * s;
				POLY[k * 5 + 4] += (POLY[k * 5 + 4] - POLY[oe + 4]) / span * s;
				break;
			}
			POLY[k * 5 + 1] += s;
		}
	}

	/** Грузит полигон в POLY: x,y,z,u,v на вершину. */
	private static void load(Mesh m, int f) {
		for (int k = 0; k < 4; k++) {
			POLY[k * 5 + 0] = m.pos[f * 12 + k * 3];
			POLY[k * 5 + 1] = m.pos[f * 12 + k * 3 + 1];
			POLY[k * 5 + 2] = m.pos[f * 12 + k * 3 + 2];
			POLY[k * 5 + 3] = m.uv[f * 8 + k * 2];
			POLY[k * 5 + 4] = m.uv[f * 8 + k * 2 + 1];
		}
	}

	/** Обрезает полигон грани f до полосы [yLo, yHi]; результат в POLY. */
	private static int band(Mesh m, int f, float yLo, float yHi) {
		int n = 4;
		load(m, f);
		// The first pass keeps y ≥ yLo into POLY2, the second keeps y ≤ yHi back into POLY. Two
		// cuts of a quad give at most 6 vertices, within the 8 the buffers hold.
		n = clip(POLY, n, POLY2, yLo, true);
		n = clip(POLY2, n, POLY, yHi, false);
		return n;
	}

	private static int clip(float[] src, int n, float[] dst, float y, boolean keepAbove) {
		int out = 0;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			float yi = src[i * 5 + 1], yj = src[j * 5 + 1];
			boolean inI = keepAbove ? yi >= y - EPS : yi <= y + EPS;
			boolean inJ = keepAbove ? yj >= y - EPS : yj <= y + EPS;
			if (inI) { System.arraycopy(src, i * 5, dst, out * 5, 5); out++; }
			if (inI != inJ) {
				float dy = yj - yi;
				// Near-level edges add no crossing point rather than divide by almost zero.
				if (Math.abs(dy) <= EPS) continue;
				float t = (y - yi) / dy;
				for (int k = 0; k < 5; k++) {
					dst[out * 5 + k] = src[i * 5 + k] + (src[j * 5 + k] - src[i * 5 + k]) * t;
				}
				dst[out * 5 + 1] = y;   // ровно по плоскости, без дрейфа
				out++;
			}
		}
		return out;
	}

	/** То же разбиение, что в render, но без позы: вершины уходят в sink вместе с точкой сустава. */
	public static boolean template(List<ModelPart.Cube> cubes, TemplateSink sink) {
		if (broken || cubes.isEmpty()) return false;
		Mesh lead = mesh(cubes.get(0));
		if (lead == null) return false;
		jointY = lead.midY;
		for (ModelPart.Cube cube : cubes) {
			Mesh m = mesh(cube);
			if (m == null) return false;
			jointX = m.cx; jointZ = m.cz;
			for (int f = 0; f < m.faces; f++) {
				float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
				for (int k = 0; k < 4; k++) {
					float py = m.pos[f * 12 + k * 3 + 1];
					yMin = Math.min(yMin, py);
					yMax = Math.max(yMax, py);
				}
				if (yMax - yMin < EPS) {
					load(m, f);
					// Side 0 gives flat faces no joint gradient.
					emitTemplate(4, m.nrm, f, yMin > jointY ? 1 : 0, 0f, sink);
					continue;
				}
				int nu = band(m, f, yMin, jointY);
				boolean wu = nu >= 3 && joint(nu, pa);
				if (nu >= 3) { grabUv(pa, wu); grab(pa, wu); emitTemplate(nu, m.nrm, f, 0, +1f, sink); }
				int nd = band(m, f, jointY, yMax);
				boolean wd = nd >= 3 && joint(nd, pb);
				if (nd >= 3) { grabUv(pb, wd); grab(pb, wd); emitTemplate(nd, m.nrm, f, 1, -1f, sink); }
				// шов по линии сустава, помеченный seam = true
				if (wu && wd) {
					boolean straight = sameXZ(ta, 0, tb);
					int u0 = straight ? 0 : 5, u1 = 5 - u0;
					float nx = m.nrm[f * 3], ny = m.nrm[f * 3 + 1], nz = m.nrm[f * 3 + 2];
					sink.vertex(ta[5], ta[6], ta[7], ta[8], ta[9], nx, ny, nz,
							jointX, jointY, jointZ, 0, 0f, 0f, 1f, true);
					sink.vertex(ta[0], ta[1], ta[2], ta[3], ta[4], nx, ny, nz,
							jointX, jointY, jointZ, 0, 0f, 0f, 1f, true);
					sink.vertex(tb[u0], tb[u0 + 1], tb[u0 + 2], tb[u0 + 3], tb[u0 + 4], nx, ny, nz,
							jointX, jointY, jointZ, 1, 0f, 0f, -1f, true);
					sink.vertex(tb[u1], tb[u1 + 1], tb[u1 + 2], tb[u1 + 3], tb[u1 + 4], nx, ny, nz,
							jointX, jointY, jointZ, 1, 0f, 0f, -1f, true);
				}
			}
		}
		return true;
	}

	/** Вершины на линии сустава получают знак части и градиент UV вдоль вертикального ребра. */
	private static void emitTemplate(int n, float[] nrm, int f, int att, float side,
			TemplateSink sink) {
		float nx = nrm[f * 3], ny = nrm[f * 3 + 1], nz = nrm[f * 3 + 2];
		// Exactly 4 vertices are always sent: a 3-vertex piece repeats its last vertex, and
		// vertices past the fourth are not sent.
		if (n > 4) n = 4;
		for (int i = 0; i < 4; i++) {
			int k = Math.min(i, n - 1);
			float du = 0f, dv = 0f, s = 0f;
			// du and dv use the same UV-per-Y slope as miter, left for the sink to scale by its
			// own shift.
			if (side != 0f && Math.abs(POLY[k * 5 + 1] - jointY) <= EPS) {
				s = side;
				for (int j = 0; j < n; j++) {
					if (j == k) continue;
					int oe = j * 5;
					if (Math.abs(POLY[oe + 0] - POLY[k * 5 + 0]) > EPS
							|| Math.abs(POLY[oe + 2] - POLY[k * 5 + 2]) > EPS) continue;
					float span = POLY[k * 5 + 1] - POLY[oe + 1];
					if (Math.abs(span) < EPS) continue;
					du = (POLY[k * 5 + 3] - POLY[oe + 3]) / span;
					dv = (POLY[k * 5 + 4] - POLY[oe + 4]) / span;
					break;
				}
			}
			sink.vertex(POLY[k * 5 + 0], POLY[k * 5 + 1], POLY[k * 5 + 2],
					POLY[k * 5 + 3], POLY[k * 5 + 4], nx, ny, nz,
					jointX, jointY, jointZ, att, du, dv, s, false);
		}
	}

	private static void emit(int n, float[] nrm, int f, int att, Matrix4f poseM,
			Matrix3f normalM, VertexConsumer vc, int light,
			int overlay, float r, float g, float b, float a) {
		NRM.set(nrm[f * 3], nrm[f * 3 + 1], nrm[f * 3 + 2]);
		// Only the lower piece's normal turns with the bend.
		if (att == 1) Q.transform(NRM);
		normalM.transform(NRM);
		if (n > 4) n = 4;
		for (int i = 0; i < 4; i++) {
			int k = Math.min(i, n - 1);
			float x = POLY[k * 5 + 0], y = POLY[k * 5 + 1], z = POLY[k * 5 + 2];
			if (att == 1) {
				TMP.set(x - jointX, y - jointY, z - jointZ);
				Q.transform(TMP);
				x = TMP.x + jointX; y = TMP.y + jointY; z = TMP.z + jointZ;
			}
			OUT.set(x / 16f, y / 16f, z / 16f, 1f);
			poseM.transform(OUT);
			vc.m_5954_(OUT.x(), OUT.y(), OUT.z(), r, g, b, a, POLY[k * 5 + 3], POLY[k * 5 + 4],
					overlay, light, NRM.x(), NRM.y(), NRM.z());
		}
	}
}
