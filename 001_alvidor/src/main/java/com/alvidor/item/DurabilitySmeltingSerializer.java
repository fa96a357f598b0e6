/*
 * Turns JSON into DurabilitySmeltingRecipe objects and moves them across a FriendlyByteBuf. JSON
 * parsing treats group, category, experience and cookingtime as optional with defaults. The
 * ingredient is required and may take either of two forms, chosen by GsonHelper.m_13885_. The
 * result is required and may be an object or an item id string. The network write and read methods
 * handle the same six fields in the same order: group, category, ingredient, result, experience
 * and cooking time.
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

public class DurabilitySmeltingSerializer implements RecipeSerializer<DurabilitySmeltingRecipe> {

    /**
     * This is the cooking time used when the JSON omits cookingtime.
     */
    private static final int DEFAULT_COOKING_TIME = 200;

    @Override
    public DurabilitySmeltingRecipe m_6729_(ResourceLocation id, JsonObject json) {
        String group = GsonHelper.m_13851_(json, "group", "");
        CookingBookCategory category = CookingBookCategory.f_244271_.m_262792_(
            GsonHelper.m_13851_(json, "category", null), CookingBookCategory.MISC);
        JsonElement ingredientJson = GsonHelper.m_13885_(json, "ingredient")
            ? GsonHelper.m_13933_(json, "ingredient")
            : GsonHelper.m_13930_(json, "ingredient");
        Ingredient ingredient = Ingredient.m_288218_(ingredientJson, false);

        // The key is checked by hand because result may be a full stack object or a bare id
        // string, so the form is chosen before reading.
        if (!json.has("result")) throw new JsonSyntaxException("Missing result, expected to find a string or object");
        ItemStack result;
        if (json.get("result").isJsonObject())
            result = ShapedRecipe.m_151274_(GsonHelper.m_13930_(json, "result"));
        else {
            String itemId = GsonHelper.m_13906_(json, "result");
            ResourceLocation resourceLocation = new ResourceLocation(itemId);
            // An unknown id fails with IllegalStateException naming it. For example, "foo:bar"
            // gives "Item: foo:bar does not exist".
            result = new ItemStack((ItemLike) BuiltInRegistries.f_257033_.m_6612_(resourceLocation).orElseThrow(() -> new IllegalStateException("Item: " + itemId + " does not exist")));
        }

        float experience = GsonHelper.m_13820_(json, "experience", 0.0F);
        int cookingTime = GsonHelper.m_13824_(json, "cookingtime", DEFAULT_COOKING_TIME);
        return new DurabilitySmeltingRecipe(id, group, category, ingredient, result, experience, cookingTime);
    }

    /**
     * The read order here must mirror m_6178_ field for field, or every later value is read from
     * the wrong bytes.
     */
    @Override
    public DurabilitySmeltingRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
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
        // Only the first entry of m_7527_ is written, which matches the single Ingredient that
        // m_8005_ reads back.
        recipe.m_7527_().get(0).m_43923_(buf);
        buf.m_130055_(recipe.m_8043_(null));
        buf.writeFloat(recipe.m_43750_());
        buf.m_130130_(recipe.m_43753_());
    }
}
