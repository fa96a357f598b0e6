package com.alvidor.client.ui.body;

import com.alvidor.client.ui.RaceText;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.item.armor.GearMods;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.production.BackpackType;
import com.alvidor.production.Backpacks;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.weight.Burden;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * The live medical + encumbrance verdict, rebuilt every time the panel draws. Pure UI
 * derivation from the {@link LimbHealthData} plus the shared injury formulas, so the values
 * shown are the same factors combat and movement use.
 */
public final class Debuffs {

    private Debuffs() {
    }

    /** One debuff line plus its source (the part or gear it came from), shown in brackets.
     *  {@code cause} null = a global state with no part (starving). */
    public record Debuff(Component text, Component cause, int color) {
        public Component line() {
            // With no cause the line is the bare text, with no brackets.
            return cause == null ? text : Component.m_237119_()
                    .m_7220_(text).m_130946_(" (").m_7220_(cause).m_130946_(")");
        }
    }

    /** The body order every medical line is listed in. */
    private static final LimbType[] ORDER = {
        LimbType.HEAD, LimbType.CHEST, LimbType.STOMACH,
        LimbType.RIGHT_ARM, LimbType.LEFT_ARM, LimbType.RIGHT_LEG, LimbType.LEFT_LEG};

    public static Component part(LimbType lt) {
        // Locale.ROOT keeps the key stable under any default locale: RIGHT_ARM gives
        // "alvidor.body.part.right_arm".
        return Component.m_237115_("alvidor.body.part." + lt.name().toLowerCase(Locale.ROOT));
    }

    /** Burden-free overload. */
    public static List<Debuff> of(LivingEntity e, LimbHealthData l, int hunger) {
        // A burden of 0 skips every load line.
        return of(e, l, hunger, 0f);
    }

    /** Every active debuff / encumbrance warning, medical first, then hunger, burden and gear.
     *  Empty = fine. */
    public static List<Debuff> of(LivingEntity e, LimbHealthData l, int hunger, float burden) {
        List<Debuff> out = new ArrayList<>();
        // Without limb data all medical lines are skipped, but hunger, burden and gear lines still
        // apply.
        if (l != null) {
            // one line per part and condition
            for (LimbType lt : ORDER) {
                if (l.getBleedRate(lt) > 0)
                    out.add(new Debuff(Component.m_237115_(RaceText.key("alvidor.body.debuff.bleeding", e)), part(lt), 0xFFE06A52));
            }
            for (LimbType lt : ORDER) {
                int d = l.getDegradeLevel(lt);
                if (d > 0)
                    out.add(new Debuff(Component.m_237110_(RaceText.key("alvidor.body.debuff.rot", e), d), part(lt), 0xFFE06A52));
            }
            for (LimbType lt : ORDER) {
                // A part replaced by a prosthetic does not count as lost.
                if (l.isAmputated(lt) && !l.isProsthetic(lt))
                    out.add(new Debuff(Component.m_237115_("alvidor.body.debuff.lost"), part(lt), 0xFFE06A52));
            }
            // wear — only the most worn part, and only from 5% up; amber below half, red from half
            LimbType worn = null; int wornPct = 0;
            for (LimbType lt : ORDER) {
                // Wear as a percent of base max HP, with the divisor floored at 1. For example,
                // wear 12 on base 40 gives 30. Strict > keeps the earlier part in ORDER on a tie.
                int p = Math.round(100f * l.getWear(lt) / Math.max(1f, l.getBaseMaxHp(lt)));
                if (p > wornPct) { wornPct = p; worn = lt; }
            }
            if (worn != null && wornPct >= 5)
                out.add(new Debuff(Component.m_237110_("alvidor.body.debuff.wear", wornPct),
                    part(worn), wornPct >= 50 ? 0xFFE06A52 : 0xFFBEB840));

            // Other leg states add no line.
            switch (BodyRules.legs(e)) {
                case CRAWL -> out.add(new Debuff(Component.m_237115_("alvidor.body.debuff.crawl"), part(worst(l, LimbType.RIGHT_LEG, LimbType.LEFT_LEG)), 0xFFE06A52));
                case LIMP -> out.add(new Debuff(Component.m_237115_("alvidor.body.debuff.limp"), part(worst(l, LimbType.RIGHT_LEG, LimbType.LEFT_LEG)), 0xFFE06A52));
                default -> {
                }
            }
            // percent losses from the shared injury formulas, each blamed on the worst involved part
            pct(out, "alvidor.body.debuff.run", (float) BodyRules.legRunFactor(e), part(worst(l, LimbType.RIGHT_LEG, LimbType.LEFT_LEG)));
            pct(out, "alvidor.body.debuff.attack", BodyRules.injuryFactor(e, KenshiSkill.MELEE_ATTACK),
                part(worst(l, LimbType.RIGHT_ARM, LimbType.LEFT_ARM, LimbType.CHEST, LimbType.STOMACH)));
            pct(out, "alvidor.body.debuff.defence", BodyRules.injuryFactor(e, KenshiSkill.MELEE_DEFENCE),
                part(worst(l, LimbType.RIGHT_ARM, LimbType.LEFT_ARM, LimbType.HEAD)));
        }
        // starving needs no limb data; robots are exempt
        if (hunger >= 0 && hunger < 15 && !FirstAid.isRobot(e))
            out.add(new Debuff(Component.m_237115_("alvidor.body.debuff.starving"), null, 0xFFE06A52));
        if (burden > 0f) {
            // For example, a speed multiplier of 0.8 gives slow = 20.
            int slow = Math.round((1f - Burden.speedMult(burden)) * 100f);
            Component cause = Component.m_237115_("alvidor.body.cause.load");
            // Over 100% load the line shows both the load percent and the slowdown. Heavy shows
            // only when the slowdown rounds to 3 or more.
            if (burden > 1f) out.add(new Debuff(Component.m_237110_("alvidor.body.debuff.overload",
                Math.round(burden * 100f), slow), cause, 0xFFE06A52));
            else if (slow >= 3) out.add(new Debuff(Component.m_237110_("alvidor.body.debuff.heavy", slow), cause, 0xFFBEB840));
            // Adds to the overload line instead of replacing it.
            if (burden > 2.5f) out.add(new Debuff(Component.m_237115_("alvidor.body.debuff.legs_load"), cause, 0xFFE06A52));
        }
        // the cost side of worn armor and backpack, each named as the source
        for (EquipmentSlot s : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // Only the four armor slots are checked; held items add nothing.
            ItemStack st = e.m_6844_(s);
            if (st.m_41720_() instanceof KenshiArmorItem k)
                gear(out, k.mods, st.m_41786_());
        }
        BackpackType pack = Backpacks.wornType(e);
        if (pack != null) gear(out, pack.mods, Component.m_237115_("alvidor.body.cause.backpack"));
        return out;
    }

    /** One gear piece's penalties as debuff lines: stealth and athletics multipliers below
     *  0.999, and a negative combat skill modifier. */
    private static void gear(List<Debuff> out, GearMods m, Component cause) {
        // The 0.999 cutoff keeps multipliers that are effectively 1 from producing a line.
        if (m.stealth() < 0.999f)
            out.add(new Debuff(Component.m_237110_("alvidor.body.debuff.stealth", mult(m.stealth())), cause, 0xFFBEB840));
        if (m.athletics() < 0.999f)
            out.add(new Debuff(Component.m_237110_("alvidor.body.debuff.run", Math.round((1f - m.athletics()) * 100f)), cause, 0xFFBEB840));
        if (m.combatSkill() < 0)
            out.add(new Debuff(Component.m_237110_("alvidor.body.debuff.combat", m.combatSkill()), cause, 0xFFBEB840));
    }

    /** A percent-loss line for a shared formula factor; nothing when the rounded loss is 0. */
    private static void pct(List<Debuff> out, String key, float mult, Component cause) {
        // A multiplier above 1 gives a negative cut, so no line.
        int cut = Math.round((1f - mult) * 100f);
        if (cut > 0) out.add(new Debuff(Component.m_237110_(key, cut), cause, 0xFFE06A52));
    }

    /** A multiplier as "×0,9": two decimals, trailing zeros trimmed, decimal comma. */
    private static String mult(float m) {
        // 0.90 becomes "×0.90", then "×0,9". 1.00 becomes "×1." after trimming, then "×1".
        return ("×" + String.format(Locale.ROOT, "%.2f", m))
            .replaceAll("0+$", "").replaceAll("\\.$", "").replace('.', ',');
    }

    /** Of these parts, the worst off — an amputated one first, else the one with the lowest
     *  natural HP share. */
    private static LimbType worst(LimbHealthData l, LimbType... parts) {
        // The first part is the fallback, so the result is never null. Every caller passes at
        // least two parts.
        LimbType w = parts[0]; float best = Float.MAX_VALUE;
        for (LimbType lt : parts) {
            // An amputated part scores -1, below any HP share, so it wins. Strict < keeps the
            // earlier part on ties.
            float f = l.isAmputated(lt) ? -1f : l.getNaturalHp(lt) / Math.max(1f, l.getMaxHp(lt));
            if (f < best) { best = f; w = lt; }
        }
        return w;
    }
}
