package com.alvidor.client.layer;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.client.limb.LimbPartVisibility;
import com.alvidor.combat.limb.WeaponArm;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.item.Weapons;
import com.alvidor.item.crossbow.KenshiCrossbowItem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/**
 * Maps a body's hand slots onto placed stacks and applies each grip's pose, so every
 * renderer places held items the same way. Drawn positions are fixed literals; resting
 * placements hang off the body (back mount, or BodyGear's sheath spots).
 */
public final class WeaponPlacement {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private WeaponPlacement() {}

    /** Where a held stack sits. */
    public enum Grip {
        /** In the hand, drawn. */
        SWORD_DRAWN,
        /** A drawn crossbow in the hand. */
        CROSSBOW_DRAWN,
        /** On the off arm while the weapon is drawn. */
        SHIELD_DRAWN,
        /** Raised to block, forward of the off arm. */
        SHIELD_BLOCK,
        /** Strapped to the back with the fixed display context. */
        SHIELD_BACK,
        /** Sheathed on the body, placed by BodyGear. */
        HUNG,
    }

    /**
     * One held stack. {@code spot}/{@code kind} are set only for {@link Grip#HUNG};
     * every other grip leaves them null.
     */
    public record Held(ItemStack stack, Grip grip, int bone,
                       ItemDisplayContext ctx, @Nullable BodyGear.Spot spot,
                       @Nullable BodyGear.Kind kind) {
        /**
         * Every grip except HUNG uses this form, so spot and kind stay null.
         */
        public Held(ItemStack stack, Grip grip, int bone, ItemDisplayContext ctx) {
            this(stack, grip, bone, ctx, null, null);
        }
    }

    /** Everything a body shows, as placed stacks: the main hand, then the off hand. */
    public static <T extends LivingEntity & CombatMobEntity> void collect(
            T entity, List<Held> out) {
        // Both hands are resolved before BodyGear.hang, which needs the main weapon's sheath spot
        // and whether the shield took the back mount. Main is added first, so out keeps
        // main-then-off order.
        Held main = mainHand(entity), off = offHand(entity);
        if (main != null) out.add(main);
        if (off != null) out.add(off);
        // The remaining body gear, given the main weapon's sheath spot (if sheathed) and
        // whether the shield is on the back.
        BodyGear.hang(entity,
                (main != null && main.grip() == Grip.HUNG) ? main.spot() : null,
                off != null && off.grip() == Grip.SHIELD_BACK, out);
    }

    /** The main-hand stack, or null when it is empty or its arm is gone. Sheathed
     * weapons come back HUNG. */
    @Nullable
    public static <T extends LivingEntity & CombatMobEntity>
    Held mainHand(T entity) {
        ItemStack weapon = entity.m_6844_(EquipmentSlot.MAINHAND);
        boolean left = entity.m_5737_() == HumanoidArm.LEFT;
        // The arm tested flips with handedness; the off hand below always passes false.
        if (weapon.m_41619_() || LimbPartVisibility.armEmpty(entity, !left)) return null;
        // Bone 3 for a left main hand, 2 for a right one; body mounts use 1 and drawn or blocking
        // shields use 3.
        int armBone = left ? 3 : 2;
        ItemDisplayContext inHand = left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        boolean drawn = entity.isWeaponDrawn();
        boolean crossbow = weapon.m_41720_() instanceof CrossbowItem;
        // Real weapons are hung (sheathed) while not drawn; BodyGear.kind picks the sheath.
        boolean realWeapon = Weapons.isWeapon(weapon);
        // Checked before the sheath test, so a drawn crossbow never falls through to SWORD_DRAWN.
        if (drawn && crossbow) return new Held(weapon, Grip.CROSSBOW_DRAWN, armBone, inHand);
        // Items that aren't real weapons skip the sheath and stay SWORD_DRAWN, drawn or not.
        if (!drawn && realWeapon) {
            BodyGear.Kind kind = BodyGear.kind(entity, weapon);
            // Bone 1 with no display context; BodyGear places it from the spot and kind.
            return new Held(weapon, Grip.HUNG, 1,
                    ItemDisplayContext.NONE, BodyGear.sheathSpot(kind), kind);
        }
        return new Held(weapon, Grip.SWORD_DRAWN, armBone, inHand);
    }

    /** The off-hand stack, or null when it is empty or its arm is gone. */
    @Nullable
    public static <T extends LivingEntity & CombatMobEntity>
    Held offHand(T entity) {
        ItemStack shield = entity.m_6844_(EquipmentSlot.OFFHAND);
        if (shield.m_41619_() || LimbPartVisibility.armEmpty(entity, false)) return null;
        // Arms swapped: the off-hand item goes on the back.
        if (WeaponArm.swapped(entity)) return new Held(shield, Grip.SHIELD_BACK, 1, ItemDisplayContext.FIXED);
        // Blocking wins over everything below it. A drawn stance with a crossbow in the main hand
        // still leaves the shield on the back.
        boolean crossbow = entity.m_6844_(EquipmentSlot.MAINHAND).m_41720_() instanceof CrossbowItem;
        // Blocking: the shield comes up in front.
        if (entity.m_21254_())
            return new Held(shield, Grip.SHIELD_BLOCK, 3, ItemDisplayContext.NONE);
        if (entity.isWeaponDrawn() && !crossbow)
            return new Held(shield, Grip.SHIELD_DRAWN, 3, ItemDisplayContext.NONE);
        return new Held(shield, Grip.SHIELD_BACK, 1, ItemDisplayContext.FIXED);
    }

    /** Places one held stack without a holder part. */
    public static void apply(PoseStack ps, LivingEntity entity, Held held) {
        apply(ps, entity, held, null);
    }

    /** Places one held stack on the body model {@code holder} addresses (may be null). */
    public static void apply(PoseStack ps, LivingEntity entity, Held held,
                             @Nullable ModelPart holder) {
        // This arrow switch is a statement and need not be exhaustive, so a Grip without a case is
        // left unplaced.
        switch (held.grip()) {
            case SWORD_DRAWN    -> HandWeapon.drawn(ps, entity, held.stack(), holder);
            case CROSSBOW_DRAWN -> {
                // The mod's own crossbows use the vanilla hold; others get a fixed offset.
                if (held.stack().m_41720_() instanceof KenshiCrossbowItem)
                    HandWeapon.vanillaHold(ps, held.ctx()
                        == ItemDisplayContext.THIRD_PERSON_LEFT_HAND);
                else {
                // Hive bodies sit the crossbow slightly further back.
                float cbZ = KenshiCharacter.raceOf(entity).isHive() ? -0.02f : -0.1f;
                // Fixed offset, applied before the turn so it is measured in the hand's frame.
                ps.m_252880_(-0.05f, 0.65625f, cbZ);
                degrees(ps, 90.0f, 0.0f, 30.0f);
                }
            }
            case SHIELD_DRAWN   -> {
                ps.m_252880_(0.53f, 0.15625f, -0.4f);
                // Quarter turn back about X first, then the per-grip angles.
                ps.m_252781_(new Quaternionf().rotationX(-(float) Math.PI / 2.0f));
                degrees(ps, 90.0f, 90.0f, 90.0f);
                ps.m_85841_(0.9f, 0.9f, 0.9f);
            }
            // Raised forward; the yaw turns the shield's face toward the front.
            case SHIELD_BLOCK   -> {
                ps.m_252880_(0.43125f, 0.9f, -0.6f);
                ps.m_252781_(new Quaternionf().rotationX(-(float) Math.PI / 2.0f));
                degrees(ps, -10.0f, 30.0f, 15.0f);
                ps.m_85841_(0.9f, 0.9f, 0.9f);
            }
            case SHIELD_BACK    -> shieldBack(ps, entity, BodyGear.frame(holder));
            case HUNG           -> BodyGear.apply(ps, entity, held, holder);
        }
    }

    /** The back mount, offset from the body frame's top and back faces. */
    static void shieldBack(PoseStack ps, LivingEntity e, BodyGear.Frame f) {
        // Frame faces are divided by 16. A top of 12 gives y = 0.75 + 0.30875 = 1.05875; x is a
        // fixed -0.015625.
        ps.m_252880_(
            -1.0f / 64.0f,
            f.top() / 16.0f + 0.30875f,
            f.back() / 16.0f + 0.028125f);
        // Sway comes after the offset and before the flips, so it moves the mount in body space,
        // not in the flipped item space.
        BodyGear.sway(ps, e, 8, 0.08f);
        // Half turns about Z and X flip the item to face outward.
        ps.m_252781_(new Quaternionf().rotationZ(3.1415927f));
        ps.m_252781_(new Quaternionf().rotationX(3.1415927f));
        // Scaled last, so the offsets above stay unscaled.
        ps.m_85841_(1.3f, 1.3f, 1.3f);
    }

    /**
     * Applies Z, then Y, then X, skipping zero angles. The argument order is not the application
     * order: degrees(ps, 90, 0, 30) turns 30° about Z, then 90° about X.
     */
    private static void degrees(PoseStack ps, float x, float y, float z) {
        if (z != 0.0f) ps.m_252781_(new Quaternionf().rotationZ((float) Math.toRadians(z)));
        if (y != 0.0f) ps.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(y)));
        if (x != 0.0f) ps.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(x)));
    }
}
