package com.alvidor.dialog;

import com.alvidor.production.StationRecipe;
import com.alvidor.production.StationType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

/**
 * Текст вкладки торговца с рецептами: для каждого предмета категории — состав
 * из станочного рецепта либо из обычного рецепта.
 */
public final class TraderRecipeText {

    private TraderRecipeText() {}

    /** Префикс lang-ключей с названиями страниц. */
    public static final String PREFIX = "alvidor.dialog.trader.recipes_";

    /** Страница → id предметов. */
    public static final Map<String, List<String>> CATEGORIES = Map.of(
            "medicine", List.of(
            "basic_first_aid_kit", "standard_first_aid_kit", "advanced_first_aid_kit",
            "splint_kit", "advanced_splint_kit"),
            "construction", List.of(
                "kenshi_cage", "med_bed", "repair_bed", "city_beacon"),
            "mining", List.of("mine", "ore_drill"),
            "weapons", List.of("siege_frame", "siege_mechanism", "catapult"),
            "misc", List.of("kenshi_lockpick", "kat_pouch", "repair_kit"));

    /** Станочный рецепт по id выхода, если найден. */
    public static @Nullable StationRecipe stationRecipe(String id) {
        // Station recipe outputs are compared as full ids in the alvidor namespace, so the
        // bare id gets the prefix. The first match in StationType order wins.
        String full = "alvidor:" + id;
        for (StationType type : StationType.values()) {
            for (StationRecipe recipe : type.recipes()) {
                if (recipe.out().equals(full)) return recipe;
            }
        }
        // null sends parts() on to the ordinary recipe with the same id.
        return null;
    }

    /** Рецепты категории: «Название: 2 x Сталь, 2 x Ванекс», записи через точку. */
    public static Component build(Level level, String category) {
        // An unknown category gives an empty list, so the result is empty text and no error.
        List<String> ids = CATEGORIES.getOrDefault(category, List.of());
        StringBuilder text = new StringBuilder();
        for (String id : ids) {
            Map<Item, Integer> parts = parts(level, id);
            // Items without any recipe are skipped and leave no separator behind.
            if (parts == null) continue;
            if (text.length() > 0) text.append(". ");
            text.append(Component.m_237115_(BuiltInRegistries.f_257033_.m_7745_(
                    new ResourceLocation("alvidor", id)).m_5524_()).getString())
                    .append(": ");
            StringBuilder list = new StringBuilder();
            for (Map.Entry<Item, Integer> e : parts.entrySet()) {
                if (list.length() > 0) list.append(", ");
                list.append(e.getValue()).append(" x ").append(e.getKey().m_41466_().getString());
            }
            text.append(list);
        }
        return Component.m_237113_(text.toString());
    }

    /** Состав предмета: станочный рецепт — все строки, одинаковые предметы сложены;
     *  обычный рецепт — первая опция каждого ингредиента. {@code null} — рецепта нет
     *  или он пуст. */
    private static @Nullable Map<Item, Integer> parts(Level level, String id) {
        Map<Item, Integer> out = new LinkedHashMap<>();
        StationRecipe station = stationRecipe(id);
        if (station != null) {
            // Repeated items across rows are summed, and LinkedHashMap keeps first-seen order. For
            // example, rows 2 x A, 1 x B, 1 x A give "3 x A, 1 x B".
            for (StationRecipe.In in : station.in()) out.merge(in.first(), in.count(), Integer::sum);
            // A station recipe returns even with no rows, so it yields an empty map, not null.
            return out;
        }
        Recipe<?> recipe = level.m_7465_()
                .m_44043_(new ResourceLocation("alvidor", id)).orElse(null);
        if (recipe == null) return null;
        List<Ingredient> ings = new ArrayList<>(recipe.m_7527_());
        for (Ingredient ing : ings) {
            ItemStack[] options = ing.m_43908_();
            // Only the first option of each ingredient counts. An empty option list, or a first
            // option matching Items.f_41852_, adds nothing.
            if (options.length != 0 && !options[0].m_150930_(Items.f_41852_))
                out.merge(options[0].m_41720_(), options[0].m_41613_(), Integer::sum);
        }
        // null when no ingredient contributed, so build() drops the entry.
        return out.isEmpty() ? null : out;
    }
}
