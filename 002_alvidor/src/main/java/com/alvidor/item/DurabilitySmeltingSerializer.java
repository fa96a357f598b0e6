/*
 * Builds a DurabilitySmeltingRecipe from datapack JSON, and moves the same recipe between server
 * and client over a FriendlyByteBuf. m_6729_ applies defaults for the optional fields and accepts
 * the result either as an object or as a plain item id. m_6178_ writes group, category,
 * ingredient, result, experience and cooking time, and m_8005_ reads them back in that same order,
 * so the two must stay in step.
 */
package com.alvidor.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.ItemLike;

/**
 * {@link RecipeSerializer} for the durability-based smelting recipe.
 *
 * <p>Reads the same JSON fields as a cooking recipe: {@code group}, {@code category},
 * {@code ingredient}, {@code result}, {@code experience} and {@code cookingtime}
 * (default 200 ticks).</p>
 */
public class DurabilitySmeltingSerializer implements RecipeSerializer<DurabilitySmeltingRecipe> {

    /** Default cooking time in ticks. */
    private static final int DEFAULT_COOKING_TIME = 200;

    @Override
    public DurabilitySmeltingRecipe m_6729_(ResourceLocation id, JsonObject json) {
        String group = GsonHelper.m_13851_(json, "group", "");
        // A missing "category" passes null to the lookup, which then falls back to MISC.
        CookingBookCategory category = CookingBookCategory.f_244271_.m_262792_(
                GsonHelper.m_13851_(json, "category", null), CookingBookCategory.MISC);

        // The ingredient may be given as a JSON array or as a single object. Both forms are handed
        // to Ingredient.
        JsonElement ingredientJson = GsonHelper.m_13885_(json, "ingredient")
                ? GsonHelper.m_13933_(json, "ingredient")
                : GsonHelper.m_13930_(json, "ingredient");
        Ingredient ingredient = Ingredient.m_288218_(ingredientJson, false);

        // The result is required: without it the recipe fails to load with a JsonSyntaxException.
        if (!json.has("result")) {
            throw new JsonSyntaxException("Missing result, expected to find a string or object");
        }
        ItemStack result;
        // The object form goes through ShapedRecipe's stack parser. The string form builds a
        // one-item stack from the registry and throws IllegalStateException if the id is not
        // registered.
        if (json.get("result").isJsonObject()) {
            result = ShapedRecipe.m_151274_(GsonHelper.m_13930_(json, "result"));
        } else {
            String itemId = GsonHelper.m_13906_(json, "result");
            ResourceLocation itemLoc = new ResourceLocation(itemId);
            result = new ItemStack((ItemLike) BuiltInRegistries.f_257033_.m_6612_(itemLoc).orElseThrow(
                    () -> new IllegalStateException("Item: " + itemId + " does not exist")));
        }

        // Experience defaults to 0 and the cooking time to 200 ticks when the fields are absent.
        float experience = GsonHelper.m_13820_(json, "experience", 0.0f);
        int cookingTime = GsonHelper.m_13824_(json, "cookingtime", DEFAULT_COOKING_TIME);
        return new DurabilitySmeltingRecipe(id, group, category, ingredient, result, experience, cookingTime);
    }

    @Override
    public DurabilitySmeltingRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
        // Fields are read in exactly the order m_6178_ writes them. Reordering either side
        // corrupts every later field.
        String group = buf.m_130277_();
        CookingBookCategory category = buf.m_130066_(CookingBookCategory.class);
        Ingredient ingredient = Ingredient.m_43940_(buf);
        ItemStack result = buf.m_130267_();
        float experience = buf.readFloat();
        int cookingTime = buf.m_130242_();
        return new DurabilitySmeltingRecipe(id, group, category, ingredient, result, experience, cookingTime);
    }

    @Override
    public void m_6178_(FriendlyByteBuf buf, DurabilitySmeltingRecipe recipe) {
        buf.m_130070_(recipe.m_6076_());
        buf.m_130068_(recipe.m_245534_());
        // Only the first entry of the ingredient list is sent, matching the single ingredient that
        // m_8005_ reads back.
        recipe.m_7527_().get(0).m_43923_(buf);
        buf.m_130055_(recipe.m_8043_(null));
        buf.writeFloat(recipe.m_43750_());
        buf.m_130130_(recipe.m_43753_());
    }
}
