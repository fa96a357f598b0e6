/*
 * Builds and draws a main menu: m_7856_ collects the button entries, lays out one vertical block
 * of logo, rule and button list, and adds a MenuButton for each entry, storing the positions in
 * fields that m_88315_ reads on every frame. Each frame draws the panorama, a scrim, the fading
 * logo, the buttons through the superclass and a two-line footer, in that order, so each later
 * layer sits on top. The field born is the shared time base for the logo and footer fades.
 */
package com.alvidor.client.menu;

import com.alvidor.Edition;
import com.alvidor.client.gui.UiFx;
import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.client.ui.screens.SettingsScreen;
import com.alvidor.support.SupportInfo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.ModListScreen;
import net.minecraftforge.fml.ModList;
import org.lwjgl.glfw.GLFW;

/**
 * Kenshi カスタム メインメニュー。
 *
 * 背景パノラマは MenuPanorama、ボタン本体は MenuButton が担う。
 * 本クラスは「配置・順番・フッター」だけを持つ。
 */
@OnlyIn(Dist.CLIENT)
public class KenshiTitleScreen extends Screen {

    // ── 余白 ──
    private static final int RULE_ABOVE   = 12;   // ロゴ下端 → メイン線
    private static final int RULE_BELOW   = 14;   // メイン線 → list 上端
    private static final int ROW_GAP      = 6;    // ボタン間
    private static final int TOP_PAD      = 14;   // 画面上端 → ロゴ上端
    private static final int FOOTER_PAD   = 8;    // 画面下端 → footer
    private static final float BLOCK_BIAS = 0.38f; // ブロックの上下配分（0.5=中央）

    // ── フェーズ(ms) ──
    private static final int LOGO_MS      = 520;  // ロゴのフェードイン時間
    private static final int FOOTER_DELAY = 320;  // footer 表示開始までの遅延

    /**
     * Start time for the fade phases; m_7856_ resets it, so the logo and footer fades replay each
     * time m_7856_ runs.
     */
    private long born = MenuStyle.now();

    // m_7856_() で決まる配置値
    private int logoTop;
    private int logoWidth;
    private int ruleY;
    private int listX, listWidth;

    /** mod バージョン文字列のキャッシュ。 */
    private static String cachedVersion;

    public KenshiTitleScreen() {
        super(Component.m_237115_("alvidor.menu.title.narrator"));
    }

    // ── ボタン項目（翻訳キー末尾 + 押下時の動作） ──
    private record Entry(String key, Runnable action) {}

    @Override
    protected void m_7856_() {
        this.born = MenuStyle.now();

        List<Entry> entries = new ArrayList<>(6);
        entries.add(new Entry("singleplayer", () -> this.f_96541_.m_91152_(new SelectWorldScreen(this))));
        entries.add(new Entry("multiplayer", () -> this.f_96541_.m_91152_(new KenshiServerListScreen(this))));
        entries.add(new Entry("options", () -> this.f_96541_.m_91152_(new SettingsScreen(this))));
        entries.add(new Entry("mods", () -> this.f_96541_.m_91152_(new ModListScreen(this))));
        // siteUrl stays empty unless the Edition check passes and SupportInfo supplies a value; an
        // empty URL adds no row, so the list has five or six entries and every height below
        // follows that count.
        final String siteUrl = Edition.isCurseForge() ? SupportInfo.get("site") : ""; // CurseForge 版のみ
        if (!siteUrl.isEmpty()) {
            // The confirmation callback opens the URL through Util only when the player accepts,
            // and in both cases hands this menu back to m_91152_.
            entries.add(new Entry("site", () -> this.f_96541_.m_91152_(new ConfirmLinkScreen(yes -> {
                if (yes) {
                    Util.m_137581_().m_137646_(siteUrl);
                }
                this.f_96541_.m_91152_(this);
            }, siteUrl, true))));
        }
        entries.add(new Entry("quit", () -> this.f_96541_.m_91395_()));

        // ── 縦配置: ロゴ / メイン線 / list を一つのブロックとし、空き領域に上寄りで置く ──
        final int rowStride  = 28;
        // The last row needs no trailing ROW_GAP; with six entries listHeight is 6 × 28 − 6 = 162.
        final int listHeight = entries.size() * rowStride - ROW_GAP;
        // Reserves two footer text lines plus 2 pixels above FOOTER_PAD; with a height of 360 and
        // f_92714_ of 9, footerTop is 360 − 8 − 20 = 332.
        final int footerTop  = this.f_96544_ - FOOTER_PAD - (2 * this.f_96547_.f_92714_ + 2); // footer 2 行
        // The floor of listHeight + 24 keeps room for the list and a 24-pixel logo on a very short
        // screen; in the example available is max(186, 318) = 318.
        final int available  = Math.max(listHeight + 24, footerTop - TOP_PAD);

        // ロゴ寸法: 既定サイズを available に収まるよう縮める。
        this.logoWidth = MenuStyle.logoW(this.f_96543_);
        int logoHeight = MenuStyle.logoH(this.logoWidth);
        // 27 is RULE_ABOVE + 1 + RULE_BELOW, so a clipped logo makes the block fill available
        // exactly; here maxLogoH = 318 − 27 − 162 = 129.
        final int maxLogoH = Math.max(24, available - 27 - listHeight);
        if (logoHeight > maxLogoH) {
            logoHeight = maxLogoH;
            // Width is rederived at the 360:124 ratio with a floor of 80, so a 129-pixel height
            // gives round(129 × 360 / 124) = 375.
            this.logoWidth = Math.max(80, Math.round(logoHeight * 360f / 124f));
        }

        // ブロック = ロゴ + RULE_ABOVE + メイン線(1) + RULE_BELOW + list。
        final int blockH   = logoHeight + RULE_ABOVE + 1 + RULE_BELOW + listHeight;
        // BLOCK_BIAS puts 38% of the spare height above the block; when the block is taller than
        // available, the spare is clamped to zero and the logo sits at TOP_PAD.
        this.logoTop       = TOP_PAD + Math.max(0, Math.round((available - blockH) * BLOCK_BIAS));
        this.ruleY         = this.logoTop + logoHeight + RULE_ABOVE;

        // list 幅: 最長ラベル + 内部余白を下限に、画面幅で上限を取る。
        int widest = 0;
        for (Entry e : entries) {
            widest = Math.max(widest, this.f_96547_.m_92895_(label(e.key())));
        }
        // The width is the larger of 30% of the screen and the widest label plus 28, then held to
        // 170..260 but never wider than the screen minus 24. With labels under 100 pixels, a 640
        // screen gives 192 and a 400 screen gives 170.
        this.listWidth = Math.max(Math.round(this.f_96543_ * 0.30f), widest + 28);
        this.listWidth = Math.min(Math.max(this.listWidth, 170), Math.min(260, this.f_96543_ - 24));
        this.listX     = (this.f_96543_ - this.listWidth) / 2;

        int y = this.ruleY + 1 + RULE_BELOW;
        for (int index = 0; index < entries.size(); index++) {
            Entry e = entries.get(index);
            this.m_142416_(new MenuButton(this.listX, y, this.listWidth, label(e.key()), index, e.action()));
            y += rowStride;
        }
    }

    private static String label(String key) {
        return Component.m_237115_("alvidor.menu.title." + key).getString();
    }

    // ── 描画 ──
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        UiFx.frame();

        // 背景パノラマ
        MenuPanorama.render(partialTick, 1.0f);

        // スクリム
        MenuStyle.scrim(graphics, this.f_96543_, this.f_96544_, 0.55f);

        final int cx = this.f_96543_ / 2;

        // ロゴ
        final float logoIn = MenuStyle.easeOut(MenuStyle.phase(born, 0, LOGO_MS));
        MenuStyle.drawLogo(graphics, cx, logoTop, logoWidth, logoIn);

        // ボタン列
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // footer
        footer(graphics, cx);
    }

    private void footer(GuiGraphics graphics, int cx) {
        // The footer fade starts FOOTER_DELAY ms after born and lasts 320 ms; at or under 0.01
        // nothing is drawn.
        final float in = MenuStyle.easeOut(MenuStyle.phase(born, FOOTER_DELAY, 320));
        if (in <= 0.01f) {
            return;
        }
        // Alpha follows the eased value, so 0.5 gives 128.
        final int col = TabStyle.alpha(0xFFB0A088, Math.round(in * 255f));
        // The second line sits f_92714_ + 1 lower, so both lines fit below the footerTop band that
        // m_7856_ reserved.
        final int y = this.f_96544_ - FOOTER_PAD - 2 * this.f_96547_.f_92714_;
        graphics.m_280653_(this.f_96547_, Component.m_237110_("alvidor.menu.title.version", version()), cx, y, col);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("alvidor.menu.title.copyright"), cx, y + this.f_96547_.f_92714_ + 1, col);
    }

    private static String version() {
        // The version is looked up once per process. "?" is used when the alvidor container is
        // absent.
        if (cachedVersion == null) {
            cachedVersion = ModList.get().getModContainerById("alvidor")
                    .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
        }
        return cachedVersion;
    }

    // ── vanilla の背景は描かない ──
    @Override
    public void m_280273_(GuiGraphics graphics) {
        // 背景パノラマは m_88315_ で描く。
    }

    // ── キーボード: Enter / Space で focus 中のボタンを押す ──
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Enter, keypad Enter and Space press the focused MenuButton only when its f_93623_ flag
        // is true, and the key is consumed. Other keys or focus targets go to the superclass.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) {
            GuiEventListener focused = this.m_7222_();
            if (focused instanceof MenuButton button && button.f_93623_) {
                button.m_5716_(0, 0);
                return true;
            }
        }
        return super.m_7933_(key, scan, mods);
    }

    // ── Esc では閉じない ──
    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7861_() {
        UiFx.clearAll();
    }
}
