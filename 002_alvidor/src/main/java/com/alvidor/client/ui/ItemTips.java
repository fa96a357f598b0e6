/*
 * Adds lines to item tooltips from a client-side Forge event. Every item whose unit weight is
 * positive gets a weight line from weight(), except swords and prosthetics. After that the handler
 * stops for items outside the alvidor namespace. This mod's own items may then add a trade price
 * line and a key hint from action(), which builds its hints through line() and KeyHint. Lines go
 * in the order weight, price, action.
 */
package com.alvidor.client.ui;

import com.alvidor.city.TradePricing;
import com.alvidor.item.KenshiKeyItem;
import com.alvidor.item.KenshiLockpickItem;
import com.alvidor.item.KenshiSwordItem;
import com.alvidor.item.KenshiWrenchItem;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.ProstheticItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.item.SplintKitItem;
import com.alvidor.item.WhetstoneItem;
import com.alvidor.item.crossbow.KenshiCrossbowItem;
import com.alvidor.production.BackpackItem;
import com.alvidor.production.TerrainScannerItem;
import com.alvidor.weight.Burden;
import com.alvidor.weight.ItemWeights;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tooltip lines: weight for any item, and for this mod's items the trade
 * price and the key that uses them.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ItemTips {
    private ItemTips() {}

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent e) {
        ItemStack st = e.getItemStack();
        if (st.m_41619_()) return;

        // Weight comes before the namespace gate, so it shows for every item.
        Component w = weight(st);
        // A null weight adds nothing, and the handler still goes on to the price and action lines.
        if (w != null) e.getToolTip().add(w);

        ResourceLocation id = st.m_41720_().m_204114_().m_205785_().m_135782_();
        if (!"alvidor".equals(id.m_135827_())) return;

        // Trade value, per item and for the whole stack.
        int price = TradePricing.priceOf(st);
        if (price > 0) {
            // For a stack of more than one, both the unit price and the stack price show. The
            // total is multiplied as a long so a large price times the count cannot overflow int.
            // For example, 1500 × 64 shows as "1 500" and "96 000".
            Component p = st.m_41613_() > 1
                    ? Component.m_237110_("alvidor.tip.price_n", Fmt.num(price), Fmt.num((long) price * st.m_41613_()))
                    : Component.m_237110_("alvidor.tip.price", Fmt.num(price));
            e.getToolTip().add(p.m_6881_().m_130940_(ChatFormatting.GRAY));
        }

        Component act = action(st.m_41720_());
        if (act != null) e.getToolTip().add(act);
    }

    /**
     * The weight line. Swords and prosthetics get none here; items without a
     * weight get none either. Contents are counted in.
     */
    private static Component weight(ItemStack st) {
        Item it = st.m_41720_();
        if (it instanceof KenshiSwordItem) return null;
        if (it instanceof ProstheticItem) return null;
        float unit = ItemWeights.unit(it);
        // A zero or negative unit weight means the item gets no weight line.
        if (unit <= 0) return null;

        float inside = ItemWeights.contents(st, false);
        Component c;
        // This branch is checked before the stack count, so a packed backpack shows the pack line
        // even when stacked.
        if (it instanceof BackpackItem && inside > 0) {
            // Packed: total weight and what the pack adds to the burden.
            c = Component.m_237110_("alvidor.tip.weight_pack",
                    Fmt.kg(unit + inside), Fmt.kg(Burden.backpack(st)));
        } else if (st.m_41613_() > 1) {
            // Contents count once per item. With unit 0.25, count 12 and nothing inside, Fmt.kg
            // shows "0,25" and a total of "3".
            c = Component.m_237110_("alvidor.tip.weight_n", Fmt.kg(unit), Fmt.kg(unit * st.m_41613_() + inside * st.m_41613_()));
        } else if (inside > 0) {
            // Full weight, contents included.
            c = Component.m_237110_("alvidor.tip.weight_full", Fmt.kg(unit + inside));
        } else {
            c = Component.m_237110_("alvidor.tip.weight", Fmt.kg(unit));
        }
        return c.m_6881_().m_130940_(ChatFormatting.DARK_GRAY);
    }

    /** "[key] verb": the key in yellow, the verb in gray. */
    private static MutableComponent line(
            KeyMapping key, String verb) {
        // The key name comes from KeyHint, in brackets with a trailing space, followed by the
        // translated verb.
        return Component.m_237113_("[" + KeyHint.of(key).getString() + "] ")
                .m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237115_(verb).m_130940_(ChatFormatting.GRAY));
    }

    /**
     * The checks run top to bottom and the first match wins, so an item that is an instance of two
     * listed classes gets the earlier hint. A null result means no action line is added.
     */
    private static Component action(Item it) {
        Options o = Minecraft.m_91087_().f_91066_;
        if (it instanceof MedicalKitItem)             return line(o.f_92095_, "alvidor.tip.act.bandage");
        if (it instanceof SplintKitItem)              return line(o.f_92095_, "alvidor.tip.act.splint");
        if (it instanceof WhetstoneItem)              return line(o.f_92095_, "alvidor.tip.act.whetstone");
        if (it instanceof RepairKitItem)              return line(o.f_92095_, "alvidor.tip.act.repair");
        if (it instanceof KenshiWrenchItem)           return line(o.f_92095_, "alvidor.tip.act.wrench");
        if (it instanceof KenshiLockpickItem)         return line(o.f_92095_, "alvidor.tip.act.lockpick");
        if (it instanceof KenshiKeyItem)              return line(o.f_92095_, "alvidor.tip.act.key");
        if (it instanceof KenshiCrossbowItem)         return line(o.f_92095_, "alvidor.tip.act.crossbow");
        // The backpack hint joins the shift hint and the same key, and is built inline because
        // line() takes only one key.
        if (it instanceof BackpackItem)
                                                      return Component.m_237113_("[" + KeyHint.shift().getString() + "+"
                              + KeyHint.of(o.f_92095_).getString() + "] ")
                              .m_130940_(ChatFormatting.YELLOW)
                              .m_7220_(Component.m_237115_("alvidor.tip.act.backpack").m_130940_(ChatFormatting.GRAY));
        if (it instanceof TerrainScannerItem)
                                                      return line(o.f_92095_, "alvidor.tip.act.scanner");
        // A prosthetic names no key.
        if (it instanceof ProstheticItem)
                                                      return Component.m_237115_("alvidor.tip.act.prosthetic")
                              .m_130940_(ChatFormatting.GRAY);
        // Any other edible item.
        if (it.m_41472_()) return line(o.f_92095_, "alvidor.tip.act.eat");
        return null;
    }
}
