/*
 * Draws faction markers over Kenshi mobs in world space at the after-particles stage, but only
 * while the territory toggle is on and the GUI is not hidden. Each frame it gathers living mobs
 * with a faction inside a cube around the eye. Mobs within DOT_DIST get a coloured diamond,
 * limited to the nearest DOT_LIMIT. Farther mobs are clustered by faction, owner and proximity
 * into groups, each drawn as one stacked label with faint lines to its members. Shop signs from
 * the territory overlay go into the same buffer source, which is flushed once at the end.
 */
package com.alvidor.client.event;

import com.alvidor.client.gui.DiplomacyState;
import com.alvidor.client.gui.PlayerFactionNamesState;
import com.alvidor.client.gui.TerritoryOverlay;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.ui.Names;
import com.alvidor.dev.TrailerClock;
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

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE,
    value = Dist.CLIENT)
public final class FactionTagRenderer {

  /**
   * Mobs at or within this eye distance get a dot; any farther mob goes into a group.
   */
  private static final double DOT_DIST = 50.0;
  /**
   * Cap on the half-size of the sampling cube, whatever the render distance.
   */
  private static final double MAX_DIST = 256.0;
  /**
   * A mob joins a group only if it is within this distance of the group's current centroid.
   */
  private static final double GROUP_RADIUS = 24.0;
  /**
   * Two group centres closer than this horizontally count as overlapping, and the later label is
   * raised.
   */
  private static final double LABEL_CLEAR = 14.0;
  /**
   * At most this many dots per frame; when more mobs are near, the nearest ones are kept.
   */
  private static final int DOT_LIMIT = 48;
  private static final float LABEL_PAD_X = 3f;
  private static final float LABEL_PAD_Y = 2f;
  /**
   * Shops farther than this from the camera get no sign; it is compared squared to avoid a square
   * root.
   */
  private static final double SHOP_SIGN_DIST = 160.0;

  private FactionTagRenderer() {}

  /**
   * The members list is mutable and is carried over when a group record is replaced; center is the
   * members' mean position and topY the highest head top.
   */
  private record Group(FactionId faction, UUID ownerKey, List<KenshiMobBase> members, Vec3 center,
      double topY) {}

  /**
   * Only player-faction mobs carry an owner key. Every other mob yields null, so its groups and
   * colours depend on the faction alone.
   */
  private static @Nullable UUID ownerKeyOf(KenshiMobBase mob) {
    return mob.getFactionId() == FactionId.PLAYER ? mob.displayAllegiance().orElse(null) : null;
  }

  @SubscribeEvent
  public static void onRenderLevel(RenderLevelStageEvent event) {
    if (TrailerClock.camActive) return;
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
    if (!KenshiKeyBindings.territoryShown()) return;

    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;

    // The half-size is the render distance in chunks times 16, capped at 256: 12 chunks gives 192
    // blocks, while 20 chunks would give 320 and is cut to 256.
    double range = sampleRange(mc);
    Vec3 eye = mc.f_91074_.m_146892_();
    List<KenshiMobBase> mobs =
        mc.f_91073_.m_6443_(KenshiMobBase.class,
            new AABB(eye.m_82492_(range, range, range), eye.m_82520_(range, range, range)),
            m -> m.m_6084_() && m.getFactionId() != com.alvidor.factions.FactionId.NONE);
    if (mobs.isEmpty()) return;

    // Geometry is positioned relative to this camera position, so every world coordinate has it
    // subtracted.
    Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
    PoseStack ps = event.getPoseStack();
    MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();

    // Close mobs get individual dots, distant ones are clustered into labelled groups.
    List<Group> groups = new ArrayList<>();
    List<KenshiMobBase> near = new ArrayList<>();
    for (KenshiMobBase m : mobs) {
      double d = eye.m_82554_(m.m_20182_());
      if (d <= DOT_DIST) {
        near.add(m);
      } else {
        addToGroup(groups, m);
      }
    }

    if (near.size() > DOT_LIMIT) {
      // Sorting by squared distance gives the same order as true distance without square roots;
      // subList then keeps the nearest DOT_LIMIT.
      near.sort((a, b) -> Double.compare(eye.m_82557_(a.m_20182_()),
          eye.m_82557_(b.m_20182_())));
      near = near.subList(0, DOT_LIMIT);
    }
    for (KenshiMobBase m : near) {
      drawDot(mc, ps, buffer, cam, m);
    }
    // The full list is passed in so that collisionRank can count the earlier groups whose labels
    // overlap this one.
    for (Group g : groups) {
      drawGroup(mc, ps, buffer, cam, g, groups);
    }

    drawShopSigns(mc, ps, buffer, cam);

    // Draws everything queued in the shared buffer source during this stage.
    buffer.m_109911_();
  }

  private static void drawShopSigns(Minecraft mc, PoseStack ps, MultiBufferSource buffer,
      Vec3 cam) {
    List<TerritoryOutlinePacket.Shop> shops = TerritoryOverlay.activeShops();
    if (shops.isEmpty()) return;
    for (TerritoryOutlinePacket.Shop sh : shops) {
      // Centres the sign horizontally on the shop block; y is used as received.
      Vec3 at = new Vec3(sh.x() + 0.5, sh.y(), sh.z() + 0.5);
      if (cam.m_82557_(at) > SHOP_SIGN_DIST * SHOP_SIGN_DIST) continue;
      // Codes 0 to 3 select a translation key, and any other code falls to "mixed". The colour
      // switch below must stay aligned with these cases.
      String key = switch (sh.type()) {
        case 0 -> "building";
        case 1 -> "barman";
        case 2 -> "weapons";
        case 3 -> "armor";
        default -> "mixed";
      };
      int color = switch (sh.type()) {
        case 0 -> 0xC8A15A;
        case 1 -> 0xD2B44C;
        case 2 -> 0xC85A4A;
        case 3 -> 0x6E8FB5;
        default -> 0x9FB06A;
      };
      drawLabel(mc, ps, buffer, cam, at,
          I18n.m_118938_("alvidor.shop." + key),
          color);
    }
  }

  private static double sampleRange(Minecraft mc) {
    return Math.min(MAX_DIST, mc.f_91066_.m_193772_() * 16.0);
  }

  /**
   * Takes the first group in list order with the same faction, the same owner key (both null
   * matches) and a centroid within GROUP_RADIUS. The centroid moves as members join, so join order
   * can change the result. For example, mobs at x=0 and x=10 give a centre of 5, so a third mob at
   * x=28 (23 away) still joins.
   */
  private static void addToGroup(List<Group> groups, KenshiMobBase mob) {
    for (int i = 0; i < groups.size(); i++) {
      Group g = groups.get(i);
      if (g.faction() != mob.getFactionId()) continue;
      if (!Objects.equals(g.ownerKey(), ownerKeyOf(mob))) continue;
      if (g.center().m_82554_(mob.m_20182_()) > GROUP_RADIUS) continue;
      g.members().add(mob);
      // After a join, the centroid and top are recomputed from all members; the record is
      // immutable, so it is replaced at the same index.
      Vec3 c = Vec3.f_82478_;
      // The low start lets the first member's head height win the max.
      double top = -1e9;
      for (KenshiMobBase x : g.members()) {
        c = c.m_82549_(x.m_20182_());
        top = Math.max(top, x.m_20186_() + x.m_20206_());
      }
      groups.set(i, new Group(g.faction(), g.ownerKey(), g.members(),
          c.m_82490_(1.0 / g.members().size()), top));
      return;
    }
    // No group matched, so a new group starts centred on this mob, with its head top as topY.
    List<KenshiMobBase> list = new ArrayList<>();
    list.add(mob);
    groups.add(new Group(mob.getFactionId(), ownerKeyOf(mob), list, mob.m_20182_(),
        mob.m_20186_() + mob.m_20206_()));
  }


  /**
   * Draws a diamond of four vertices half a block above the mob's head, turned to face the camera.
   * It grows with distance: at 50 blocks its half-size is 0.11 + 50 × 0.0016 = 0.19.
   */
  private static void drawDot(Minecraft mc, PoseStack ps, MultiBufferSource buffer, Vec3 cam,
      KenshiMobBase mob) {
    int rgb = colorOf(mob.getFactionId(), ownerKeyOf(mob));
    // Unpacks the 0xRRGGBB colour into 0–1 channels.
    float r = ((rgb >> 16) & 0xFF) / 255f;
    float g = ((rgb >> 8) & 0xFF) / 255f;
    float b = (rgb & 0xFF) / 255f;
    ps.m_85836_();
    ps.m_85837_(mob.m_20185_() - cam.f_82479_, mob.m_20186_() + mob.m_20206_() + 0.5 - cam.f_82480_,
        mob.m_20189_() - cam.f_82481_);
    // Applies the camera's orientation so the quad faces the viewer.
    ps.m_252781_(mc.m_91290_().m_253208_());
    float s = (float) (0.11 + cam.m_82554_(mob.m_20182_()) * 0.0016);
    Matrix4f mtx = ps.m_85850_().m_252922_();
    VertexConsumer vc = buffer.m_6299_(RenderType.m_269313_());
    vc.m_252986_(mtx, 0, s, 0).m_85950_(r, g, b, 0.95f).m_5752_();
    vc.m_252986_(mtx, -s, 0, 0).m_85950_(r, g, b, 0.95f).m_5752_();
    vc.m_252986_(mtx, 0, -s, 0).m_85950_(r, g, b, 0.95f).m_5752_();
    vc.m_252986_(mtx, s, 0, 0).m_85950_(r, g, b, 0.95f).m_5752_();
    ps.m_85849_();
  }

  private static void drawGroup(Minecraft mc, PoseStack ps, MultiBufferSource buffer, Vec3 cam,
      Group g, List<Group> all) {
    int rgb = colorOf(g.faction(), g.ownerKey());
    float r = ((rgb >> 16) & 0xFF) / 255f;
    float green = ((rgb >> 8) & 0xFF) / 255f;
    float b = (rgb & 0xFF) / 255f;

    // Each earlier overlapping label raises this one by 1.8 blocks: rank 2 puts it at topY + 4.5 +
    // 3.6 = topY + 8.1.
    double labelY = g.topY() + 4.5 + 1.8 * collisionRank(g, all);
    Vec3 anchor = new Vec3(g.center().f_82479_, labelY, g.center().f_82481_);

    VertexConsumer vc = buffer.m_6299_(RenderType.m_110504_());
    ps.m_85836_();
    // Translating by the negative camera position lets line() take plain world coordinates.
    ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
    Matrix4f mtx = ps.m_85850_().m_252922_();
    for (KenshiMobBase m : g.members()) {
      // Each line runs from 1.3 below the label anchor to 60% of the member's height.
      line(vc, mtx, ps, (float) anchor.f_82479_, (float) (anchor.f_82480_ - 1.3), (float) anchor.f_82481_,
          (float) m.m_20185_(), (float) (m.m_20186_() + m.m_20206_() * 0.6), (float) m.m_20189_(), r, green,
          b);
    }
    ps.m_85849_();

    String name = Names.of(g.faction().displayName());
    if (g.faction() == FactionId.PLAYER && g.ownerKey() != null) {
      // A player faction with an owner shows that owner's name, or the faction's display name as
      // fallback.
      name = PlayerFactionNamesState.nameOf(g.ownerKey(), name);
    }
    // The client's own player faction gets a green cross, and any other group gets its relation
    // mark. The text adds the faction colour code and name, and "×N" only for groups of two or
    // more.
    String text =
        ((g.faction() == FactionId.PLAYER && g.ownerKey() != null)
            && PlayerFactionNamesState.isOwn(g.ownerKey()) ? "§a✚" : relationMark(g.faction()))
            + " " + g.faction().color() + name
            + (g.members().size() > 1 ? " ×" + g.members().size() : "");
    drawLabel(mc, ps, buffer, cam, anchor, text, rgb);
  }

  private static int colorOf(FactionId f, @Nullable UUID ownerKey) {
    int base = f.leatherColor();
    if (f == FactionId.PLAYER && ownerKey != null) {
      // An owner's colour replaces the faction's leather colour, with the top byte masked off to
      // leave 24-bit RGB.
      return com.alvidor.client.gui.PlayerFactionNamesState.colorOf(ownerKey, base) & 0xFFFFFF;
    }
    return base;
  }

  // Number of earlier groups whose labels would overlap this one horizontally.
  private static int collisionRank(Group g, List<Group> all) {
    int rank = 0;
    for (Group o : all) {
      // The scan stops at g itself (by identity), so only earlier groups count; the first group
      // always ranks 0.
      if (o == g) break;
      double dx = o.center().f_82479_ - g.center().f_82479_;
      double dz = o.center().f_82481_ - g.center().f_82481_;
      if (Math.sqrt(dx * dx + dz * dz) < LABEL_CLEAR) rank++;
    }
    return rank;
  }

  private static String relationMark(FactionId f) {
    // The faction is matched by its enum name. At 20 or more the mark is a green cross, 0 to 19 a
    // yellow dot, -60 to -1 an orange cross, and below -60 red swords. An unlisted faction gets a
    // grey dot.
    for (DiplomacyDataPacket.FactionDTO dto : DiplomacyState.factions) {
      if (!dto.factionName.equals(f.name())) continue;
      int rel = dto.relationToPlayer;
      if (rel >= 20) return "§a✚";
      if (rel >= 0) return "§e●";
      if (rel >= -60) return "§6✖";
      return "§c⚔";
    }
    return "§7●";
  }

  private static void drawLabel(Minecraft mc, PoseStack ps, MultiBufferSource buffer, Vec3 cam,
      Vec3 at, String text, int rgb) {
    Font font = mc.f_91062_;
    ps.m_85836_();
    ps.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
    ps.m_252781_(mc.m_91290_().m_253208_());
    double dist = cam.m_82554_(at);
    // The scale is 0.045 times max(1, dist/18), capped at 0.16: 36 blocks gives 0.09, and about 64
    // blocks or more hits the cap.
    float scale = (float) Math.min(0.16, 0.045 * Math.max(1.0, dist / 18.0));
    // The negative x and y factors flip the camera-facing pose so the text reads upright.
    ps.m_85841_(-scale, -scale, scale);

    Matrix4f pose = ps.m_85850_().m_252922_();
    int w = font.m_92895_(text);
    int textX = -w / 2;
    VertexConsumer bg = buffer.m_6299_(RenderType.m_269058_());
    float BG_Z = 0.01f;
    // The background spans the text width plus padding and one 9-unit line of font height plus
    // padding.
    float x0 = textX - LABEL_PAD_X;
    float x1 = textX + w + LABEL_PAD_X;
    float y0 = -LABEL_PAD_Y;
    float y1 = 9 + LABEL_PAD_Y;
    // Packed light 0xF000F0 is full brightness, so labels ignore world lighting.
    bg.m_252986_(pose, x0, y1, BG_Z).m_6122_(0, 0, 0, 230).m_85969_(0xF000F0).m_5752_();
    bg.m_252986_(pose, x1, y1, BG_Z).m_6122_(0, 0, 0, 230).m_85969_(0xF000F0).m_5752_();
    bg.m_252986_(pose, x1, y0, BG_Z).m_6122_(0, 0, 0, 230).m_85969_(0xF000F0).m_5752_();
    bg.m_252986_(pose, x0, y0, BG_Z).m_6122_(0, 0, 0, 230).m_85969_(0xF000F0).m_5752_();

    // A colour of 0 falls back to white.
    font.m_271703_(text, textX, 0, rgb == 0 ? 0xFFFFFF : rgb, false, pose, buffer,
        Font.DisplayMode.NORMAL, 0, 0xF000F0);
    ps.m_85849_();
  }

  private static void line(VertexConsumer vc, Matrix4f pose, PoseStack ps, float x1, float y1,
      float z1, float x2, float y2, float z2, float r, float g, float b) {
    Matrix3f normal = ps.m_85850_().m_252943_();
    float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
    // Length is floored so that coincident end points do not divide by zero in the normal.
    float len = Math.max(1e-4f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
    vc.m_252986_(pose, x1, y1, z1).m_85950_(r, g, b, 0.28f).m_252939_(normal, dx / len, dy / len, dz / len)
        .m_5752_();
    vc.m_252986_(pose, x2, y2, z2).m_85950_(r, g, b, 0.28f).m_252939_(normal, dx / len, dy / len, dz / len)
        .m_5752_();
  }
}
