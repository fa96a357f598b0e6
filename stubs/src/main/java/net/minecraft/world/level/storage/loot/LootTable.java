// Stand-in for Minecraft's LootTable (host class; no registry serves Minecraft): a table read from a data pack's loot_tables file (its plainest form), rolled into item stacks.
package net.minecraft.world.level.storage.loot;

public class LootTable {
    /** Its pools: {rolls, entries: [{type: minecraft:item, name, weight?, functions?: [{function: minecraft:set_count, count}]}]}. */
    private final com.google.gson.JsonArray pools;
    /** An empty table: it rolls nothing. */
    public LootTable() { this(new com.google.gson.JsonObject()); }
    /** The table of a loot_tables file. */
    public LootTable(com.google.gson.JsonObject json) { this.pools = json.has("pools") ? json.getAsJsonArray("pools") : new com.google.gson.JsonArray(); }
    /** getRandomItems: each pool rolls its number of times, each roll picks one of its entries by weight; each item stack that is not empty goes to the consumer. */
    public void m_287228_(net.minecraft.world.level.storage.loot.LootParams a0, java.util.function.Consumer<net.minecraft.world.item.ItemStack> a1) {
        net.minecraft.util.RandomSource random = a0.level.m_213780_();
        for (com.google.gson.JsonElement p : pools) {
            com.google.gson.JsonArray entries = p.getAsJsonObject().getAsJsonArray("entries");
            int total = 0;
            for (com.google.gson.JsonElement e : entries) total += weight(e);
            for (int n = number(p.getAsJsonObject().get("rolls"), random); n > 0 && total > 0; n--) {
                int pick = random.m_188503_(total);
                for (com.google.gson.JsonElement e : entries) {
                    if ((pick -= weight(e)) >= 0) continue;
                    net.minecraft.world.item.ItemStack stack = stack(e.getAsJsonObject(), random);
                    if (!stack.m_41619_()) a1.accept(stack);
                    break;
                }
            }
        }
    }

    private static int weight(com.google.gson.JsonElement entry) {
        return entry.getAsJsonObject().has("weight") ? entry.getAsJsonObject().get("weight").getAsInt() : 1;
    }

    /** An item entry's stack, its count set by its set_count functions (an entry of another type gives nothing). */
    private static net.minecraft.world.item.ItemStack stack(com.google.gson.JsonObject entry, net.minecraft.util.RandomSource random) {
        if (!entry.get("type").getAsString().equals("minecraft:item")) return net.minecraft.world.item.ItemStack.f_41583_;
        int count = 1;
        if (entry.has("functions"))
            for (com.google.gson.JsonElement f : entry.getAsJsonArray("functions"))
                if (f.getAsJsonObject().get("function").getAsString().equals("minecraft:set_count")) count = number(f.getAsJsonObject().get("count"), random);
        net.minecraft.world.item.Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(entry.get("name").getAsString()));
        return item == null || count <= 0 ? net.minecraft.world.item.ItemStack.f_41583_ : new net.minecraft.world.item.ItemStack(item, count);
    }

    /** A number: a constant (a plain number or {type: minecraft:constant, value}) or {type: minecraft:uniform, min, max}, a whole number from min to max. */
    private static int number(com.google.gson.JsonElement n, net.minecraft.util.RandomSource random) {
        if (n.isJsonPrimitive()) return Math.round(n.getAsFloat());
        com.google.gson.JsonObject o = n.getAsJsonObject();
        if (o.has("value")) return Math.round(o.get("value").getAsFloat());
        int min = Math.round(o.get("min").getAsFloat()), max = Math.round(o.get("max").getAsFloat());
        return min + random.m_188503_(max - min + 1);
    }
}
