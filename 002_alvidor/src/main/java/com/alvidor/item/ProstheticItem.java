package com.alvidor.item;

import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.limb.ProstheticSeries;
import com.alvidor.production.CostModel;
import com.alvidor.skills.KenshiSkill;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A prosthetic arm or leg of a given series. Its stats and price depend on the
 * stack's quality, and the tooltip lists them.
 */
public class ProstheticItem extends Item {

    public static final int MAX_DAMAGE = 100;

    public enum Kind { ARM, LEG }

    private final Kind kind;
    private final ProstheticSeries series;

    public ProstheticItem(ProstheticSeries series, Kind kind, Item.Properties props) {
        super(props);
        this.series = series;
        this.kind = kind;
    }

    public Kind kind() { return kind; }
    public ProstheticSeries series() { return series; }

    /** Whether this part fits the limb: right kind of limb AND the series' own restriction. */
    public boolean fits(LimbType limb) {
        // Both must hold, so an arm part never fits a leg whatever the series allows.
        return (kind == Kind.ARM ? limb.isArm() : limb.isLeg()) && series.fits(limb);
    }

    // --- Price + Tooltip -----------

    /** Skills listed in the tooltip, in this order; only values that differ from default are shown. */
    private static final KenshiSkill[] SHOWN = {
        KenshiSkill.STRENGTH, KenshiSkill.AGILITY, KenshiSkill.CROSSBOWS,
        KenshiSkill.THIEVERY, KenshiSkill.STEALTH };

    /** Price per unit of series value. */
    public static final float PRICE_PER_VALUE = 0.1F;

    /** Which limb the tooltip describes: right-side parts show the right limb, all others the left. */
    private LimbType shownLimb() {
        // Only a positive side counts as right. Side 0 and negative both show the left limb.
        boolean right = series.side > 0;
        return kind == Kind.ARM
            ? (right ? LimbType.RIGHT_ARM : LimbType.LEFT_ARM)
            : (right ? LimbType.RIGHT_LEG : LimbType.LEFT_LEG);
    }

    /** Price: the larger of the value-based price and the shop price scaled by quality. */
    public int price(ItemStack stack) {
        int q = ProstheticQuality.get(stack);
        float byValue = series.value(q) * PRICE_PER_VALUE;
        // The quality factor is 0.7 at quality 0, 1.0 at 30 and 1.7 at 100.
        float byChain = CostModel.shopPrice(this) * (0.7F + q / 100.0F);
        // At least 1. Example: series value 250 at this quality gives 25 by value. If the shop
        // price is 40 at quality 50, the chain price is 40 * 1.2 = 48, so the price is 48.
        return Math.max(1, Math.round(Math.max(byValue, byChain)));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        int q = ProstheticQuality.get(stack);
        LimbType limb = shownLimb();
        tip.add(Component.m_237110_("alvidor.prosthetic.quality",
            Component.m_237115_(ProstheticQuality.grade(q).key()), q)
            .m_130940_(ChatFormatting.AQUA));
        // HP is shown rounded to a whole number.
        tip.add(Component.m_237110_("alvidor.prosthetic.hp",
            Math.round(series.maxHp(limb, q))).m_130940_(ChatFormatting.GRAY));
        // Which side a one-sided part is made for.
        if (series.side != 0) tip.add(Component.m_237115_(series.side < 0
            ? "alvidor.prosthetic.left_only" : "alvidor.prosthetic.right_only")
            .m_130940_(ChatFormatting.GOLD));
        // Each stat as a percentage against the default; unchanged stats are skipped.
        line(tip, "alvidor.prosthetic.stat.athletics", series.athletics(limb, q));
        line(tip, "alvidor.prosthetic.stat.swimming", series.swimming(limb, q));
        for (KenshiSkill s : SHOWN)
            line(tip, "alvidor.prosthetic.stat." + s.name().toLowerCase(Locale.ROOT), series.skill(s, limb, q));
        // Bonus unarmed damage from the part.
        float unarmed = series.unarmedBonus(limb, q);
        // Bonuses of 0.05 or less are hidden. Larger ones are shown to one decimal.
        if (unarmed > 0.05f) tip.add(Component.m_237110_(
            "alvidor.prosthetic.unarmed", String.format("+%.1f", unarmed))
            .m_130940_(ChatFormatting.GREEN));
        // Weight of the part.
        tip.add(Component.m_237110_("alvidor.prosthetic.weight",
            String.format("%.0f", series.itemStats().weightKg()))
            .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** One stat line as a signed percentage, green when better and red when worse than default. */
    private static void line(List<Component> tip, String key, float mult) {
        // Stats within 0.005 of the default count as unchanged and are left out.
        if (Math.abs(mult - 1f) < 0.005f) return; // same as the default
        // A multiplier of 1.25 shows +25% and 0.8 shows -20%.
        int pct = Math.round((mult - 1f) * 100f);
        tip.add(Component.m_237115_(key)
            .m_130946_(": " + (pct > 0 ? "+" : "") + pct + "%")
            .m_130940_(pct > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
    }
}
