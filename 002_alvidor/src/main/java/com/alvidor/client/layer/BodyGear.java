package com.alvidor.client.layer;

import com.alvidor.client.ClientBelts;
import com.alvidor.client.anim.BendablePart;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.inventory.Belt;
import com.alvidor.item.Weapons;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

import org.joml.Quaternionf;

/**
 * Gear worn on the body: where a sheathed weapon hangs (hips or back), the weapons carried on the
 * belt besides the one in hand, and the torso landmarks every body mount is placed from. Landmarks
 * are measured once per body part from its cubes, so a race with a wider or deeper torso carries
 * its gear on its own surface. All values are model pixels in the body part's frame (y down, the
 * front toward -z).
 */
public final class BodyGear {

    private BodyGear() {}

    /** How a weapon is carried when sheathed. */
    public enum Kind {
        /** A one-handed blade. */
        SWORD,
        /** A one-handed axe. */
        AXE,
        /** A two-handed blade. */
        GREATSWORD,
        /** A two-handed axe. */
        GREATAXE,
        /** A spear or staff. */
        POLEARM,
        /** A crossbow or bow. */
        CROSSBOW
    }

    /** Where on the body a sheathed item hangs. */
    public enum Spot {
        LEFT_HIP, RIGHT_HIP,
        /** Diagonally across the back, hilt over the right shoulder. */
        BACK,
        /** Across the back the other way, hilt over the left shoulder. */
        BACK_CROSS
    }

    /**
     * Torso landmarks: the top face, the shoulder line (the arms' pivot height), the waist (bottom
     * face), the half width, and the back (+z) and front (-z) faces.
     */
    public record Frame(float top, float shoulder, float waist, float halfW, float back, float front) {}

    /** The vanilla torso: 8 wide, 12 tall, 4 deep, the arms pivoting 2 below its top. */
    private static final Frame PLAIN = new Frame(0f, 2f, 12f, 4f, 2f, -2f);

    /** Measured frames by body part; a part's cubes never change, so it is measured once. */
    private static final Map<ModelPart, Frame> FRAMES = new WeakHashMap<>();

    /** Measures the model's torso, once per body part. */
    public static void measure(HumanoidModel<?> model) {
        ModelPart body = model.f_102810_;
        if (body == null || FRAMES.containsKey(body)) return;
        float[] b = bounds(body, 0f, 0f, 0f, null);
        if (b == null) {
            FRAMES.put(body, PLAIN);
            return;
        }
        // The shoulder line is where the arms pivot, measured from the body's own pivot.
        float shoulder = model.f_102811_ != null
                ? model.f_102811_.m_233566_().f_171406_ - body.m_233566_().f_171406_
                : b[1] + 2f;
        float halfW = Math.max(Math.abs(b[0]), Math.abs(b[3]));
        FRAMES.put(body, new Frame(b[1], shoulder, b[4], halfW, b[5], b[2]));
    }

    /** The measured frame of a body part; the vanilla torso when it is null or was never measured. */
    public static Frame frame(@Nullable ModelPart body) {
        if (body == null) return PLAIN;
        Frame f = FRAMES.get(body);
        return f != null ? f : PLAIN;
    }

    /**
     * Bounds of a part's cubes and its children's, offset by the children's pivots (their turn is
     * left out). Null when the subtree has no cubes.
     */
    @Nullable
    private static float[] bounds(ModelPart part, float ox, float oy, float oz, @Nullable float[] acc) {
        BendablePart bp = (BendablePart) part;
        float[] own = bp.alvidor$bounds();
        if (own != null) {
            if (acc == null) acc = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                    -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            acc[0] = Math.min(acc[0], own[0] + ox);
            acc[1] = Math.min(acc[1], own[1] + oy);
            acc[2] = Math.min(acc[2], own[2] + oz);
            acc[3] = Math.max(acc[3], own[3] + ox);
            acc[4] = Math.max(acc[4], own[4] + oy);
            acc[5] = Math.max(acc[5], own[5] + oz);
        }
        for (ModelPart child : bp.alvidor$children().values()) {
            PartPose p = child.m_233566_();
            acc = bounds(child, ox + p.f_171405_, oy + p.f_171406_, oz + p.f_171407_, acc);
        }
        return acc;
    }

    /** How this weapon is carried when sheathed. */
    public static Kind kind(LivingEntity entity, ItemStack weapon) {
        if (weapon.m_41720_() instanceof ProjectileWeaponItem) return Kind.CROSSBOW;
        boolean axe = weapon.m_41720_() instanceof AxeItem;
        AttackMoves.WeaponClass c = AttackMoves.classOf(weapon);
        if (c == AttackMoves.WeaponClass.POLEARM) return Kind.POLEARM;
        if (c == AttackMoves.WeaponClass.TWO_HAND) return axe ? Kind.GREATAXE : Kind.GREATSWORD;
        return axe ? Kind.AXE : Kind.SWORD;
    }

    /** Where a weapon of this kind is sheathed: one-handed ones on the left hip, the rest on the back. */
    public static Spot sheathSpot(Kind kind) {
        return switch (kind) {
            case SWORD, AXE -> Spot.LEFT_HIP;
            default -> Spot.BACK;
        };
    }

    /** The spot used when the usual one is taken, or null when there is none. */
    @Nullable
    private static Spot other(Spot spot) {
        return switch (spot) {
            case LEFT_HIP -> Spot.RIGHT_HIP;
            case BACK -> Spot.BACK_CROSS;
            default -> null;
        };
    }

    /**
     * Adds the weapons carried on the belt, each HUNG at a free spot: not the main weapon's
     * {@code mainSpot}, not the back while a shield is strapped there, and one item per spot.
     * Weapons that find no free spot are not shown. The stack in hand is left out.
     */
    public static void hang(LivingEntity entity, @Nullable Spot mainSpot, boolean shieldOnBack,
                            List<WeaponPlacement.Held> out) {
        boolean[] taken = new boolean[Spot.values().length];
        if (mainSpot != null) taken[mainSpot.ordinal()] = true;
        if (shieldOnBack) {
            taken[Spot.BACK.ordinal()] = true;
            taken[Spot.BACK_CROSS.ordinal()] = true;
        }
        // Items already placed (the hands) are never hung again.
        for (WeaponPlacement.Held h : out) {
            if (h.spot() != null) taken[h.spot().ordinal()] = true;
        }
        int selected = selectedSlot(entity);
        for (int i = 0; i < Belt.SIZE; i++) {
            if (i == selected) continue;
            ItemStack stack = beltItem(entity, i);
            if (stack.m_41619_() || !Weapons.isWeapon(stack)) continue;
            Kind kind = kind(entity, stack);
            Spot spot = sheathSpot(kind);
            if (taken[spot.ordinal()]) spot = other(spot);
            if (spot == null || taken[spot.ordinal()]) continue;
            taken[spot.ordinal()] = true;
            out.add(new WeaponPlacement.Held(stack, WeaponPlacement.Grip.HUNG, 1, ItemDisplayContext.NONE, spot, kind));
        }
    }

    /** The belt slot held in hand (a player's selected hotbar slot), or -1. */
    private static int selectedSlot(LivingEntity entity) {
        if (!(entity instanceof Player p)) return -1;
        if (p == Minecraft.m_91087_().f_91074_) return p.m_150109_().f_35977_;
        return ClientBelts.selected(p.m_19879_());
    }

    /** One belt slot as this client sees it: synced for mobs, pushed for other players. */
    private static ItemStack beltItem(LivingEntity entity, int slot) {
        if (entity instanceof KenshiMobBase k) return k.beltItem(slot);
        if (entity instanceof Player p && p != Minecraft.m_91087_().f_91074_) {
            ItemStack[] items = ClientBelts.items(p.m_19879_());
            return items != null && slot < items.length ? items[slot] : ItemStack.f_41583_;
        }
        Container belt = Belt.of(entity);
        return belt != null && slot < belt.m_6643_() ? belt.m_8020_(slot) : ItemStack.f_41583_;
    }

    /**
     * Places a HUNG item at its spot. The pose must be in the frame of {@code body} (the part
     * already applied).
     */
    public static void apply(PoseStack ps, LivingEntity entity, WeaponPlacement.Held held, @Nullable ModelPart body) {
        Frame f = frame(body);
        Spot spot = held.spot() != null ? held.spot() : Spot.LEFT_HIP;
        boolean big = held.kind() != null && held.kind() != Kind.SWORD && held.kind() != Kind.AXE;
        switch (spot) {
            case LEFT_HIP, RIGHT_HIP -> {
                float side = spot == Spot.LEFT_HIP ? 1f : -1f;
                // On the flank just above the waist, slung back so the hilt rides forward.
                ps.m_252880_(side * (f.halfW() + 0.5f) / 16f, (f.waist() - 1f) / 16f, 0f);
                sway(ps, entity, 3, 0.12f);
                ps.m_252781_(new Quaternionf().rotationY(side * (float) Math.PI / 2f));
                ps.m_252781_(new Quaternionf().rotationZ((float) Math.toRadians(135.0)));
            }
            case BACK, BACK_CROSS -> {
                float side = spot == Spot.BACK ? 1f : -1f;
                // Flat on the back, halfway between the shoulders and the waist, on the diagonal.
                ps.m_252880_(0f, (f.shoulder() + f.waist()) / 2f / 16f, (f.back() + 0.5f) / 16f);
                sway(ps, entity, 8, 0.06f);
                ps.m_252781_(new Quaternionf().rotationZ(side * (float) Math.toRadians(big ? 135.0 : 120.0)));
            }
        }
        if (big) ps.m_85841_(1.25f, 1.25f, 1.25f);
    }

    /**
     * Swings gear with the walk about a point {@code pivotPx} pixels above it, by up to
     * {@code amount} radians at full walking speed.
     */
    public static void sway(PoseStack ps, LivingEntity e, int pivotPx, float amount) {
        float pt = Minecraft.m_91087_().m_91296_();
        float speed = Math.min(1f, e.f_267362_.m_267711_(pt));
        if (speed <= 0f) return;
        float swing = (float) Math.sin(e.f_267362_.m_267590_(pt) * 0.6662f) * speed * amount;
        float pivot = pivotPx / 16f;
        ps.m_252880_(0f, -pivot, 0f);
        ps.m_252781_(new Quaternionf().rotationXYZ(swing * 0.5f, 0f, swing));
        ps.m_252880_(0f, pivot, 0f);
    }
}
