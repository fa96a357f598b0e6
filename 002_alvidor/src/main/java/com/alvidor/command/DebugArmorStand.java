/*
 * Spawns rows of inert, tagged mobs in front of the calling player to inspect armor sets and
 * prosthetics, and builds a backdrop studio where faction fighters are posed one at a time. The
 * armor and prosthetics nodes go through row, which creates each race from the alvidor registry,
 * tags it, suspends its AI, calls a dressing callback and applies the pose. Every stand carries
 * the armor_stand tag, which is how clear and pose find them again. Cover spawns are placed from
 * the point and yaw saved by the last cover build, and tickPose turns the stored pose into aiming
 * and staggered swings.
 */
package com.alvidor.command;

import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.BirthProsthetics;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.item.ProstheticItem;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.item.armor.KenshiArmors;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.RegistryObject;

/**
 * Дебаг-стойки: {@code /kenshi test armor} — ряд рас перед игроком (в комплекте брони или с протезами),
 * {@code armor clear} убирает, {@code armor pose} меняет позу. {@code cover} — студия для бойцов по одному.
 * {@link #tickPose} крутит позу в тике.
 */
public final class DebugArmorStand {
    /**
     * Marks every debug stand, studio fighters included; clear and pose select entities by this
     * tag alone.
     */
    private static final String TAG = "armor_stand";
    /**
     * Marks studio fighters, so the next cover spawn removes only them; tickPose also uses it to
     * choose the staggered swing timing.
     */
    private static final String COVER_TAG = "cover_stand";
    /**
     * Present only on shooters; tickPose checks it first and never reaches the swing code for
     * them.
     */
    private static final String COVER_AIM = "cover_aim";

    /** Ставит позу. В атакующих позах (3+) суёт саблю, иначе руку освобождает; ниже 3 — снимает бой и блок. */
    static void setPose(KenshiMobBase stand, byte pose) {
        stand.displayPose(pose);
        // Poses 0 and 1 drop combat and blocking here; poses 3, 4 and 5 leave those flags to
        // tickPose.
        if (pose < 3) {
            stand.setBlocking(false);
            stand.setCombatMode(false);
        }
        // In row this runs after dressing, so for poses 3 and above the saber replaces whatever
        // the dress step put in the main hand, and lower poses empty it.
        if (pose >= 3) stand.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new net.minecraft.world.item.ItemStack(com.alvidor.item.KenshiItems.saber()));
        else stand.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                net.minecraft.world.item.ItemStack.f_41583_);
    }

    /** Поза в тике: стрелки студии держат прицел, в позе 3 — периодический взмах. */
    public static void tickPose(KenshiMobBase stand) {
        byte pose = stand.displayPose();
        // Runs on every tick regardless of pose, so combat mode ends up on even for poses 0 and 1
        // that setPose switched off; blocking is on only in pose 4.
        stand.setCombatMode(true);
        stand.setBlocking(pose == 4);
        var tags = stand.m_19880_();
        // Shooters only keep their aim: the main-hand call repeats whenever the check is false,
        // and the method returns before any swing logic.
        if (tags.contains(COVER_AIM)) {
            if (!stand.m_6117_())
                stand.m_6672_(net.minecraft.world.InteractionHand.MAIN_HAND);
            return;
        }
        boolean cover = tags.contains(COVER_TAG);
        // бойцы студии бьют вразнобой: у каждого своя фаза по id
        int period = cover ? 22 : 20, phase = cover ? stand.m_19879_() * 7 % 22 : 0;
        if (pose == 3 && (stand.f_19797_ + phase) % period == 0) {
            // The variant cycles through 0..4: for the id 5 fighter it is (5 + 9 / 22) % 5 = 0 at
            // tick 9 and (5 + 1) % 5 = 1 at tick 31; a row stand at tick 40 gets 40 / 20 % 5 = 2.
            stand.setAttackVariant((byte) ((cover ? stand.m_19879_() + stand.f_19797_ / period
                    : stand.f_19797_ / 20) % 5));
            // Swings happen only in pose 3; pose 4 blocks and pose 5 stays in combat mode without
            // swinging.
            stand.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
        }
    }

    private DebugArmorStand() {}

    /** Расы ряда, слева направо. */
    private static final List<String> RACES = List.of("human", "shek_male", "shek_female",
            "cannibal", "hive", "hive_warrior", "hive_prince",
            "skeleton_kenshi", "skeleton_mk2", "soldier", "screamer",
            "fishman");

    /**
     * Pose names map to the bytes setPose and tickPose act on; 3, 4 and 5 count as armed. Map.of
     * has no fixed iteration order, so key lists in suggestions and messages may appear in any
     * order.
     */
    private static final Map<String, Byte> POSES = Map.of(
            "walk", (byte) 1,
            "stand", (byte) 0,
            "attack", (byte) 3,
            "block", (byte) 4,
            "combat", (byte) 5);

    /**
     * Without an argument the row uses the walk pose; an unknown pose word is rejected later by
     * row, not by the argument type.
     */
    static LiteralArgumentBuilder<CommandSourceStack> prostheticsNode() {
        return Commands.m_82127_("prosthetics")
                .executes(ctx -> prosthetics(ctx.getSource(), "walk"))
                .then(Commands.m_82129_("pose", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(POSES.keySet(), b))
                        .executes(ctx -> prosthetics(ctx.getSource(),
                                StringArgumentType.getString(ctx, "pose"))));
    }

    /** Ряд рас, КАЖДАЯ с протезами: {@code /kenshi test prosthetics [pose]}. */
    private static int prosthetics(CommandSourceStack src, String pose) {
        // на каждый слот — первый подходящий протез, со сдвигом по номеру расы и слота
        var prostheticItems = com.alvidor.item.KenshiItems.prosthetics();
        var limbs = com.alvidor.inventory.ProstheticContainer.SLOTS;
        int n = row(src, pose, (stand, i) -> {
            // Every equipment slot is emptied first, so the stand carries only the prosthetics
            // installed below.
            for (EquipmentSlot s : EquipmentSlot.values())
                stand.m_8061_(s, ItemStack.f_41583_);
            for (int s = 0; s < limbs.length; s++) {
                var limb = limbs[s];
                for (int k = 0; k < prostheticItems.size(); k++) {
                    // The start index shifts by 2 per race and 3 per slot, then walks the whole
                    // list once with wraparound. Example with 10 items, race 1, slot 2: it tries
                    // 8, 9, 0, 1 and so on and installs the first that fits; if none fits the slot
                    // stays bare, and an empty list never enters the loop or reaches the modulo.
                    ProstheticItem arm = prostheticItems.get((i * 2 + s * 3 + k) % prostheticItems.size()).get();
                    if (!arm.fits(limb)) continue;
                    BirthProsthetics.install(stand, limb, arm);
                    break;
                }
            }
        });
        // n counts only entities actually created, so it can be below the number of races.
        src.m_288197_(() -> Component.m_237113_("§6[prosthetics]§r " + n
                + " рас с протезами перед тобой. /kenshi test armor pose <" + String.join("|", POSES.keySet())
                + ">, armor clear — убрать"), false);
        return n;
    }

    /**
     * Three branches: clear, pose for stands already present, and a set name with an optional pose
     * that defaults to walk.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("armor")
                .then(Commands.m_82127_("clear").executes(ctx -> clear(ctx.getSource())))
                .then(Commands.m_82127_("pose")
                        .then(Commands.m_82129_("pose", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(POSES.keySet(), b))
                                .executes(ctx -> pose(ctx, StringArgumentType.getString(ctx, "pose")))))
                // /kenshi test armor <set> [pose] — тот же ряд, одетый полным комплектом
                .then(Commands.m_82129_("set", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(
                                com.alvidor.item.armor.KenshiArmors.sets(), b))
                        .executes(ctx -> spawn(ctx, "walk"))
                        .then(Commands.m_82129_("pose", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(POSES.keySet(), b))
                                .executes(ctx -> spawn(ctx, StringArgumentType.getString(ctx, "pose")))));
    }

    /** Студия: {@code cover build} строит площадку, {@code cover list} — число бойцов, {@code cover <n>} — ставит n-го. */
    static LiteralArgumentBuilder<CommandSourceStack> coverNode() {
        return Commands.m_82127_("cover")
                .then(Commands.m_82127_("build").executes(ctx -> coverBuild(ctx.getSource())))
                .then(Commands.m_82127_("list").executes(ctx -> {
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "cover: " + COVER.size() + " бойцов"), false);
                    // The count is fixed at 25, 19 strikers and 6 shooters, so valid indices run
                    // from 0 to 24.
                    return COVER.size();
                }))
                .then(Commands.m_82129_("n", IntegerArgumentType.integer(0))
                        .executes(ctx -> coverSpawn(ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "n"))));
    }

    /**
     * entity is a registry path in the alvidor namespace; turn is added to the yaw facing the
     * build point and partly taken back for the head in coverSpawn.
     */
    private record Fig(String entity, FactionId faction, boolean aim, float turn) {}

    /**
     * Short aliases that keep the COVER table compact.
     */
    private static final FactionId HN = FactionId.HOLY_NATION, UC = FactionId.UNITED_CITIES,
            SK = FactionId.SHEK_KINGDOM, CA = FactionId.CANNIBALS, WH = FactionId.WESTERN_HIVE,
            SH = FactionId.SOUTHERN_HIVE, FM = FactionId.FOGMEN, KN = FactionId.SKELETON_KNIGHTS,
            EM = FactionId.SECOND_EMPIRE, DB = FactionId.DUST_BANDITS, FI = FactionId.FISHMEN,
            MG = FactionId.MERCENARY_GUILD;

    /** Бойцы студии: рубящие (aim = false) и стрелки (aim = true); turn — разворот корпуса в градусах. */
    private static final List<Fig> COVER = List.of(
            new Fig("human", HN, false, 28), new Fig("human", UC, false, -28),
            new Fig("human", DB, false, 28), new Fig("human", MG, false, -28),
            new Fig("shek_male", SK, false, 28), new Fig("shek_female", SK, false, -28),
            new Fig("cannibal", CA, false, 28), new Fig("cannibal_skinny", CA, false, -28),
            new Fig("hive_warrior", WH, false, 28), new Fig("hive_prince", WH, false, -28),
            new Fig("hive", WH, false, 28), new Fig("southern_hive_warrior", SH, false, -28),
            new Fig("deadhive_warrior", FM, false, 28), new Fig("skeleton_kenshi", KN, false, -28),
            new Fig("skeleton_mk2", EM, false, 28), new Fig("soldier", EM, false, -28),
            new Fig("screamer", KN, false, 28), new Fig("fishman", FI, false, -28),
            new Fig("p4_unit", EM, false, 28),
            new Fig("human", UC, true, 55), new Fig("human", MG, true, -55),
            new Fig("hive_warrior", WH, true, 55), new Fig("soldier", EM, true, -55),
            new Fig("skeleton_mk2", EM, true, 55), new Fig("southern_hive_warrior", SH, true, -55));

    // Точка и взгляд игрока при последнем cover build — от них ставятся бойцы.
    private static double stX, stY, stZ, stYaw;

    /** Оси студии: {вперёд x, вперёд z, вправо x, вправо z}. */
    private static double[] axes() {
        // Uses the yaw saved by the last build. Example: yaw 0 gives forward (0, 1) and right (-1,
        // 0); yaw 90 gives forward (-1, 0) and right (0, -1).
        double r = Math.toRadians(stYaw);
        return new double[] { -Math.sin(r), Math.cos(r), -Math.cos(r), -Math.sin(r) };
    }

    /** Строит студию: пол и задник из блоков, над полом — воздух. */
    private static int coverBuild(CommandSourceStack src) {
        ServerPlayer sp;
        // If getting the player fails, nothing is built and the previously saved studio point
        // stays as it was.
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel l = sp.m_284548_();
        stX = sp.m_20185_();
        // Y is floored so the floor layer lands exactly one block below the feet; X and Z stay
        // exact and are floored per cell below.
        stY = Math.floor(sp.m_20186_());
        stZ = sp.m_20189_();
        stYaw = sp.m_146908_();
        double[] ax = axes();
        int floor = (int) stY - 1;
        net.minecraft.world.level.block.state.BlockState wall =
                net.minecraft.world.level.block.Blocks.f_50495_.m_49966_(), air =
                net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        var p = new net.minecraft.core.BlockPos.MutableBlockPos();
        // 23 блока в глубину, 33 в ширину, 25 в высоту; задник — с 16-го блока вперёд
        for (int f = -4; f <= 18; f++)
            for (int sd = -16; sd <= 16; sd++)
                for (int y = floor; y <= floor + 24; y++) {
                    // Each cell is reached by stepping f blocks along forward and sd along right
                    // from the saved point and flooring, so the box follows the player's facing,
                    // not the world axes.
                    p.m_122169_(Math.floor(stX + ax[0] * f + ax[2] * sd),
                            y, Math.floor(stZ + ax[1] * f + ax[3] * sd));
                    // The bottom layer and the slabs f = 16..18 become wall, everything else air:
                    // 23 × 33 × 25 = 18975 placements. Fighters stand at f = 9, seven blocks
                    // before the backdrop.
                    l.m_7731_(p, y == floor || f >= 16 ? wall : air, 2);
                }
        src.m_288197_(() -> Component.m_237113_("§6[cover]§r студия построена"), false);
        return 1;
    }

    private static int coverSpawn(CommandSourceStack src, int n) {
        // Only the upper bound is checked here because the integer argument already rejects
        // negatives.
        if (n >= COVER.size()) {
            src.m_81352_(Component.m_237113_("нет бойца " + n));
            return 0;
        }
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        // The cleanup below searches a box around the saved studio point, 24 blocks out
        // horizontally and 27 up and down, and removes only cover-tagged fighters, leaving row
        // stands alone.
        ServerLevel l = sp.m_284548_();
        // старых бойцов студии сносим
        for (KenshiMobBase old : l.m_6443_(KenshiMobBase.class,
                new AABB(stX, stY - 3, stZ, stX, stY + 3, stZ).m_82400_(24),
                e -> e.m_19880_().contains(COVER_TAG))) old.m_146870_();
        Fig fig = COVER.get(n);
        var type = net.minecraft.core.registries.BuiltInRegistries.f_256780_
                .m_7745_(new net.minecraft.resources.ResourceLocation("alvidor", fig.entity()));
        // Old fighters are already gone at this point, so a failed lookup still leaves the studio
        // empty.
        if (!(type.m_20615_(l) instanceof KenshiMobBase stand)) {
            src.m_81352_(Component.m_237113_("нет сущности " + fig.entity()));
            return 0;
        }
        double[] ax = axes();
        float yaw = (float) stYaw + 180 + fig.turn();
        // Nine blocks ahead of the saved point along forward, at the saved floored Y, facing back
        // toward it.
        stand.m_7678_(stX + ax[0] * 9, stY, stZ + ax[1] * 9, yaw, 0);
        stand.m_5618_(yaw);
        // Example with stYaw 0 and turn 28: body yaw 208, head yaw 208 − 16.8 = 191.2, so the head
        // keeps 40% of the turn.
        stand.m_5616_(yaw - fig.turn() * 0.6f);
        // Keeping TAG means armor clear and armor pose also reach studio fighters; armor pose 3 or
        // higher then gives shooters the saber from setPose.
        stand.m_20049_(TAG);
        stand.m_20049_(COVER_TAG);
        if (fig.aim()) stand.m_20049_(COVER_AIM);
        stand.m_21530_();
        stand.m_20331_(true);
        stand.setFactionId(fig.faction());
        // Tags, faction and flags are set before the entity enters the level; AI suspension and
        // gear follow.
        l.m_7967_(stand);
        stand.suspendAi(AiSuspension.Reason.DEBUG);
        for (EquipmentSlot s : EquipmentSlot.values()) stand.m_8061_(s, ItemStack.f_41583_);
        // снаряжение фракции как у лидера патруля; сид от номера — один и тот же набор при повторе
        var rng = new Random(1000 + n);
        KenshiCommand.equipRole(stand, fig.faction(),
                com.alvidor.entity.npc.patrol.PatrolComposition.Rank.LEADER, rng);
        if (fig.aim()) {
            // стрелку — арбалет фракции, левая рука пустая
            stand.m_8061_(EquipmentSlot.MAINHAND, com.alvidor.factions.FactionCrossbows.stack(fig.faction(), rng));
            stand.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        } else if (stand.m_21205_().m_41619_()) {
            // рубящему без оружия — сабля
            stand.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(com.alvidor.item.KenshiItems.saber()));
        }
        // поза 3 — атака: взмахи крутит tickPose
        stand.displayPose((byte) 3);
        // Logs index, entity, faction, role and the final main-hand stack of each spawn.
        com.alvidor.AlviDor.LOGGER.warn("[cover] {} {} {} {} -> {}", n, fig.entity(),
                fig.faction(), fig.aim() ? "aim" : "strike", stand.m_21205_());
        return 1;
    }

    private static int pose(CommandContext<CommandSourceStack> ctx, String pose) {
        CommandSourceStack src = ctx.getSource();
        // Unknown names are answered with the valid keys and change nothing.
        Byte p = POSES.get(pose);
        if (p == null) {
            src.m_81352_(Component.m_237113_("Поза: " + POSES.keySet()));
            return 0;
        }
        // Covers every tagged stand within 64 blocks of the source position, studio fighters
        // included.
        List<KenshiMobBase> stands = stands(src.m_81372_(), src);
        for (KenshiMobBase s : stands) setPose(s, p);
        src.m_288197_(() -> Component.m_237113_("§6[armor]§r поза «" + pose + "»: "
                + stands.size() + " шт."), false);
        return stands.size();
    }

    /** Ряд рас, одетый комплектом брони из аргумента {@code set}. */
    private static int spawn(CommandContext<CommandSourceStack> ctx, String pose) {
        CommandSourceStack src = ctx.getSource();
        String set = StringArgumentType.getString(ctx, "set");
        List<RegistryObject<KenshiArmorItem>> items = KenshiArmors.ofSet(set);
        // An empty piece list stops the command before row runs, so the existing row stays in
        // place.
        if (items.isEmpty()) {
            src.m_81352_(Component.m_237113_("Нет комплекта «" + set + "»: " + KenshiArmors.sets()));
            return 0;
        }
        int n = row(src, pose, (stand, i) -> {
            for (EquipmentSlot s : EquipmentSlot.values())
                stand.m_8061_(s, ItemStack.f_41583_);
            // Each piece goes through equipIfAllowed with the slot its item reports, so whether a
            // race keeps it is decided there; setPose afterwards may still replace the main hand.
            for (RegistryObject<KenshiArmorItem> armor : items)
                stand.equipIfAllowed(armor.get().m_40402_(), new ItemStack(armor.get()));
        });
        src.m_288197_(() -> Component.m_237113_("§6[armor]§r «" + set + "»: " + n
                + " рас перед тобой, поза «" + pose + "». /kenshi test armor pose <"
                + String.join("|", POSES.keySet()) + ">, clear — убрать"), false);
        return n;
    }

    private static List<KenshiMobBase> stands(ServerLevel level, CommandSourceStack src) {
        // A zero-size box at the source position grown by 64 in every direction, a 128-block cube.
        return level.m_6443_(KenshiMobBase.class,
                new AABB(src.m_81371_(), src.m_81371_()).m_82400_(64.0),
                s -> s.m_19880_().contains(TAG));
    }

    private static int clear(CommandSourceStack src) {
        int n = 0;
        for (KenshiMobBase s : stands(src.m_81372_(), src)) {
            s.m_146870_();
            n++;
        }
        // Copied because the message lambda needs an effectively final value.
        int fin = n;
        src.m_288197_(() -> Component.m_237113_("§6[armor]§r убрано: " + fin), false);
        return n;
    }

    /** Ряд из стендов перед игроком. */
    private static int row(CommandSourceStack src, String pose,
            java.util.function.BiConsumer<KenshiMobBase, Integer> dress) {
        // The pose is validated before anything is cleared, so a bad name leaves the current row
        // intact.
        Byte p = POSES.get(pose);
        if (p == null) {
            src.m_81352_(Component.m_237113_("Поза: " + POSES.keySet()));
            return 0;
        }
        ServerPlayer sp;
        try {
            sp = src.m_81375_();
        } catch (Exception e) {
            // A source that is not a player gets 0 and the old row is not cleared.
            return 0;
        }
        ServerLevel l = sp.m_284548_();
        // Removes the previous row and also sends clear's own count message.
        clear(src);

        // Ряд поперёк взгляда игрока, в 4 блоках перед ним, лицом к нему.
        double r = Math.toRadians(sp.m_146908_());
        // Same forward and right formulas as axes, taken from the player's current yaw instead of
        // the saved one.
        double fx = -Math.sin(r), fz = Math.cos(r), rx = -Math.cos(r), rz = -Math.sin(r);
        int n = 0;
        for (int i = 0; i < RACES.size(); i++) {
            var type = net.minecraft.core.registries.BuiltInRegistries.f_256780_
                    .m_7745_(new net.minecraft.resources.ResourceLocation("alvidor", RACES.get(i)));
            // A name that does not yield a KenshiMobBase is skipped, but its index still reserves
            // a spot, leaving a gap.
            if (!(type.m_20615_(l) instanceof KenshiMobBase stand)) continue;
            // Centres the 12 races: offsets run from (0 − 5.5) × 1.6 = −8.8 to +8.8 along the
            // right axis, 1.6 blocks apart.
            double off = (i - (RACES.size() - 1) / 2.0) * 1.6;
            stand.m_7678_(sp.m_20185_() + fx * 4 + rx * off, sp.m_20186_(),
                    sp.m_20189_() + fz * 4 + rz * off, sp.m_146908_() + 180, 0);
            stand.m_5618_(sp.m_146908_() + 180);
            stand.m_5616_(sp.m_146908_() + 180);
            stand.m_20049_(TAG);
            stand.m_21530_();
            stand.m_20331_(true);
            l.m_7967_(stand);
            stand.suspendAi(AiSuspension.Reason.DEBUG);
            // The callback receives the race index, which the prosthetics dressing uses to vary
            // items per stand.
            dress.accept(stand, i);
            setPose(stand, p);
            n++;
        }
        return n;
    }
}
