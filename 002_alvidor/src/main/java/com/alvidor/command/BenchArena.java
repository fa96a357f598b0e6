package com.alvidor.command;

import com.alvidor.block.building.KenshiBuildingVariants;
import com.alvidor.entity.KenshiMobBase;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Сцена бенчмарка: площадка над поверхностью, две команды по {@code PER_SIDE} бойцов.
 * Дозаполняет войска после потерь и убирает выпавшие предметы.
 */
public final class BenchArena {

    public static final int PER_SIDE = 50;
    private static final int TEAM_A = 401;
    private static final int TEAM_B = 402;
    private static final int HALF_X = 44;
    private static final int HALF_Z = 48;
    private static String[] pool;

    private BenchArena() {
    }

    /** Строит площадку рядом с игроком, расставляет свет и войска, переводит игрока
     *  в творческий режим и ставит его в воздух сбоку от сцены. Возвращает центр сцены. */
    public static Vec3 setup(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        DebugBattleCommands.prepareArena(level);
        level.m_7654_().m_129900_().m_46170_(GameRules.f_46140_)
                .m_46246_(false, level.m_7654_());
        level.m_7654_().m_129900_().m_46170_(GameRules.f_46134_)
                .m_46246_(false, level.m_7654_());
        player.m_143403_(GameType.CREATIVE);
        player.m_20331_(true);

        Vec3 p = player.m_20182_();
        // The +0.5 puts the centre in the middle of a block, so the integer casts and Math.floor
        // below give the same block column for x.
        double cx = Math.floor(p.f_82479_) + 0.5;
        // Чтобы игрок не стоял в центре площадки, вся сцена сдвинута по Z.
        double cz = Math.floor(p.f_82481_) + 28.5;
        // Находит самую высокую поверхность зоны, с шагом 8 блоков.
        int top = 0;
        // The grid samples every 8 blocks: 12 columns from -44 to 44 and 13 rows from -48 to 48,
        // 156 readings in all. Peaks between the samples are not seen, and top starting at 0 means
        // a lower surface reads as 0.
        for (int dx = -HALF_X; dx <= HALF_X; dx += 8) {
            for (int dz = -HALF_Z; dz <= HALF_Z; dz += 8) {
                top = Math.max(top, level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        (int) cx + dx, (int) cz + dz));
            }
        }
        // Площадка на 30 блоков выше самой высокой точки, но не выше потолка мира минус 24.
        int py = Math.min(level.m_151558_() - 24, top + 30);
        platform(level, (int) Math.floor(cx), py, (int) Math.floor(cz));
        // Mobs, lights and the player height are all measured from one block above the floor.
        double gy = py + 1;
        Vec3 centre = new Vec3(cx, gy, cz);
        // Убираем мобов и выпавшие предметы прошлых прогонов вокруг сцены.
        for (Entity e : level.m_6249_((Entity) null,
                new AABB(centre, centre).m_82377_(120.0, 80.0, 120.0),
                e1 -> e1 instanceof KenshiMobBase || e1 instanceof ItemEntity)) {
            e.m_146870_();
        }
        lights(level, centre);
        topUp(level, centre);

        // Включаем полёт и ставим игрока над сценой сбоку.
        player.m_150110_().f_35935_ = true;
        player.m_6885_();
        // This is 26 blocks west of the centre and 11 above the floor, still over the platform,
        // since HALF_X is 44.
        player.m_6021_(cx - 26.0, gy + 11.0, cz);
        return centre;
    }

    private static void platform(ServerLevel level, int cx, int y, int cz) {
        BlockState floor = Blocks.f_50470_.m_49966_();
        BlockState rim = Blocks.f_50058_.m_49966_();
        for (int x = -HALF_X; x <= HALF_X; x++) {
            for (int z = -HALF_Z; z <= HALF_Z; z++) {
                // Flag 2 sends the change to clients without neighbour updates. The floor is 89 by
                // 97 blocks.
                level.m_7731_(new BlockPos(cx + x, y, cz + z), floor, 2);
                // Бортик в два блока по периметру
                if (Math.abs(x) == HALF_X || Math.abs(z) == HALF_Z) {
                    // The rim fills y+1 and y+2 along the outer ring, where |x| is 44 or |z| is
                    // 48.
                    level.m_7731_(new BlockPos(cx + x, y + 1, cz + z), rim, 2);
                    level.m_7731_(new BlockPos(cx + x, y + 1 + 1, cz + z), rim, 2);
                }
            }
        }
    }

    /** Дозаполнить сцену до {@code PER_SIDE} выживших на команду. */
    public static void topUp(ServerLevel level, Vec3 centre) {
        int a = 0;
        int b = 0;
        // Считаем только боеспособных; мёртвые, оглушённые и ползущие уходят со сцены.
        for (KenshiMobBase m : level.m_45976_(KenshiMobBase.class,
                new AABB(centre, centre).m_82400_(80))) {
            // Unfit fighters are removed here, so the next pass spawns replacements for them. Mobs
            // of other teams are neither counted nor removed.
            if (!m.m_6084_() || m.m_21224_() || m.isKnockedOut() || m.isCrawling()) {
                m.m_146870_();
                continue;
            }
            if (m.getTeamId() == TEAM_A) a++;
            else if (m.getTeamId() == TEAM_B) b++;
        }
        // Выпавшие предметы убираем, чтобы поле не превращалось в свалку лута.
        for (ItemEntity item : level.m_45976_(
                ItemEntity.class,
                new AABB(centre, centre).m_82400_(80))) {
            item.m_146870_();
        }
        // If a side already has 50 or more fit fighters, n is zero or negative and nothing is
        // spawned. The sides stand at z -20 and +20, and their rows grow away from the centre. Yaw
        // 0 and 180 turn them to face each other.
        spawn(level, centre, pool(), PER_SIDE - a, -20, -2.2, TEAM_A, TEAM_B, "§a", 0f, 0);
        spawn(level, centre, pool(), PER_SIDE - b, 20, 2.2, TEAM_B, TEAM_A, "§c", 180f, 1);
    }

    private static String[] pool() {
        // The pool is built once and kept: humans first, then humanoids.
        if (pool == null) {
            String[] h = DebugBattleCommands.sideHumans();
            String[] o = DebugBattleCommands.sideHumanoids();
            pool = new String[h.length + o.length];
            System.arraycopy(h, 0, pool, 0, h.length);
            System.arraycopy(o, 0, pool, h.length, o.length);
        }
        return pool;
    }

    private static final int[] SPAWNED = new int[2];
    private static Map<EquipmentSlot, List<Item>> armor;

    /**
     * Доспавнивает n бойцов одной стороны. Seed и место в строю задаются
     * порядковым номером бойца этой стороны.
     */
    private static void spawn(ServerLevel level, Vec3 centre, String[] pool, int n,
                             double z, double step, int team, int enemy, String colour,
                             float yaw, int side) {
        // ceil(sqrt(50)) = 8, so the formation is 8 by 8.
        int cols = (int) Math.ceil(Math.sqrt(PER_SIDE));
        for (int i = 0; i < n; i++) {
            // The counter is per side and is never reset. Each replacement gets a new seed and the
            // next slot. With k = 13: col 5, row 1, x = centre + (5 - 3.5) * 2.2 = +3.3. Rows wrap
            // every 64 fighters.
            int k = SPAWNED[side]++;
            // The seed depends only on k, so fighter k always draws the same army, weapon and
            // armour; k = 0 gives seed 17.
            Random rng = new Random(k * 7919L + 17L);
            for (KenshiMobBase mob : DebugBattleCommands.spawnMixedArmy(level, centre, rng,
                    pool, 1, cols, z, step, team, enemy, colour, yaw)) {
                // Место в строю по порядковому номеру.
                int col = k % cols;
                int row = (k / cols) % cols;
                double x = centre.f_82479_ + (col - (cols - 1) * 0.5) * 2.2;
                double zz = centre.f_82481_ + z + row * step;
                // The spawn position from spawnMixedArmy is replaced by the formation slot, set at
                // ground height.
                mob.m_7678_(x, DebugBattleCommands.ground(level, x, zz), zz, yaw, 0f);
                // Случайное оружие из арсенала.
                mob.m_8061_(EquipmentSlot.MAINHAND, KenshiArsenal.byIndex(rng.nextInt(65536)));
                mob.m_6593_(null);
                mob.m_20340_(false);
                // Новые бойцы получают текущее состояние заморозки сцены.
                mob.m_21557_(frozenNow);
                dress(mob, rng);
            }
        }
    }

    /** Каждый слот с вероятностью 85% получает случайную броню мода. */
    private static void dress(KenshiMobBase mob, Random rng) {
        // Armour lists are built once from the item registry and cover only the alvidor
        // namespace.
        if (armor == null) {
            armor = new EnumMap<>(EquipmentSlot.class);
            for (Item item : ForgeRegistries.ITEMS) {
                ResourceLocation id =
                        ForgeRegistries.ITEMS.getKey(item);
                if (id != null && "alvidor".equals(id.m_135827_())
                        && item instanceof ArmorItem ai) {
                    armor.computeIfAbsent(ai.m_40402_(), k -> new ArrayList<>()).add(item);
                }
            }
        }
        // EnumMap iterates in slot order, so the rng draws, and the armour, repeat for the same
        // seed.
        for (Map.Entry<EquipmentSlot, List<Item>> e : armor.entrySet()) {
            // A draw below 0.15 skips the slot, so each slot is filled with 85% chance.
            if (e.getValue().isEmpty() || rng.nextFloat() < 0.15f) continue;
            mob.m_8061_(e.getKey(),
                    new ItemStack(e.getValue().get(rng.nextInt(e.getValue().size()))));
        }
    }

    /**
     * Кольцо светильников радиусом 30 вокруг центра и внутренняя сетка,
     * чтобы бой был освещён.
     */
    private static void lights(ServerLevel level, Vec3 centre) {
        List<BlockState> kinds = new ArrayList<>(List.of(
                Blocks.f_50081_.m_49966_(),
                Blocks.f_50681_.m_49966_(),
                Blocks.f_50683_.m_49966_(),
                Blocks.f_50141_.m_49966_(),
                Blocks.f_50386_.m_49966_(),
                Blocks.f_50139_.m_49966_(),
                Blocks.f_50144_.m_49966_(),
                Blocks.f_50701_.m_49966_(),
                Blocks.f_50682_.m_49966_()));
        // Светящийся декор мода
        for (KenshiBuildingVariants.DecorDef def
                : KenshiBuildingVariants.DECOR_DEFS) {
            // Only decor with positive light is added, after the nine vanilla blocks.
            if (def.light() <= 0) continue;
            RegistryObject<Block> holder = KenshiBuildingVariants.DECOR.get(def.id());
            if (holder != null && holder.isPresent()) {
                kinds.add(holder.get().m_49966_());
            }
        }
        // The counter i runs on from the ring into the grid, so the block kinds keep cycling
        // rather than restarting. There are 36 ring lamps, one every 10 degrees, and a 7 by 5
        // inner grid.
        int i = 0;
        double radius = 30.0;
        for (int a = 0; a < 36; a++) {
            double ang = a * Math.PI * 2 / 36;
            place(level, centre.f_82479_ + Math.cos(ang) * radius,
                    centre.f_82481_ + Math.sin(ang) * radius,
                    kinds.get(i++ % kinds.size()));
        }
        // И внутренний ряд - чтобы центр боя не тонул во тьме
        for (int x = -24; x <= 24; x += 8) {
            for (int z = -16; z <= 16; z += 8) {
                place(level, centre.f_82479_ + x, centre.f_82481_ + z,
                        kinds.get(i++ % kinds.size()));
            }
        }
    }

    /** Ставит светильник на поверхность; если он там не держится,
     *  сначала ставит под него опорный блок. */
    private static void place(ServerLevel level, double x, double z, BlockState state) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // The heightmap gives the first free y above the surface, so the lamp sits on top of it.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        BlockPos pos = new BlockPos(bx, y, bz);
        if (!state.m_60710_(level, pos)) {
            // The support takes the free spot, and the lamp goes one block higher.
            level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
            pos = pos.m_7494_();
        }
        level.m_7731_(pos, state, 3);
    }

    /**
     * Static and shared by all scenes; it keeps its value until freeze is called again.
     */
    private static boolean frozenNow;

    /** Заморозка бойцов обеих команд; состояние запоминается для новых спавнов. */
    public static void freeze(ServerLevel level, Vec3 centre, boolean frozen) {
        frozenNow = frozen;
        for (KenshiMobBase m : level.m_45976_(KenshiMobBase.class,
                new AABB(centre, centre).m_82400_(80))) {
            // Mobs of other teams inside the box are left alone.
            if (m.getTeamId() != TEAM_A && m.getTeamId() != TEAM_B) continue;
            m.m_21557_(frozen);
        }
    }

    /** Устанавливает время дня. */
    public static void setTime(ServerLevel level, long time) {
        level.m_8615_(time);
    }
}
