package com.alvidor.item.crossbow;

import com.alvidor.client.handbow.HandbowClient;
import com.alvidor.combat.BodyRules;
import com.alvidor.entity.projectile.HandBoltEntity;
import com.alvidor.item.KenshiItems;
import com.alvidor.skills.KenshiSkill;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * The shared Kenshi crossbow class, built on vanilla's crossbow.
 *
 * <p><b>Reload time</b> — derived per crossbow and per holder's crossbows
 * skill (see {@link KenshiCrossbow#reloadTicks}).
 *
 * <p><b>The 55 % rule</b> — winding up past 55 % of the reload leaves a DRAWN
 * bow; the next wind-up from a drawn bow only needs the remaining 45 %.
 */
public class KenshiCrossbowItem extends CrossbowItem {

    /** Custom NBT: the bow's full reload for the current wind-up. */
    public static final String RELOAD_TAG = "KenshiReloadTicks";
    /**
     * Set once a wind-up passes DRAWN_AT and removed when the bow loads; drawn() ignores it while
     * loaded.
     */
    public static final String DRAWN_TAG = "KenshiDrawn";

    /** Fill fraction at which the bow counts as drawn. */
    public static final float DRAWN_AT = 0.55f;

    public final KenshiCrossbow bow;

    public KenshiCrossbowItem(KenshiCrossbow bow, Item.Properties props) {
        super(props);
        this.bow = bow;
    }

    /** The holder's Kenshi crossbow from whichever hand carries it, main hand
     *  first; empty if neither. */
    public static ItemStack held(LivingEntity entity) {
        if (entity.m_21205_().m_41720_() instanceof KenshiCrossbowItem) {
            return entity.m_21205_();
        }
        if (entity.m_21206_().m_41720_() instanceof KenshiCrossbowItem) {
            return entity.m_21206_();
        }
        return ItemStack.f_41583_;
    }

    /** Crossbow-attack projectile: the crossbow's bolt kind, stamped with the
     *  firing body's precision skill (aimed) — or a vanilla arrow when the
     *  holder isn't actually carrying a Kenshi crossbow. */
    public static AbstractArrow projectile(LivingEntity shooter) {
        // Always stamped as aimed, unlike bolts from BoltItem, which read AIMED.
        if (held(shooter).m_41720_()
                instanceof KenshiCrossbowItem xb) {
            HandBoltEntity bolt = new HandBoltEntity(
                    shooter.m_9236_(), shooter, xb.bow.ammo);
            bolt.prepare(xb.bow,
                    BodyRules.skill(shooter, KenshiSkill.PRECISION_SHOOTING),
                    true);
            return bolt;
        }
        // Without a Kenshi crossbow, a plain arrow is returned with no bolt stats.
        return new Arrow(shooter.m_9236_(), shooter);
    }

    /** Projectile velocity: the held crossbow's bolt speed, else the fallback. */
    public static float projectileSpeed(LivingEntity shooter, float fallback) {
        return held(shooter).m_41720_()
                instanceof KenshiCrossbowItem xb
                ? xb.bow.boltSpeed() : fallback;
    }

    // full reload for this shooter's crossbows skill
    public int reloadTicks(LivingEntity shooter) {
        return this.bow.reloadTicks(
                BodyRules.skill(shooter, KenshiSkill.CROSSBOWS));
    }

    /**
     * Charge target by stack state: the stamped (or skill-0) reload; starting
     * from a DRAWN bow only the remaining 45 % is needed.
     */
    public static int chargeTicks(ItemStack stack) {
        // RELOAD_TAG is written on the server when use starts; until the stack carries it, the
        // skill-0 reload is used. RANGER drawn at skill 0: round(85 × 0.45) = 38 ticks. A
        // non-Kenshi stack gets 25.
        if (stack.m_41720_() instanceof KenshiCrossbowItem xb) {
            CompoundTag tag = stack.m_41783_();
            int total = tag != null && tag.m_128441_(RELOAD_TAG)
                    ? tag.m_128451_(RELOAD_TAG) : xb.bow.reloadTicks(0);
            return drawn(stack)
                    ? Math.max(1, Math.round(
                    total * (1f - DRAWN_AT))) : total;
        }
        return 25;
    }

    public static boolean drawn(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A loaded bow never counts as drawn, even if the flag is still set.
        return tag != null && tag.m_128471_(DRAWN_TAG) && !m_40932_(stack);
    }

    /** Fill fraction the next wind-up starts from (0 or {@link #DRAWN_AT}). */
    public static float reloadStart(ItemStack stack) {
        return drawn(stack) ? DRAWN_AT : 0f;
    }

    private Predicate<ItemStack> ammo() {
        // Only bolts of this bow's kind match; plain and armour-piercing forms both pass.
        return stack -> stack.m_41720_() instanceof BoltItem bolt
                && bolt.kind == this.bow.ammo;
    }

    @Override public Predicate<ItemStack> m_6437_() { return ammo(); }

    @Override public Predicate<ItemStack> m_6442_() { return ammo(); }

    @Override
    public int m_6615_() {
        // EAGLES_CROSS 40.8 → 41, RANGER 20.8 → 21.
        return (int) Math.round(this.bow.aiRange());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                      InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // A loaded bow starts use without calling super, so the inherited handler does not run for
        // it; in this class only fire() shoots.
        if (m_40932_(stack)) {
            ownAmmo(stack);
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        // Written before super so the target stays fixed for the whole wind-up. The client keeps
        // the skill-0 fallback until it sees the tag.
        if (!level.m_5776_()) {
            // pin the charge target to this shooter's reload for the wind-up
            stack.m_41784_()
                    .m_128405_(RELOAD_TAG, reloadTicks(player));
        }
        return super.m_7203_(level, player, hand);
    }

    /** True while the entity is using a loaded Kenshi crossbow. */
    public static boolean aiming(LivingEntity entity) {
        return entity.m_6117_()
                && entity.m_21211_().m_41720_()
                instanceof KenshiCrossbowItem
                && m_40932_(entity.m_21211_());
    }

    /** Whether the shot currently being fired was aimed; read by {@link BoltItem}. */
    static final ThreadLocal<Boolean> AIMED
            = ThreadLocal.withInitial(() -> false);

    /**
     * Fires the loaded main-hand crossbow via the vanilla routine, then
     * clears its charged state.
     */
    public static void fire(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof KenshiCrossbowItem)
                || !m_40932_(stack)) {
            return;
        }
        CompoundTag tag = stack.m_41783_();
        // A bow flagged loaded with no charged projectiles is just unflagged, with no shot.
        if (tag == null || tag.m_128437_("ChargedProjectiles", 10)
                .isEmpty()) {
            m_40884_(stack, false);
            return;
        }
        ((KenshiCrossbowItem) stack.m_41720_()).ownAmmo(stack);
        // Read before use stops below, since aiming() needs the holder to still be using the item.
        boolean aimed = aiming(player);
        if (player.m_6117_()) {
            player.m_5810_();
        }
        AIMED.set(aimed);
        try {
            // 3.15 is also the speed that aiRange() measures against.
            m_40887_(player.m_9236_(), player,
                    InteractionHand.MAIN_HAND, stack, 3.15f, 1.0f);
        } finally {
            AIMED.set(false);
        }
        m_40884_(stack, false);
    }

    // ─── custom charge: drawn at 55 %, loaded at the full reload ─────────────

    @Override public int m_8105_(ItemStack stack) {
        // Held ticks are 72000 − remaining; for example, remaining 71932 means 68 ticks.
        return 72000;
    }

    /** Use ends on release. */
    @Override public boolean m_41463_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_5929_(Level level, LivingEntity shooter,
                        ItemStack stack, int remaining) {
        // Ticks while holding a loaded bow do nothing.
        if (m_40932_(stack)) {
            return;
        }
        super.m_5929_(level, shooter, stack, remaining);
        // once the charge target is reached, finish the load as if released
        if ((m_8105_(stack) - remaining) >= chargeTicks(stack)) {
            m_5551_(stack, level, shooter, remaining);
        }
    }

    @Override
    public void m_5551_(ItemStack stack, Level level,
                        LivingEntity shooter, int remaining) {
        // Both values are read before super, which may load the bow; loading flips drawn(), and
        // with it reloadStart and chargeTicks.
        boolean wasLoaded = m_40932_(stack);
        float start = reloadStart(stack);
        // From empty, RANGER at skill 0 held 50 of 85 ticks gives fill ≈ 0.59, so the bow becomes
        // drawn; at 40 ticks (≈ 0.47) nothing changes. From drawn, fill starts at 0.55 and can
        // only rise.
        float fill = start + (1f - start) * (m_8105_(stack) - remaining)
                / Math.max(1, chargeTicks(stack));
        super.m_5551_(stack, level, shooter, remaining);
        // Any non-bolt charge left by super is replaced here.
        ownAmmo(stack);
        if (wasLoaded) {
            // already loaded before release: leave the drawn flag alone
        } else if (m_40932_(stack)) {
            stack.m_41749_(DRAWN_TAG);
        } else if (fill >= DRAWN_AT) {
            stack.m_41784_()
                    .m_128379_(DRAWN_TAG, true);
        }
    }

    private void ownAmmo(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Returns unless ChargedProjectiles is a list; bolts of another kind are kept as loaded.
        if (tag == null || !tag.m_128425_("ChargedProjectiles", 9)) {
            return;
        }
        ListTag list = tag.m_128437_("ChargedProjectiles", 10);
        for (int i = 0; i < list.size(); i++) {
            ItemStack loaded = ItemStack.m_41712_(list.m_128728_(i));
            if (!(loaded.m_41720_() instanceof BoltItem)) {
                // replace any non-bolt charge with this bow's own bolt
                list.set(i, new ItemStack(
                        (ItemLike) KenshiItems.bolt(this.bow.ammo).get())
                        .m_41739_(new CompoundTag()));
            }
        }
    }

    // ─── client hooks ────────────────────────────────────────────────────────

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(HandbowClient.EXTENSIONS);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level,
                        List<Component> tip, TooltipFlag flag) {
        super.m_7373_(stack, level, tip, flag);
        tip.add(Component.m_237115_(m_40932_(stack)
                ? "alvidor.crossbow.loaded"
                : "alvidor.crossbow.empty")
                .m_130940_(m_40932_(stack)
                        ? ChatFormatting.GREEN : ChatFormatting.RED));
        // Rounded, so RANGER shows 25 and 38.
        tip.add(Component.m_237110_(
                "alvidor.crossbow.damage",
                Math.round(this.bow.damageMin()),
                Math.round(this.bow.damageMax()))
                .m_130940_(ChatFormatting.GRAY));
        // Shows the skill-0 and skill-100 reloads, e.g. RANGER "4.3" and "2.5" seconds, not the
        // holder's own skill.
        tip.add(Component.m_237110_(
                "alvidor.crossbow.reload",
                String.format("%.1f", this.bow.reloadTicks(0) / 20f),
                String.format("%.1f", this.bow.reloadTicks(100) / 20f))
                .m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237110_(
                "alvidor.crossbow.ammo",
                Component.m_237115_("item.alvidor."
                        + this.bow.ammo.itemId()))
                .m_130940_(ChatFormatting.GOLD));
    }
}
