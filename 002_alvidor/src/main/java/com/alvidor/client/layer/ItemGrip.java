package com.alvidor.client.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Finds where a held item is gripped: a solid model grips at its origin, a flat sprite icon at
 *  the handle end found by scanning its texture. Results are cached per item. */
public final class ItemGrip {
    /** Pixels the grip sits inward from the handle end along the icon diagonal. */
    private static final float INTO_HANDLE = 2.0F;

    private ItemGrip() {}

    /** Cache key: the item plus which hand and the extra rotation applied to the grip point. */
    private record Key(Item item, boolean left, float rx, float ry, float rz) {}

    /**
     * A null from compute() is stored and returned until the models change, while an exception
     * stores nothing, so only the exception case is retried.
     */
    private static final Map<Key, Vector3f> CACHE = new HashMap<>();
    /** The missing model the caches were last built against; it is rebaked on every model reload,
     *  so when it changes all caches are dropped and recomputed against the new models. */
    private static Object cacheModels;

    /**
     * This runs at the top of every cached lookup and compares by identity: only a different
     * object from the model getter clears the three caches.
     */
    private static void checkModels() {
        Object models = Minecraft.m_91087_().m_91304_().m_119409_();
        if (models != cacheModels) {
            CACHE.clear();
            SECOND.clear();
            SHAPE.clear();
            cacheModels = models;
        }
    }

    /** Reused scratch stack: {@code applyTransform} writes the item pose into it. */
    private static final PoseStack SCRATCH = new PoseStack();

    /** The model as resolved for the third-person hand context of the given hand. */
    public static BakedModel handModel(BakedModel model, boolean leftHand) {
        // The push and pop leave SCRATCH as it started, because only the returned model is wanted,
        // not the pose applyTransform writes.
        SCRATCH.m_85836_();
        BakedModel m = model.applyTransform(leftHand
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, SCRATCH, leftHand);
        SCRATCH.m_85849_();
        return m;
    }

    /** Whether an item's hand model is solid, its vertical extent in item space, and the y scale of
     *  its third-person right-hand transform. */
    private record Shape(boolean solid, float minY, float maxY, float scale) {}

    private static final Map<Item, Shape> SHAPE = new HashMap<>();

    @Nullable
    private static Shape shape(LivingEntity e, ItemStack stack) {
        checkModels();
        Shape sh = SHAPE.get(stack.m_41720_());
        if (sh != null) return sh;
        try {
            BakedModel model = Minecraft.m_91087_().m_91291_().m_174264_(stack, e.m_9236_(), e, 0);
            BakedModel hand = handModel(model, false);
            SCRATCH.m_85836_();
            BakedModel gui = model.applyTransform(ItemDisplayContext.GUI, SCRATCH, false);
            SCRATCH.m_85849_();
            // This is an identity test: a model resolving to the same object for the hand and GUI
            // contexts has no separate hand model.
            if (hand == gui) {
                // The same model in hand and GUI: treated as a flat item.
                sh = new Shape(false, 0.0F, 1.0F, 1.0F);
            } else {
                // If lo is still above hi after the scan, no vertex was seen.
                float lo = Float.MAX_VALUE;
                float hi = -Float.MAX_VALUE;
                RandomSource rand = RandomSource.m_216335_(0L);
                // The value d = -1 reads the quads with no cull face (null), then each Direction's
                // quads in turn.
                for (int d = -1; d < Direction.values().length; d++) {
                    for (BakedQuad q : hand.m_213637_(null, d < 0 ? null : Direction.values()[d], rand)) {
                        // Vertex y read straight from the packed vertex data; stride follows the
                        // vertex format size.
                        int[] v = q.m_111303_();
                        // A quad has four vertices, so each spans length / 4 ints, and int 1 of
                        // each vertex is read as y.
                        int stride = v.length / 4;
                        for (int i = 0; i < 4; i++) {
                            float y = Float.intBitsToFloat(v[i * stride + 1]);
                            lo = Math.min(lo, y);
                            hi = Math.max(hi, y);
                        }
                    }
                }
                if (lo > hi) return null; // no quads: do not cache
                // The y scale is kept so secondGrip can divide its gap by it.
                sh = new Shape(true, lo, hi, hand.m_7442_().f_111788_.f_111757_.y());
            }
        } catch (Exception ignored) {
            return null; // model not available yet: retry later
        }
        // The cache is keyed by item alone, so every stack of the same item shares one shape.
        SHAPE.put(stack.m_41720_(), sh);
        return sh;
    }

    /** Whether {@code stack} is non-empty and has a solid hand model. */
    public static boolean isSolid(LivingEntity e, ItemStack stack) {
        // An empty stack is never measured and reports as not solid.
        Shape sh = stack.m_41619_() ? null : shape(e, stack);
        return sh != null && sh.solid();
    }

    /** The blade line in item space as {start xyz, end xyz}: a solid model runs up its centre to
     *  its top, anything else uses the flat icon diagonal. */
    public static float[] bladeLine(LivingEntity e, ItemStack stack) {
        Shape sh = shape(e, stack);
        return sh != null && sh.solid()
            ? new float[] { 0.5F, 0.5F, 0.5F, 0.5F, sh.maxY(), 0.5F } : FLAT_BLADE;
    }

    /** (0.15,0.15)->(0.95,0.95), the lower-left handle to upper-right blade of a flat icon. */
    private static final float[] FLAT_BLADE = { 0.15F, 0.15F, 0.5F, 0.95F, 0.95F, 0.5F };

    /** Applies the item's hand-context transform so that points in the 0..1 item frame
     *  ({@link #bladeLine}) resolve with the matrix the item is drawn with. */
    public static void toItemSpace(PoseStack ps, LivingEntity e, ItemStack stack, boolean leftHand) {
        BakedModel model = Minecraft.m_91087_().m_91291_().m_174264_(stack, e.m_9236_(), e, 0);
        model.applyTransform(leftHand ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
            : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, ps, leftHand);
        ps.m_252880_(-0.5F, -0.5F, -0.5F); // unit cube -> the 0..1 item frame
    }

    /** Turns a solid model so it lies like a flat sprite icon, centred on its vertical extent.
     *  Does nothing for other items. */
    public static void layLikeSprite(PoseStack ps, LivingEntity e, ItemStack stack) {
        Shape sh = shape(e, stack);
        if (sh == null || !sh.solid()) return;
        ps.m_252781_(SPRITE_FRAME);
        // This centres the vertical extent on 0.5: minY 0.0 and maxY 1.4 give a shift of 0.5 - 0.7
        // = -0.2.
        ps.m_252880_(0.0F, 0.5F - (sh.minY() + sh.maxY()) * 0.5F, 0.0F);
    }

    /** Rz(-45°) then Ry(-90°): lays a solid model along the icon diagonal. */
    private static final org.joml.Quaternionf SPRITE_FRAME = new org.joml.Quaternionf()
        .rotationZ((float) Math.toRadians(-45.0)).rotateY((float) Math.toRadians(-90.0));

    /** The grip point for the given hand, through the item's hand transform and then rotated by
     *  {@code rz, ry, rx} (degrees). Null for an empty stack or when the model cannot be read. */
    @Nullable
    public static Vector3f offset(LivingEntity e, ItemStack stack, boolean leftHand,
                                   float rx, float ry, float rz) {
        // Empty stacks return before the cache and are never stored.
        if (stack.m_41619_()) return null;
        var mc = Minecraft.m_91087_();
        checkModels();
        // The angles are part of the key, so each rotation triple gets its own entry; record
        // equality on floats tells 0.0 and -0.0 apart.
        Key key = new Key(stack.m_41720_(), leftHand, rx, ry, rz);
        if (CACHE.containsKey(key)) return CACHE.get(key);
        // No shape means the model could not be read, so this returns without caching and a later
        // call retries.
        if (shape(e, stack) == null) return null;

        Vector3f v = null;
        try {
            v = compute(mc, e, stack, leftHand, rx, ry, rz);
        } catch (Exception ignored) {
            return null;
        }
        CACHE.put(key, v);
        return v;
    }

    /** Cached second-hand grips per item. */
    private static final Map<Item, float[]> SECOND = new HashMap<>();
    /** Distance of a solid model's second grip above its centre, before dividing by its scale. */
    private static final float SECOND_GAP = 0.27F;
    /** Pixels the second grip sits from the handle end along the icon diagonal. */
    private static final float SECOND_HAND = 5.5F;

    /** The off-hand grip as an item-space point for {@link #toItemSpace}, or null when it cannot be
     *  found. */
    @Nullable
    public static float[] secondGrip(LivingEntity e, ItemStack stack) {
        checkModels();
        // A null is never stored here, so a failed scan is retried on every call.
        if (SECOND.containsKey(stack.m_41720_())) return SECOND.get(stack.m_41720_());
        Shape sh = shape(e, stack);
        if (sh == null) return null;
        float[] p = sh.solid()
            ? new float[] { 0.5F, 0.5F + SECOND_GAP / sh.scale(), 0.5F } : scanSecond(e, stack);
        if (p != null) SECOND.put(stack.m_41720_(), p);
        return p;
    }

    /** For a flat icon: the second grip, {@link #SECOND_HAND} pixels along the diagonal from the
     *  handle end, in UV fractions. */
    @Nullable
    private static float[] scanSecond(LivingEntity e, ItemStack stack) {
        try {
            BakedModel model = Minecraft.m_91087_().m_91291_().m_174264_(stack, e.m_9236_(), e, 0);
            List<BakedQuad> quads = model.m_213637_(null, null, RandomSource.m_216335_(0L));
            if (quads.isEmpty()) return null;
            // Only the sprite of the first quad is scanned.
            SpriteContents sc = quads.get(0).m_173410_().m_245424_();
            int[] end = handleEnd(sc);
            if (end == null) return null;
            // The factor 0.7071 is cos 45°: the step runs up-right, with x growing and the image
            // row shrinking. On a 16 px sprite that is about 3.9 px on each axis.
            float px = end[0] + 0.5F + SECOND_HAND * sc.m_246492_() / 16.0F * 0.7071F;
            float py = end[1] + 0.5F - SECOND_HAND * sc.m_245330_() / 16.0F * 0.7071F;
            // The expression 1 - py / h turns image rows into y-up fractions, and z 0.5 is the
            // icon's mid-plane.
            return new float[] { px / sc.m_246492_(), 1f - py / sc.m_245330_(), 0.5f };
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The opaque pixel furthest toward the bottom-left corner (largest y - x), taken as the handle
     *  end; null if the sprite is fully transparent. */
    @Nullable
    private static int[] handleEnd(SpriteContents sc) {
        int w = sc.m_246492_(), h = sc.m_245330_();
        int bx = -1, by = -1, best = Integer.MIN_VALUE;
        // The comparison is strict, so a tie keeps the first pixel in row-major order.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            if (sc.m_245970_(0, x, y)) continue;
            if (y - x > best) { best = y - x; bx = x; by = y; }
        }
        return bx < 0 ? null : new int[] { bx, by };
    }

    /**
     * This resolves a grip point in hand space; offset() caches whatever it returns, null
     * included.
     */
    @Nullable
    private static Vector3f compute(Minecraft mc, LivingEntity e, ItemStack stack, boolean leftHand,
                                     float rx, float ry, float rz) {
        // A solid model grips at its origin; a flat icon just inside its handle end.
        Shape sh = shape(e, stack);
        if (sh == null) return null;
        BakedModel baked = mc.m_91291_().m_174264_(stack, e.m_9236_(), e, 0);
        BakedModel model = handModel(baked, leftHand);
        Vector3f q;
        if (sh.solid()) {
            // A solid model grips at its origin before the hand transform.
            q = new Vector3f();
        } else {
            List<BakedQuad> quads = model.m_213637_(null, null, RandomSource.m_216335_(0L));
            if (quads.isEmpty()) return null;
            SpriteContents sc = quads.get(0).m_173410_().m_245424_();
            int w = sc.m_246492_(), h = sc.m_245330_();
            int[] end = handleEnd(sc);
            if (end == null) return null;
            int bx = end[0], by = end[1];
            // Step INTO_HANDLE pixels (scaled to a 16 px icon) along the diagonal toward the blade.
            float px = bx + 0.5f + INTO_HANDLE * w / 16.0f * 0.7071f;
            float py = by + 0.5f - INTO_HANDLE * h / 16.0f * 0.7071f;
            // Pixel -> model units centred on the icon, y up.
            q = new Vector3f(px / w - 0.5f, 0.5f - py / h, 0.0f);
        }
        ItemTransform t = model.m_7442_().m_269404_(leftHand
            ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
            : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
        // The left hand mirrors the y/z rotation and the x translation.
        float side = leftHand ? -1.0f : 1.0f;
        // The item's in-hand transform: scale, rotate (degrees), then translate.
        q.mul(t.f_111757_);
        // This factor converts degrees to radians (π / 180).
        float d = 0.017453292F;
        new Quaternionf().rotationXYZ(t.f_111755_.x() * d, t.f_111755_.y() * d * side, t.f_111755_.z() * d * side)
            .transform(q);
        q.add(side * t.f_111756_.x(), t.f_111756_.y(), t.f_111756_.z());
        // Then the caller's rotation, applied as Z * Y * X.
        new Quaternionf().rotationZ(rz * d).rotateY(ry * d).rotateX(rx * d).transform(q);
        return q;
    }
}
