/*
 * Fits armor to a humanoid body model at run time and paints a texture for it. get() looks in a
 * per-body, per-item cache. On a miss, buildCpu runs inline or on a small daemon pool, and
 * finishReady() later registers the result's texture and stores the Fitted on the calling thread.
 * buildCpu walks each used zone's part tree into Nodes, plans shell cubes, relief bands, details
 * and extra cubes (hat, pieces, blocks, chains), packs their uv boxes into one image, builds and
 * bakes a mesh mirroring the body tree, then paints every baked cube. Each frame a caller runs
 * Fitted.pose() before render(), and clear() drops caches, queued results and textures.
 */
package com.alvidor.client.armor;

import com.alvidor.AlviDor;
import com.alvidor.client.anim.AnimPose;
import com.alvidor.client.anim.BendRenderer;
import com.alvidor.client.anim.BendablePart;
import com.alvidor.client.limbo.RaceBodyRenderers;
import com.alvidor.client.renderer.RaceBodyRenderer;
import com.alvidor.race.KenshiRace;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Armor that fits the body it is worn on: the armor cubes are rebuilt around the body model's own
 * cubes and a texture is painted for them from the armor wrap. Results are cached per body model and
 * item; with spare cores the build runs on background threads and {@link #get} returns null until
 * the result is ready.
 * Debug dump (-Dalvidor.armorDump=true): the painted textures go to armor_dump/ in the game directory.
 */
public final class ArmorFitter {
    /**
     * Static-only holder; every entry point is a static method.
     */
    private ArmorFitter() {}

    // ── model ─────────────────────────────────────────────────────────────────────

    /** Zone keys, one per body part of a humanoid model. */
    private static final String[] ZONES =
            {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

    /**
     * Maps a zone key to the matching body part of the model; any string that is not one of the
     * first five keys falls through to f_102814_, the left leg.
     */
    private static ModelPart bodyPart(HumanoidModel<?> m, String zone) {
        return switch (zone) {
            case "head" -> m.f_102808_;
            case "body" -> m.f_102810_;
            case "right_arm" -> m.f_102811_;
            case "left_arm" -> m.f_102812_;
            case "right_leg" -> m.f_102813_;
            default -> m.f_102814_; // left_leg
        };
    }

    /** Shell inflation per slot, in model pixels. */
    public static float grow(EquipmentSlot slot) {
        // Inflation handed to CubeDeformation for shell cubes and used to scale block and piece
        // offsets; e.g. CHEST 0.75 turns an 8×12×4 torso cube into a 9.5×13.5×5.5 shell, while
        // HEAD and any other slot take 0.6.
        return switch (slot) {
            case LEGS -> 0.35F;
            case FEET -> 0.55F;
            case CHEST -> 0.75F;
            default -> 0.6F;
        };
    }

    // ── cache + background build ──────────────────────────────────────────────────

    /** One fitted item, ready for rendering. */
    public static final class Fitted {
        /** Baked roots: one per zone plus free extras. */
        final List<ModelPart> roots = new ArrayList<>();
        /** Baked part → body part whose pose it copies. */
        final List<ModelPart[]> pairs = new ArrayList<>();
        /** Body-side baked part → its lower rigid child, which follows the bend. */
        final List<ModelPart[]> lows = new ArrayList<>();
        /** Chains bound to the baked tree. */
        final List<LinkRun> links = new ArrayList<>();
        final ResourceLocation texture;

        Fitted(ResourceLocation texture) { this.texture = texture; }

        public ResourceLocation texture() { return this.texture; }

        /** Copies the body pose onto the armor each frame. */
        public void pose() {
            // p[0] is the baked armor part and p[1] the body part it shadows; m_104315_ is called
            // on the armor part with the body part and two more fields are copied, node by node,
            // because the armor tree repeats the body tree one part per body part.
            for (ModelPart[] p : this.pairs) {
                p[0].m_104315_(p[1]);
                p[0].f_104207_ = p[1].f_104207_;
                p[0].f_233556_ = p[1].f_233556_;
            }
            // lower rigid pieces rotate with the bend of their host
            for (ModelPart[] l : this.lows) {
                // l[0] is a baked node with a lower rigid child l[1]; the cast relies on every
                // baked ModelPart implementing BendablePart, as all casts in this class do.
                BendablePart bp = (BendablePart) l[0];
                // When bent, the child's three rotation fields take the bend quaternion converted
                // to ZYX Euler angles through the shared scratch objects.
                if (bp.alvidor$bent()) {
                    float[] q = bp.alvidor$bendQuat();
                    Vector3f e = AnimPose.eulerZYX(TMP_Q.set(q[0], q[1], q[2], q[3]), TMP_E);
                    l[1].f_104203_ = e.x;
                    l[1].f_104204_ = e.y;
                    l[1].f_104205_ = e.z;
                    continue;
                }
                // Zeroing is needed every frame, otherwise the child would keep the last bent
                // angles after the host straightens.
                l[1].f_104203_ = 0f;
                l[1].f_104204_ = 0f;
                l[1].f_104205_ = 0f;
            }
            // Chains are posed after the pair loop because LinkRun reads the baked zone root
            // parts, which this method has just written through the pairs.
            for (LinkRun r : this.links) r.pose();
        }

        /**
         * Scratch objects shared by every Fitted and written without locking, so all pose() calls
         * need to come from one thread.
         */
        private static final Quaternionf TMP_Q = new Quaternionf();
        private static final Vector3f TMP_E = new Vector3f();

        public void render(PoseStack ps, VertexConsumer vc, int light, int overlay) {
            // Draws every root with the same stack, buffer, light and overlay: the zone roots plus
            // the free chain segment parts that hang directly off the model root.
            for (ModelPart r : this.roots) r.m_104301_(ps, vc, light, overlay);
        }
    }

    /** body → (item key → fitted). Weak keys: re-created models release the cache. */
    private static final Map<HumanoidModel<?>, Map<String, Fitted>> CACHE = new WeakHashMap<>();

    /** Baked armor part → the body part it follows. */
    private static final Map<ModelPart, ModelPart> BODY_OF = new WeakHashMap<>();

    /**
     * Lookup for code outside this class: gives the body part a baked armor part follows, or null
     * before finish() has run for its build or after clear(); weak keys let entries go once the
     * baked part is unreachable.
     */
    @Nullable
    public static ModelPart bodyOf(ModelPart armorPart) { return BODY_OF.get(armorPart); }

    /** Every registered dynamic texture, released on {@link #clear()}. */
    private static final List<ResourceLocation> TEXTURES = new ArrayList<>();
    /** Makes every fitted texture location unique. */
    private static final AtomicInteger SERIAL = new AtomicInteger();
    /**
     * Read once when the class loads, so the system property has to be set at startup.
     */
    private static final boolean DUMP = Boolean.getBoolean("alvidor.armorDump");

    /** Fitted set for the item on this body; null → not fittable, or still being built in the
     *  background. {@code livery} is the item's livery key ("" = none). */
    @Nullable
    public static Fitted get(HumanoidModel<?> body, String id, EquipmentSlot slot, String livery) {
        // Drains finished background builds first, so a result that arrived since the last call is
        // already visible to the containsKey check below.
        finishReady();
        // CACHE has weak keys, so the inner map lives only as long as the body model object;
        // computeIfAbsent creates it on the first lookup for that model.
        Map<String, Fitted> byItem = CACHE.computeIfAbsent(body, k -> new HashMap<>());
        // Example: id "plate" with livery "red" is cached under "plate|red" and without livery
        // under plain "plate", so one item in two liveries gets two separate fits and textures.
        String key = livery.isEmpty() ? id : id + "|" + livery;
        // containsKey instead of a null test, because a stored null is a real answer (not
        // fittable, or the build failed) and is never retried until clear().
        if (byItem.containsKey(key)) return byItem.get(key);
        ArmorWrap w = ArmorWrap.of(id);
        // A missing wrap stores null too, so later frames return at once without asking ArmorWrap
        // again.
        if (w == null) { byItem.put(key, null); return null; } // negative cache
        // Grow is taken from the slot, so the same item id fitted into two slots would share one
        // cache entry and keep the grow of whichever slot asked first.
        Livery lv = Livery.of(livery);
        float grow = grow(slot);
        // FIT_THREADS is the core count minus three, clamped to 0..3: 8 cores give 3 builders, 5
        // give 2, 4 give 1, and 3 or fewer give 0, which makes FIT_EXEC null and selects this
        // inline path.
        if (FIT_THREADS == 0) {
            // no spare cores: build synchronously
            Fitted f = buildNow(body, w, grow, id, lv);
            byItem.put(key, f);
            return f;
        }
        // PENDING.add is false while a job for the same body identity and key is still queued, so
        // repeated calls during a build submit one job only; the set is read and changed only by
        // get, finishReady and clear.
        if (PENDING.add(new PendingKey(body, key)))
            FIT_EXEC.execute(() -> {
                try {
                    // The worker does only CPU work; the texture registration and BODY_OF entries
                    // wait in READY until finishReady runs on the caller's thread.
                    READY.add(new Ready(body, key, id, buildCpu(body, w, grow, id, lv)));
                } catch (RuntimeException ex) {
                    AlviDor.LOGGER.error(
                            "[armor] не подогнать {} под {}", id, body.getClass().getSimpleName(), ex);
                    // A failed job still posts a Ready so finishReady removes its PENDING key and
                    // caches null; without it get() would keep returning null for this key until
                    // clear() without ever resubmitting.
                    READY.add(new Ready(body, key, id, null)); // cached as null by finishReady
                }
            });
        // Callers treat null as "skip this frame"; a later call returns the Fitted once
        // finishReady has moved it into CACHE.
        return null; // built in the background
    }

    /** Builder threads: cores beyond three, at most three. */
    private static final int FIT_THREADS =
            Math.max(0, Math.min(3, Runtime.getRuntime().availableProcessors() - 3));
    /**
     * Daemon threads at minimum priority, so queued builds never keep the process alive; the pool
     * exists only when FIT_THREADS is above zero.
     */
    private static final ExecutorService FIT_EXEC =
            FIT_THREADS == 0 ? null : Executors.newFixedThreadPool(FIT_THREADS, r -> {
                Thread t = new Thread(r, "AlviDor-armor-fit");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    /** Job key: body (by identity) + item key. */
    private record PendingKey(HumanoidModel<?> body, String key) {
        /**
         * Compares the body by ==, so two model objects that are equal by equals still get
         * separate jobs; hashCode uses identityHashCode to stay consistent with that.
         */
        @Override public boolean equals(Object o) {
            return o instanceof PendingKey p && p.body == this.body && p.key.equals(this.key);
        }
        @Override public int hashCode() { return System.identityHashCode(this.body) * 31 + this.key.hashCode(); }
    }

    /** Job result: null built = the build failed. */
    private record Ready(HumanoidModel<?> body, String key, String id, @Nullable Built built) {}

    /** Build result: fitted item + CPU texture + baked part/body part pairs. */
    private record Built(Fitted fitted, NativeImage img, List<ModelPart[]> bodyOf) {}

    /**
     * Keys of submitted jobs whose Ready has not yet been drained; a plain HashSet, so only the
     * thread calling get, finishReady and clear may touch it.
     */
    private static final Set<PendingKey> PENDING = new HashSet<>();
    /**
     * Lock-free hand-over from builder threads to finishReady; each entry holds an unregistered
     * NativeImage until drained or closed by clear().
     */
    private static final ConcurrentLinkedQueue<Ready> READY = new ConcurrentLinkedQueue<>();
    /**
     * Face indices returned by faceOf and passed to painters; UP is the min-Y face because model Y
     * grows downward, as refBox shows with the head at -8..0 and the legs at 12..24.
     */
    private static final int UP = 0;
    private static final int DOWN = 1;
    private static final int NORTH = 2;
    private static final int SOUTH = 3;
    private static final int WEST = 4;
    private static final int EAST = 5;

    /** Moves finished builds into the cache, within a budget of about 2 ms per call. */
    private static void finishReady() {
        // Cheap exit, so the usual per-frame call costs a single isEmpty check.
        if (READY.isEmpty()) return;
        // Budget of 2 ms from now; whatever is still queued waits for the next call, which spreads
        // the texture uploads of many items over several frames.
        long until = System.nanoTime() + 2_000_000L;
        Ready r;
        // The time check runs before poll, so a job is never taken out of the queue and then left
        // unprocessed when the budget runs out.
        while (System.nanoTime() < until && (r = READY.poll()) != null) {
            // Removing the pending key together with the cache put means that from here on
            // containsKey in get() answers for this key.
            PENDING.remove(new PendingKey(r.body(), r.key()));
            // A failed build (null built) is cached as null, exactly like an unfittable item.
            Fitted f = r.built() == null ? null : finish(r.built());
            CACHE.computeIfAbsent(r.body(), k -> new HashMap<>()).put(r.key(), f);
        }
    }

    /** Synchronous build on the calling thread. */
    private static Fitted buildNow(HumanoidModel<?> body, ArmorWrap w, float grow, String id, @Nullable Livery lv) {
        // Inline variant of the background job: same build, same log line, and null on failure,
        // which get() then caches so the failure is not retried.
        try {
            return finish(buildCpu(body, w, grow, id, lv));
        } catch (RuntimeException e) {
            AlviDor.LOGGER.error(
                    "[armor] не подогнать {} под {}", id, body.getClass().getSimpleName(), e);
            return null;
        }
    }

    /** Render thread: registers BODY_OF pairs and uploads the texture. */
    private static Fitted finish(Built b) {
        // BODY_OF entries are only made here, on the caller's thread, so bodyOf() never returns
        // anything for a build whose texture is not yet registered.
        for (ModelPart[] p : b.bodyOf()) BODY_OF.put(p[0], p[1]);
        // Wraps the painted image and registers it under the fitted location, so texture() can be
        // bound by name when rendering.
        DynamicTexture tex = new DynamicTexture(b.img());
        Minecraft.m_91087_().m_91097_().m_118495_(b.fitted().texture(), tex);
        // Recorded for clear(); locations never repeat because SERIAL keeps counting across
        // clears.
        TEXTURES.add(b.fitted().texture());
        return b.fitted();
    }

    /** Drops every fitted result and releases the dynamic textures. */
    public static void clear() {
        // BASE_REF is refilled lazily from the race renderers by the next block fit.
        BASE_REF.clear();
        PENDING.clear();
        // Queued results were never wrapped in a DynamicTexture, so their images are closed here
        // directly; this has to happen before the queue is forgotten.
        for (Ready r; (r = READY.poll()) != null; ) if (r.built() != null) r.built().img().close();
        CACHE.clear();
        BODY_OF.clear();
        ArmorWrap.clear();
        Livery.clear();
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        // Releases every texture registered by finish(); after this the Fitted objects still held
        // by callers point at released locations.
        for (ResourceLocation rl : TEXTURES) tm.m_118513_(rl);
        TEXTURES.clear();
    }

    // ── the fit ───────────────────────────────────────────────────────────────────

    /** A node of the body-part tree with its transform to the zone root. {@code ghost} is a cube
     *  that was cut away from {@code cubes} but still serves as the node's joint template. */
    private record Node(ModelPart body, List<String> path, Matrix4f toRoot,
                        List<ModelPart.Cube> cubes, @Nullable ModelPart.Cube ghost) {}

    /** Zone bounds in zone-root coordinates: XZ centre, XZ half-extents, Y range. */
    private record Frame(float cx, float cz, float hx, float hz, float top, float bottom) {}

    /** Colour of a point on an extra cube: face index and cube-local coordinates. */
    @FunctionalInterface
    private interface Painter {
        /**
         * Returns ARGB; paintExtra writes nothing where alpha is 0, so a painter can cut holes and
         * ragged outlines into a box.
         */
        int color(int face, float lx, float ly, float lz);
    }

    /**
     * Runs on a builder thread when the pool exists: it reads the body model, builds and bakes a
     * fresh mesh and paints a NativeImage, touching shared state only through BASE_REF and SERIAL.
     * Order: collect zone nodes, plan cubes, add extras, pack uv boxes, build part definitions,
     * bake, paint, bind chains, tint, optional dump.
     */
    private static Built buildCpu(HumanoidModel<?> model, ArmorWrap wrap, float grow, String id,
                                  @Nullable Livery livery) {
        List<ModelPart[]> bodyOfPairs = new ArrayList<>();
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        Map<String, List<Node>> nodes = new HashMap<>();
        Map<String, Frame> frames = new HashMap<>();
        Map<String, PartDefinition> defs = new HashMap<>(); // key zone+path
        List<Node> fullHead = List.of(); // the whole head before the skull cut (for eyes and face)
        Node hatHost = null; // head node with the main skull cube (the hat sits on it)
        ModelPart.Cube hatSkull = null;
        // A zone is collected only when the wrap puts something on it; the head also counts when a
        // hat is worn, because the hat hangs off a head node.
        for (String zone : ZONES) {
            if (!wrap.has(zone) && !wrap.hasDetails(zone) && !wrap.hasPieces(zone) && !wrap.hasLinks(zone)
                    && !wrap.hasBlocks(zone) && !(zone.equals("head") && wrap.hat != null)) continue;
            ModelPart bodyRoot = bodyPart(model, zone);
            List<Node> list = new ArrayList<>();
            // collect starts at the zone root with an identity matrix, so every Node.toRoot is
            // relative to that zone root, not to the whole model.
            collect(bodyRoot, new ArrayList<>(), new Matrix4f(), list);
            if (zone.equals("head")) {
                fullHead = list;
                // skullOnly keeps only the node with the largest cube and its ancestors; fullHead
                // keeps every head node for eyes() and frontAt().
                list = skullOnly(list);
            }
            // For the body, cubes above the top of the widest cube are cut away, leaving ghosts
            // where a node lost its first cube.
            if (zone.equals("body")) list = belowShoulders(list);
            Frame fr = frame(list);
            // A zone without cubes or under half a pixel tall is dropped; being absent from nodes
            // and frames, every later step skips it.
            if (fr == null) continue;
            nodes.put(zone, list);
            frames.put(zone, fr);
        }
        // plans: one armor cube per body cube, plus relief bands and details
        List<Plan> plan = new ArrayList<>();
        // nodes is a HashMap, so zones are planned in hash order; the build and paint loops below
        // walk the same unchanged map and meet zones in the same order.
        for (Map.Entry<String, List<Node>> e : nodes.entrySet()) {
            String zone = e.getKey();
            Frame fr = frames.get(zone);
            // no shell on the head when a hat is worn
            boolean shell = wrap.has(zone) && !(zone.equals("head") && wrap.hat != null);
            for (Node n : e.getValue()) {
                // flat placeholder cube at the ghost's centre, so the node keeps a cube there
                if (shell && n.ghost != null) {
                    ModelPart.Cube g = n.ghost;
                    // Zero width and depth with the ghost's full height at its X/Z centre adds no
                    // visible volume; in the uv packer its box is only 1 texel wide because w and
                    // d round to 0, and paint() skips its zero-size faces.
                    plan.add(new Plan(n, (g.f_104335_ + g.f_104338_) / 2, g.f_104336_,
                            (g.f_104337_ + g.f_104340_) / 2, 0, g.f_104339_ - g.f_104336_, 0,
                            new CubeDeformation(0), null));
                }
                if (shell) for (ModelPart.Cube c : n.cubes) {
                    // One shell cube per body cube with the same bounds, inflated by grow on every
                    // side.
                    plan.add(new Plan(n, c.f_104335_, c.f_104336_, c.f_104337_,
                            c.f_104338_ - c.f_104335_, c.f_104339_ - c.f_104336_,
                            c.f_104340_ - c.f_104337_, new CubeDeformation(grow), null));
                }
                // relief bands: extents given as fractions of the zone's height
                for (ArmorWrap.Relief r : shell ? wrap.relief : List.<ArmorWrap.Relief>of()) {
                    if (!r.zone().equals(zone)) continue;
                    // Band limits in zone-root Y; e.g. a frame from 0 to 12 with t0 0.25 and t1
                    // 0.5 gives 3..6.
                    float y0 = fr.top + (fr.bottom - fr.top) * r.t0();
                    float y1 = fr.top + (fr.bottom - fr.top) * r.t1();
                    // m31 is only the node's Y offset to the zone root when the node is unrotated,
                    // so tilted nodes get no band rather than one at the wrong height.
                    if (!upright(n.toRoot)) continue; // only axis-aligned nodes
                    float oy = n.toRoot.m31();
                    Vector3f j = joint(n);
                    for (ModelPart.Cube c : n.cubes) {
                        // Clips the cube to the band in node-local Y: with the node at oy 2 the
                        // band 3..6 becomes 1..4, and a cube spanning 0..10 gives a 1, b 4.
                        float a = Math.max(c.f_104336_, y0 - oy), b = Math.min(c.f_104339_, y1 - oy);
                        if (b - a < 0.5f) continue; // the cube doesn't reach the band
                        float g = grow + r.grow();
                        // A rigid band needs a joint; it is filed under an up or low rigid child
                        // instead of the node's own builder.
                        if (r.rigid() && j != null) {
                            // rigid band: on the upper or lower side of the joint
                            boolean low = r.side().equals("lower")
                                    || (!r.side().equals("upper") && (a + b) / 2 > j.y);
                            // A lower band is expressed relative to the joint because the lower
                            // rigid child built later pivots there; an upper band stays in node
                            // coordinates.
                            float ox = low ? j.x : 0, oy2 = low ? j.y : 0, oz = low ? j.z : 0;
                            plan.add(new Plan(n, c.f_104335_ - ox, a - oy2, c.f_104337_ - oz,
                                    c.f_104338_ - c.f_104335_, b - a, c.f_104340_ - c.f_104337_,
                                    new CubeDeformation(g, 0.15f, g), null, 0, low ? 2 : 1, r));
                            continue;
                        }
                        // A non-rigid band stays on the node's main builder next to the shell
                        // cubes, with the same inflation rule.
                        plan.add(new Plan(n, c.f_104335_, a, c.f_104337_,
                                c.f_104338_ - c.f_104335_, b - a, c.f_104340_ - c.f_104337_,
                                new CubeDeformation(g, 0.15f, g), null, 0, 0, r));
                    }
                }
            }
            // details sit on the zone's largest cube
            Node rootNode = hostOfMain(e.getValue());
            if (rootNode == null) continue;
            ModelPart.Cube main = mainCube(rootNode.cubes);
            if (zone.equals("head") && wrap.hat != null) { hatHost = rootNode; hatSkull = main; }
            // Eyes come from the full head, before the skull cut, expressed in the host node's
            // coordinates.
            List<float[]> eyes = zone.equals("head") ? eyes(fullHead, rootNode) : List.of();
            boolean lensDone = false; // lenses are built only once per head
            for (ArmorWrap.Detail d : wrap.details) {
                if (!d.zone().equals(zone)) continue;
                // Detail t0 and t1 are fractions of the main cube's height, measured from its top
                // edge.
                float h = main.f_104339_ - main.f_104336_;
                float hw = (main.f_104338_ - main.f_104335_) / 2;
                float cx = (main.f_104335_ + main.f_104338_) / 2;
                float y0 = main.f_104336_ + h * d.t0(), y1 = main.f_104336_ + h * d.t1();
                if (d.kind() == ArmorWrap.Detail.Kind.BAND) {
                    // band around the whole cube, centred on the eyes when there are any
                    float mid = eyes.isEmpty() ? (y0 + y1) / 2 : eyeLine(eyes);
                    float half = Math.max(0.5f, (y1 - y0) / 2);
                    plan.add(new Plan(rootNode, main.f_104335_, mid - half, main.f_104337_,
                            main.f_104338_ - main.f_104335_, 2 * half, main.f_104340_ - main.f_104337_,
                            new CubeDeformation(grow + d.grow(), 0, grow + d.grow()), d));
                    continue;
                }
                // While the head has eyes, only the first non-band detail is used and turns into
                // lenses; every later non-band detail of this zone is skipped by the lensDone
                // check.
                if (!eyes.isEmpty()) {
                    // one lens per eye: in front, or at the side for eyes near the side edge
                    if (lensDone) continue;
                    lensDone = true;
                    float t = grow + d.out();
                    for (float[] ey : eyes) {
                        float ecx = (ey[0] + ey[3]) / 2;
                        // An eye is a side eye when its centre lies beyond 60% of the half-width:
                        // with hw 4 the limit is 2.4, so an eye centred at x 3 gets a side lens.
                        boolean side = Math.abs(ecx - cx) > hw * 0.6f;
                        float ry0 = ey[1] - 0.5f, ry1 = ey[4] + 0.5f;
                        if (side) {
                            boolean left = ecx > cx;
                            // A lens on the +X side starts at the eye's max X and reaches t
                            // outward; one on the -X side ends at the eye's min X; glass 1 or 2
                            // tells paintDetail which face is outer.
                            float x0 = left ? ey[3] : ey[0] - t;
                            plan.add(new Plan(rootNode, x0, ry0, ey[2] - 0.5f, t, ry1 - ry0, ey[5] - ey[2] + 1, new CubeDeformation(0), d, left ? 1 : 2));
                        } else {
                            // A front lens starts t in front of the eye's min Z (front is -Z) and
                            // covers the eye plus half a pixel on each side.
                            plan.add(new Plan(rootNode, ey[0] - 0.5f, ry0, ey[2] - t, ey[3] - ey[0] + 1, ry1 - ry0, t, new CubeDeformation(0), d));
                        }
                    }
                    continue;
                }
                // Plates are at least 2 tall: t 0.4..0.45 on an 8-tall cube is only 0.4, so the
                // plate becomes 2 tall around its middle.
                float mid = (y0 + y1) / 2, half = Math.max(1, (y1 - y0) / 2);
                y0 = mid - half; y1 = mid + half; // at least 2px tall
                // x0 and x1 are fractions of the half-width from the centre, so -0.5..0.5 on a
                // half-width of 4 spans -2..2.
                float x0 = cx + hw * d.x0(), x1 = cx + hw * d.x1();
                // plate sits in front of whatever part of the face lies behind it
                float face = zone.equals("head") ? frontAt(fullHead, rootNode, x0, x1, y0, y1, main.f_104337_)
                        : main.f_104337_;
                // Example: main front -4 and grow 0.6 give -4.6; a face reaching -4.5 gives -4.75;
                // the smaller wins, and out 0.2 moves it to -4.95, so the plate is 0.95 deep back
                // to -4.
                float front = Math.min(main.f_104337_ - grow, face - 0.25f) - d.out();
                plan.add(new Plan(rootNode, x0, y0, front, x1 - x0, y1 - y0, main.f_104337_ - front, new CubeDeformation(0), d));
            }
        }
        // extra cubes: hat, pieces, blocks, chains
        List<Extra> extras = new ArrayList<>();
        // hatHost is set in the plan loop only when the head zone was collected and a hat is worn.
        if (hatHost != null) hatExtras(wrap.hat, hatHost, hatSkull, extras);
        pieceExtras(wrap, nodes, frames, grow, extras);
        // blockParts appends whole blocks to plan and cut or rotated blocks to extras.
        blockParts(wrap, nodes, frames, grow, plan, extras);
        // Chain segments are added as free extras now; the returned plans are bound to the baked
        // tree after baking.
        List<LinkPlan> linkPlans = linkExtras(model, wrap, nodes, frames, extras);
        // shelf-pack the uv boxes; double the width until the layout fits at most 2:1
        int texW = 128;
        int total = plan.size() + extras.size();
        int[][] at = new int[total][];
        while (true) {
            int x = 0, y = 0, rowH = 0;
            boolean fits = true;
            for (int i = 0; i < total; i++) {
                // Explicit-uv cubes get no slot in the packed area; their at[] entry stays null
                // and is never read.
                if ((i < plan.size() ? plan.get(i).tex : extras.get(i - plan.size()).tex) != null) continue; // explicit uv, not packed
                float[] dims = i < plan.size() ? new float[]{plan.get(i).w, plan.get(i).h, plan.get(i).d}
                        : extras.get(i - plan.size()).size();
                // The 0.001 tolerance keeps float noise from adding a texel: 4.0005 rounds up to 4
                // while 4.2 rounds up to 5.
                int w = (int) Math.ceil(dims[0] - 0.001f), h = (int) Math.ceil(dims[1] - 0.001f),
                        d = (int) Math.ceil(dims[2] - 0.001f);
                int bw = 2 * (d + w) + 1, bh = d + h + 1;
                // A single box wider than the texture cannot fit any row, so the attempt fails and
                // the width doubles.
                if (bw > texW) { fits = false; break; }
                if (x + bw > texW) { x = 0; y += rowH; rowH = 0; }
                at[i] = new int[]{x, y};
                x += bw;
                rowH = Math.max(rowH, bh);
            }
            int texH = y + rowH;
            // Accepts when every box fits and the height is at most twice the width; otherwise the
            // width doubles (128, 256, ...) and packing restarts from the top.
            if (fits && texH <= texW * 2) {
                // the block texture strip goes below the packed area
                int blockY = texH;
                if (!wrap.blocks.isEmpty()) {
                    // The block strip keeps its own size below the packed area, widening the
                    // texture if it is wider.
                    texW = Math.max(texW, wrap.blockW);
                    texH += wrap.blockH;
                }
                // At least one row, so a build with nothing to pack still gets a valid image.
                texH = Math.max(1, texH);
                // ── build ──
                Map<Slot, CubeListBuilder> cb = new HashMap<>();
                Set<Node> lowNodes = new HashSet<>(); // nodes that got a lower rigid child
                Map<Slot, List<Plan>> painters = new HashMap<>(); // plans per slot, in cube order
                for (int i = 0; i < plan.size(); i++) {
                    Plan p = plan.get(i);
                    // Plans are grouped by node and rigid kind; each group becomes one
                    // CubeListBuilder and so one baked part.
                    Slot sl = new Slot(p.node, p.rigid);
                    CubeListBuilder b = cb.computeIfAbsent(sl, k -> CubeListBuilder.m_171558_());
                    // The index i % 6 adds 0 to 0.15 extra growth, so plan 7 grows 0.03 more than
                    // its neighbour and overlapping shells do not share a surface.
                    if (p.tex != null) p.tex.add(b, p.x, p.y, p.z, p.w, p.h, p.d, blockY);
                    else b.m_171514_(at[i][0], at[i][1])
                          .m_171488_(p.x, p.y, p.z, p.w, p.h, p.d, p.deform.m_171469_(0.03F * (i % 6))); // staggered growth against z-fighting
                    // painters keeps each slot's plans in the order their cubes went into the
                    // builder; painting relies on baked cube i of a slot coming from plan i.
                    painters.computeIfAbsent(sl, k -> new ArrayList<>()).add(p);
                }
                // Nodes keep collect's pre-order (filtering never reorders them), so a node's
                // parent definition is always in defs before the node itself.
                for (Map.Entry<String, List<Node>> e : nodes.entrySet()) for (Node n : e.getValue()) {
                    String key = e.getKey() + "/" + String.join("/", n.path);
                    PartDefinition parent = n.path.isEmpty() ? root
                            : defs.get(e.getKey() + "/" + String.join("/", n.path.subList(0, n.path.size() - 1)));
                    String name = n.path.isEmpty() ? e.getKey() : n.path.get(n.path.size() - 1);
                    // Zone roots take the constant f_171404_ pose, child parts the pose m_233566_
                    // gives for their body part.
                    PartPose pose = n.path.isEmpty() ? PartPose.f_171404_ : n.body.m_233566_();
                    // Nodes without plans still get a part with an empty builder, so the path walk
                    // after baking finds every node.
                    PartDefinition pd = parent.m_171599_(name, cb.getOrDefault(new Slot(n, RIGID_NONE), CubeListBuilder.m_171558_()), pose);
                    defs.put(key, pd);
                    Vector3f j = joint(n);
                    // The upper rigid child has the same constant pose as zone roots, so its plans
                    // stay in node coordinates.
                    if (cb.containsKey(new Slot(n, RIGID_UP)))
                        pd.m_171599_(RIGID_CHILD[RIGID_UP], cb.get(new Slot(n, RIGID_UP)), PartPose.f_171404_);
                    boolean lowExtra = false;
                    // The node needs a lower child also when only an extra, not a plan, is flagged
                    // low.
                    for (Extra x1 : extras) lowExtra |= (x1.host == n && x1.low);
                    PartDefinition low = null;
                    // The lower child exists only when the node has a joint; low extras of a
                    // joint-less node fall back to the node itself below.
                    if ((cb.containsKey(new Slot(n, RIGID_LOW)) || lowExtra) && j != null) {
                        // lower rigid child pivots at the joint
                        low = pd.m_171599_(RIGID_CHILD[RIGID_LOW], cb.getOrDefault(new Slot(n, RIGID_LOW),
                                CubeListBuilder.m_171558_()), PartPose.m_171419_(j.x, j.y, j.z));
                        lowNodes.add(n);
                    }
                    for (int i = 0; i < extras.size(); i++) {
                        Extra x1 = extras.get(i);
                        if (x1.host != n) continue;
                        int[] t = at[plan.size() + i];
                        PartPose xp = x1.pose; // lower extras are re-expressed relative to the joint
                        // A low extra posed at (0,10,0) under a joint at (0,6,0) becomes (0,4,0)
                        // under the lower child that pivots at the joint, the same place when
                        // unbent.
                        if (x1.low && low != null) xp = PartPose.m_171423_(
                                xp.f_171405_ - j.x, xp.f_171406_ - j.y, xp.f_171407_ - j.z,
                                xp.f_171408_, xp.f_171409_, xp.f_171410_);
                        (x1.low && low != null ? low : pd).m_171599_(x1.name, x1.cube(t, blockY), xp);
                    }
                }
                // Extras without a host are the chain segments; they hang directly off the mesh
                // root and become separate render roots.
                for (int i = 0; i < extras.size(); i++) {
                    Extra x1 = extras.get(i);
                    if (x1.host != null) continue;
                    int[] t = at[plan.size() + i];
                    root.m_171599_(x1.name, x1.cube(t, blockY), x1.pose);
                }
                // ── bake + paint ──
                ModelPart baked = LayerDefinition.m_171565_(mesh, texW, texH).m_171564_();
                NativeImage img = new NativeImage(texW, texH, true);
                // The whole image starts fully transparent; any texel no painter writes stays
                // invisible.
                img.m_84997_(0, 0, texW, texH, 0);
                // Copies the wrap's block strip below the packed area, where explicit-uv cubes
                // read it through their blockY offset.
                for (int by = 0; by < wrap.blockH && !wrap.blocks.isEmpty(); by++)
                    for (int bx = 0; bx < wrap.blockW; bx++)
                        put(img, bx, blockY + by, wrap.blockArgb[by * wrap.blockW + bx]);
                // The serial keeps locations unique, e.g. kenshi_armor_fit/<id>_17, even when the
                // same item is fitted to several bodies or again after clear().
                ResourceLocation rl = new ResourceLocation(
                        "alvidor", "kenshi_armor_fit/" + id + "_" + SERIAL.getAndIncrement());
                Fitted f = new Fitted(rl);
                for (Map.Entry<String, List<Node>> e : nodes.entrySet()) {
                    String zone = e.getKey();
                    Frame fr = frames.get(zone);
                    // Zone parts were defined under their zone key, so the lookup by zone finds
                    // each zone root.
                    ModelPart zr = baked.m_171324_(zone);
                    f.roots.add(zr);
                    for (Node n : e.getValue()) {
                        ModelPart part = zr;
                        // Walks the baked tree by the same child names used when building,
                        // reaching the baked twin of the body node.
                        for (String s : n.path) part = part.m_171324_(s);
                        f.pairs.add(new ModelPart[]{part, n.body});
                        bodyOfPairs.add(new ModelPart[]{part, n.body});
                        // Only nodes that actually got a lower child are added, so Fitted.pose
                        // never looks up a missing child.
                        if (lowNodes.contains(n)) f.lows.add(new ModelPart[]{part, part.m_171324_(RIGID_CHILD[RIGID_LOW])});
                        for (Extra x1 : extras) {
                            if (x1.host != n) continue;
                            // Finds the extra where the build placed it: under the lower child
                            // when it is low and the child exists, else under the node.
                            ModelPart ep = (x1.low && lowNodes.contains(n) ? part.m_171324_(RIGID_CHILD[RIGID_LOW]) : part).m_171324_(x1.name);
                            List<ModelPart.Cube> cs = ((BendablePart) ep).alvidor$cubes();
                            // Each extra part holds exactly one cube, built by Extra.cube.
                            if (!cs.isEmpty() && x1.painter != null) paintExtra(img, cs.get(0), x1.painter, texW, texH);
                        }
                        // Rigid kinds 0..2 are none, up and low; each slot's baked cubes pair with
                        // that slot's plans.
                        for (int rg = 0; rg <= 2; rg++) {
                            List<Plan> how = painters.get(new Slot(n, rg));
                            if (how == null) continue;
                            ModelPart host = rg == RIGID_NONE ? part : part.m_171324_(RIGID_CHILD[rg]);
                            Matrix4f toRoot = n.toRoot;
                            // The lower child sits at the joint, so its cubes are shifted by the
                            // joint before the transform to zone root space.
                            if (rg == RIGID_LOW) { // lower child is offset by the joint
                                Vector3f j = joint(n);
                                toRoot = new Matrix4f(n.toRoot).translate(j.x, j.y, j.z);
                            }
                            List<ModelPart.Cube> cubes = ((BendablePart) host).alvidor$cubes();
                            for (int i = 0; i < cubes.size(); i++) {
                                Plan pl = i < how.size() ? how.get(i) : null;
                                // Explicit-uv cubes are skipped because their texels come from the
                                // copied block strip.
                                if (pl == null || pl.tex == null) { // explicit-uv cubes use the block texture
                                    // Detail cubes get flat detail colours; other cubes sample the
                                    // wrap, relief bands filtered by their own arc and metal rule.
                                    if (pl != null && pl.detail != null) paintDetail(img, cubes.get(i), pl.detail, pl.glass, texW, texH);
                                    else paint(img, cubes.get(i), toRoot, fr, wrap, zone, texW, texH, pl != null ? pl.relief : null);
                                }
                            }
                        }
                    }
                }
                // free extras: separate roots
                for (Extra x1 : extras) {
                    if (x1.host != null) continue;
                    ModelPart ep = baked.m_171324_(x1.name);
                    f.roots.add(ep);
                    List<ModelPart.Cube> cs = ((BendablePart) ep).alvidor$cubes();
                    // Free extras are painted from their painter just like hosted ones.
                    if (!cs.isEmpty() && x1.painter != null) paintExtra(img, cs.get(0), x1.painter, texW, texH);
                }
                // Binding by name works because chain parts hang directly off the mesh root.
                for (LinkPlan lp : linkPlans) f.links.add(lp.bind(baked));
                // Tinting comes after all painting, so it covers shell, details, extras and the
                // block strip alike.
                if (livery != null) livery.tint(img);
                if (DUMP) {
                    try {
                        File dir = new File(Minecraft.m_91087_().f_91069_, "armor_dump");
                        dir.mkdirs();
                        // Named by id and model class without the serial, so a later dump of the
                        // same pair overwrites the earlier file.
                        img.m_85056_(new File(dir, id + "_" + model.getClass().getSimpleName() + ".png"));
                    } catch (IOException ignored) {}
                }
                // The image stays a plain NativeImage here; finish() registers it, or clear()
                // closes it if it is still queued.
                return new Built(f, img, bodyOfPairs);
            }
            texW *= 2;
        }
    }

    /** Extra cube under a host node (null host = free root part); with {@code tex} it uses explicit uv,
     *  otherwise a packed uv box painted by {@code painter}. */
    private record Extra(Node host, boolean low, String name, PartPose pose, float x, float y, float z, float w,
                         float h, float d, @Nullable Painter painter, @Nullable Tex tex) {
        /**
         * Constructor for packed extras: no explicit uv, coloured by the painter.
         */
        Extra(Node host, boolean low, String name, PartPose pose, float x, float y, float z, float w, float h, float d,
              Painter painter) {
            this(host, low, name, pose, x, y, z, w, h, d, painter, null);
        }

        float[] size() {
            return new float[]{w, h, d};
        }

        /**
         * Explicit uv reads the block strip; packed extras use their packer slot with no
         * deformation.
         */
        CubeListBuilder cube(int[] at, int blockY) {
            CubeListBuilder b = CubeListBuilder.m_171558_();
            if (tex != null) tex.add(b, x, y, z, w, h, d, blockY);
            else b.m_171514_(at[0], at[1]).m_171481_(x, y, z, w, h, d);
            return b;
        }
    }

    /** Explicit uv in the block texture strip. */
    private record Tex(int u, int v, boolean mirror, CubeDeformation deform) {
        void add(CubeListBuilder b, float x, float y, float z, float w, float h, float d, int blockY) {
            // flat cubes get a tiny thickness on their zero axis
            CubeDeformation df = w != 0 && h != 0 && d != 0 ? deform
                    : deform.m_171471_(w == 0 ? 0.05f : 0, h == 0 ? 0.05f : 0, d == 0 ? 0.05f : 0);
            // V is shifted by blockY because the block strip sits below the packed area; m_171555_
            // is set back to false afterwards so later cubes on the builder are not mirrored.
            b.m_171514_(u, v + blockY).m_171555_(mirror).m_171488_(x, y, z, w, h, d, df).m_171555_(false);
        }
    }

    /** Default vanilla box of a zone: {minX, minY, minZ, maxX, maxY, maxZ}. */
    private static float[] refBox(String zone) {
        // Last fallback for block fitting, used when neither the wrap nor a base race gives a
        // reference; e.g. the right arm spans x -8..-4 and y 0..12.
        return switch (zone) {
            case "head" -> new float[]{-4, -8, -4, 4, 0, 4};
            case "body" -> new float[]{-4, 0, -2, 4, 12, 2};
            case "right_arm" -> new float[]{-8, 0, -2, -4, 12, 2};
            case "left_arm" -> new float[]{4, 0, -2, 8, 12, 2};
            case "right_leg" -> new float[]{-4, 12, -2, 0, 24, 2};
            default -> new float[]{0, 12, -2, 4, 24, 2};
        };
    }

    /** Reference boxes of base race zones, by "race|zone". */
    private static final Map<String, float[]> BASE_REF = new ConcurrentHashMap<>();
    /**
     * HAT_TILT is the panel tilt in radians used for the pose and the tan/cos brim maths; HAT_SKIN
     * is the panel and chin strap thickness.
     */
    private static final float HAT_TILT = 0.3926991f, HAT_SKIN = 0.1f;
    private static final int CHAIN_SEG = 3;
    /**
     * Fixed leather colours for the hat's straps, chin strap and apex knot.
     */
    private static final int LEATHER = 0xFF5A3C22;
    private static final int LEATHER_LIGHT = 0xFF7C5530;
    private static final int LEATHER_DARK = 0xFF3B2614;
    /**
     * Rigid kinds, used both as Plan.rigid values and as indexes into RIGID_CHILD.
     */
    private static final int RIGID_NONE = 0, RIGID_UP = 1, RIGID_LOW = 2;

    /** Zone box of a base race's body model, measured the same way as the fitted zones. */
    private static float[] baseRef(String base, String zone) {
        // Cached per "race|zone" in a concurrent map because builder threads call this; an unknown
        // race name makes valueOf throw, which lands in the fallback to refBox.
        return BASE_REF.computeIfAbsent(base + "|" + zone, k -> {
            try {
                RaceBodyRenderer r = RaceBodyRenderers.get(KenshiRace.valueOf(base));
                if (r == null) return refBox(zone);
                ModelPart root = bodyPart((HumanoidModel<?>) r.m_7200_(), zone);
                List<Node> list = new ArrayList<>();
                collect(root, new ArrayList<>(), new Matrix4f(), list);
                if (zone.equals("head")) list = skullOnly(list);
                if (zone.equals("body")) list = belowShoulders(list);
                Frame fr = frame(list);
                if (fr == null) return refBox(zone);
                PartPose ip = root.m_233566_(); // into model coordinates
                // Shifts the zone frame by the root part's pose offset: an offset x of -5 with
                // frame centre 0 and half-width 2 gives minX -7.
                return new float[]{ip.f_171405_ + fr.cx - fr.hx, ip.f_171406_ + fr.top, ip.f_171407_ + fr.cz - fr.hz,
                        ip.f_171405_ + fr.cx + fr.hx, ip.f_171406_ + fr.bottom, ip.f_171407_ + fr.cz + fr.hz};
            } catch (RuntimeException ex) {
                return refBox(zone);
            }
        });
    }

    /** Maps a coordinate from the reference half-range (c ± h) to the target one (rc ± rh): scaled
     *  inside, shifted by the same distance outside. */
    private static float fitAxis(float v, float c, float h, float rc, float rh) {
        // Example: reference 0±4 to target 0±5 maps 2 to 2.5 (scaled) but 6 to 7, since outside
        // the range only the offset of 5 changes and the extra 2 carries over unscaled.
        float d = v - c, a = Math.abs(d);
        return a <= h ? rc + d * rh / h : rc + Math.signum(d) * (rh + a - h);
    }

    /**
     * X and Z fit into one frame, Y into another; block parts pass a limb segment's frame for XZ
     * and the whole zone's frame for Y.
     */
    private static Vector3f fitPoint(float[] p, float[] ref, Frame xz, Frame y) {
        return new Vector3f(
                fitAxis(p[0], (ref[0] + ref[3]) / 2, (ref[3] - ref[0]) / 2, xz.cx, xz.hx),
                fitAxis(p[1], (ref[1] + ref[4]) / 2, (ref[4] - ref[1]) / 2, (y.top + y.bottom) / 2,
                        (y.bottom - y.top) / 2),
                fitAxis(p[2], (ref[2] + ref[5]) / 2, (ref[5] - ref[2]) / 2, xz.cz, xz.hz));
    }

    /** Y-segment of a zone: node, its frame and the root-space Y range it owns. */
    private record Seg(Node node, Frame fr, float lo, float hi) {}

    /** Limbs: one segment per node with cubes, sorted by height, split halfway between neighbours.
     *  Otherwise a single segment on the main node (head) or the root node. */
    private static List<Seg> segments(String zone, List<Node> list, Frame zoneFr) {
        // Example: segments spanning 0..6 and 6.5..12 meet at 6.25; the first is open upward and
        // the last downward, so every Y belongs to one segment.
        boolean limb = zone.endsWith("_arm") || zone.endsWith("_leg");
        List<Seg> out = new ArrayList<>();
        if (limb) {
            List<Seg> raw = new ArrayList<>();
            for (Node n : list) {
                if (n.cubes.isEmpty()) continue;
                Frame f = frame(List.of(n));
                if (f != null) raw.add(new Seg(n, f, 0, 0));
            }
            // Sorted by centre height, so neighbours in the list are neighbours along the limb.
            raw.sort(Comparator.comparingDouble(sg -> (sg.fr.top + sg.fr.bottom) / 2));
            for (int i = 0; i < raw.size(); i++) {
                float lo = i == 0 ? -Float.MAX_VALUE : (raw.get(i - 1).fr.bottom + raw.get(i).fr.top) / 2;
                float hi = i == raw.size() - 1 ? Float.MAX_VALUE : (raw.get(i).fr.bottom + raw.get(i + 1).fr.top) / 2;
                out.add(new Seg(raw.get(i).node, raw.get(i).fr, lo, hi));
            }
            if (!out.isEmpty()) return out;
        }
        Node host = null;
        // For the head the skull host is used, for other zones the root node, each owning all Y.
        if (zone.equals("head")) host = hostOfMain(list);
        else for (Node n : list) if (n.path.isEmpty()) host = n;
        if (host != null) out.add(new Seg(host, zoneFr, -Float.MAX_VALUE, Float.MAX_VALUE));
        return out;
    }

    /** Axis-aligned bounds of the box a..b after transforming by {@code inv}. */
    private static Vector3f[] toLocal(Vector3f a, Vector3f b, Matrix4f inv) {
        // All 8 corners are transformed because a rotated host turns the box, so only the bounds
        // of all corners give an axis-aligned box in its space.
        Vector3f mn = new Vector3f(Float.MAX_VALUE), mx = new Vector3f(-Float.MAX_VALUE), v = new Vector3f();
        for (int i = 0; i < 8; i++) {
            inv.transformPosition((i & 1) == 0 ? a.x : b.x, (i & 2) == 0 ? a.y : b.y,
                    (i & 4) == 0 ? a.z : b.z, v);
            mn.min(v);
            mx.max(v);
        }
        return new Vector3f[]{mn, mx};
    }

    /** Places the wrap's model blocks onto the zones: fitted from the reference box to the zone
     *  frame; unrotated blocks spanning several limb segments are cut into one piece per segment. */
    private static void blockParts(ArmorWrap wrap, Map<String, List<Node>> nodes,
                                   Map<String, Frame> frames, float grow, List<Plan> plan, List<Extra> extras) {
        // Blocks inflate by a share of the slot's grow: CHEST 0.75 gives 0.15, LEGS 0.35 gives
        // 0.03.
        float g = (grow - 0.25f) * 0.3f;
        Set<Node> ghosted = new HashSet<>(); // hosts that already got a placeholder cube
        Map<String, List<Seg>> segs = new HashMap<>();
        // Counts every block, skipped or not, so part names stay tied to the block's place in the
        // wrap.
        int idx = 0;
        for (ArmorWrap.Block blk : wrap.blocks) {
            idx++;
            List<Node> list = nodes.get(blk.zone());
            Frame fr = frames.get(blk.zone());
            if (list == null || fr == null) continue;
            // Segments are computed once per zone and reused for all its blocks.
            List<Seg> zs = segs.computeIfAbsent(blk.zone(), z -> segments(z, list, fr));
            if (zs.isEmpty()) continue;
            // reference box: given by the wrap, else the base race's zone, else the vanilla box
            float[] ref = wrap.ref.containsKey(blk.zone()) ? wrap.ref.get(blk.zone())
                    : wrap.base == null ? refBox(blk.zone()) : baseRef(wrap.base, blk.zone());
            float[] f = blk.from(), s = blk.size();
            float[] t = {f[0] + s[0], f[1] + s[1], f[2] + s[2]};
            float inf = blk.inflate() + g;
            // Block ends in zone-root Y, fitted against the whole zone's frame.
            float ya = fitPoint(f, ref, fr, fr).y;
            float yb = fitPoint(t, ref, fr, fr).y;
            // Only unrotated blocks with height can be cut along Y; rotated or flat ones go to a
            // single segment below.
            if (!blk.rotated() && s[1] != 0) {
                int piece = 0;
                for (Seg sg : zs) {
                    float pa = Math.max(ya, sg.lo), pb = Math.min(yb, sg.hi);
                    if (pb - pa < 0.01f) continue; // not in this segment
                    // Example: a block fitted to 2..14 meeting a segment limit at 6.25 gives a
                    // first piece with t 0..0.354 and a second with t 0.354..1.
                    float t0 = (pa - ya) / (yb - ya), t1 = (pb - ya) / (yb - ya); // share of the block's height
                    Matrix4f inv = new Matrix4f(sg.node.toRoot).invert();
                    Vector3f a = fitPoint(f, ref, sg.fr, fr), c = fitPoint(t, ref, sg.fr, fr);
                    // The fitted corners keep their XZ from the segment's frame but their Y is
                    // clipped to this segment's share.
                    a.y = pa; c.y = pb;
                    Vector3f[] box = toLocal(a, c, inv);
                    Vector3f j = joint(sg.node);
                    // A block lying wholly in one segment keeps its own uv and becomes a plan
                    // instead of an extra.
                    if (t0 < 0.001f && t1 > 0.999f) { // whole block in one segment
                        Tex tex = tex(blk, s, box, inf);
                        // The cube keeps its original size centred in the fitted box; with box x
                        // 1..6 and size 4 it starts at 1.5, and the tex deformation stretches it
                        // over the box.
                        float x = (box[0].x + box[1].x - s[0]) / 2, y = (box[0].y + box[1].y - s[1]) / 2,
                                z = (box[0].z + box[1].z - s[2]) / 2;
                        addPlan(wrap, blk, sg.node, ghosted, plan, x, y, z, s, tex, inf, box, j);
                        continue;
                    }
                    // cut piece: inflated only on its real top and bottom, painted from the block texture
                    float ix = s[0] == 0 ? 0 : inf, iz = s[2] == 0 ? 0 : inf;
                    float top = t0 < 0.001f ? inf : 0, bot = t1 > 0.999f ? inf : 0;
                    float x0 = box[0].x - ix, y0 = box[0].y - top, z0 = box[0].z - iz;
                    float w = box[1].x - box[0].x + 2 * ix, h = box[1].y - box[0].y + top + bot, d = box[1].z - box[0].z + 2 * iz;
                    // Y grows downward, so a centre beyond the joint's Y puts the piece on the
                    // lower rigid child.
                    boolean low = j != null && y0 + h / 2 > j.y;
                    extras.add(new Extra(sg.node, low, "kc_block" + idx + "_" + (piece++),
                            PartPose.f_171404_, x0, y0, z0, w, h, d,
                            blockPainter(wrap, blk, t0, t1, w, h, d, ix, iz, top, bot), null));
                }
                continue;
            }
            // The whole block goes to the segment holding its Y centre.
            Seg sg = segAt(zs, (ya + yb) / 2);
            Matrix4f inv = new Matrix4f(sg.node.toRoot).invert();
            Vector3f[] box = toLocal(fitPoint(f, ref, sg.fr, fr), fitPoint(t, ref, sg.fr, fr), inv);
            Tex tex = tex(blk, s, box, inf);
            float x = (box[0].x + box[1].x - s[0]) / 2, y = (box[0].y + box[1].y - s[1]) / 2,
                    z = (box[0].z + box[1].z - s[2]) / 2;
            Vector3f j = joint(sg.node);
            if (!blk.rotated()) {
                addPlan(wrap, blk, sg.node, ghosted, plan, x, y, z, s, tex, inf, box, j);
                continue;
            }
            // rotated block: own part pivoting at the fitted origin
            Vector3f o = inv.transformPosition(fitPoint(blk.origin(), ref, sg.fr, fr));
            // Head blocks never go to a lower child.
            boolean low = j != null && !blk.zone().equals("head") && (box[0].y + box[1].y) / 2 > j.y;
            float[] r = blk.rot();
            // Rotation is given in degrees; the cube is offset by the origin so it turns about
            // that pivot.
            extras.add(new Extra(sg.node, low, "kc_block" + idx,
                    PartPose.m_171423_(o.x, o.y, o.z, rad(r[0]), rad(r[1]), rad(r[2])),
                    x - o.x, y - o.y, z - o.z, s[0], s[1], s[2], null, tex));
        }
    }

    /** Segment containing y; the last one if none does. */
    @Nullable
    private static Seg segAt(List<Seg> zs, float y) {
        // Ranges are half-open, so a Y exactly on a boundary goes to the later, lower segment.
        for (Seg sg : zs) if (y >= sg.lo && y < sg.hi) return sg;
        return zs.get(zs.size() - 1);
    }

    /** Block uv with the growth that stretches its size to the fitted box. */
    private static Tex tex(ArmorWrap.Block blk, float[] s, Vector3f[] box, float inf) {
        // Each non-flat axis inflates by inf plus half the gap between fitted box and block size:
        // size 4 in a box 5 wide with inf 0.1 gives 0.6 per side, 5.2 in all.
        return new Tex(blk.u(), blk.v(), blk.mirror(), new CubeDeformation(
                s[0] == 0 ? 0 : inf + (box[1].x - box[0].x - s[0]) / 2,
                s[1] == 0 ? 0 : inf + (box[1].y - box[0].y - s[1]) / 2,
                s[2] == 0 ? 0 : inf + (box[1].z - box[0].z - s[2]) / 2));
    }

    /** Adds a whole block as a plan on its host: above, below or across the joint. */
    private static void addPlan(ArmorWrap wrap, ArmorWrap.Block blk, Node host, Set<Node> ghosted, List<Plan> plan,
                                float x, float y, float z, float[] s, Tex tex, float inf, Vector3f[] box,
                                @Nullable Vector3f j) {
        // In a zone without a shell, the first block on each host adds one flat placeholder built
        // from the ghost or the first cube, like the shell pass does.
        if (!wrap.has(blk.zone()) && ghosted.add(host)) { // no shell in this zone: flat placeholder first
            ModelPart.Cube gc = host.ghost != null ? host.ghost
                    : host.cubes.isEmpty() ? null : host.cubes.get(0);
            if (gc != null)
                plan.add(new Plan(host, (gc.f_104335_ + gc.f_104338_) / 2, gc.f_104336_,
                        (gc.f_104337_ + gc.f_104340_) / 2, 0, gc.f_104339_ - gc.f_104336_, 0,
                        new CubeDeformation(0), null));
        }
        int rigid = RIGID_NONE;
        // Y grows downward: a block wholly past the joint (its min Y minus inflation at or beyond
        // j.y) goes low, one wholly before it goes up, one across it stays on the node; e.g. joint
        // 6, block min 7, inflation 0.1 gives 6.9 and so low.
        if (j != null && box[0].y - inf >= j.y) rigid = RIGID_LOW;
        else if (j != null && box[1].y + inf <= j.y) rigid = RIGID_UP;
        // Low plans move into the joint's space because the lower child pivots at the joint.
        if (rigid == RIGID_LOW) { x -= j.x; y -= j.y; z -= j.z; } // into the joint's space
        plan.add(new Plan(host, x, y, z, s[0], s[1], s[2], tex.deform(),
                null, 0, rigid, null, tex));
    }

    /** Painter for a cut block piece: maps the piece's local point back onto the original block
     *  and samples the block texture there. */
    private static Painter blockPainter(ArmorWrap wrap, ArmorWrap.Block blk, float t0, float t1, float w, float h,
                                        float d, float ix, float iz, float top, float bot) {
        // Bakes a one-cube model sized like the block with its uv in the block strip, only to read
        // back the quads and uv the block would have.
        final float[] s = blk.size();
        MeshDefinition mesh = new MeshDefinition();
        mesh.m_171576_().m_171599_("c", CubeListBuilder.m_171558_().m_171514_(blk.u(), blk.v())
                .m_171555_(blk.mirror()).m_171481_(0, 0, 0, s[0], s[1], s[2]), PartPose.f_171404_);
        ModelPart.Cube src = ((BendablePart) LayerDefinition.m_171565_(mesh, wrap.blockW, wrap.blockH)
                .m_171564_().m_171324_("c")).alvidor$cubes().get(0);
        float[][] gf = BendRenderer.faces(src);
        // Without faces the painter draws nothing.
        if (gf == null) return (face, lx, ly, lz) -> 0;
        final float[] pos = gf[0], uv = gf[1];
        final int n = uv.length / 8;
        final int[] dir = new int[n];
        // Face direction of each quad is computed once, not per texel.
        for (int fi = 0; fi < n; fi++) dir[fi] = faceOf(pos, fi, src);
        // Core size of the piece without its inflation; the painter maps only this core back onto
        // the block.
        final float cw = w - 2 * ix, ch = h - top - bot, cd = d - 2 * iz;
        return (face, lx, ly, lz) -> {
            // A local point at the core's start maps to 0 and at its end to the block's full size;
            // the divisor floor avoids dividing by zero on flat axes.
            float sx = s[0] * clamp01((lx - ix) / Math.max(1e-4f, cw));
            // Y lands in the piece's share of the block: with t 0.354..1 the top of the second
            // piece samples 35.4% down the block.
            float sy = s[1] * (t0 + (t1 - t0) * clamp01((ly - top) / Math.max(1e-4f, ch)));
            float sz = s[2] * clamp01((lz - iz) / Math.max(1e-4f, cd));
            for (int fi = 0; fi < n; fi++) {
                if (dir[fi] != face) continue;
                float[] q = faceUv(pos, uv, fi, sx, sy, sz);
                // uv are fractions of the strip, so multiplying by the strip size gives a texel,
                // clamped to the strip's edge.
                int px = Math.min(wrap.blockW - 1, Math.max(0, (int) Math.floor(q[0] * wrap.blockW)));
                int py = Math.min(wrap.blockH - 1, Math.max(0, (int) Math.floor(q[1] * wrap.blockH)));
                // blockArgb holds the strip alone, so no blockY offset is needed here.
                return wrap.blockArgb[py * wrap.blockW + px];
            }
            return 0;
        };
    }

    /**
     * Clamps to 0..1.
     */
    private static float clamp01(float v) { return Math.max(0, Math.min(1, v)); }

    /** uv of a point on quad f: bilinear over the quad's two varying axes. */
    private static float[] faceUv(float[] pos, float[] uv, int f, float x, float y, float z) {
        // The two axes whose values differ across the quad's four vertices span the face; the
        // third is constant.
        int b = f * 12;
        float[] p = {x, y, z};
        int ax0 = -1, ax1 = -1;
        for (int a = 0; a < 3; a++) {
            boolean same = true;
            for (int k = 1; k < 4; k++) same &= Math.abs(pos[b + k * 3 + a] - pos[b + a]) < 1e-4f;
            if (!same) { if (ax0 < 0) ax0 = a; else ax1 = a; }
        }
        // A quad with fewer than two varying axes returns its first vertex's uv.
        if (ax1 < 0) return new float[]{uv[f * 8], uv[f * 8 + 1]}; // degenerate quad
        float lo0 = Float.MAX_VALUE, hi0 = -Float.MAX_VALUE, lo1 = Float.MAX_VALUE, hi1 = -Float.MAX_VALUE;
        for (int k = 0; k < 4; k++) {
            lo0 = Math.min(lo0, pos[b + k * 3 + ax0]); hi0 = Math.max(hi0, pos[b + k * 3 + ax0]);
            lo1 = Math.min(lo1, pos[b + k * 3 + ax1]); hi1 = Math.max(hi1, pos[b + k * 3 + ax1]);
        }
        float s0 = (p[ax0] - lo0) / Math.max(1e-4f, hi0 - lo0), s1 = (p[ax1] - lo1) / Math.max(1e-4f, hi1 - lo1);
        float u = 0, v = 0;
        for (int k = 0; k < 4; k++) {
            // Each corner weighs by how close the point is to it along both axes; the four weights
            // add up to 1.
            boolean h0 = pos[b + k * 3 + ax0] > (lo0 + hi0) / 2, h1 = pos[b + k * 3 + ax1] > (lo1 + hi1) / 2;
            float wgt = (h0 ? s0 : 1 - s0) * (h1 ? s1 : 1 - s1);
            u += wgt * uv[f * 8 + k * 2];
            v += wgt * uv[f * 8 + k * 2 + 1];
        }
        return new float[]{u, v};
    }

    /** Hat: four tilted panels meeting at an apex above the skull, plus side straps and a chin strap. */
    private static void hatExtras(ArmorWrap.Hat hat, Node host, ModelPart.Cube skull, List<Extra> out) {
        // Example: an 8×8 skull with hat width 1.5 wants 6, but a max cube reach of 4 wants
        // 4×1.45+2 = 7.8; that gives len round(7.8/0.924) = 8, rad 7.39 and panel width 18.
        List<ModelPart.Cube> cubes = host.cubes;
        float cx = (skull.f_104335_ + skull.f_104338_) / 2, cz = (skull.f_104337_ + skull.f_104340_) / 2;
        float hw = (skull.f_104338_ - skull.f_104335_) / 2, sh = skull.f_104339_ - skull.f_104336_;
        float tan = (float) Math.tan(HAT_TILT), cos = (float) Math.cos(HAT_TILT);
        float maxR = 0;
        // maxR is the largest X or Z distance of any head cube corner from the skull centre.
        for (ModelPart.Cube c : cubes) maxR = Math.max(maxR, Math.max(
                Math.max(Math.abs(c.f_104335_ - cx), Math.abs(c.f_104338_ - cx)),
                Math.max(Math.abs(c.f_104337_ - cz), Math.abs(c.f_104340_ - cz))));
        float want = Math.max(Math.max(skull.f_104338_ - skull.f_104335_,
                skull.f_104340_ - skull.f_104337_) * hat.width() / 2f, maxR * 1.45f + 2f);
        int len = Math.round(want / cos); // panel length along the tilt
        float rad = len * cos; // brim radius
        // Starts the brim a little below the skull top: top -8, drop 2 and height 8 give -5.7.
        float brimY = skull.f_104336_ + Math.min(hat.drop(), Math.max(1f, sh * 0.4f)) + 0.3f;
        // lift the brim so the panels clear every head cube
        for (ModelPart.Cube c : cubes) for (int i = 0; i < 4; i++) {
            float r = Math.max(Math.abs(((i & 1) == 0 ? c.f_104335_ : c.f_104338_) - cx),
                    Math.abs(((i & 2) == 0 ? c.f_104337_ : c.f_104340_) - cz));
            brimY = Math.min(brimY, c.f_104336_ - 0.6f + (rad - r) * tan);
        }
        // Apex sits rad·tan above the brim, about -10.26 in the example.
        float apexY = brimY - rad * tan;
        int w = 2 * (int) Math.ceil(rad) + 2;
        HatInk ink = new HatInk(hat);
        // Four panels turned by quarter turns about Y, tilted and reaching back from the apex; the
        // painter gets x across the panel and the horizontal distance from the apex.
        for (int k = 0; k < 4; k++)
            out.add(new Extra(host, false, "kc_hat_p" + k,
                    PartPose.m_171423_(cx, apexY, cz, HAT_TILT, (float) (k * Math.PI / 2), 0),
                    -w / 2F, 0, -len, w, HAT_SKIN, len,
                    (face, lx, ly, lz) -> hatPanel(ink, face, lx - w / 2F, (len - lz) * cos, rad)));
        // straps hang from under the panels down to below the chin
        float rs = hw + 0.35F;
        // Straps start where the panel passes just outside the skull side, 0.4 lower; with rs 4.35
        // in the example that is about -8.06.
        float strapTop = brimY - (rad - rs) * tan + 0.4f;
        float strapH = skull.f_104339_ + 0.3f - strapTop;
        // Straps and chin strap are added only when the strap reaches at least 1 pixel.
        if (strapH >= 1f) {
            for (int s = -1; s <= 1; s += 2)
                out.add(new Extra(host, false, "kc_hat_strap" + (s + 1),
                        PartPose.m_171419_(cx + s * rs, strapTop, cz),
                        0, 0, -0.5f, 0, strapH, 1,
                        (face, lx, ly, lz) -> (int) ly % 3 == 2 ? LEATHER_LIGHT : LEATHER)); // stitch every 3 rows
            // The chin strap spans between the two straps just below the skull bottom.
            float chin = 2 * rs;
            out.add(new Extra(host, false, "kc_hat_chin", PartPose.m_171419_(cx, skull.f_104339_ + 0.3f, cz),
                    -chin / 2, 0, -0.5f, chin, HAT_SKIN, 1,
                    (face, lx, ly, lz) -> face == DOWN ? LEATHER_DARK : LEATHER));
        }
    }

    /** Hat palette derived from the hat's colours. */
    private record HatInk(int high, int light, int base, int shadow, int deep) {
        /**
         * high is a lightened light and deep a darkened dark, extending the hat's three colours to
         * five.
         */
        HatInk(ArmorWrap.Hat h) {
            this(ramp(h.light(), 1), h.light(), h.base(), h.dark(), ramp(h.dark(), -1));
        }
    }

    /** Colour of a hat panel point: x across the panel, r distance from the apex. */
    private static int hatPanel(HatInk k, int face, float x, float r, float rad) {
        // Returns 0 (no texel) outside the panel's wedge |x| ≤ r + 0.6 or beyond the brim radius,
        // so the four triangular panels cover a disc.
        float d = (float) Math.sqrt(x * x + r * r);
        if (Math.abs(x) > r + 0.6f || d > rad) return 0;
        int ix = (int) Math.floor(x + 64), ir = (int) Math.floor(r), col;
        // Knot, frayed brim, brim, rings and rays are tested in that order, so an inner zone wins
        // over the outer ones.
        if (d < 1.6f)                                            col = (ix + ir & 1) == 0 ? LEATHER_LIGHT : LEATHER; // leather knot at the apex
        else if (rad - d < 1.0f)
            if (hashOf(ix * 3 + ir, 7) % 7 == 0)                 return 0;                                           // frayed brim
            else                                                 col = k.shadow;                                     // brim
        else if (Math.abs(d - rad * 0.45f) < 0.5f || Math.abs(d - rad * 0.78f) < 0.5f) col = (ix + ir & 1) == 0 ? k.deep : k.shadow; // rings
        else {                                                                                                     // rays
            // atan2 is divided by a quarter turn, mapping the wedge to 0..1 and then to 5 rays; x
            // 0, r 3 gives 2.5, ray 2 with frac 0.5, so a light stripe.
            float ang = (float) Math.atan2(x, r) / 1.5707964f + 0.5f, rays = 5f;
            float f = ang * rays;
            int ray = (int) Math.floor(f);
            float frac = f - ray;
            if (d > rad * 0.3f && frac < 0.14f)                  col = k.shadow;
            else                                                 col = (ray & 1) == 0
                    ? (d < rad * 0.62f && frac > 0.6f ? k.high : k.light)
                    : k.base;
        }
        // Undersides are darkened to 62%.
        return face == DOWN ? shade(col, 0.62f) : col;
    }

    // ── chains ────────────────────────────────────────────────────────────────────

    /** Chain before baking: anchors per zone and the names of its segment parts. */
    private record LinkPlan(String za, Vector3f la, @Nullable Vector3f ja, String zb, Vector3f lb,
                            @Nullable Vector3f jb, float length, String[] names) {
        /**
         * Resolves zone roots and segment parts by name in the baked tree; the names must exist
         * there.
         */
        LinkRun bind(ModelPart baked) {
            ModelPart[] segs = new ModelPart[names.length];
            for (int i = 0; i < names.length; i++) segs[i] = baked.m_171324_(names[i]);
            return new LinkRun(baked.m_171324_(za), la, ja, baked.m_171324_(zb), lb, jb, length, segs);
        }
    }

    /** Chain bound to the baked tree: hangs between its two anchors each frame. */
    private record LinkRun(ModelPart pa, Vector3f la, @Nullable Vector3f ja,
                           ModelPart pb, Vector3f lb, @Nullable Vector3f jb,
                           float length, ModelPart[] segs) {
        /**
         * Both ends are computed in model space each frame from the current pose of their zone
         * parts.
         */
        void pose() {
            Vector3f a = end(pa, la, ja), b = end(pb, lb, jb);
            float dist = a.distance(b), half = length / 2;
            // Example: length 10 and anchors 6 apart give half 5 and drop √(25−9) = 4; anchors
            // farther apart than the length give no drop.
            float drop = (float) Math.sqrt(Math.max(0, half * half - dist * dist / 4));
            // Model Y grows downward, so adding the drop makes the middle hang down.
            Vector3f m = new Vector3f(a).add(b).mul(0.5f).add(0, drop, 0); // sag point
            seg(0, a, m);
            seg(2, m, b);
            // the chain is visible only when both anchors are
            boolean vis = pa.f_104207_ && pb.f_104207_;
            for (ModelPart s : segs) s.f_104207_ = vis;
        }

        /**
         * Segments i and i+1 are a crossed pair spanning p..q.
         */
        private void seg(int i, Vector3f p, Vector3f q) {
            Vector3f d = new Vector3f(q).sub(p);
            float len = d.length();
            // Rotation turning +Y to the direction p→q; a zero-length span keeps identity.
            Quaternionf r = len < 1e-4f ? new Quaternionf()
                    : new Quaternionf().rotationTo(0, 1, 0, d.x / len, d.y / len, d.z / len);
            Vector3f e = AnimPose.eulerZYX(r, new Vector3f());
            for (int k = i; k < i + 2; k++) {
                ModelPart s = segs[k]; // stretched along Y to span p..q
                s.f_104200_ = p.x; s.f_104201_ = p.y; s.f_104202_ = p.z;
                s.f_104203_ = e.x; s.f_104204_ = e.y; s.f_104205_ = e.z;
                // Segment cubes are 3 units tall, so len/3 stretches them to exactly len; the 0.05
                // floor stops a collapsed span from vanishing.
                s.f_233554_ = Math.max(0.05f, len / 3);
            }
        }

        /**
         * Local anchor turned by the bend about the joint first, then by the part's rotation, then
         * offset by the part's position.
         */
        private static Vector3f end(ModelPart p, Vector3f l, @Nullable Vector3f j) {
            Vector3f v = new Vector3f(l);
            BendablePart bp = (BendablePart) p;
            if (j != null && bp.alvidor$bent()) {
                float[] q = bp.alvidor$bendQuat(); // rotate about the joint like the bend
                new Quaternionf(q[0], q[1], q[2], q[3]).transform(v.sub(j)).add(j);
            }
            new Quaternionf().rotationZYX(p.f_104205_, p.f_104204_, p.f_104203_).transform(v);
            return v.add(p.f_104200_, p.f_104201_, p.f_104202_);
        }
    }

    /** Chains between two zones: four free segment parts each, two crossed pairs. */
    private static List<LinkPlan> linkExtras(HumanoidModel<?> model, ArmorWrap wrap, Map<String, List<Node>> nodes,
                                             Map<String, Frame> frames, List<Extra> out) {
        // Anchors sit on each zone's frame centre at height fraction at(); zones missing from
        // frames skip the chain.
        List<LinkPlan> plans = new ArrayList<>();
        int idx = 0;
        for (ArmorWrap.Link l : wrap.links) {
            Frame fa = frames.get(l.a());
            Frame fb = frames.get(l.b());
            if (fa == null || fb == null) continue;
            Vector3f la = new Vector3f(fa.cx, fa.top + l.at() * (fa.bottom - fa.top), fa.cz);
            Vector3f lb = new Vector3f(fb.cx, fb.top + l.at() * (fb.bottom - fb.top), fb.cz);
            // The joint is kept only when the anchor is below the root joint, so the anchor
            // follows the bend there.
            Vector3f ja = lowJoint(nodes.get(l.a()), la), jb = lowJoint(nodes.get(l.b()), lb);
            PartPose pa = bodyPart(model, l.a()).m_233566_(), pb = bodyPart(model, l.b()).m_233566_();
            // Rest length is the anchor distance in model space using the body parts' initial
            // poses; the chain length adds twice the sag, so rest 8 and sag 1 give 10.
            float rest = new Vector3f(la).add(pa.f_171405_, pa.f_171406_, pa.f_171407_)
                    .distance(new Vector3f(lb).add(pb.f_171405_, pb.f_171406_, pb.f_171407_));
            String[] names = new String[4];
            // Four 3-unit segments: even ones are flat in Z (XY plane), odd ones flat in X (YZ
            // plane).
            for (int s = 0; s < 4; s++) {
                names[s] = "kc_link" + idx + "_" + s;
                boolean cross = (s & 1) == 1;
                ArmorWrap.Link link = l;
                // flat segment: odd ones lie in the YZ plane, even ones in XY
                out.add(new Extra(null, false, names[s], PartPose.f_171404_,
                        cross ? 0 : -1.5f, 0, cross ? -1.5f : 0, cross ? 0 : 3, 3, cross ? 3 : 0,
                        (face, lx, ly, lz) -> chainColor(link, cross ? lz : lx, ly, cross)));
            }
            // idx advances only for chains actually added, so names stay consecutive.
            plans.add(new LinkPlan(l.a(), la, ja, l.b(), lb, jb, rest + 2 * l.sag(), names));
            idx++;
        }
        return plans;
    }

    /** Joint of the zone's root node if the point lies below it, else null. */
    @Nullable
    private static Vector3f lowJoint(List<Node> list, Vector3f p) {
        // Only the zone root node counts; null if the zone is missing or has no joint.
        if (list == null) return null;
        for (Node n : list) if (n.path.isEmpty()) {
            Vector3f j = joint(n);
            return j != null && p.y > j.y ? j : null;
        }
        return null;
    }

    /** Alternating rings and side views of links. */
    private static int chainColor(ArmorWrap.Link l, float across, float along, boolean cross) {
        // Ring rows alternate along the chain, offset by one row on the crossed segments; ring
        // rows leave column 1 empty as the hole, side-view rows fill only column 1.
        int c = (int) Math.floor(across), r = (int) Math.floor(along);
        boolean ring = (r & 1) == 0 != cross;
        if (ring) return c == 1 ? 0 : (c == 0 ? l.light() : l.dark());
        return c == 1 ? l.base() : 0;
    }

    // ── pieces ────────────────────────────────────────────────────────────────────

    /** Shaped pieces on a zone's root node, positioned relative to the zone frame and painted by style. */
    private static void pieceExtras(ArmorWrap wrap, Map<String, List<Node>> nodes, Map<String, Frame> frames,
                                    float grow, List<Extra> out) {
        // Pieces hang off each zone root node; zones without collected nodes or a root node are
        // skipped.
        int idx = 0;
        for (ArmorWrap.Piece p : wrap.pieces) {
            idx++;
            List<Node> list = nodes.get(p.zone());
            Frame fr = frames.get(p.zone());
            if (list == null || fr == null) continue;
            Node host = null;
            for (Node n : list) if (n.path.isEmpty()) host = n;
            if (host == null) continue;
            // Example: half-width 4 with grow 0.6 gives 4.6, so ax 0.5 puts the piece 2.3 right of
            // the centre.
            float hx = fr.hx + grow, hz = fr.hz + grow, hh = fr.bottom - fr.top;
            float px = fr.cx + p.ax() * hx, py = fr.top + p.at() * hh, pz = fr.cz + p.az() * hz;
            float[] f = p.from(), s = p.size(), ft = p.fit();
            // size added to fit the zone
            int ax = Math.round(ft[0] * 2 * hx), ay = Math.round(ft[1] * hh), az = Math.round(ft[2] * 2 * hz);
            float w = s[0] + ax, h = s[1] + ay, d = s[2] + az;
            // Lower pieces need a joint on the root node and are never placed on the head.
            boolean low = p.side().equals("lower") && !p.zone().equals("head") && joint(host) != null;
            // A colour of 0 means unset: base falls back to the wrap's colour there, light and
            // dark to ramps of base.
            int base = p.base() != 0 ? p.base() : wrapColor(wrap, p);
            int light = p.light() != 0 ? p.light() : ramp(base, 1);
            int dark = p.dark() != 0 ? p.dark() : ramp(base, -1);
            float pw = w, ph = h, pd = d;
            out.add(new Extra(host, low, "kc_piece" + idx,
                    PartPose.m_171423_(px, py, pz, rad(p.rot()[0]), rad(p.rot()[1]), rad(p.rot()[2])),
                    f[0] - ax / 2f, f[1], f[2] - az / 2f, w, h, d,
                    (face, lx, ly, lz) -> pieceColor(p, base, light, dark, face, lx, ly, lz, pw, ph, pd)));
        }
    }

    private static float rad(float deg) {
        return deg * 3.1415927f / 180f;
    }

    /** Most common opaque wrap colour around the piece's position. */
    private static int wrapColor(ArmorWrap wrap, ArmorWrap.Piece p) {
        // u uses the same cylindrical mapping as paint(), so front (az -1) gives 0.5 and back 1.0;
        // with ax and az both 0 the centre 0.5 is used.
        float u = (float) (Math.atan2(p.ax(), -p.az()) / (2 * Math.PI)) + 0.5f;
        if (p.ax() == 0 && p.az() == 0) u = 0.5f;
        // Samples a 7×7 grid around the point (u steps 0.02, t steps 0.03), counts colours with
        // alpha at least 128 and returns the most frequent, or a fixed fallback when none is
        // opaque.
        float t = Math.max(0.02f, Math.min(0.97f, p.at()));
        Map<Integer, Integer> n = new HashMap<>();
        for (int i = -3; i <= 3; i++)
            for (int j = -3; j <= 3; j++) {
                int c = wrap.sample(p.zone(), u + i * 0.02f, Math.max(0, Math.min(1, t + j * 0.03f)));
                if (c >>> 24 >= 128) n.merge(c | 0xFF000000, 1, Integer::sum);
            }
        int best = 0xFF6E5A42;
        int bc = 0;
        for (Map.Entry<Integer, Integer> e : n.entrySet())
            if (e.getValue() > bc) { bc = e.getValue(); best = e.getKey(); }
        return best;
    }

    /** Lighter (dir > 0, hue toward yellow) or darker (hue toward blue) variant of a colour. */
    private static int ramp(int argb, int dir) {
        // Hue moves 8% of the short way toward 1/6 or 2/3; pure red lightened ends at hue about
        // 0.013, with saturation ×0.9 and value ×1.25+0.04, while darkening uses ×1.1 and ×0.68.
        float[] hsb = Color.RGBtoHSB(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, null);
        float h = hsb[0];
        float toward = dir > 0 ? 0.16666667f : 0.6666667f;
        float dh = toward - h;
        if (dh > 0.5f) dh -= 1;
        if (dh < -0.5f) dh += 1;
        h += dh * 0.08f;
        float sat = Math.max(0, Math.min(1, hsb[1] * (dir > 0 ? 0.9f : 1.1f)));
        float val = Math.max(0, Math.min(1, hsb[2] * (dir > 0 ? 1.25f : 0.68f) + (dir > 0 ? 0.04f : 0)));
        return 0xFF000000 | Color.HSBtoRGB(h, sat, val) & 0xFFFFFF;
    }

    /** Colour of a piece texel by material style; torn pieces lose a ragged bottom edge. */
    private static int pieceColor(ArmorWrap.Piece p, int base, int light, int dark, int face, float lx, float ly,
                                  float lz, float w, float h, float d) {
        // Side faces (WEST, EAST) take their horizontal texel from Z, the other faces from X; uw
        // and hi are the last texel indexes.
        int ix = (int) Math.floor(lx), iy = (int) Math.floor(ly), iz = (int) Math.floor(lz);
        boolean sideFace = face == WEST || face == EAST;
        int u = sideFace ? iz : ix;
        int uw = (int) Math.ceil(sideFace ? d : w) - 1;
        int hi = (int) Math.ceil(h) - 1;
        int seed = p.seed();
        int cut = 0;
        // Torn pieces lose their underside and, per column, up to torn rows at the bottom; the
        // hash makes the cut fixed per column and seed.
        if (p.torn() > 0) {
            if (face == DOWN) return 0;
            int col = sideFace ? iz * 3 + face : ix + face * 17;
            cut = hashOf(col + seed * 5, seed) % (p.torn() + 1);
            if (face != UP && hi - iy < cut) return 0;
        }
        // Edge flags mark the outer texel ring, used by leather and patch styles.
        boolean edgeU = u <= 0 || u >= uw;
        boolean edgeV = iy <= 0 || iy >= hi;
        // Style names are matched exactly; any unknown style uses the default four-step stripes.
        int c = switch (p.style()) {
            case "rags" -> {
                int band = Math.floorMod((iy * 2 + u + seed) / 3, 3);
                yield band == 0 ? light : band == 1 ? base : shade(base, 0.82f);
            }
            case "leather" -> !edgeU && !edgeV
                    ? (w >= 4 && h >= 4 && (u == 1 || u == uw - 1 || iy == 1 || iy == hi - 1)
                    && (u + iy & 1) == 0 ? light : base)
                    : dark;
            case "metal" -> {
                if (face == UP || iy == 0) yield light;
                if (iy >= hi || u >= uw) yield dark;
                boolean rivet = (u == 1 || u == uw - 1) && (iy == 1 || iy == hi - 1) && uw >= 3 && hi >= 3;
                yield rivet ? light : u == 0 ? shade(light, 0.92f) : base;
            }
            case "rope" -> {
                int k = Math.floorMod(u + iy + iz + seed, 3);
                yield k == 0 ? light : k == 1 ? base : dark;
            }
            case "chain" -> (iy & 1) == 0 ? ((u & 1) == 0 ? light : base) : dark;
            case "wood" -> Math.floorMod(u + seed, 5) == 0 ? dark : (iy & 1) == 0 ? base : shade(base, 0.9f);
            case "knit" -> {
                int k = (u & 1) == 0 ? base : shade(base, 0.84f);
                yield (iy & 1) == 0 ? mix(k, light) : k;
            }
            case "patch" -> !edgeU && !edgeV ? base : (u + iy & 1) == 0 ? dark : base;
            default -> {
                int k = Math.floorMod(u + seed, 4);
                yield k == 0 ? light : k == 3 ? dark : base;
            }
        };
        // The row right at the tear line darkens to 80%, outlining the ragged edge.
        if (p.torn() > 0 && face != UP && hi - iy == cut) c = shade(c, 0.8f);
        // Face shading: metal top faces stay unchanged, other tops blend toward light, undersides
        // darken to 70%, south faces to 92%.
        return switch (face) {
            case UP -> p.style().equals("metal") ? c : mix(c, light);
            case DOWN -> shade(c, 0.7f);
            case SOUTH -> shade(c, 0.92f);
            default -> c;
        };
    }

    /** Opaque average of two colours. */
    private static int mix(int a, int b) {
        // Per-channel average with opaque alpha: black and white give 0xFF7F7F7F.
        return 0xFF000000 | (((a >> 16 & 0xFF) + (b >> 16 & 0xFF)) / 2) << 16
                | (((a >> 8 & 0xFF) + (b >> 8 & 0xFF)) / 2) << 8 | ((a & 0xFF) + (b & 0xFF)) / 2;
    }

    /** Paints every face of an extra cube with its painter. */
    private static void paintExtra(NativeImage img, ModelPart.Cube cube, Painter painter, int texW, int texH) {
        // Paints texel centres, mapped through the quad's corners back to a point on the cube; the
        // painter sees coordinates relative to the cube's min corner.
        float[][] g = BendRenderer.faces(cube);
        if (g == null) return;
        float[] pos = g[0], uv = g[1];
        Vector3f v = new Vector3f();
        for (int f = 0; f < uv.length / 8; f++) {
            float umin = Float.MAX_VALUE, umax = -Float.MAX_VALUE, vmin = Float.MAX_VALUE, vmax = -Float.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                umin = Math.min(umin, uv[f * 8 + k * 2]);
                umax = Math.max(umax, uv[f * 8 + k * 2]);
                vmin = Math.min(vmin, uv[f * 8 + k * 2 + 1]);
                vmax = Math.max(vmax, uv[f * 8 + k * 2 + 1]);
            }
            if (umax - umin < 1e-6f || vmax - vmin < 1e-6f) continue; // degenerate face
            int face = faceOf(pos, f, cube);
            int[] corner = new int[4];
            for (int k = 0; k < 4; k++) {
                boolean hu = uv[f * 8 + k * 2] > (umin + umax) / 2;
                boolean hv = uv[f * 8 + k * 2 + 1] > (vmin + vmax) / 2;
                // corner slot = (high u ? 1 : 0) + (high v ? 2 : 0), the corner order point()
                // expects.
                corner[(hu ? 1 : 0) + (hv ? 2 : 0)] = k;
            }
            // Texel ranges come from rounding the uv bounds, matching the packer's whole-texel
            // boxes.
            int tx0 = Math.round(umin * texW), tx1 = Math.round(umax * texW);
            int ty0 = Math.round(vmin * texH), ty1 = Math.round(vmax * texH);
            for (int ty = ty0; ty < ty1; ty++)
                for (int tx = tx0; tx < tx1; tx++) {
                    float s = ((tx + 0.5f) / texW - umin) / (umax - umin);
                    float r = ((ty + 0.5f) / texH - vmin) / (vmax - vmin);
                    point(pos, f, corner, Math.max(0, Math.min(1, s)), Math.max(0, Math.min(1, r)), v);
                    int c = painter.color(face, v.x - cube.f_104335_, v.y - cube.f_104336_, v.z - cube.f_104337_);
                    if (c >>> 24 != 0) put(img, tx, ty, c);
                }
        }
    }

    /** Face index of quad f: 0/1 = min/max Y, 2/3 = min/max Z, 4/5 = min/max X. */
    private static int faceOf(float[] pos, int f, ModelPart.Cube c) {
        // Finds the axis on which all four vertices agree and picks the nearer cube side; a quad
        // with no such axis is reported as NORTH.
        int b = f * 12;
        for (int a = 0; a < 3; a++) {
            float v0 = pos[b + a];
            boolean same = true;
            for (int k = 1; k < 4; k++) same &= Math.abs(pos[b + k * 3 + a] - v0) < 1e-4f;
            if (same) {
                float lo = a == 0 ? c.f_104335_ : a == 1 ? c.f_104336_ : c.f_104337_;
                float hi = a == 0 ? c.f_104338_ : a == 1 ? c.f_104339_ : c.f_104340_;
                boolean min = Math.abs(v0 - lo) <= Math.abs(v0 - hi);
                return a == 0 ? (min ? WEST : EAST) : a == 1 ? (min ? UP : DOWN) : (min ? NORTH : SOUTH);
            }
        }
        return NORTH;
    }

    /** Non-negative integer hash of two ints. */
    private static int hashOf(int a, int b) {
        // The final mask makes the result non-negative, so % n yields 0..n-1 in callers.
        int h = a * 73856093 ^ b * 19349663;
        h ^= h >>> 13;
        h *= 1540483477;
        return (h ^ h >>> 15) & 0x7FFFFFFF;
    }

    /**
     * Scales each channel and truncates, forcing full alpha: 0xFF804020 at 0.5 gives 0xFF402010.
     */
    private static int shade(int argb, float k) {
        int r = (int) ((argb >> 16 & 0xFF) * k);
        int g = (int) ((argb >> 8 & 0xFF) * k);
        int b = (int) ((argb & 0xFF) * k);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** Writes an ARGB colour into the image (stored as ABGR), ignoring out-of-range pixels. */
    private static void put(NativeImage img, int x, int y, int argb) {
        // Swaps red and blue while keeping alpha and green: 0xFF112233 is stored as 0xFF332211.
        if (x >= 0 && y >= 0 && x < img.m_84982_() && y < img.m_85084_())
            img.m_84988_(x, y, argb & ~0xFF00FF | (argb & 0xFF) << 16 | argb >> 16 & 0xFF);
    }

    /** Planned armor cube: geometry on a node, optional detail (glass = lens side: 0 front, 1/2 side),
     *  rigid slot, relief band and explicit uv. */
    private record Plan(Node node, float x, float y, float z, float w, float h, float d, CubeDeformation deform,
                        @Nullable ArmorWrap.Detail detail, int glass, int rigid, @Nullable ArmorWrap.Relief relief,
                        @Nullable Tex tex) {
        /**
         * Shorter constructors default explicit uv, relief, rigid kind and glass to none or 0.
         */
        Plan(Node node, float x, float y, float z, float w, float h, float d, CubeDeformation deform,
             @Nullable ArmorWrap.Detail detail, int glass, int rigid, @Nullable ArmorWrap.Relief relief) {
            this(node, x, y, z, w, h, d, deform, detail, glass, rigid, relief, null);
        }

        Plan(Node node, float x, float y, float z, float w, float h, float d, CubeDeformation deform,
             @Nullable ArmorWrap.Detail detail, int glass, int rigid) {
            this(node, x, y, z, w, h, d, deform, detail, glass, rigid, null, null);
        }

        Plan(Node node, float x, float y, float z, float w, float h, float d, CubeDeformation deform,
             @Nullable ArmorWrap.Detail detail, int glass) {
            this(node, x, y, z, w, h, d, deform, detail, glass, 0, null);
        }

        Plan(Node node, float x, float y, float z, float w, float h, float d, CubeDeformation deform,
             @Nullable ArmorWrap.Detail detail) {
            this(node, x, y, z, w, h, d, deform, detail, 0, 0, null);
        }
    }

    /** Child part names per rigid slot: none, above the joint, below the joint. */
    private static final String[] RIGID_CHILD = {null, "kc_rigid_up", "kc_rigid_low"};
    /** Samples per texel side when painting. */
    private static final int SUB = 4;

    /** Cube builder slot: node + rigid kind. */
    private record Slot(Node node, int rigid) {}

    /** Joint of a node: centre of its ghost, or of its first cube. */
    @Nullable
    private static Vector3f joint(Node n) {
        // Rigid bands, block rigidity, low extras and chain anchors all measure against this
        // centre; null when the node has neither ghost nor cubes.
        ModelPart.Cube c = n.ghost != null ? n.ghost
                : n.cubes.isEmpty() ? null : n.cubes.get(0);
        return c == null ? null : new Vector3f((c.f_104335_ + c.f_104338_) / 2, (c.f_104336_ + c.f_104339_) / 2,
                (c.f_104337_ + c.f_104340_) / 2);
    }

    /** Eye boxes [minX,minY,minZ,maxX,maxY,maxZ] in host coordinates: cubes of nodes whose name contains "eye". */
    private static List<float[]> eyes(List<Node> all, Node host) {
        // Matches on the node's own last path name, case-insensitive; cube corners go to zone root
        // space and then into the host's space.
        List<float[]> out = new ArrayList<>();
        Matrix4f inv = new Matrix4f(host.toRoot).invert();
        Vector3f v = new Vector3f();
        for (Node n : all) {
            if (n.path.isEmpty() || !n.path.get(n.path.size() - 1).toLowerCase(Locale.ROOT).contains("eye")) continue;
            for (ModelPart.Cube c : n.cubes) {
                float[] r = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                        -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                for (int i = 0; i < 8; i++) {
                    n.toRoot.transformPosition((i & 1) == 0 ? c.f_104335_ : c.f_104338_, (i & 2) == 0 ? c.f_104336_ : c.f_104339_,
                            (i & 4) == 0 ? c.f_104337_ : c.f_104340_, v);
                    inv.transformPosition(v);
                    r[0] = Math.min(r[0], v.x); r[1] = Math.min(r[1], v.y); r[2] = Math.min(r[2], v.z);
                    r[3] = Math.max(r[3], v.x); r[4] = Math.max(r[4], v.y); r[5] = Math.max(r[5], v.z);
                }
                out.add(r);
            }
        }
        return out;
    }

    /** Mean Y centre of the eyes. */
    private static float eyeLine(List<float[]> eyes) {
        // Callers pass a non-empty list; an empty one would divide by zero.
        float s = 0;
        for (float[] e : eyes) s += (e[1] + e[4]) / 2;
        return s / eyes.size();
    }

    /** Largest cube by volume. */
    @Nullable
    private static ModelPart.Cube mainCube(List<ModelPart.Cube> cubes) {
        // Ties keep the earlier cube; null for an empty list.
        ModelPart.Cube best = null;
        float bv = -1;
        for (ModelPart.Cube c : cubes) {
            float v = (c.f_104338_ - c.f_104335_) * (c.f_104339_ - c.f_104336_) * (c.f_104340_ - c.f_104337_);
            if (v > bv) { bv = v; best = c; }
        }
        return best;
    }

    /** Head reduced to the skull: the node with the largest cube (filtered by skullCubes) and its
     *  ancestors without cubes. */
    private static List<Node> skullOnly(List<Node> list) {
        // Ancestors are the nodes whose path is a prefix of the host's path; they keep no cubes so
        // only the skull gets a shell. Without any cube the root node alone is kept.
        Node host = hostOfMain(list);
        if (host == null) return List.of(list.get(0));
        List<Node> out = new ArrayList<>();
        for (Node n : list) {
            boolean ancestor = host.path.size() > n.path.size() && host.path.subList(0, n.path.size()).equals(n.path);
            if (n == host) {
                out.add(new Node(n.body, n.path, n.toRoot, skullCubes(n.cubes), null));
                continue;
            }
            if (ancestor) out.add(new Node(n.body, n.path, n.toRoot, List.of(), null));
        }
        return out;
    }

    /** The main cube plus cubes no longer than 1.3× its longest side and at least 5% of its volume. */
    private static List<ModelPart.Cube> skullCubes(List<ModelPart.Cube> cubes) {
        // Example: a main cube 8×8×8 (volume 512) keeps cubes up to 10.4 long and at least 25.6 in
        // volume, so a 2×2×2 nub and a 12-long horn both drop.
        ModelPart.Cube m = mainCube(cubes);
        float mv = vol(m);
        float mx = Math.max(m.f_104338_ - m.f_104335_, Math.max(m.f_104339_ - m.f_104336_, m.f_104340_ - m.f_104337_));
        float mf = mx * 1.3f;
        List<ModelPart.Cube> out = new ArrayList<>();
        for (ModelPart.Cube c : cubes) {
            float len = Math.max(c.f_104338_ - c.f_104335_,
                    Math.max(c.f_104339_ - c.f_104336_, c.f_104340_ - c.f_104337_));
            if (c == m || len <= mf && vol(c) >= mv * 0.05f) out.add(c);
        }
        return out;
    }

    private static float vol(ModelPart.Cube c) {
        return (c.f_104338_ - c.f_104335_) * (c.f_104339_ - c.f_104336_) * (c.f_104340_ - c.f_104337_);
    }

    /** Front-most Z (in host coordinates) of any cube overlapping the given X/Y window; {@code def} if none is further forward. */
    private static float frontAt(List<Node> all, Node host, float x0, float x1, float y0, float y1, float def) {
        // Front is -Z, so the smallest min Z among cubes overlapping the X/Y window wins; the def
        // value caps it so the plate never sits behind the main cube's front.
        Matrix4f inv = new Matrix4f(host.toRoot).invert();
        Vector3f v = new Vector3f();
        float front = def;
        for (Node n : all) {
            for (ModelPart.Cube c : n.cubes) {
                float ax = Float.MAX_VALUE, ay = Float.MAX_VALUE, az = Float.MAX_VALUE;
                float bx = -Float.MAX_VALUE, by = -Float.MAX_VALUE;
                for (int i = 0; i < 8; i++) {
                    n.toRoot.transformPosition((i & 1) == 0 ? c.f_104335_ : c.f_104338_,
                            (i & 2) == 0 ? c.f_104336_ : c.f_104339_, (i & 4) == 0 ? c.f_104337_ : c.f_104340_, v);
                    inv.transformPosition(v);
                    ax = Math.min(ax, v.x); ay = Math.min(ay, v.y); az = Math.min(az, v.z);
                    bx = Math.max(bx, v.x); by = Math.max(by, v.y);
                }
                if (bx > x0 && ax < x1 && by > y0 && ay < y1) front = Math.min(front, az);
            }
        }
        return front;
    }

    /** Node holding the largest cube. */
    @Nullable
    private static Node hostOfMain(List<Node> list) {
        // Compares each node's largest cube; ties keep the earlier node; null when no node has
        // cubes.
        Node best = null;
        float bv = -1;
        for (Node n : list) {
            ModelPart.Cube c = mainCube(n.cubes);
            if (c == null) continue;
            float v = (c.f_104338_ - c.f_104335_) * (c.f_104339_ - c.f_104336_) * (c.f_104340_ - c.f_104337_);
            if (v > bv) { bv = v; best = n; }
        }
        return best;
    }

    /** Keeps only cubes whose centre lies below the top of the widest cube (the shoulders); a node
     *  that loses its first cube keeps it as ghost. */
    private static List<Node> belowShoulders(List<Node> list) {
        // The widest cube's root-space top sets the shoulder line; cubes whose centre lies at or
        // below it (larger Y) are kept.
        Vector3f a = new Vector3f(), b = new Vector3f();
        float bestW = -1, shoulders = 0;
        for (Node n : list)
            for (ModelPart.Cube c : n.cubes) {
                n.toRoot.transformPosition(c.f_104335_, c.f_104336_, c.f_104337_, a);
                n.toRoot.transformPosition(c.f_104338_, c.f_104339_, c.f_104340_, b);
                float w = Math.abs(b.x - a.x);
                if (w > bestW) { bestW = w; shoulders = Math.min(a.y, b.y); }
            }
        List<Node> out = new ArrayList<>();
        for (Node n : list) {
            List<ModelPart.Cube> keep = new ArrayList<>();
            for (ModelPart.Cube c : n.cubes) {
                n.toRoot.transformPosition((c.f_104335_ + c.f_104338_) / 2, (c.f_104336_ + c.f_104339_) / 2,
                        (c.f_104337_ + c.f_104340_) / 2, a);
                if (a.y >= shoulders) keep.add(c);
            }
            ModelPart.Cube first = n.cubes.isEmpty() ? null : n.cubes.get(0);
            // The first cube becomes the ghost when it was dropped, so joint() still finds the
            // same centre.
            boolean lost = first != null && (keep.isEmpty() || keep.get(0) != first);
            out.add(new Node(n.body, n.path, n.toRoot, keep, lost ? first : null));
        }
        return out;
    }

    /** Flattens a part tree into nodes with transforms to the root, skipping duplicate cubes. */
    private static void collect(ModelPart part, List<String> path, Matrix4f toRoot, List<Node> out) {
        // Cubes with bounds identical to an earlier one on the same part are skipped, so
        // duplicated cubes are not shelled twice.
        List<ModelPart.Cube> cubes = new ArrayList<>();
        next:
        for (ModelPart.Cube c : ((BendablePart) part).alvidor$cubes()) {
            for (ModelPart.Cube k : cubes)
                if (k.f_104335_ == c.f_104335_ && k.f_104336_ == c.f_104336_ && k.f_104337_ == c.f_104337_
                        && k.f_104338_ == c.f_104338_ && k.f_104339_ == c.f_104339_ && k.f_104340_ == c.f_104340_)
                    continue next;
            cubes.add(c);
        }
        out.add(new Node(part, List.copyOf(path), new Matrix4f(toRoot), cubes, null));
        for (Map.Entry<String, ModelPart> e : ((BendablePart) part).alvidor$children().entrySet()) {
            // JOML's rotationZYX takes Z, Y, X angles, so the pose's three rotation values are
            // passed last to first, after the translation.
            PartPose p = e.getValue().m_233566_();
            Matrix4f m = new Matrix4f(toRoot).translate(p.f_171405_, p.f_171406_, p.f_171407_)
                    .rotate(new Quaternionf().rotationZYX(p.f_171410_, p.f_171409_, p.f_171408_));
            List<String> np = new ArrayList<>(path);
            np.add(e.getKey());
            collect(e.getValue(), np, m, out);
        }
    }

    /** True if the transform has no rotation or scale. */
    private static boolean upright(Matrix4f m) {
        // A rotation by any angle short of a full turn moves at least two diagonal entries away
        // from 1, so checking the diagonal catches rotated nodes.
        return Math.abs(m.m00() - 1) < 0.001f && Math.abs(m.m11() - 1) < 0.001f
                && Math.abs(m.m22() - 1) < 0.001f;
    }

    /** Root-space bounds of all node cubes; null if empty or under half a pixel tall. */
    @Nullable
    private static Frame frame(List<Node> nodes) {
        // Half-extents are floored at 0.5 so later divisions by hx or hz stay finite for flat
        // zones.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, z0 = Float.MAX_VALUE;
        float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
        Vector3f v = new Vector3f();
        boolean any = false;
        for (Node n : nodes)
            for (ModelPart.Cube c : n.cubes)
                for (int i = 0; i < 8; i++) {
                    n.toRoot.transformPosition((i & 1) == 0 ? c.f_104335_ : c.f_104338_,
                            (i & 2) == 0 ? c.f_104336_ : c.f_104339_, (i & 4) == 0 ? c.f_104337_ : c.f_104340_, v);
                    x0 = Math.min(x0, v.x); y0 = Math.min(y0, v.y); z0 = Math.min(z0, v.z);
                    x1 = Math.max(x1, v.x); y1 = Math.max(y1, v.y); z1 = Math.max(z1, v.z);
                    any = true;
                }
        if (!any || y1 - y0 < 0.5f) return null;
        return new Frame((x0 + x1) / 2, (z0 + z1) / 2, Math.max(0.5f, (x1 - x0) / 2),
                Math.max(0.5f, (z1 - z0) / 2), y0, y1);
    }

    /** Paints a shell cube by sampling the armor wrap: each texel takes the majority colour of
     *  SUB×SUB samples, mapped cylindrically around the zone frame. */
    private static void paint(NativeImage img, ModelPart.Cube cube, Matrix4f toRoot, Frame fr, ArmorWrap wrap,
                              String zone, int texW, int texH, @Nullable ArmorWrap.Relief rel) {
        // Samples SUB×SUB = 16 points per texel, maps each to zone root space and then
        // cylindrically around the frame into the wrap.
        float[][] g = BendRenderer.faces(cube);
        if (g == null) return;
        float[] pos = g[0], uv = g[1];
        int faces = uv.length / 8;
        Vector3f v = new Vector3f();
        int[] colors = new int[SUB * SUB], counts = new int[SUB * SUB];
        for (int f = 0; f < faces; f++) {
            float umin = Float.MAX_VALUE, umax = -Float.MAX_VALUE, vmin = Float.MAX_VALUE, vmax = -Float.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                umin = Math.min(umin, uv[f * 8 + k * 2]);
                umax = Math.max(umax, uv[f * 8 + k * 2]);
                vmin = Math.min(vmin, uv[f * 8 + k * 2 + 1]);
                vmax = Math.max(vmax, uv[f * 8 + k * 2 + 1]);
            }
            if (umax - umin < 1e-6f || vmax - vmin < 1e-6f) continue;
            int[] corner = new int[4];
            for (int k = 0; k < 4; k++) {
                boolean hu = uv[f * 8 + k * 2] > (umin + umax) / 2;
                boolean hv = uv[f * 8 + k * 2 + 1] > (vmin + vmax) / 2;
                corner[(hu ? 1 : 0) + (hv ? 2 : 0)] = k;
            }
            // The 0.001 nudges keep rounding noise at uv edges from adding a texel column or row.
            int tx0 = (int) Math.floor(umin * texW + 0.001f), tx1 = (int) Math.ceil(umax * texW - 0.001f);
            int ty0 = (int) Math.floor(vmin * texH + 0.001f), ty1 = (int) Math.ceil(vmax * texH - 0.001f);
            int gw = tx1 - tx0, gh = ty1 - ty0;
            if (gw <= 0 || gh <= 0) continue;
            int[] grid = new int[gw * gh];
            for (int ty = ty0; ty < ty1; ty++)
                for (int tx = tx0; tx < tx1; tx++) {
                    int n = 0, covered = 0;
                    for (int sy = 0; sy < SUB; sy++)
                        for (int sx = 0; sx < SUB; sx++) {
                            // Sample points sit inside the texel, clamped to the face so edge
                            // texels never sample outside it.
                            float s = ((tx + (sx + 0.5f) / SUB) / texW - umin) / (umax - umin);
                            float r = ((ty + (sy + 0.5f) / SUB) / texH - vmin) / (vmax - vmin);
                            s = Math.max(0, Math.min(1, s));
                            r = Math.max(0, Math.min(1, r));
                            point(pos, f, corner, s, r, v);
                            toRoot.transformPosition(v);
                            // Dividing by the half-extents makes an oval cross-section map evenly;
                            // u is 0.5 at the front (-Z) and t runs 0 at the frame top to 1 at its
                            // bottom.
                            float nx = (v.x - fr.cx) / fr.hx, nz = (v.z - fr.cz) / fr.hz;
                            float u = (float) (Math.atan2(nx, -nz) / (2 * Math.PI)) + 0.5f;
                            float t = (v.y - fr.top) / (fr.bottom - fr.top);
                            int c = wrap.sample(zone, u, Math.max(0, Math.min(1, t)));
                            // Only the top 40% of the head scans down in 0.03 steps to 0.8 for an
                            // opaque wrap colour.
                            if (c >>> 24 < 128 && zone.equals("head") && t < 0.4f) {
                                // transparent top of the head: take the first opaque colour further down
                                float tt = 0.03f;
                                while (tt < 0.8f && c >>> 24 < 128) {
                                    c = wrap.sample(zone, u, tt);
                                    tt += 0.03f;
                                }
                            }
                            // A sample counts when it is opaque, and for relief bands also metal
                            // where the band asks for it and inside the band's arc.
                            if (c >>> 24 >= 128 && (rel == null || (!rel.metalOnly() || ArmorWrap.isMetal(c))
                                    && inArc(u, rel.u0(), rel.u1()))) {
                                covered++;
                                int j;
                                for (j = 0; j < n && colors[j] != c; j++) {}
                                if (j == n) { colors[n] = c; counts[n] = 0; n++; }
                                counts[j]++;
                            }
                        }
                    // With 16 samples at least 8 must count; the texel then takes the most
                    // frequent colour, or stays empty.
                    if (covered * 2 >= SUB * SUB) { // at least half covered
                        int best = 0;
                        for (int j = 1; j < n; j++) if (counts[j] > counts[best]) best = j;
                        grid[(ty - ty0) * gw + (tx - tx0)] = colors[best];
                    }
                }
            stylize(grid, gw, gh, faceOf(pos, f, cube));
            for (int y = 0; y < gh; y++)
                for (int x = 0; x < gw; x++) {
                    int c = grid[y * gw + x];
                    // Grid colours are already shaded; alpha is forced full before writing.
                    if (c != 0) put(img, tx0 + x, ty0 + y, c | 0xFF000000);
                }
        }
    }

    /** Cleans isolated pixels, darkens outlines, adds metal edge highlights and face shading. */
    private static void stylize(int[] g, int w, int h, int face) {
        // Two passes on a copy of the grid replace lone pixels (no same-colour neighbour, at least
        // 3 filled) with a colour two neighbours share.
        for (int pass = 0; pass < 2; pass++) {
            int[] src = g.clone();
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int c = src[y * w + x];
                    if (c == 0) continue;
                    int[] nb = {x > 0 ? src[y * w + x - 1] : 0, x < w - 1 ? src[y * w + x + 1] : 0,
                            y > 0 ? src[(y - 1) * w + x] : 0, y < h - 1 ? src[(y + 1) * w + x] : 0};
                    int same = 0, filled = 0;
                    for (int q : nb) {
                        if (q == c) same++;
                        if (q != 0) filled++;
                    }
                    if (same > 0 || filled < 3) continue;
                    // lone pixel: take a colour shared by at least two neighbours
                    for (int q : nb) {
                        if (q == 0) continue;
                        int k = 0;
                        for (int q2 : nb) if (q2 == q) k++;
                        if (k >= 2) { g[y * w + x] = q; break; }
                    }
                }
        }
        int[] src = g.clone();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = src[y * w + x];
                if (c == 0) continue;
                boolean metal = ArmorWrap.isMetal(c);
                // -1 marks a neighbour outside the grid, counted as filled so face edges don't
                // darken but empty texels inside do.
                int up = y > 0 ? src[(y - 1) * w + x] : -1;
                int dn = y < h - 1 ? src[(y + 1) * w + x] : -1;
                int lf = x > 0 ? src[y * w + x - 1] : -1;
                int rt = x < w - 1 ? src[y * w + x + 1] : -1;
                int rgb = c | 0xFF000000;
                // A metal texel under a non-metal one lightens, one above a non-metal darkens to
                // 70%; texels next to an empty one darken to 72% as outline.
                if (up != 0 && dn != 0 && lf != 0 && rt != 0) {
                    if (metal && up != -1 && !ArmorWrap.isMetal(up)) rgb = ramp(rgb, 1);
                    else if (metal && dn != -1 && !ArmorWrap.isMetal(dn)) rgb = shade(rgb, 0.7f);
                } else {
                    rgb = shade(rgb, 0.72f); // next to an empty texel
                }
                // Face shading like pieceColor: south 92%, undersides 75%, tops blended toward
                // lighter.
                if (face == SOUTH) rgb = shade(rgb, 0.92f);
                else if (face == DOWN) rgb = shade(rgb, 0.75f);
                else if (face == UP) rgb = mix(rgb, ramp(rgb, 1));
                g[y * w + x] = rgb;
            }
    }

    /** Paints a detail cube in flat detail colours: framed band, framed box front, frame elsewhere. */
    private static void paintDetail(NativeImage img, ModelPart.Cube cube, ArmorWrap.Detail d, int glass, int texW,
                                    int texH) {
        // Detail colours are plain RGB; each face is filled texel by texel, BAND with frame rows,
        // BOX with a framed front, other faces all frame.
        float[][] g = BendRenderer.faces(cube);
        if (g == null) return;
        float[] pos = g[0], uv = g[1];
        // the outer face: -Z for front lenses, +X / -X for side lenses
        int axis = glass == 0 ? 2 : 0;
        float outer = glass == 0 ? cube.f_104337_ : glass == 1 ? cube.f_104338_ : cube.f_104335_;
        float mid = glass == 0 ? (cube.f_104337_ + cube.f_104340_) / 2 : (cube.f_104335_ + cube.f_104338_) / 2;
        for (int f = 0; f < uv.length / 8; f++) {
            float umin = Float.MAX_VALUE, umax = -Float.MAX_VALUE, vmin = Float.MAX_VALUE, vmax = -Float.MAX_VALUE;
            boolean front = true;
            // A face is outer when all four vertices share one value on the axis and lie on the
            // outer side of the cube's middle.
            float z0 = pos[f * 12 + axis];
            for (int k = 0; k < 4; k++) {
                umin = Math.min(umin, uv[f * 8 + k * 2]);
                umax = Math.max(umax, uv[f * 8 + k * 2]);
                vmin = Math.min(vmin, uv[f * 8 + k * 2 + 1]);
                vmax = Math.max(vmax, uv[f * 8 + k * 2 + 1]);
                float z = pos[f * 12 + k * 3 + axis];
                if (Math.abs(z - z0) > 1e-4f || (outer < mid ? z > mid : z < mid)) front = false;
            }
            int tx0 = Math.round(umin * texW), tx1 = Math.round(umax * texW);
            int ty0 = Math.round(vmin * texH), ty1 = Math.round(vmax * texH);
            int w = tx1 - tx0, h = ty1 - ty0;
            for (int ty = ty0; ty < ty1; ty++)
                for (int tx = tx0; tx < tx1; tx++) {
                    int c;
                    // Bands get a frame row at top and bottom only when the face is at least 3
                    // texels tall.
                    if (d.kind() == ArmorWrap.Detail.Kind.BAND) {
                        c = h >= 3 && (ty == ty0 || ty == ty1 - 1) ? d.frame() : d.fill();
                    } else if (front && d.kind() == ArmorWrap.Detail.Kind.BOX) {
                        boolean edge = tx == tx0 || tx == tx1 - 1 || h >= 3 && (ty == ty0 || ty == ty1 - 1);
                        c = edge ? d.frame() : tx == tx0 + 1 && ty == ty0 && w >= 3 ? d.light() : d.fill();
                    } else {
                        c = d.frame();
                    }
                    // Skips texels outside the image, converts RGB to the stored order with full
                    // alpha and writes it without going through put().
                    if (tx >= 0 && tx < texW && ty >= 0 && ty < texH)
                        img.m_84988_(tx, ty, 0xFF000000 | (c & 0xFF) << 16 | c & 0xFF00 | c >> 16 & 0xFF);
                }
        }
    }

    /** True if u (wrapped to 0..1) lies in the arc u0..u1, which may wrap around. */
    private static boolean inArc(float u, float u0, float u1) {
        // A range covering 0..1 or more matches everything; otherwise u wraps into 0..1, and u0 >
        // u1 means the arc crosses 1: with 0.9..0.1, 0.95 matches and 0.5 does not.
        if (u0 <= 0 && u1 >= 1) return true;
        u -= (float) Math.floor(u);
        return u0 <= u1 ? u >= u0 && u <= u1 : u >= u0 || u <= u1;
    }

    /** Bilinear point on quad f at (s, r) between its corners. */
    private static void point(float[] pos, int f, int[] corner, float s, float r, Vector3f out) {
        // Blends along s between the low and high u corners, then along r between the low and high
        // v rows, using the slots paint and paintExtra fill.
        int b = f * 12;
        float[] p = new float[3];
        for (int a = 0; a < 3; a++) {
            float p00 = pos[b + corner[0] * 3 + a];
            float p10 = pos[b + corner[1] * 3 + a];
            float p01 = pos[b + corner[2] * 3 + a];
            float p11 = pos[b + corner[3] * 3 + a];
            p[a] = (p00 + (p10 - p00) * s) * (1 - r) + (p01 + (p11 - p01) * s) * r;
        }
        out.set(p[0], p[1], p[2]);
    }
}
