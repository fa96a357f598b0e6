/*
 * Draws one ImGui window that drives the cloud sky, redrawn each frame by drawContents: a header,
 * a live status block, then four collapsible sections in a fixed order. The sky-type preview
 * reaches CloudFront only through pick and reapply. These combine a type index with the window's
 * own cover and storm overrides. The preview is released by either "Вернуть миру" button or by
 * closing the window. Wetness pinning goes straight to CloudFront, and vanilla weather and time go
 * out as server commands. Render controls write GfxConfig static fields live and set dirty, which
 * stays set until Save writes the file.
 */
package com.alvidor.client.sdk.windows;

import com.alvidor.client.gfx.GfxConfig;
import com.alvidor.client.sdk.SdkIcons;
import com.alvidor.client.sdk.SdkWidgets;
import com.alvidor.client.sdk.SdkWindow;
import com.alvidor.client.sdk.imgui.ImGuiHost;
import com.alvidor.client.sdk.imgui.SdkTheme;
import com.alvidor.client.sky.cloud.CloudFront;
import com.alvidor.client.sky.cloud.CloudTypes;
import com.alvidor.client.sky.cloud.VolumetricClouds;

import imgui.ImGui;
import imgui.flag.ImGuiCol;
import imgui.flag.ImGuiSliderFlags;
import imgui.flag.ImGuiTreeNodeFlags;
import imgui.type.ImInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Пульт погоды: предпросмотр типа неба шкалой «сколько погоды» с ручными
 * оверрайдами покрытия и грозовости, ручная сырость места, ванильная погода и
 * время (серверные команды) и настройки отрисовки облаков - всё в одном окне.
 */
@OnlyIn(Dist.CLIENT)
public final class WeatherWindow extends SdkWindow {

    /**
     * One-element array shared by every float slider in the window; each slider refills it with
     * its current value right before drawing, so reuse is fine because widgets are drawn one after
     * another.
     */
    private final float[] buf = new float[1];
    /**
     * Set only by the render section (quality, sliders, moon colour) and cleared only by Save;
     * preview and wetness changes never touch it because they are not saved.
     */
    private boolean dirty;

    /**
     * Loads GfxConfig once when the window is created, then builds one button label and one
     * tooltip per CloudTypes.ALL entry, index for index, for the type grid to reuse every frame.
     */
    public WeatherWindow(int id) {
        super(id);
        GfxConfig.load();
        CloudTypes.Type[] all = CloudTypes.ALL;
        typeLabels = new String[all.length];
        typeTips = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            CloudTypes.Type t = all[i];
            // ImGui shows only the text before "##" and uses the whole string as the widget ID, so
            // the index suffix keeps IDs distinct even if two types map to the same label, as
            // unknown ids do through label's default.
            typeLabels[i] = label(t.id) + "##wx" + i;
            // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is, and
            // %n splits the tooltip into three lines: name with raw id, cover and storm ranges,
            // then look[0]..look[1] as the layer in blocks.
            typeTips[i] = String.format(java.util.Locale.ROOT,
                    "%s (%s)%n" + "покрытие %.2f..%.2f, грозовость %.2f..%.2f%n"
                            + "слой %.0f..%.0f блоков",
                    label(t.id),
                    t.id,
                    t.coverLo,
                    t.coverHi,
                    t.stormLo,
                    t.stormHi,
                    t.look[0],
                    t.look[1]);
        }
    }

    @Override
    public String typeId() {
        return "weather";
    }

    @Override
    public String visibleTitle() {
        // The title reads "РУКОЙ" while a preview is forced, matching the warning drawn by header.
        return SdkIcons.label(SdkIcons.WEATHER, CloudFront.forced() ? "Погода - РУКОЙ" : "Погода");
    }

    @Override
    protected float[] defaultSize() {
        return new float[] {660f, 760f};
    }

    @Override
    protected void onClosed() {
        // Предпросмотр живёт только пока открыто окно.
        CloudFront.release();
    }

    @Override
    protected void drawContents() {
        // Each section helper returns early when its tree node is collapsed and otherwise calls
        // treePop itself, so this order is also the on-screen order.
        header();
        ImGui.separator();
        liveState();
        ImGui.separator();
        typeSection();
        wetnessSection();
        vanillaSection();
        renderSection();
    }

    // ------------------------------------------------------------- заголовок

    private void header() {
        if (CloudFront.forced()) {
            float[] warn = SdkTheme.WARN;
            int t = CloudFront.forcedType();
            // A forced index outside CloudTypes.ALL, for example -1, prints "?" instead of
            // indexing past the array.
            String name = t < 0 || t >= CloudTypes.ALL.length ? "?" : label(CloudTypes.ALL[t].id);
            ImGui.textColored(warn[0],
                    warn[1],
                    warn[2],
                    1f,
                    SdkIcons.label(
                            SdkIcons.EYE,
                            "НЕБО ДЕРЖИТСЯ РУКОЙ: " + name + " - мир за него больше не отвечает"));
            float[] dang = SdkTheme.DANGER;
            // The danger colour is pushed only around the button, and release runs after the pop,
            // so the style stack is balanced whether or not it was clicked.
            ImGui.pushStyleColor(ImGuiCol.Button, dang[0], dang[1], dang[2], 1f);
            boolean back = ImGui.button(SdkIcons.label(SdkIcons.UNDO, "Вернуть миру"));
            ImGui.popStyleColor();
            if (back) CloudFront.release();
        } else {
            float[] live = SdkTheme.LIVE;
            ImGui.textColored(
                    live[0],
                    live[1],
                    live[2],
                    1f,
                    SdkIcons.label(
                            SdkIcons.OK,
                            "Небо на автомате: тип выбирает мир по эпохе, сырости места и дождю"));
        }

        ImGui.sameLine();
        // The colour decision is captured before the button because a click clears dirty; testing
        // dirty again at the pop would skip it and leave the pushed colour on the stack.
        boolean hot = dirty;
        if (hot) {
            ImGui.pushStyleColor(ImGuiCol.Button, SdkTheme.ACCENT[0], SdkTheme.ACCENT[1], SdkTheme.ACCENT[2], 1f);
        }
        boolean save = ImGui.button(SdkIcons.label(SdkIcons.SAVE, dirty ? "Сохранить *" : "Сохранить"));
        if (hot) ImGui.popStyleColor();
        if (save) {
            GfxConfig.save();
            dirty = false;
        }
        // isItemHovered refers to the last widget drawn, the Save button.
        if (ImGui.isItemHovered())
            ImGui.setTooltip("Пишет ползунки отрисовки облаков в config/alvidor/graphics.json. "
                    + "Предпросмотр типа неба не сохраняется никуда - он живёт до "
                    + "«Вернуть миру» или до закрытия окна.");
    }

    private void liveState() {
        // The status text checks broken first, then quality off, then not ready. For example, a
        // broken layer at quality 0 still reports broken. The line is green only when all three
        // checks pass.
        boolean broken = VolumetricClouds.broken();
        boolean off = GfxConfig.cloudQuality <= 0;
        boolean ready = VolumetricClouds.prepared();

        state(
                "Слой облаков",
                !broken && !off && ready,
                broken
                        ? "НЕ собрался (ищи [sky] в логе, F3+T пересобирает)"
                        : off
                                ? "выключен - небо рисует ванильный плоский слой"
                                : !ready ? "собирается (шумы считаются в фоне)"
                                        : "работает, качество " + VolumetricClouds.builtQuality());
        ImGui.sameLine();
        boolean replaces = VolumetricClouds.replacesVanilla();
        state("Ванильный слой", replaces, replaces ? "отменён, небо наше" : "рисует ваниль");

        ImGuiHost.pushMono();
        float[] dim = SdkTheme.DIM;
        float[] live = SdkTheme.LIVE;
        float[] warn = SdkTheme.WARN;
        // When the from and to types match, only one name is printed. Otherwise blend is shown as
        // a percent, so 0.42 prints "переход 42%".
        String from = label(CloudFront.fromTypeId());
        String to = label(CloudFront.toTypeId());
        float blend = CloudFront.blend();
        ImGui.textColored(
                live[0],
                live[1],
                live[2],
                1f,
                from.equals(to)
                        ? "тип: " + to
                        : String.format(
                                java.util.Locale.ROOT,
                                "тип: %s → %s, переход %.0f%%",
                                from,
                                to,
                                blend * 100f));
        ImGui.textColored(
                dim[0],
                dim[1],
                dim[2],
                dim[3],
                String.format(
                        java.util.Locale.ROOT,
                        "покрытие %.2f   грозовость %.2f   дождь %.2f   эпоха #%d",
                        CloudFront.cover(),
                        CloudFront.storm(),
                        CloudFront.rain(),
                        CloudFront.era()));
        float wet = CloudFront.wetness();
        // A negative forced wetness means not pinned; a pinned value is drawn in the warning
        // colour and tagged "РУКОЙ".
        boolean pinned = CloudFront.forcedWetnessValue() >= 0f;
        float[] wc = pinned ? warn : dim;
        ImGui.textColored(
                wc[0],
                wc[1],
                wc[2],
                1f,
                String.format(
                        java.util.Locale.ROOT,
                        "сырость места %.2f (%s)   слой %.0f..%.0f блоков",
                        wet,
                        pinned ? "РУКОЙ" : "по биому",
                        VolumetricClouds.layerBase(),
                        VolumetricClouds.layerTop()));
        ImGui.textColored(
                dim[0],
                dim[1],
                dim[2],
                dim[3],
                String.format(
                        java.util.Locale.ROOT,
                        "марш %dx%d текселя",
                        VolumetricClouds.marchWidth(),
                        VolumetricClouds.marchHeight()));
        float flash = VolumetricClouds.flashNow();
        // Values at or below 0.001 hide the flash line, so tiny leftovers after a flash do not
        // flicker in the status.
        if (flash > 0.001f) {
            ImGui.textColored(
                    warn[0], warn[1], warn[2], 1f, String.format(java.util.Locale.ROOT, "вспышка молнии %.2f", flash));
        }

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            ImGui.textColored(dim[0], dim[1], dim[2], dim[3], "мир не загружен - время и ванильная погода недоступны");
        } else {
            // The modulo folds the time into one 24000-tick day, and the formula puts tick 0 at
            // 06:00. For example, 12600 gives hour (12+6)%24 = 18 and minute 600*60/1000 = 36, so
            // 18:36. 23000 gives (23+6)%24 = 5, so 05:00.
            long dayTime = level.m_46468_() % 24000L;
            int hour = (int) ((dayTime / 1000L + 6L) % 24L);
            int minute = (int) (dayTime % 1000L * 60L / 1000L);
            // The first flag is tested first, so when both are set the line says "гроза", not
            // "дождь".
            String vanilla =
                    level.m_46470_() ? "гроза" : level.m_46471_() ? "дождь" : "ясно";
            ImGui.textColored(
                    dim[0],
                    dim[1],
                    dim[2],
                    dim[3],
                    String.format(
                            java.util.Locale.ROOT,
                            "время %02d:%02d   ванильная погода: %s (сила %.2f)",
                            hour,
                            minute,
                            vanilla,
                            level.m_46722_(0f)));
        }
        ImGuiHost.popMono();
    }

    /**
     * The icon and colour both follow ok: green with OK, or danger with CLOSE, in front of "what:
     * detail".
     */
    private void state(String what, boolean ok, String detail) {
        float[] c = ok ? SdkTheme.LIVE : SdkTheme.DANGER;
        ImGui.textColored(
                c[0],
                c[1],
                c[2],
                1f,
                SdkIcons.label(ok ? SdkIcons.OK : SdkIcons.CLOSE, what + ": " + detail));
    }

    // --------------------------------------------------------------- ТИП НЕБА

    private final ImInt comboBuf = new ImInt();

    /**
     * Filled in the constructor with the same indices as CloudTypes.ALL, so typeLabels[i] and
     * typeTips[i] always describe type i.
     */
    private final String[] typeLabels;
    private final String[] typeTips;

    private void typeSection() {
        if (!section(SdkIcons.LAYERS, "Тип неба (предпросмотр)")) return;

        help("Ставит выбранный тип ТОЛЬКО на этом клиенте и только на вид: на "
                + "сервер ничего не уходит, другие игроки видят своё небо. Пока тип держится "
                + "рукой, мир не спрашивают вовсе - ни эпоху, ни биом, ни дождь, - иначе по "
                + "предпросмотру нельзя было бы судить о самом типе.");
        help("Список идёт шкалой «сколько погоды»: от чистого неба слева-сверху до грозы "
                + "справа-снизу. Подробности типа - под курсором на кнопке.");

        // cur is -1 when nothing is forced, so no grid button is highlighted and the section's
        // "Вернуть миру" stays disabled.
        int cur = CloudFront.forced() ? CloudFront.forcedType() : -1;

        float sx = ImGui.getStyle().getItemSpacingX();
        float want = ImGui.getFontSize() * 6f;
        // Width is a third of the free width minus two item gaps, but never below six font
        // heights. With 600 free, spacing 8 and font 13, that is max(78, 584/3) = about 194.7. In
        // a narrow window the minimum wins and rows run past the edge.
        float w = Math.max(want, (ImGui.getContentRegionAvailX() - 2f * sx) / 3f);
        for (int i = 0; i < CloudTypes.ALL.length; i++) {
            // по три кнопки в ряд
            if (i % 3 != 0) ImGui.sameLine();
            boolean on = i == cur;
            if (on)
                ImGui.pushStyleColor(
                        ImGuiCol.Button, SdkTheme.ACCENT[0], SdkTheme.ACCENT[1], SdkTheme.ACCENT[2], 1f);
            boolean click = ImGui.button(typeLabels[i], w, 0f);
            if (on) ImGui.popStyleColor();
            if (ImGui.isItemHovered()) ImGui.setTooltip(typeTips[i]);
            // pick runs after the colour pop, so forcing a type never unbalances the style stack.
            if (click) pick(i);
        }

        ImGui.separatorText("Сдвинуть по шкале");
        // Without a forced type, currentIndex returns the world's target type, so the step starts
        // from the current sky. Steps clamp at both ends: pressing "Чище" at index 0 forces type
        // 0.
        if (ImGui.button(SdkIcons.label(SdkIcons.CHEVRON_UP, "Чище"))) pick(Math.max(0, currentIndex() - 1));
        ImGui.sameLine();
        if (ImGui.button(SdkIcons.label(SdkIcons.CHEVRON_DOWN, "Хуже погода"))) pick(Math.min(CloudTypes.ALL.length - 1, currentIndex() + 1));
        ImGui.sameLine();
        ImGui.beginDisabled(cur < 0);
        if (ImGui.button(SdkIcons.label(SdkIcons.UNDO, "Вернуть миру"))) CloudFront.release();
        ImGui.endDisabled();

        ImGui.separatorText("Поверх типа");

        // Пока галки нет, слайдер заблокирован: значение берёт сам тип.
        manual("Покрытие рукой", coverManual, v -> {
            // Toggling while a type is forced resends it at once: ticked sends the window's cover,
            // unticked sends -1 in its place. If nothing is forced, the flag just waits for the
            // next pick.
            coverManual = v;
            reapply();
        });
        ImGui.beginDisabled(!coverManual);
        // The slider is disabled while unticked but still shows cover, which pick has set to the
        // chosen type's midpoint.
        buf[0] = cover;
        if (ImGui.sliderFloat("Покрытие неба", buf, 0f, 1f, "%.2f", ImGuiSliderFlags.AlwaysClamp)) {
            cover = buf[0];
            reapply();
        }
        ImGui.endDisabled();
        help("Доля неба под облаками. Без галочки тип берёт середину своего диапазона "
                + "- а он у каждого типа свой: «пасмурно» ниже 0.95 не бывает в принципе, "
                + "и выставив там 0.3, вы увидите не пасмурное небо, а рваные клочья его "
                + "текстуры.");

        manual("Грозовость рукой", stormManual, v -> {
            stormManual = v;
            reapply();
        });
        ImGui.beginDisabled(!stormManual);
        buf[0] = storm;
        if (ImGui.sliderFloat("Грозовость", buf, 0f, 1f, "%.2f", ImGuiSliderFlags.AlwaysClamp)) {
            storm = buf[0];
            reapply();
        }
        ImGui.endDisabled();
        help("Насколько облако выросло вверх и потемнело снизу. Молнии от этого НЕ "
                + "появляются: разряды ванильные и приходят с сервера - за них отвечает "
                + "«Гроза» ниже.");

        // Reached only when section returned true, which keeps treeNodeEx and treePop paired.
        ImGui.treePop();
    }

    // ----------------------------------------------------------------- СЫРОСТЬ

    private float wet = 0.35f;

    /**
     * Pins or unpins the biome wetness that CloudFront uses. The window keeps its own last slider
     * value in wet, starting at 0.35.
     */
    private void wetnessSection() {
        if (!section(SdkIcons.LOCATION, "Сырость места")) return;

        help("0 - пустыня (чистое выбеленное небо, пыльная пелена, редкие кучевые), "
                + "1 - болото (низкое, плотное, часто закрытое). Мир берёт её у биома "
                + "под камерой и смешивает по ней сухой и сырой тип эпохи. Держать её "
                + "рукой нужно для одного: посмотреть болотное небо, не идя на болото.");

        // Read from CloudFront every frame rather than kept here, so a pin set or cleared
        // elsewhere shows up correctly.
        boolean pinned = CloudFront.forcedWetnessValue() >= 0f;
        boolean now = SdkWidgets.checkbox("Держать сырость рукой", pinned);
        if (now != pinned) {
            // Ticking pins the last remembered value, and unticking sends -1. The local pinned is
            // updated so the slider below enables in this same frame.
            CloudFront.forceWetness(now ? wet : -1f);
            pinned = now;
        }
        ImGui.beginDisabled(!pinned);
        // While pinned, the slider shows CloudFront's value; otherwise it shows the remembered wet
        // that the next tick will pin.
        buf[0] = pinned ? CloudFront.forcedWetnessValue() : wet;
        if (ImGui.sliderFloat("Сырость", buf, 0f, 1f, "%.2f", ImGuiSliderFlags.AlwaysClamp)) {
            wet = buf[0];
            // The slider is disabled unless pinned, so a drag can only happen while pinned, and
            // each change re-pins the new value.
            CloudFront.forceWetness(wet);
        }
        ImGui.endDisabled();
        help("Действует на текущую эпоху сразу, но мягко: само значение едет к новому "
                + "за несколько секунд (иначе небо щёлкало бы на каждом шаге через "
                + "границу биома), а тип меняется переходом, а не мгновенно.");

        ImGui.treePop();
    }

    /**
     * These four values belong to the window, not CloudFront. They survive release, and pick
     * overwrites cover and storm unless their manual flag is ticked.
     */
    private boolean coverManual;
    private boolean stormManual;
    private float cover = 0.5f;
    private float storm = 0f;

    /**
     * Gives the index the step buttons move from: the forced type clamped into range, or else the
     * position of CloudFront's target id in CloudTypes.ALL.
     */
    private int currentIndex() {
        if (CloudFront.forced()) {
            int t = CloudFront.forcedType();
            // With n types, a forced index of n+5 becomes n-1 and -3 becomes 0.
            return Math.max(0, Math.min(CloudTypes.ALL.length - 1, t));
        }
        String want = CloudFront.toTypeId();
        for (int i = 0; i < CloudTypes.ALL.length; i++)
            if (CloudTypes.ALL[i].id.equals(want)) return i;
        // An id missing from CloudTypes.ALL falls back to index 0, the left end of the scale.
        return 0;
    }

    private void pick(int i) {
        // Any index outside CloudTypes.ALL drops the preview instead of forcing a type.
        if (i < 0 || i >= CloudTypes.ALL.length) {
            CloudFront.release();
            return;
        }
        CloudTypes.Type t = CloudTypes.ALL[i];
        // Без галки берём середину диапазона выбранного типа.
        if (!coverManual) cover = 0.5f * (t.coverLo + t.coverHi);
        if (!stormManual) storm = 0.5f * (t.stormLo + t.stormHi);
        // Each override goes to CloudFront only when its checkbox is ticked; otherwise -1 takes
        // its place.
        CloudFront.force(i, coverManual ? cover : -1f, stormManual ? storm : -1f);
    }

    /** Переприменяет ручные оверрайды к типу, если тот держится рукой. */
    private void reapply() {
        // Does nothing unless a type is forced, so slider and checkbox changes before the first
        // pick only update the window's fields.
        if (CloudFront.forced())
            CloudFront.force(CloudFront.forcedType(), coverManual ? cover : -1f, stormManual ? storm : -1f);
    }

    // ------------------------------------------------- ВАНИЛЬНАЯ ПОГОДА И ВРЕМЯ

    private void vanillaSection() {
        if (!section(SdkIcons.WEATHER, "Ванильная погода и время (команды серверу)")) return;

        Minecraft mc = Minecraft.m_91087_();
        boolean world = mc.f_91074_ != null;
        // allowed only changes which notice is drawn; the command buttons are disabled solely when
        // there is no player.
        boolean allowed = world && mc.f_91074_.m_20310_(2);

        if (!world) {
            float[] dim = SdkTheme.DIM;
            ImGui.textColored(dim[0], dim[1], dim[2], dim[3], "Мир не загружен - команды некуда отправлять.");
        } else if (!allowed) {
            float[] warn = SdkTheme.WARN;
            ImGui.textColored(
                    warn[0],
                    warn[1],
                    warn[2],
                    1f,
                    SdkIcons.label(
                            SdkIcons.EYE_OFF,
                            "Нет прав оператора: кнопки ниже отправят команду, и сервер её отклонит. "
                                    + "Ответ придёт в чат."));
        }

        help("Это НЕ предпросмотр: ванильную погоду и время видят все на сервере, "
                + "и они остаются такими после закрытия окна. Наше небо читает ванильный "
                + "дождь и накладывает его ПОВЕРХ эпохи - поэтому «Гроза» утяжеляет облака "
                + "даже на чистом типе, а молнии бывают только от неё.");

        // Without operator rights the buttons stay active, so the server gets the command and its
        // refusal comes back in chat.
        ImGui.beginDisabled(!world);
        if (ImGui.button(SdkIcons.label(SdkIcons.OK, "Ясно"))) command("weather clear");
        ImGui.sameLine();
        if (ImGui.button("Дождь")) command("weather rain");
        ImGui.sameLine();
        if (ImGui.button(SdkIcons.label(SdkIcons.FIRE, "Гроза"))) command("weather thunder");

        ImGui.separatorText("Время суток");
        // The numeric times follow the clock shown in the status block: 23000 reads 05:00 and
        // 12600 reads 18:36.
        if (ImGui.button("Рассвет")) command("time set 23000");
        ImGui.sameLine();
        if (ImGui.button("Утро")) command("time set day");
        ImGui.sameLine();
        if (ImGui.button("Полдень")) command("time set noon");
        ImGui.sameLine();
        if (ImGui.button("Закат")) command("time set 12600");
        ImGui.sameLine();
        if (ImGui.button("Ночь")) command("time set night");
        ImGui.sameLine();
        if (ImGui.button("Полночь")) command("time set midnight");
        help("Облака освещены светилом, поэтому один и тот же тип в полдень и на закате "
                + "выглядит совершенно разным. Проверять внешность типа имеет смысл хотя бы "
                + "на двух временах.");

        if (ImGui.button("Остановить время")) command("gamerule doDaylightCycle false");
        ImGui.sameLine();
        if (ImGui.button("Пустить время")) command("gamerule doDaylightCycle true");
        help("Остановленное время держит свет на месте, пока крутите ползунки - без "
                + "этого закат уезжает прямо во время настройки.");

        ImGui.endDisabled();
        ImGui.treePop();
    }

    private void command(String text) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no player the click silently does nothing. The text is passed without a leading
        // slash.
        if (player != null) player.f_108617_.m_246623_(text);
    }

    // --------------------------------------------------------- ОТРИСОВКА ОБЛАКОВ

    private void renderSection() {
        if (!section(SdkIcons.CUBE, "Отрисовка облаков")) return;

        // Positions match GfxConfig.cloudQuality values: 0 is off, then 1 to 3.
        String[] qualityNames = {"Выключены (ванильный плоский слой)", "Низкое", "Среднее", "Высокое"};
        // The stored quality is clamped only for display: 7 shows as "Высокое". The combo writes
        // back only when the user picks an entry, so the out-of-range value stays until then.
        int q = Math.max(0, Math.min(qualityNames.length - 1, GfxConfig.cloudQuality));
        comboBuf.set(q);
        if (ImGui.combo("Качество", comboBuf, qualityNames)) {
            GfxConfig.cloudQuality = comboBuf.get();
            dirty = true;
        }
        help("ГЛАВНАЯ РУЧКА ЦЕНЫ: качество задаёт сразу и размер таргета марша (1/4, 1/3, "
                + "1/2 кадра по стороне), и число шагов луча, и число шагов к свету. Текущий "
                + "размер марша - в строке состояния выше. В нуле наше небо отдаёт облака "
                + "ванили целиком.");

        // Each setter writes the GfxConfig static field directly, so the sky changes live while
        // dragging; dirty only marks it unsaved.
        slider("Плотность", GfxConfig.cloudDensity, 0.001f, 0.5f, "%.3f", v -> GfxConfig.cloudDensity = v);
        help("Во что превращается единица шума. Выше - облако плотнее и темнее внутри, "
                + "свет через него не проходит; ниже - расплывается в дымку.");

        slider("Прямой свет", GfxConfig.cloudSunLight, 0f, 8f, "%.2f", v -> GfxConfig.cloudSunLight = v);
        help("Сколько облаку достаётся от солнца (ночью - от соседней планеты). Это "
                + "освещённая сторона кучи.");

        slider("Свет неба", GfxConfig.cloudAmbient, 0f, 4f, "%.2f", v -> GfxConfig.cloudAmbient = v);
        help("Теневая сторона. В ноль низ облака становится чёрным силуэтом - в природе "
                + "его подсвечивает само небо.");

        // The range spans 1000 to 100000 blocks, and "%.0f" drops the fraction from the label.
        slider("Дальность до дымки, блоков", GfxConfig.cloudHaze, 1000f, 100000f, "%.0f", v -> GfxConfig.cloudHaze = v);
        help("На этой дальности облако полностью уходит в цвет горизонта. Малые "
                + "значения смыкают небо куполом над головой, большие открывают его до "
                + "самого края мира.");

        slider(
                "Ветер, блоков в секунду",
                GfxConfig.cloudWind,
                0f,
                80f,
                "%.1f",
                v -> GfxConfig.cloudWind = v);
        help("Скорость при ветре типа «1»: у рваных и грозовых типов свой множитель, "
                + "они всегда идут быстрее. В ноль небо застывает - удобно для скриншота.");

        slider("Яркость вспышки", GfxConfig.cloudFlash, 0f, 40f, "%.2f", v -> GfxConfig.cloudFlash = v);
        help("Насколько облако светится изнутри от ванильной молнии. Проверяется только "
                + "на «Грозе» выше - своих разрядов у нас нет.");

        // colorEdit3 edits the moonTint array in place and returns true only on a change, which is
        // when dirty is set.
        if (ImGui.colorEdit3("Цвет ночного светила", GfxConfig.moonTint)) dirty = true;
        help("У нас вместо луны соседняя планета, и облака ночью окрашены ею. Это тот "
                + "же файл настроек, что у окна «Графика» - ползунки там и здесь двигают "
                + "одни и те же значения.");

        ImGui.treePop();
    }

    // ---------------------------------------------------------------- обвязка

    private boolean section(String icon, String title) {
        // DefaultOpen opens the node the first time it appears. A false return means collapsed,
        // and the caller must then skip both its contents and treePop.
        return ImGui.treeNodeEx(SdkIcons.label(icon, title),
                ImGuiTreeNodeFlags.Framed | ImGuiTreeNodeFlags.DefaultOpen | ImGuiTreeNodeFlags.SpanAvailWidth);
    }

    private void help(String text) {
        float[] dim = SdkTheme.DIM;
        // A wrap position of 0 wraps text at the right edge of the window's content area; the pop
        // restores the previous wrap setting.
        ImGui.pushTextWrapPos(0f);
        ImGui.textColored(dim[0], dim[1], dim[2], dim[3], text);
        ImGui.popTextWrapPos();
    }

    /**
     * Shared float slider: it clamps to min..max even for typed input, calls the setter only on a
     * change, and marks the config unsaved.
     */
    private void slider(String label, float value, float min, float max, String format, Setter setter) {
        buf[0] = value;
        if (ImGui.sliderFloat(label, buf, min, max, format, ImGuiSliderFlags.AlwaysClamp)) {
            setter.set(buf[0]);
            dirty = true;
        }
    }

    /** Переезд чекбокса узнаём по изменению, а не через «нажалось ли» ImGui. */
    private void manual(String label, boolean value, java.util.function.Consumer<Boolean> setter) {
        // The setter runs only when the returned state differs from value, so an unchanged frame
        // triggers nothing.
        boolean now = SdkWidgets.checkbox(label, value);
        if (now != value) setter.accept(now);
    }

    /** Сеттер поля настроек отрисовки. */
    private interface Setter {
        void set(float value);
    }

    /**
     * Maps a cloud type id to a Russian display name; any id not listed is returned unchanged, so
     * a new type still shows its raw id.
     */
    private static String label(String id) {
        return switch (id) {
            case "clear" -> "Чистое небо";
            case "dust_veil" -> "Пыльная пелена";
            case "cirrus" -> "Перистые";
            case "fair" -> "Кучевые хорошей погоды";
            case "scattered" -> "Кучевые средние";
            case "altocumulus" -> "Барашки (высоко-кучевые)";
            case "broken" -> "Рваные низкие";
            case "congestus" -> "Башни (мощные кучевые)";
            case "stratocumulus" -> "Слоисто-кучевые";
            case "overcast" -> "Пасмурно";
            case "rain" -> "Дождевые слоистые";
            case "storm" -> "Гроза (кучево-дождевые)";
            default -> id;
        };
    }
}
