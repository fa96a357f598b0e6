/*
 * Builds three exhibits around the main hall from the lists in LimboCast.data(): a gallery of
 * creator figures toward negative Z, a graveyard of donor swords to the west and a stepped stele
 * of subscriber figures to the east. build first clears old exhibit volumes, then runs the
 * gallery, graveyard and stele builders in that order. Each builder lays its own floor and walls
 * with put/fill before it spawns entities. galleryEndZ, westMinX and eastMaxX work out the
 * exhibits' bounds from the same list sizes the builders use. Every spawned entity gets
 * LimboCast.TAG_CAST in its persistent data.
 */
package com.alvidor.limbo;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.WeaponQuality;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Экспозиции главного зала: аллея создателей (статуи с именами),
 * кладбище дарителей (мечи в земле с подписями) и стела подписчиков.
 */
final class LimboThanks {
    /**
     * Only static members; the class is never instantiated.
     */
    private LimboThanks() {
    }

    /** Установка блока с флагом 2: изменение уходит клиентам, без обновления соседей. */
    private static void put(ServerLevel level, int x, int y, int z, BlockState state) {
        level.m_7731_(new BlockPos(x, y, z), state, 2);
    }

    /**
     * Fills the whole box between the two corners, both ends included, so the corners may be given
     * in any order; for example (0,0,0)-(2,0,1) sets 3×1×2 = 6 blocks.
     */
    private static void fill(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    put(level, x, y, z, state);
                }
            }
        }
    }

    /**
     * Default states of the blocks used to build the exhibits; they are shared by all builders and
     * never change.
     */
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState BRICKS = Blocks.f_50735_.m_49966_();
    private static final BlockState DARK = Blocks.f_50734_.m_49966_();
    private static final BlockState CHISELED = Blocks.f_50737_.m_49966_();
    private static final BlockState GILDED = Blocks.f_50706_.m_49966_();
    private static final BlockState LAMP = Blocks.f_50386_.m_49966_();
    private static final BlockState BEDROCK = Blocks.f_50752_.m_49966_();

    /** Ближний конец аллеи создателей по Z; фигуры стоят на x=±6. */
    private static final int GALLERY_Z0 = -15;
    /** Z первой пары фигур; следующие пары — через FIG_GAP дальше. */
    private static final int FIG_Z0 = -22;
    /**
     * Blocks along Z between successive pairs of creator figures.
     */
    private static final int FIG_GAP = 10;
    /** Кладбище: 9 дарителей в ряд, первый ряд на x=-14, следующие — западнее. */
    private static final int GRAVE_COLS = 9;
    /**
     * Centre Z of the graveyard; with GRAVE_HALF_Z the plot covers z = 10..50.
     */
    private static final int GRAVE_ZC = 30;
    /**
     * X of the first and richest row of swords; each further row is GRAVE_STEP blocks farther
     * west.
     */
    private static final int GRAVE_X0 = -14;
    /** Стела: 14 фигур в ряд, k-й ряд на x=14+2k, фигуры вдоль Z. */
    private static final int STELE_X0 = 14;
    /**
     * First Z of the stele; with STELE_SPAN it covers z = 14..41.
     */
    private static final int STELE_Z0 = 14;
    /**
     * Figures per stele row and also name plates per line on the overflow wall.
     */
    private static final int ROW_SLOTS = 14;
    /**
     * Length of the stele along Z; two blocks per figure gives room for exactly ROW_SLOTS figures.
     */
    private static final int STELE_SPAN = 28;
    private static final int FIG_CAP = 7 * 3 * 4; // не больше 84 фигур на стеле

    // ====================================================================
    //  РЕКВИЗИТ: предмет в руки фигуре + кольцо предметов на поясе.
    //  Все сущности помечены alvidor_limbo_cast.
    // ====================================================================

    /** Реквизит фигуры: предмет в обе руки и кольцо из предметов на поясе. */
    private static void props(ServerLevel level, KenshiMobBase mob,
                              LimboCast.Creator c, double cx, double footY, double cz) {
        // A null hands id skips the hand items, but the belt ring is still tried.
        if (c.hands() != null) {
            // Item ids are looked up in the "alvidor" namespace; a null result or Items.f_41852_
            // means nothing is equipped.
            var hi = net.minecraftforge.registries.ForgeRegistries.ITEMS
                    .getValue(new net.minecraft.resources.ResourceLocation("alvidor", c.hands()));
            if (hi != null && hi != net.minecraft.world.item.Items.f_41852_) {
                // The same item goes into both hands, each as its own new stack.
                mob.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                        new net.minecraft.world.item.ItemStack(hi));
                mob.m_8061_(net.minecraft.world.entity.EquipmentSlot.OFFHAND,
                        new net.minecraft.world.item.ItemStack(hi));
            }
        }
        if (c.belt() == null) return;
        var bi = net.minecraftforge.registries.ForgeRegistries.ITEMS
                .getValue(new net.minecraft.resources.ResourceLocation("alvidor", c.belt()));
        if (bi == null || bi == net.minecraft.world.item.Items.f_41852_) return;
        // The ring sits at 52% of the value returned by mob.m_20206_(), measured up from the feet.
        double beltY = footY + 0.52 * mob.m_20206_();
        // Ten items, 36 degrees apart; i = 3 gives a = 108 degrees, so the item sits at sin/cos of
        // that angle times 0.3 from the centre.
        int n = 10;
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            tag.m_128359_("id", "minecraft:item_display");
            // The stack is written to NBT each time, so every display gets a fresh item tag.
            tag.m_128365_("item", new net.minecraft.world.item.ItemStack(bi).m_41739_(new net.minecraft.nbt.CompoundTag()));
            tag.m_128359_("item_display", "none");
            tag.m_128350_("width", 1.0f);
            tag.m_128350_("height", 1.0f);
            var tr = new net.minecraft.nbt.CompoundTag();
            tr.m_128365_("translation", floats(0, 0, 0));
            // This quaternion turns the item about the vertical axis by -a, so every item in the
            // ring has its own heading.
            tr.m_128365_("left_rotation", floats(0, (float) Math.sin(-a / 2), 0, (float) Math.cos(-a / 2)));
            tr.m_128365_("right_rotation", floats(0, 0, 0, 1));
            tr.m_128365_("scale", floats(0.3f, 0.3f, 0.3f));
            tag.m_128365_("transformation", tr);
            // Radius 0.3 around the figure's centre; cx and cz already include the +0.5 block
            // offset.
            tag.m_128365_("Pos", doubles(cx + Math.sin(a) * .3, beltY, cz + Math.cos(a) * .3));
            // Builds the display entity from the NBT; if no entity is made, that item is skipped
            // and the rest of the ring is still placed.
            var e = net.minecraft.world.entity.EntityType.m_20642_(tag, level);
            if (e.isEmpty()) continue;
            // The cast tag lets LimboCast tell exhibit entities apart from others.
            e.get().getPersistentData().m_128379_(LimboCast.TAG_CAST, true);
            level.m_7967_(e.get());
        }
    }

    /** Невидимая надпись (ArmorStand-маркер). */
    private static void label(ServerLevel level, double x, double y, double z, String text) {
        // The stand is positioned first, then its own NBT is saved, changed and loaded back, which
        // sets the Marker, Invisible and NoGravity flags through the entity's normal load path.
        var st = new net.minecraft.world.entity.decoration.ArmorStand(
                net.minecraft.world.entity.EntityType.f_20529_, level);
        st.m_6034_(x, y, z);
        var t = new net.minecraft.nbt.CompoundTag();
        st.m_20240_(t);
        t.m_128379_("Marker", true);
        t.m_128379_("Invisible", true);
        t.m_128379_("NoGravity", true);
        st.m_20258_(t);
        // The text is shown through the stand's custom name; color codes inside it stay as they
        // are.
        st.m_6593_(net.minecraft.network.chat.Component.m_237113_(text));
        st.m_20340_(true);
        st.getPersistentData().m_128379_(LimboCast.TAG_CAST, true);
        level.m_7967_(st);
    }

    /**
     * Cuts long strings to exactly max characters, the last being a dot: a 30-character name with
     * max 22 becomes 21 characters plus ".". Expects max ≥ 1.
     */
    private static String fit(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max - 1) + ".";
    }

    /** Тиры от старшего к младшему; при нехватке мест на табличках оказываются младшие. */
    private static final String[] TIER_ORDER = {"Кектлон", "Кибробип", "Охотник за наградой", "Скиталец"};

    /**
     * Far Z end of the gallery: ceil(n/2) pairs, 10 blocks apart, from z = -22, plus 8 blocks of
     * margin. With n = 5: -22 - 2·10 - 8 = -50; with 0 or 1 creators it is -30.
     */
    static int galleryEndZ() {
        int n = LimboCast.data().creators().size();
        return FIG_Z0 - Math.max(0, (n + 1) / 2 - 1) * FIG_GAP - 8;
    }

    /**
     * Fixed, since the stele's width along X does not depend on the data in this bound.
     */
    static int eastMaxX() {
        return 30;
    }

    /**
     * Westmost X of the graveyard: one row per 9 donors, rounded up, at least one row, plus 4
     * blocks for the fence and margin. With 20 donors: 3 rows, -14 - 8 - 4 = -26; with none: -18.
     */
    static int westMinX() {
        int rows = Math.max(1, (LimboCast.data().donors().size() + GRAVE_COLS - 1) / GRAVE_COLS);
        return GRAVE_X0 - GRAVE_STEP * (rows - 1) - 4;
    }

    /**
     * The legacy clear runs first so that it cannot erase what the three builders then place.
     */
    static void build(ServerLevel level, int y, int wall) {
        clearLegacy(level, y, wall);
        buildGallery(level, y);
        buildGraveyard(level, y, wall);
        buildStele(level, y, wall);
    }

    /** Стереть остатки прежних вариантов выставки. */
    private static void clearLegacy(ServerLevel level, int y, int wall) {
        // Three fixed boxes turned to air: a band of the hall at z -14..0, the space east of the
        // hall wall, and a single z = 65 slice.
        fill(level, -wall, y + 1, -14, wall, y + 6, 0, AIR);
        fill(level, wall + 1, y, 12, 40, y + 16, 46, AIR);
        fill(level, -wall, y + 1, 65, wall, y + 6, 65, AIR);
    }

    // ---- АЛЛЕЯ СОЗДАТЕЛЕЙ ----

    private static void buildGallery(ServerLevel level, int y) {
        // Creator order decides placement: even indices go on the west side (x = -6), odd ones on
        // the east side (x = 6).
        List<LimboCast.Creator> creators = LimboCast.data().creators();
        int endZ = galleryEndZ();
        // расчистка объёма аллеи
        fill(level, -10, y + 1, endZ, 10, y + 10, GALLERY_Z0, AIR);
        for (int x = -9; x <= 9; x++) {
            for (int z = endZ; z <= GALLERY_Z0; z++) {
                // A bedrock layer under the floor, then the floor, with a 3-wide path where |x| ≤
                // 1.
                put(level, x, y - 1, z, BEDROCK);
                put(level, x, y, z, Math.abs(x) <= 1 ? BRICKS : DARK); // центральная дорожка
            }
        }
        for (int z = endZ; z <= GALLERY_Z0; z++) {            // боковые стены с лампами
            for (int side : new int[]{-1, 1}) {
                // Wall columns at x = ±10 with a top row of GILDED; walls reach y+9.
                fill(level, side * 10, y + 1, z, side * 10, y + 8, z, BRICKS);
                put(level, side * 10, y + 9, z, GILDED);
                // A lamp every Z divisible by 5; Java's % gives 0 for negative multiples too, e.g.
                // -20 and -25.
                if (z % 5 == 0) put(level, side * 10, y + 8, z, LAMP);
            }
        }
        // The far end wall is built after the side walls, so the gold band at y+9 runs across the
        // whole width.
        fill(level, -10, y + 1, endZ, 10, y + 9, endZ, BRICKS);     // торец с золотой полосой
        for (int x = -10; x <= 10; x++) put(level, x, y + 9, endZ, GILDED);

        for (int i = 0; i < creators.size(); i++) {
            int side = i % 2 == 0 ? -1 : 1;               // чередуем борта, идём к дальнему торцу
            // Pairs share one Z: creators 0 and 1 at z = -22, 2 and 3 at -32, and so on toward
            // endZ.
            int zc = FIG_Z0 - (i / 2) * FIG_GAP;
            creatorCard(level, y, creators.get(i), side, zc);
        }
    }

    private static void creatorCard(ServerLevel level, int y, LimboCast.Creator c, int side, int zc) {
        int cardX = side * 6;
        // A 3×3 pad under the figure, centred on (cardX, zc).
        fill(level, cardX - 1, y + 1, zc - 1, cardX + 1, y + 1, zc + 1, CHISELED);
        // Lamps go one block outward from the pad centre (toward the wall), on both Z sides of the
        // figure.
        put(level, cardX + side, y + 2, zc - 1, LAMP);    // лампы по бокам фигуры
        put(level, cardX + side, y + 2, zc + 1, LAMP);

        KenshiMobBase mob = LimboCast.spawn(level, c.kind(), c.female(), c.scorch());
        LimboCast.equip(mob, c.armor(), c.weapon(), c.quality());
        // Figures on the west side face yaw 270 and on the east side yaw 90, so both rows face the
        // path.
        LimboCast.place(level, mob, c.name(), cardX, y + 2, zc, side == -1 ? 270f : 90f);
        // props is called only when there is a hand or belt item; it takes the block centre and a
        // foot height one above the pad.
        if (c.hands() != null || c.belt() != null)
            props(level, mob, c, cardX + 0.5, y + 2, zc + 0.5);
    }

    // ---- КЛАДБИЩЕ ДАРИТЕЛЕЙ ----

    /** Клинок по сумме пожертвования: предмет, качество, масштаб и границы клинка по высоте модели (в 1/16). */
    private record Blade(String item, int grade, float scale, float top, float base) {
    }

    /**
     * Thresholds are checked from the top down, so the first match wins: 650 gives a katana of
     * grade 75 at scale 1.3, and 99 gives the wakizashi.
     */
    private static Blade bladeFor(int amount) {
        if (amount >= 2000) return new Blade("nodachi", 100, 1.75f, 30.25f, 6.25f);
        if (amount >= 900) return new Blade("nodachi", 80, 1.5f, 30.25f, 6.25f);
        if (amount >= 500) return new Blade("katana", 75, 1.3f, 29.5f, 4.5f);
        if (amount >= 300) return new Blade("longsword", 50, 1.15f, 32f, 3f);
        if (amount >= 100) return new Blade("katana", 20, 1.05f, 29.5f, 4.5f);
        return new Blade("wakizashi", 5, 1.0f, 24.5f, 3.5f);
    }

    /** Шаг рядов кладбища по X и полуширина участка по Z. */
    private static final int GRAVE_STEP = 4;
    /**
     * Half-width of the plot along Z; nine swords four blocks apart need ±16 of it.
     */
    private static final int GRAVE_HALF_Z = 20;

    private static void buildGraveyard(ServerLevel level, int y, int wall) {
        // The data list is copied before sorting; the richest donors come first and equal sums go
        // by name, so they land in the first row next to the hall.
        List<LimboCast.Donor> donors = new ArrayList<>(LimboCast.data().donors());
        donors.sort(Comparator.comparingInt(LimboCast.Donor::amount).reversed()
                .thenComparing(LimboCast.Donor::name));
        int n = donors.size();
        int zMin = GRAVE_ZC - GRAVE_HALF_Z;
        int zMax = GRAVE_ZC + GRAVE_HALF_Z;
        int westMin = westMinX();

        // проход в стене зала и расчистка участка
        int xStart = -(wall + 1);
        // The plot is cleared up to y+9, including the hall wall column at x = -wall.
        fill(level, westMin, y + 1, zMin, -wall, y + 9, zMax, AIR);
        // An opening one block high in the hall wall along the whole plot width.
        for (int z = zMin; z <= zMax; z++) put(level, -wall, y + 1, z, AIR);

        // Each floor cell picks one of these states by a hash of its coordinates; a state listed
        // more than once comes up more often.
        BlockState[] policy = {Blocks.f_49992_.m_49966_(), Blocks.f_49992_.m_49966_(),
                Blocks.f_50062_.m_49966_(),
                Blocks.f_49992_.m_49966_(), Blocks.f_50471_.m_49966_(), Blocks.f_49993_.m_49966_()};
        BlockState[] scrub = {Blocks.f_50036_.m_49966_(), Blocks.f_50036_.m_49966_()};
        // The floor starts just outside the wall and runs west to westMin.
        for (int x = xStart; x >= westMin; x--)
            for (int z = zMin; z <= zMax; z++) {
                put(level, x, y - 1, z, BEDROCK);
                // floorMod keeps the index in 0..5 for negative x and z; the hash is fixed, so a
                // rebuild gives the same pattern.
                put(level, x, y, z, policy[Math.floorMod(x * 31 + z * 17 + x * z / 7, policy.length)]);
                // Shrubs only more than three blocks from the wall, where the second hash gives 0
                // or 1 of 37, so about one cell in 18.
                if (x < xStart - 3 && Math.floorMod(x * 73 + z * 41, 37) < scrub.length) {
                    put(level, x, y + 1, z, scrub[0]); // засыхающий кустик
                }
            }
        // граница участка: ограда + фонари на столбах, где x кратно 6
        net.minecraft.world.level.block.state.BlockState fence =
                net.minecraft.world.level.block.Blocks.f_50613_.m_49966_();
        net.minecraft.world.level.block.state.BlockState lamp =
                net.minecraft.world.level.block.Blocks.f_50681_.m_49966_();
        // The fence starts two blocks out from the wall and runs along both long edges, zMin and
        // zMax.
        for (int x = xStart - 2; x >= westMin; x--) {
            for (int z : new int[]{zMin, zMax}) {
                put(level, x, y + 1, z, fence);
                // Where x is a multiple of 6 (including negatives like -18), a second fence block
                // and a lamp on top make a post.
                if (x % 6 == 0) {
                    put(level, x, y + 2, z, fence);
                    put(level, x, y + 3, z, lamp);
                }
            }
        }
        // This closes the west end; the east end stays open toward the hall.
        for (int z = zMin; z <= zMax; z++) put(level, westMin, y + 1, z, fence); // западный торец ограды

        // мечи: ряд k = i/9, по Z — от центра попеременно в обе стороны через 4 блока
        for (int i = 0; i < n; i++) {
            // k is the row (9 donors per row), j is the position in the row.
            int k = i / GRAVE_COLS;
            int j = i % GRAVE_COLS;
            // j maps to slots 0, +1, -1, +2, -2 … -4, so each row fills outward from the centre: j
            // = 3 gives slot 2, so z = 30 + 8 = 38.
            int slot = (j + 1) / 2 * ((j % 2 == 1) ? 1 : -1);
            int zi = GRAVE_ZC + slot * 4;
            // Row k sits at x = -14 - 4k.
            sword(level, y, GRAVE_X0 - GRAVE_STEP * k, zi, donors.get(i));
        }
    }

    /** Меч дарителя, воткнутый в землю: наклон и поворот из хэша, показан через item_display. */
    private static void sword(ServerLevel level, int y, int gx, int zi, LimboCast.Donor d) {
        // The blade is chosen only by the amount; an item that is not registered leaves this donor
        // without sword or labels.
        Blade b = bladeFor(d.amount());
        var item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(
                new net.minecraft.resources.ResourceLocation("alvidor", b.item()));
        if (item == null || item == net.minecraft.world.item.Items.f_41852_) return;
        var stack = new net.minecraft.world.item.ItemStack(item);
        // The grade from the blade table is written into the stack before it is turned into
        // display NBT.
        WeaponQuality.set(stack, b.grade());

        // The hash of name plus amount fixes each sword's pose, so rebuilding gives the same look.
        int h = Math.abs((d.name() + d.amount()).hashCode());
        // Tilt is 0.10 to 0.22 radians in steps of 0.02, from h % 7, and bit 3 of h sets the sign.
        float tilt = (0.10f + (h % 7) * 0.02f) * ((h & 8) == 0 ? 1 : -1);       // наклон от вертикали
        // The second tilt uses the next base-7 digit of h and bit 4 for its sign.
        float tiltZ = (0.08f + ((h / 7) % 7) * 0.02f) * ((h & 0x10) == 0 ? 1 : -1); // лёгкий перекос
        // Yaw is one of 16 headings 22.5 degrees apart, taken from h / 49.
        float yaw = ((h / 49) % 16) / 16f * (float) Math.PI * 2;  // поворот вокруг оси

        // поворот: рыскание, наклон, затем клинок остриём вниз
        var q = new org.joml.Quaternionf()
                .rotateY(yaw)
                .rotateX(tilt)
                .rotateZ((float) Math.PI + tiltZ);
        // концы клинка относительно центра модели, в блоках с учётом масштаба
        float s = b.scale();
        // Model height is in 1/16 units with the centre at 8, so (top - 8)/16 times scale is the
        // tip's offset in blocks before rotation; the pose then moves it.
        var tipRot = q.transform(new org.joml.Vector3f(0, (b.top() - 8) / 16f * s, 0));
        var baseRot = q.transform(new org.joml.Vector3f(0, (b.base() - 8) / 16f * s, 0));
        // остриё уходит в грунт на 38% длины клинка
        float bladeLen = (b.top() - b.base()) / 16f * s;
        // Example: katana, top 29.5, base 4.5, scale 1.3 gives length 25/16·1.3 ≈ 2.03 blocks and
        // a sink of about 0.77.
        float sink = 0.38f * bladeLen;
        // The translation moves the rotated tip to straight below Pos by the sink depth, so the
        // tip always enters the ground at the block centre whatever the tilt.
        var tr = new org.joml.Vector3f(-tipRot.x, -sink - tipRot.y, -tipRot.z);

        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128359_("id", "minecraft:item_display");
        tag.m_128365_("item", stack.m_41739_(new net.minecraft.nbt.CompoundTag()));
        tag.m_128359_("item_display", "none");
        // Width and height 3 are larger than the default entity bounds, sized for the scaled
        // blade.
        tag.m_128350_("width", 3f);
        tag.m_128350_("height", 3f);
        var t = new net.minecraft.nbt.CompoundTag();
        t.m_128365_("translation", floats(tr.x, tr.y, tr.z));
        // Only the left rotation carries the pose; the right one is the identity quaternion.
        t.m_128365_("left_rotation", floats(q.x, q.y, q.z, q.w));
        t.m_128365_("right_rotation", floats(0, 0, 0, 1));
        t.m_128365_("scale", floats(s, s, s));
        tag.m_128365_("transformation", t);
        // Pos is the block centre on top of the floor block; the sink and tilt are in the
        // transformation, not in Pos.
        tag.m_128365_("Pos", doubles(gx + 0.5, y + 1, zi + 0.5));

        var e = net.minecraft.world.entity.EntityType.m_20642_(tag, level);
        // If the display cannot be made, the labels are skipped too.
        if (e.isEmpty()) return;
        e.get().getPersistentData().m_128379_(LimboCast.TAG_CAST, true);
        level.m_7967_(e.get());

        // подписи над рукоятью: её высота после поворота и сдвига
        double guardY = y + 1 + tr.y + baseRot.y;
        // The name goes on top in white, cut to 22 characters.
        label(level, gx + 0.5, guardY + 0.55, zi + 0.5,
                "§f" + fit(d.name(), 22));
        // The sum in yellow with a rouble sign; a non-empty date is added in dark gray.
        label(level, gx + 0.5, guardY + 0.30, zi + 0.5,
                "§e" + d.amount() + " ₽"
                        + (d.date().isEmpty() ? "" : " §8" + d.date()));
    }

    /**
     * Builds an NBT list of float tags in the given order, as the transformation fields need.
     */
    private static net.minecraft.nbt.ListTag floats(float... v) {
        var list = new net.minecraft.nbt.ListTag();
        for (float f : v) list.add(net.minecraft.nbt.FloatTag.m_128566_(f));
        return list;
    }

    /**
     * Builds an NBT list of double tags, used for the Pos field.
     */
    private static net.minecraft.nbt.ListTag doubles(double... v) {
        var list = new net.minecraft.nbt.ListTag();
        for (double d : v) list.add(net.minecraft.nbt.DoubleTag.m_128500_(d));
        return list;
    }

    // ---- СТЕЛА ДЕЙСТВУЮЩИХ ПОДПИСЧИКОВ ----

    private static String tierColor(String tier) {
        // Color code for each known tier; any other tier gets gray.
        return switch (tier) {
            case "Кектлон" -> "§6";
            case "Кибробип" -> "§b";
            case "Охотник за наградой" -> "§a";
            default -> "§7";
        };
    }

    private static void buildStele(ServerLevel level, int y, int wall) {
        // The list is copied and sorted by tier rank then lower-cased name, so the placed figures
        // form a prefix of it and the overflow slice below fits.
        List<LimboCast.Sub> all = new ArrayList<>(LimboCast.data().subscribers());
        all.sort(Comparator.comparingInt((LimboCast.Sub s) -> tierRank(s.tier()))
                .thenComparing(s -> s.name().toLowerCase()));
        // At most 84 figures, 6 full rows of 14; partly filled rows can still make more than 6
        // rows.
        int cap = FIG_CAP;

        // рвём на ряды по 14; старшие тиры не выпадают раньше младших; кого не влезло — таблички
        List<List<LimboCast.Sub>> rowsTopFirst = new ArrayList<>();
        int placed = 0;
        // Tiers are taken senior first and each takes only what is left of the cap, so a junior
        // tier loses places before a senior one.
        for (String tier : TIER_ORDER) {
            List<LimboCast.Sub> t = new ArrayList<>();
            for (LimboCast.Sub s : all) {
                // The last tier also takes subscribers with unknown tiers, whose rank is 3.
                if (s.tier().equals(tier)
                        || (tier.equals("Скиталец") && tierRank(s.tier()) >= 3)) {
                    t.add(s);
                }
            }
            // Example: 10 and 20 in the top two tiers give rows of 10, 14 and 6; then 70 hunters
            // get 84 - 30 = 54 places, as rows of 14, 14, 14 and 12, 7 rows in all.
            t = t.subList(0, Math.min(t.size(), cap - placed));
            placed += t.size();
            for (int i = 0; i < t.size(); i += ROW_SLOTS)
                rowsTopFirst.add(t.subList(i, Math.min(t.size(), i + ROW_SLOTS)));
        }
        // At least one step is built even when no one is placed.
        int rows = Math.max(1, rowsTopFirst.size());
        // The back wall stands one block beyond the last step: with 7 rows, x = 14 + 14 + 1 = 29.
        int wallX = STELE_X0 + 2 * rows + 1;

        // пол перед стелой и проход в стене зала
        int zN = STELE_Z0;
        // South end of the stele: 14 + 28 - 1 = 41.
        int zS = STELE_Z0 + STELE_SPAN - 1;
        for (int z = zN; z <= zS; z++) {
            // An opening one block high in the east hall wall, then floor from the wall out to the
            // back wall.
            put(level, wall, y + 1, z, AIR);                 // проход в стене зала
            for (int x = wall + 1; x <= wallX; x++) put(level, x, y, z, DARK);
        }
        for (int x = wall + 1; x <= wallX; x++) {
            // Low curbs one block outside the stele at z = 13 and z = 42.
            put(level, x, y + 1, zN - 1, BRICKS);            // бортики по краям
            put(level, x, y + 1, zS + 1, BRICKS);
        }
        // ступени стелы
        for (int k = 0; k < rows; k++)
            for (int z = zN; z <= zS; z++)
                for (int dx = 0; dx <= 1; dx++)
                    for (int h = 0; h <= k; h++)
                        put(level, STELE_X0 + 2 * k + dx, y + 1 + h, z,
                                h == k ? CHISELED : BRICKS);

        // фигуры: младший тир на нижней ступени, старший — на верхней
        for (int k = 0; k < rowsTopFirst.size(); k++) {
            // Step k = 0 is the bottom, so it takes the last (most junior) row and the top step
            // gets the first row.
            List<LimboCast.Sub> row = rowsTopFirst.get(rows - 1 - k);
            // Step k is two blocks deep at x = 14 + 2k, so its figures stand on top of its k+1
            // blocks, at y+2+k.
            standRow(level, y, STELE_X0 + 2 * k, k, row);
        }

        // таблички тех, кто не поместился
        List<LimboCast.Sub> overflow = all.subList(Math.min(all.size(), placed), all.size());
        // Overflow plates are laid out 14 per line, like the figure rows.
        int cols = ROW_SLOTS;
        // Lines of plates, rounded up: 16 overflow names give 2 lines.
        int wranks = (overflow.size() + cols - 1) / cols;
        // The wall's lower gold band is 3 blocks above the top step.
        int wallY0 = y + rows + 4;
        // Plate lines are 0.3 blocks apart, so 2 lines add ceil(0.6) = 1 block: wallY1 = wallY0 +
        // 4.
        int wallY1 = wallY0 + 3 + (int) Math.ceil(wranks * 0.3);
        // The back wall spans the stele plus its curbs, z = 13..42.
        fill(level, wallX, y + 1, zN - 1, wallX, wallY1, zS + 1, BRICKS);
        for (int z = zN - 1; z <= zS + 1; z++) {
            put(level, wallX, wallY0 - 1, z, GILDED);
            put(level, wallX, wallY1, z, GILDED);
        }
        // Lamps every 7 blocks along the bands: z = 14, 21, 28 and 35.
        for (int z = zN; z <= zS; z += 7) {
            put(level, wallX, wallY0 - 1, z, LAMP);
            put(level, wallX, wallY1 - 1, z, LAMP);
        }
        // Titles are centred at z = 28, 1.5 blocks in front of the wall.
        int sign = STELE_Z0 + STELE_SPAN / 2;
        label(level, wallX - 1.5, wallY0 + 1.2, sign + 0.5, "§6§lПОДДЕРЖАЛИ МОД");
        label(level, wallX - 1.5, wallY0 + 0.9, sign + 0.5,
                "§7подписчики Boosty · " + all.size());
        for (int i = 0; i < overflow.size(); i++) {
            LimboCast.Sub s = overflow.get(i);
            // Plate i goes in line i/14, 0.3 blocks up per line, and column i%14 at z = 15 +
            // 2·column, so columns span z = 15..41.
            label(level, wallX - 1.5, wallY0 + 2.0 + (i / cols) * 0.3,
                    zN + 1 + (i % cols) * 2,
                    tierColor(s.tier()) + fit(s.name(), 22));
        }
    }

    /**
     * Index in TIER_ORDER, 0 for the most senior; unknown or misspelled tiers rank with the last
     * tier.
     */
    private static int tierRank(String tier) {
        for (int i = 0; i < TIER_ORDER.length; i++) if (TIER_ORDER[i].equals(tier)) return i;
        return TIER_ORDER.length - 1; // неизвестный тир — как младший
    }

    /** Наборы брони по тирам: для людей и для остальных рас. */
    private static final java.util.List<java.util.List<String>> WANDERER_HUMAN = java.util.List.of(
            java.util.List.of("bandana", "drifter_jacket", "drifter_pants", "drifter_boots"),
            java.util.List.of("leather_armour", "leather_leggings", "leather_boots"),
            java.util.List.of("tagelmust", "nomad_armour", "nomad_trousers", "nomad_boots"),
            java.util.List.of("wool_hat", "dustcoat", "cargopants", "wooden_sandals"),
            java.util.List.of("raider_leathers", "ragged_halfpants"),
            java.util.List.of("peaked_hat", "black_rag_shirt", "worn_shorts"),
            java.util.List.of("drifter_goggles", "plate_jacket", "reinforced_cargopants", "drifter_boots"));
    /**
     * Sets for the non-human races; pick chooses one by the name hash.
     */
    private static final java.util.List<java.util.List<String>> WANDERER_LIGHT = java.util.List.of(
            java.util.List.of("leather_shirt", "worn_shorts"),
            java.util.List.of("ninja_robe", "ninja_pants"),
            java.util.List.of("chainmail_shirt", "worn_shorts"),
            java.util.List.of("ninja_hood", "leather_shirt", "ninja_pants"));
    private static final java.util.List<java.util.List<String>> HUNTER_HUMAN = java.util.List.of(
            java.util.List.of("mercenary_helmet", "mercenary_plate", "mercenary_legplates", "mercenary_boots"),
            java.util.List.of("police_helmet", "police_armour", "police_legplates", "police_boots"),
            java.util.List.of("hack_stopper_helmet", "hack_stopper_jacket", "hack_stopper_pants", "hack_stopper_boots"),
            java.util.List.of("samurai_helmet", "samurai_armour", "samurai_legplates", "samurai_boots"),
            java.util.List.of("visored_helmet", "plate_jacket", "reinforced_cargopants", "plated_longboots"));
    private static final java.util.List<java.util.List<String>> HUNTER_LIGHT = java.util.List.of(
            java.util.List.of("valkyrie_helmet", "valkyrie_plate", "valkyrie_legplates"),
            java.util.List.of("ninja_hood", "ninja_robe", "ninja_pants"),
            java.util.List.of("chainmail_shirt", "valkyrie_legplates"));
    /**
     * Weapons are chosen by index from the name hash, so each name always gets the same one.
     */
    private static final String[] WANDERER_WEAPONS = {"club", "iron_stick", "plank", "exile_plank"};
    private static final String[] HUNTER_WEAPONS = {"longsword", "katana", "wakizashi", "naginata"};
    private static final String[] TOP_WEAPONS = {"nodachi", "katana", "naginata"};

    /**
     * Chooses by h modulo the size; h must not be negative.
     */
    private static <T> T pick(java.util.List<T> l, int h) {
        return l.get(h % l.size());
    }

    /** Фигуры ряда подписчиков: через 2 блока по Z, yaw 90. */
    private static void standRow(ServerLevel level, int y, int x, int k,
                                 List<LimboCast.Sub> row) {
        // Centres a short row in the 28-block span: 6 figures give (28 - 12)/2 = 8, so z = 22..32;
        // a full row of 14 starts at z = 14.
        int z0 = STELE_Z0 + Math.max(0, (STELE_SPAN - row.size() * 2) / 2);
        for (int i = 0; i < row.size(); i++) {
            LimboCast.Sub s = row.get(i);
            // All choices below come from this hash of the name, so a rebuild gives each
            // subscriber the same look.
            int h = Math.abs(s.name().hashCode());
            String kind = s.kind() == null ? "hive" : s.kind();
            // A null kind counts as "hive"; a hash divisible by 3 gives a warrior, otherwise a
            // worker.
            if (kind.equals("hive")) kind = (h % 3 == 0) ? "hive_warrior" : "hive_worker"; // каста улья по хэшу имени

            // Only humans get the human armour sets; every other race uses the light sets.
            boolean human = kind.equals("human");
            KenshiMobBase mob = LimboCast.spawn(level, kind, s.female(), s.scorch());
            java.util.List<String> armor;
            String weapon;
            int q;
            switch (s.tier()) {
                case "Кектлон" -> {
                    armor = java.util.List.of("heavy_samurai_helmet", "heavy_samurai_armour",
                            "heavy_samurai_legplates", "heavy_samurai_boots");
                    // The top tier always gets the full heavy set and quality 100; only the weapon
                    // depends on the hash.
                    weapon = TOP_WEAPONS[h % TOP_WEAPONS.length];
                    q = 100; }
                case "Кибробип" -> {
                    // The second tier takes one of two sets by hash parity, and its weapon uses
                    // h/3 so it does not follow the armour choice.
                    armor = (h % 2 == 0)
                            ? java.util.List.of("valkyrie_helmet", "valkyrie_plate", "valkyrie_legplates")
                            : java.util.List.of("heavy_samurai_helmet", "heavy_samurai_armour",
                            "heavy_samurai_legplates", "heavy_samurai_boots");
                    weapon = TOP_WEAPONS[h / 3 % TOP_WEAPONS.length];
                    q = 100; }
                case "Охотник за наградой" -> {
                    armor = pick(human ? HUNTER_HUMAN : HUNTER_LIGHT, h);
                    weapon = HUNTER_WEAPONS[h / 5 % HUNTER_WEAPONS.length];
                    // Hunter quality is 50..74, from h % 25.
                    q = 50 + h % 25; }
                default -> {                                     // Скиталец и всё остальное
                    armor = pick(human ? WANDERER_HUMAN : WANDERER_LIGHT, h);
                    weapon = WANDERER_WEAPONS[h / 5 % WANDERER_WEAPONS.length];
                    // Wanderers and any other tier get quality 10..34 and their sets and weapons
                    // from the light or human lists.
                    q = 10 + h % 25; }
            }
            LimboCast.equip(mob, armor, weapon, q);
            // Figures stand two blocks apart along Z on step k, all facing yaw 90.
            LimboCast.place(level, mob, s.name(), x, y + 2 + k, z0 + i * 2, 90);
        }
    }
}
