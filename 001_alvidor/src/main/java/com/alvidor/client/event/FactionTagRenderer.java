/*
 * Draws faction markers over nearby NPCs and shop signs into the world, once per frame and only
 * while the territory view is on. The NPCs found around the player split by eye distance: those
 * within DOT_DIST each get a small diamond, and the rest merge into groups of the same faction and
 * owner. Each group gets one floating label, raised when earlier groups sit close by, with faint
 * lines down to every member. All geometry goes into one shared buffer source, which is drawn at
 * the end of onRenderLevel.
 */
package com.alvidor.client.event;

import com.alvidor.client.gui.DiplomacyState;
import com.alvidor.client.gui.PlayerFactionNamesState;
import com.alvidor.client.gui.TerritoryOverlay;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.network.DiplomacyDataPacket;
import com.alvidor.network.TerritoryOutlinePacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Метки фракций НПС в мире, видимые при включённом режиме территории:
 * рядом — точка над каждым НПС, вдали — общая метка группы с линиями
 * к её членам. Плюс вывески магазинов.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FactionTagRenderer {

    private FactionTagRenderer() {}

    /** Ближе этого — точка над каждым, дальше — группой. */
    private static final double DOT_DIST = 50.0;
    /** Предел дальности выборки НПС. */
    private static final double MAX_DIST = 256.0;
    /** Радиус группы в блоках: в этой кучке свой маркер. */
    private static final double GROUP_RADIUS = 24.0;
    private static final double LABEL_CLEAR = 14.0;
    /** Сколько личных точек рисуем разом. */
    private static final int DOT_LIMIT = 48;
    private static final float LABEL_PAD_X = 3f;
    private static final float LABEL_PAD_Y = 2f;
    /** Вывески магазинов видны вплоть до этой дистанции от камеры. */
    private static final double SHOP_SIGN_DIST = 160.0;

    /** Владелец для фракции игрока: null у всех прочих фракций. */
    @Nullable
    private static UUID ownerKeyOf(KenshiMobBase m) {
        // Only player-faction NPCs carry an owner key, so NPCs of different owners never share a
        // group or a colour, while all other factions group by faction alone.
        return m.getFactionId() == FactionId.PLAYER ? m.displayAllegiance().orElse(null) : null;
    }

    /**
     * center is the mean position of the members and topY is the highest head top (y plus height)
     * among them; both are rebuilt whenever a member joins.
     */
    private record Group(FactionId faction,
                         @Nullable UUID ownerKey,
                         List<KenshiMobBase> members,
                         Vec3 center, double topY) {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Рисуем один раз за кадр, после частиц.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // Только при включённом режиме территории.
        if (!KenshiKeyBindings.territoryShown()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Returns when there is no local player or level, or when a client option flag is set.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;

        double range = sampleRange(mc);
        Vec3 eye = mc.f_91074_.m_146892_();
        // Searches a cube with half-side range around the eye and keeps only NPCs that pass the
        // entity check and belong to a faction.
        List<KenshiMobBase> mobs = mc.f_91073_.m_6443_(KenshiMobBase.class,
                new AABB(eye.m_82520_(-range, -range, -range), eye.m_82520_(range, range, range)),
                m -> m.m_6084_() && m.getFactionId() != FactionId.NONE);
        if (mobs.isEmpty()) return;

        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();

        // Близкие — точки над каждым, дальние — собираются в группы.
        List<Group> groups = new ArrayList<>();
        List<KenshiMobBase> near = new ArrayList<>();
        for (KenshiMobBase m : mobs) {
            // The split uses the eye position, while the dot size and the label scale use the
            // camera position, so the two can differ in third-person view.
            double d = eye.m_82554_(m.m_20182_());
            if (d <= DOT_DIST) {
                near.add(m);
                continue;
            }
            addToGroup(groups, m);
        }
        // Keeps the 48 dots nearest the eye, sorted by squared distance; the farther surplus gets
        // neither a dot nor a group.
        if (near.size() > DOT_LIMIT) {
            near.sort((a, b) -> Double.compare(eye.m_82557_(a.m_20182_()),
                                               eye.m_82557_(b.m_20182_())));
            near = near.subList(0, DOT_LIMIT);
        }
        for (KenshiMobBase m : near) {
            drawDot(mc, ps, buffer, cam, m);
        }
        for (Group g : groups) {
            drawGroup(mc, ps, buffer, cam, g, groups);
        }
        drawShopSigns(mc, ps, buffer, cam);
        // Ends the batch so that every dot, line, label and sign queued above is drawn in this
        // frame.
        buffer.m_109911_();
    }

    /**
     * Вывески магазинов: над точкой каждой лавки — метка с её видом,
     * только в пределах SHOP_SIGN_DIST от камеры.
     */
    private static void drawShopSigns(Minecraft mc, PoseStack ps,
                                      MultiBufferSource buffer, Vec3 cam) {
        List<TerritoryOutlinePacket.Shop> shops = TerritoryOverlay.activeShops();
        if (shops.isEmpty()) return;
        for (TerritoryOutlinePacket.Shop shop : shops) {
            // Adding 0.5 centres the sign on the shop's block in X and Z; Y stays at the block's
            // base.
            Vec3 at = new Vec3(shop.x() + 0.5,
                    (double) shop.y(),
                    shop.z() + 0.5);
            // Дальше — не рисуем.
            if (cam.m_82557_(at) > SHOP_SIGN_DIST * SHOP_SIGN_DIST) continue;
            // Types 0 to 3 map to their own key and colour; any other value falls to the mixed
            // sign.
            String key = switch (shop.type()) {
                case 0 -> "building";
                case 1 -> "barman";
                case 2 -> "weapons";
                case 3 -> "armor";
                default -> "mixed";
            };
            int color = switch (shop.type()) {
                case 0 -> 0xC8A15A;   // BUILDING — тёплая охра
                case 1 -> 0xD2B44C;   // BARMAN — пивная медь
                case 2 -> 0xC85A4A;   // WEAPONS — сталь, кровь
                case 3 -> 0x6E8FB5;   // ARMOR — синеватый металл
                default -> 0x9FB06A;  // MIXED — оливковый
            };
            drawLabel(mc, ps, buffer, cam, at,
                    I18n.m_118938_(
                            "alvidor.shop." + key), color);
        }
    }

    /** Дальность прорисовки в блоках, не больше MAX_DIST. */
    private static double sampleRange(Minecraft mc) {
        // Render distance in chunks times 16: 12 chunks gives 192 blocks, while 20 chunks gives
        // 320, which is capped to 256.
        return Math.min(MAX_DIST, mc.f_91066_.m_193772_() * 16.0);
    }

    /**
     * Greedy grouping: a mob joins the first group with the same faction and owner whose current
     * centre lies within GROUP_RADIUS. Because the centre moves as members join, the order of the
     * mob list can change the result.
     */
    private static void addToGroup(List<Group> groups, KenshiMobBase m) {
        for (int i = 0; i < groups.size(); i++) {
            Group g = groups.get(i);
            if (g.faction() == m.getFactionId()
                    && Objects.equals(g.ownerKey(), ownerKeyOf(m))
                    && g.center().m_82554_(m.m_20182_()) <= GROUP_RADIUS) {
                g.members().add(m);
                // Mean of all member positions: members at x=0 and x=10 give a centre at x=5.
                Vec3 c = Vec3.f_82478_;
                double top = -1e9;
                for (KenshiMobBase in : g.members()) {
                    c = c.m_82549_(in.m_20182_());
                    top = Math.max(top, in.m_20186_() + in.m_20206_());
                }
                // Records are immutable, so the group is replaced in place with the new centre and
                // top; the member list object itself is shared and reused.
                groups.set(i, new Group(g.faction(), g.ownerKey(), g.members(),
                        c.m_82490_(1.0 / g.members().size()), top));
                return;
            }
        }
        List<KenshiMobBase> list = new ArrayList<>();
        list.add(m);
        groups.add(new Group(m.getFactionId(), ownerKeyOf(m), list, m.m_20182_(),
                m.m_20186_() + m.m_20206_()));
    }

    /** Личная точка: небольшой ромб над головой — ровно над конкретным НПС. */
    private static void drawDot(Minecraft mc, PoseStack ps, MultiBufferSource buffer,
                                Vec3 cam, KenshiMobBase m) {
        int rgb = colorOf(m.getFactionId(), ownerKeyOf(m));
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;

        ps.m_85836_();
        // Над головой, с зазором в полблока.
        ps.m_85837_(m.m_20185_() - cam.f_82479_, m.m_20186_() + m.m_20206_() + 0.5 - cam.f_82480_,
                m.m_20189_() - cam.f_82481_);
        ps.m_252781_(mc.m_91290_().m_253208_());
        // The diamond grows with camera distance to stay visible: 0.11 at the camera, 0.19 at 50
        // blocks.
        float s = (float) (0.11 + cam.m_82554_(m.m_20182_()) * 0.0016);
        Matrix4f mtx = ps.m_85850_().m_252922_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_269313_());
        // Four vertices form one diamond quad (top, left, bottom, right) with 0.95 alpha.
        vc.m_252986_(mtx, 0, s, 0).m_85950_(r, g, b, 0.95f).m_5752_();
        vc.m_252986_(mtx, -s, 0, 0).m_85950_(r, g, b, 0.95f).m_5752_();
        vc.m_252986_(mtx, 0, -s, 0).m_85950_(r, g, b, 0.95f).m_5752_();
        vc.m_252986_(mtx, s, 0, 0).m_85950_(r, g, b, 0.95f).m_5752_();
        ps.m_85849_();
    }

    private static void drawGroup(Minecraft mc, PoseStack ps, MultiBufferSource buffer,
                                  Vec3 cam, Group g, List<Group> all) {
        int rgb = colorOf(g.faction(), g.ownerKey());
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float green = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;

        // Stacks overlapping labels: each earlier nearby group adds 1.8 blocks, so rank 2 puts the
        // label at topY + 8.1.
        double labelY = g.topY() + 4.5 + 1.8 * collisionRank(g, all);
        Vec3 anchor = new Vec3(g.center().f_82479_, labelY, g.center().f_82481_);

        // Линии от метки к каждому члену группы.
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110504_());
        ps.m_85836_();
        // The lines use absolute world coordinates, so the pose is moved by minus the camera
        // position once rather than once per line.
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f mtx = ps.m_85850_().m_252922_();
        for (KenshiMobBase m : g.members()) {
            // Each line starts 1.3 blocks below the label anchor and ends at 60% of the member's
            // height.
            line(vc, mtx, ps, (float) anchor.f_82479_, (float) (anchor.f_82480_ - 1.3), (float) anchor.f_82481_,
                    (float) m.m_20185_(), (float) (m.m_20186_() + m.m_20206_() * 0.6), (float) m.m_20189_(),
                    r, green, b);
        }
        ps.m_85849_();

        // Для фракции игрока имя берётся по владельцу.
        String name = g.faction().displayName();
        if (g.faction() == FactionId.PLAYER && g.ownerKey() != null) {
            name = PlayerFactionNamesState.nameOf(g.ownerKey(), name);
        }
        // Owned player factions show the ally mark directly; every other group gets its mark from
        // the diplomacy list. A count suffix appears only for groups of two or more.
        String text = (g.faction() == FactionId.PLAYER && g.ownerKey() != null
                        && PlayerFactionNamesState.isOwn(g.ownerKey()) ? "§a✚" : relationMark(g.faction()))
                + " " + g.faction().color() + name
                + (g.members().size() > 1 ? " ×" + g.members().size() : "");
        drawLabel(mc, ps, buffer, cam, anchor, text, rgb);
    }

    private static int colorOf(FactionId f, @Nullable UUID ownerKey) {
        int base = f.leatherColor();
        if (f == FactionId.PLAYER && ownerKey != null) {
            // The mask drops any alpha byte, keeping only the RGB part.
            return PlayerFactionNamesState.colorOf(ownerKey, base) & 0xFFFFFF;
        }
        return base;
    }

    /** Сколько групп раньше в списке стоят ближе LABEL_CLEAR — сдвигаем метку выше. */
    private static int collisionRank(Group g, List<Group> all) {
        int rank = 0;
        for (Group o : all) {
            if (o == g) break;
            if (Math.sqrt((o.center().f_82479_ - g.center().f_82479_) * (o.center().f_82479_ - g.center().f_82479_)
                    + (o.center().f_82481_ - g.center().f_82481_) * (o.center().f_82481_ - g.center().f_82481_)) < LABEL_CLEAR) {
                rank++;
            }
        }
        return rank;
    }

    /**
     * Finds the diplomacy entry whose name equals the enum name. For example, 25 gives the ally
     * mark, 5 yellow, -30 orange and -61 red; with no matching entry the mark is gray.
     */
    private static String relationMark(FactionId f) {
        for (DiplomacyDataPacket.FactionDTO dto : DiplomacyState.factions) {
            if (!dto.factionName.equals(f.name())) continue;
            int rel = dto.relationToPlayer;
            if (rel >= 20) return "§a✚"; // ally
            if (rel >= 0)  return "§e●";
            if (rel >= -60) return "§6✖";
            return "§c⚔";
        }
        return "§7●";
    }

    /** Плашка: тёмный прямоугольник с текстом поверх. */
    private static void drawLabel(Minecraft mc, PoseStack ps, MultiBufferSource buffer,
                                  Vec3 cam, Vec3 at, String text, int rgb) {
        Font font = mc.f_91062_;
        ps.m_85836_();
        ps.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
        ps.m_252781_(mc.m_91290_().m_253208_());
        // Дальше — крупнее, но не больше 0.16.
        double dist = cam.m_82554_(at);
        // The label scale starts at 0.045 up to 18 blocks, doubles to 0.09 at 36 blocks, and
        // reaches the 0.16 cap at 64 blocks.
        float scale = (float) Math.min(0.16, 0.045 * Math.max(1.0, dist / 18.0));
        // The negative X and Y scales flip the font's y-down, left-to-right layout so the text
        // reads upright toward the camera.
        ps.m_85841_(-scale, -scale, scale);

        Matrix4f pose = ps.m_85850_().m_252922_();
        int w = font.m_92895_(text);
        int textX = -w / 2;
        // Чёрный фон только под шириной текста.
        VertexConsumer bg = buffer.m_6299_(RenderType.m_269058_());
        // The small Z offset keeps the background quad apart from the text drawn at z 0.
        final float BG_Z = 0.01f;
        float x0 = textX - LABEL_PAD_X;
        float x1 = textX + w + LABEL_PAD_X;
        float y0 = -LABEL_PAD_Y;
        // The background reaches from 2 units above the text baseline to 11 units below it, enough
        // to cover one line of text.
        float y1 = 11.0F;
        bg.m_252986_(pose, x0, y1, BG_Z).m_6122_(0, 0, 0, 230).m_85969_(15728880).m_5752_();
        bg.m_252986_(pose, x1, y1, BG_Z).m_6122_(0, 0, 0, 230).m_85969_(15728880).m_5752_();
        bg.m_252986_(pose, x1, y0, BG_Z).m_6122_(0, 0, 0, 230).m_85969_(15728880).m_5752_();
        bg.m_252986_(pose, x0, y0, BG_Z).m_6122_(0, 0, 0, 230).m_85969_(15728880).m_5752_();

        // A colour of 0 is drawn as white so the text never turns black on the dark background.
        font.m_271703_(text, textX, 0, rgb == 0 ? 0xFFFFFF : rgb, false, pose,
                buffer, Font.DisplayMode.NORMAL, 0, 15728880);
        ps.m_85849_();
    }

    private static void line(VertexConsumer vc, Matrix4f matrix, PoseStack ps,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float r, float g, float b) {
        Matrix3f normal = ps.m_85850_().m_252943_();
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        // The floor on the length avoids dividing by zero when a member stands exactly at the
        // line's start.
        float len = Math.max(1.0e-4F, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        vc.m_252986_(matrix, x1, y1, z1).m_85950_(r, g, b, 0.28F).m_252939_(normal, dx / len, dy / len, dz / len).m_5752_();
        vc.m_252986_(matrix, x2, y2, z2).m_85950_(r, g, b, 0.28F).m_252939_(normal, dx / len, dy / len, dz / len).m_5752_();
    }

}
