// Stand-in for the game's bootstrap (host part; no registry serves Minecraft): the host's own blocks, items, entity kinds, menu types and enchantments go into their registries, each under its game id where the mod names that id (minecraft:chest, minecraft:bread, minecraft:horse...) and also under minecraft:<its field name>, before the mod registers its own.
package host;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;

final class VanillaEntries {
    private VanillaEntries() {}

    /** The game ids of the host's blocks that the mod names, by field. */
    private static final Map<String, String> BLOCK_IDS = ids(
            "f_50016_ air f_50069_ stone f_50652_ cobblestone f_50087_ chest f_49994_ gravel f_152496_ tuff f_152550_ deepslate "
            + "f_152551_ cobbled_deepslate f_50062_ sandstone f_50122_ granite f_49990_ water f_49991_ lava f_50093_ farmland "
            + "f_50493_ dirt f_49992_ sand f_50440_ grass_block f_50132_ oak_fence f_50091_ crafting_table f_50094_ furnace f_50322_ anvil "
            + "f_49999_ oak_log f_50050_ oak_leaves f_50154_ oak_door f_50077_ tnt f_50095_ oak_sign f_50158_ oak_wall_sign f_50085_ spawner "
            + "f_50092_ wheat f_50083_ fire");
    /** The game ids of the host's items that the mod names, by field. */
    private static final Map<String, String> ITEM_IDS = ids(
            "f_41852_ air f_42413_ coal f_42414_ charcoal f_151050_ raw_iron f_151051_ raw_copper f_151053_ raw_gold "
            + "f_42416_ iron_ingot f_151052_ copper_ingot f_42417_ gold_ingot f_42415_ diamond f_42406_ bread f_42405_ wheat "
            + "f_42404_ wheat_seeds f_42594_ cobblestone f_41905_ stone f_42401_ string f_42454_ leather f_42500_ bone "
            + "f_42499_ bone_meal f_42398_ stick f_42749_ iron_nugget f_42412_ arrow f_42411_ bow f_42740_ shield "
            + "f_42717_ crossbow f_42383_ iron_sword f_42386_ iron_axe f_42388_ diamond_sword f_42620_ potato f_42619_ carrot "
            + "f_42732_ beetroot f_42733_ beetroot_seeds f_42579_ beef f_42485_ porkchop f_42581_ chicken f_42658_ mutton "
            + "f_42697_ rabbit f_42580_ cooked_beef f_42486_ cooked_porkchop f_42582_ cooked_chicken f_42659_ cooked_mutton "
            + "f_42674_ baked_potato f_42526_ cod f_42527_ salmon f_42583_ rotten_flesh f_42419_ netherite_scrap f_42451_ redstone "
            + "f_41996_ tnt f_42409_ flint_and_steel f_42469_ iron_chestplate f_42741_ elytra f_42688_ firework_rocket f_42447_ water_bucket f_42000_ torch "
            + "f_41870_ white_wool f_42647_ oak_planks f_42587_ gold_nugget f_42418_ netherite_ingot f_42385_ iron_pickaxe "
            + "f_42690_ enchanted_book f_42100_ enchanting_table f_42146_ anvil f_42428_ stone_axe f_42387_ iron_hoe f_41856_ sandstone "
            + "f_41904_ glass f_41963_ ladder f_42570_ red_bed f_42400_ mushroom_stew f_42687_ pumpkin_pie f_42572_ cookie "
            + "f_42780_ sweet_berries f_42787_ honey_bottle f_42654_ leather_horse_armor f_42651_ iron_horse_armor "
            + "f_42652_ golden_horse_armor f_42653_ diamond_horse_armor "
            + "f_42407_ leather_helmet f_42408_ leather_chestplate f_42462_ leather_leggings f_42463_ leather_boots "
            + "f_42464_ chainmail_helmet f_42465_ chainmail_chestplate f_42466_ chainmail_leggings f_42467_ chainmail_boots "
            + "f_42468_ iron_helmet f_42470_ iron_leggings f_42471_ iron_boots "
            + "f_42476_ golden_helmet f_42477_ golden_chestplate f_42478_ golden_leggings f_42479_ golden_boots "
            + "f_42472_ diamond_helmet f_42473_ diamond_chestplate f_42474_ diamond_leggings f_42475_ diamond_boots "
            + "f_42480_ netherite_helmet f_42481_ netherite_chestplate f_42482_ netherite_leggings f_42483_ netherite_boots "
            + "f_42450_ saddle f_42534_ lapis_lazuli f_42616_ emerald f_42686_ nether_star");
    /** The game ids of the host's enchantments that the mod names, by field. */
    private static final Map<String, String> ENCHANTMENT_IDS = ids(
            "f_44975_ binding_curse f_44977_ sharpness f_44965_ protection f_44962_ mending f_44980_ knockback f_44981_ fire_aspect "
            + "f_44982_ looting f_44986_ unbreaking");
    /** The game ids of the host's entity kinds, by field (a kind's loot table is named after its id). */
    private static final Map<String, String> ENTITY_IDS = ids(
            "f_20532_ player f_20461_ item f_147036_ marker f_20457_ horse f_20553_ cat f_20509_ phantom f_20548_ arrow "
            + "f_20465_ lightning_bolt f_20458_ husk f_20560_ donkey f_20503_ mule f_20525_ skeleton_horse f_20502_ zombie_horse "
            + "f_20510_ pig f_20557_ cow f_20529_ armor_stand f_20515_ tnt f_20450_ falling_block f_20451_ firework_rocket");
    /** The game ids of the host's menu types, by field (the generic menus of one to six rows of nine). */
    private static final Map<String, String> MENU_IDS = ids(
            "f_39957_ generic_9x1 f_39958_ generic_9x2 f_39959_ generic_9x3 f_39960_ generic_9x4 f_39961_ generic_9x5 f_39962_ generic_9x6");
    /** Other items the mod names by game id alone (no field of Items holds them): each is a plain host item. */
    private static final String NAMED_ITEMS = "acacia_log acacia_planks amethyst_shard andesite birch_log birch_planks "
            + "black_dye blue_dye bricks brown_dye bucket cactus cooked_cod cooked_salmon cyan_dye dark_oak_log "
            + "dark_oak_planks deepslate cobbled_deepslate diorite granite gravel gray_dye green_dye "
            + "hay_block jungle_log jungle_planks lantern light_blue_dye light_gray_dye lime_dye magenta_dye oak_log "
            + "orange_concrete orange_dye pink_dye purple_dye rabbit_hide red_dye sand spruce_log spruce_planks "
            + "sugar_cane tropical_fish tuff white_concrete white_dye yellow_dye "
            + "blaze_rod ghast_tear magma_cream quartz glowstone_dust nether_wart wither_skeleton_skull soul_sand "
            + "white_bed orange_bed magenta_bed light_blue_bed yellow_bed lime_bed pink_bed gray_bed light_gray_bed cyan_bed purple_bed blue_bed brown_bed green_bed black_bed";

    /** Registers the static blocks of Blocks, the static items of Items, the static kinds of EntityType, the static menu types of MenuType and the static enchantments of Enchantments, then the items of the chest, the crafting table and the furnace, which place them, the other hoes (of their tiers), and the other named items. */
    @SuppressWarnings("unchecked")
    static void register() throws IllegalAccessException {
        register(net.minecraft.world.level.block.Blocks.class, net.minecraft.world.level.block.Block.class, ForgeRegistries.BLOCKS, BLOCK_IDS);
        register(net.minecraft.world.item.Items.class, net.minecraft.world.item.Item.class, ForgeRegistries.ITEMS, ITEM_IDS);
        register(net.minecraft.world.entity.EntityType.class, net.minecraft.world.entity.EntityType.class, ForgeRegistries.ENTITY_TYPES, ENTITY_IDS);
        register(net.minecraft.world.inventory.MenuType.class, net.minecraft.world.inventory.MenuType.class, ForgeRegistries.MENU_TYPES, MENU_IDS);
        register(net.minecraft.world.item.enchantment.Enchantments.class, net.minecraft.world.item.enchantment.Enchantment.class, ForgeRegistries.ENCHANTMENTS, ENCHANTMENT_IDS);
        ForgeRegistry<net.minecraft.world.item.Item> items = (ForgeRegistry<net.minecraft.world.item.Item>) ForgeRegistries.ITEMS;
        for (String id : "chest crafting_table furnace".split(" "))
            items.register(new ResourceLocation("minecraft", id), new net.minecraft.world.item.BlockItem(ForgeRegistries.BLOCKS.getValue(new ResourceLocation("minecraft", id)), new net.minecraft.world.item.Item.Properties()));
        String[] hoes = "wooden_hoe stone_hoe golden_hoe diamond_hoe netherite_hoe".split(" ");
        net.minecraft.world.item.Tier[] tiers = {net.minecraft.world.item.Tiers.WOOD, net.minecraft.world.item.Tiers.STONE, net.minecraft.world.item.Tiers.GOLD, net.minecraft.world.item.Tiers.DIAMOND, net.minecraft.world.item.Tiers.NETHERITE};
        for (int i = 0; i < hoes.length; i++)
            items.register(new ResourceLocation("minecraft", hoes[i]), new net.minecraft.world.item.HoeItem(tiers[i], new int[] {0, -1, 0, -3, -4}[i], new float[] {-3.0F, -2.0F, -3.0F, 0.0F, 0.0F}[i], new net.minecraft.world.item.Item.Properties().m_41487_(1)));
        for (String id : NAMED_ITEMS.split(" "))
            items.register(new ResourceLocation("minecraft", id), new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));
    }

    /** Each entry under its game id (where known) with its field name as an alias, else under its field name. */
    @SuppressWarnings("unchecked")
    private static void register(Class<?> holder, Class<?> kind, IForgeRegistry<?> registry, Map<String, String> gameIds) throws IllegalAccessException {
        ForgeRegistry<Object> entries = (ForgeRegistry<Object>) registry;
        for (Field f : holder.getDeclaredFields()) {
            // a Mojang-named alias (e.g. OAK_FENCE) of a field holds the same entry under a name that is no id
            if (!Modifier.isStatic(f.getModifiers()) || !Modifier.isPublic(f.getModifiers()) || !f.getName().matches("[a-z0-9_]+")) continue;
            Object value = f.get(null);
            if (!kind.isInstance(value) || entries.getKey(value) != null) continue;
            ResourceLocation field = new ResourceLocation("minecraft", f.getName());
            String id = gameIds.get(f.getName());
            if (id == null) {
                entries.register(field, value);
            } else {
                entries.register(new ResourceLocation("minecraft", id), value);
                entries.addAlias(field, new ResourceLocation("minecraft", id));
            }
        }
    }

    private static Map<String, String> ids(String pairs) {
        String[] w = pairs.split(" ");
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < w.length; i += 2) m.put(w[i], w[i + 1]);
        return m;
    }
}
