/*
 * Builds an immediate-mode settings window that edits the static fields of GfxConfig and shows
 * live status from the render passes. drawContents runs once per frame: first a header with the
 * enable, save and defaults buttons, then a status block read from PostFx, SunShadows,
 * VolumetricClouds, WaterShading and others, then one collapsible section per subsystem. Any edit
 * goes through the slider, checkbox, combo or color helpers, which write the new value into
 * GfxConfig and set the dirty flag. Only the Save button clears that flag. The heavy sliders hold
 * a dragged value in window state and write it to the config only when the drag ends.
 */
package com.alvidor.client.sdk.windows;

import com.alvidor.client.gfx.ForwardLight;
import com.alvidor.client.gfx.GfxConfig;
import com.alvidor.client.gfx.LampGrid;
import com.alvidor.client.gfx.PostFx;
import com.alvidor.client.gfx.RenderScale;
import com.alvidor.client.gfx.SunLight;
import com.alvidor.client.gfx.SunShadows;
import com.alvidor.client.gfx.SunShafts;
import com.alvidor.client.gfx.water.WaterShading;
import com.alvidor.client.sdk.SdkIcons;
import com.alvidor.client.sdk.SdkWidgets;
import com.alvidor.client.sdk.SdkWindow;
import com.alvidor.client.sdk.imgui.ImGuiHost;
import com.alvidor.client.sdk.imgui.SdkTheme;
import com.alvidor.client.sky.ShaderPackCompat;
import com.alvidor.client.sky.atmo.Atmosphere;
import com.alvidor.client.sky.atmo.ZoneAtmosphere;
import com.alvidor.client.sky.cloud.VolumetricClouds;

import imgui.ImGui;
import imgui.flag.ImGuiCol;
import imgui.flag.ImGuiSliderFlags;
import imgui.flag.ImGuiTreeNodeFlags;
import imgui.type.ImInt;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Settings window for our render layer: post chain, lighting, shadows, sky and water.
 *
 * <p>Sliders that rebuild a heavy pass chain apply their value only when released.
 */
@OnlyIn(Dist.CLIENT)
public final class GraphicsWindow extends SdkWindow {

  /**
   * Callback for a float setting, usually a lambda that assigns a GfxConfig field. It takes a
   * primitive, so no boxing happens on each frame.
   */
  private interface Setter {
    void set(float value);
  }

  /**
   * Integer version of Setter, used by intSlider and heavyIntSlider.
   */
  private interface IntSetter {
    void set(int value);
  }

  /**
   * One-element in/out buffer for ImGui.sliderFloat. Every float slider shares it and writes its
   * own value into it right before the widget call, so nothing from an earlier widget carries
   * over.
   */
  private final float[] buf = new float[1];
  /**
   * In/out buffer shared by both integer sliders. Like buf, it is refilled before each use.
   */
  private final int[] intBuf = new int[1];
  /**
   * Shared selection buffer for every combo box. Each combo sets it from its own config field
   * before drawing.
   */
  private final ImInt comboBuf = new ImInt();
  /** Set when a setting changes and cleared once it is saved. */
  private boolean dirty;
  /** Label and value of the heavy slider that is currently being dragged. */
  private String heldLabel;
  /**
   * Holds integer slider values as floats too. heavyIntSlider rounds it back when it reads it.
   */
  private float heldValue;

  /**
   * The config is loaded here, so the sliders show the stored values from the first frame on.
   */
  public GraphicsWindow(int instanceId) {
    super(instanceId);
    GfxConfig.load();
  }

  @Override
  public String typeId() {
    return "graphics";
  }

  @Override
  public String visibleTitle() {
    return SdkIcons.label(SdkIcons.PALETTE, "Графика");
  }

  @Override
  protected float[] defaultSize() {
    return new float[]{640, 720};
  }

  /**
   * Draws the header and live status above the sections, each group followed by a separator. Each
   * section method draws nothing below its title when its tree node is collapsed.
   */
  @Override
  protected void drawContents() {
    header();
    ImGui.separator();

    liveState();
    ImGui.separator();

    scaleSection();
    frameSection();
    bloomSection();
    gradeSection();
    lensSection();
    sunSection();
    lampSection();
    shadowSection();
    shaftSection();
    fogSection();
    cloudSection();
    puddleSection();
    waterSection();
    debugSection();
  }

  /**
   * Draws the master enable checkbox, a Save button that is highlighted while there are unsaved
   * edits, and a Factory defaults button. It also shows a warning while a shader pack is active.
   */
  private void header() {
    checkbox("Включить наш слой рендера", GfxConfig.enabled, v -> GfxConfig.enabled = v);
    ImGui.sameLine();

    // The flag is read once so that the pushStyleColor and popStyleColor calls stay paired within
    // this frame. A style push without a matching pop would leak the accent color into later
    // widgets.
    boolean wet = dirty;
    if (wet) {
      float[] accent = SdkTheme.ACCENT;
      ImGui.pushStyleColor(ImGuiCol.Button, accent[0], accent[1], accent[2], 1f);
    }
    // The asterisk in the label also marks unsaved changes, alongside the accent color.
    boolean save = ImGui.button(SdkIcons.label(SdkIcons.SAVE, dirty ? "Сохранить *" : "Сохранить"));
    if (wet) {
      ImGui.popStyleColor();
    }
    // Saving happens after the button has been drawn and popped. The label and color therefore
    // change on the next frame.
    if (save) {
      GfxConfig.save();
      dirty = false;
    }
    ImGui.sameLine();
    // Defaults replace the in-memory config without saving it, so the window is marked dirty and
    // Save has to be pressed to keep them.
    if (ImGui.button(SdkIcons.label(SdkIcons.UNDO, "Заводские"))) {
      GfxConfig.defaults();
      dirty = true;
    }

    if (ShaderPackCompat.shaderPackActive()) {
      float[] warn = SdkTheme.WARN;
      ImGui.textColored(warn[0], warn[1], warn[2], warn[3], SdkIcons.label(SdkIcons.EYE_OFF,
              "Активен шейдерпак - наш слой стоит в стороне, ползунки ничего не меняют."));
    }
  }

  /**
   * Draws one colored status line per subsystem, then a monospace block with the sun or moon
   * direction, the lamp grid line, sky access and night balance. It only reads values and changes
   * no settings.
   */
  private void liveState() {
    float[] live = SdkTheme.LIVE, bad = SdkTheme.DANGER, dim = SdkTheme.DIM;

    // A broken post chain is shown in the danger color whatever its pass count is. A chain that
    // built but runs zero passes also counts as not OK.
    boolean pipeline = !PostFx.isBroken();
    state("Пост-цепочка", pipeline && PostFx.runs() > 0,
            pipeline ? "собрана, проходов " + PostFx.runs()
                    : "НЕ собралась (ищи [gfx] в логе)");
    ImGui.sameLine();
    state("Свет солнца", ForwardLight.active(),
            ForwardLight.active() ? "в шейдерах блоков"
                    : "выключен (настройки, шейдерпак или нет неба)");
    ImGui.sameLine();
    // When shadows are ready, the text shows the cascade count and their resolution, for example
    // "3 каскад(ов) по 2048 px".
    boolean shadows = SunShadows.ready();
    state("Карта теней", shadows, shadows
            ? SunShadows.count() + " каскад(ов) по " + SunShadows.resolution() + " px"
            : "не снята");
    // The shafts text checks its cases in order: broken, turned off in the config, drawing with N
    // passes, or skipped for this frame. Only the drawing case counts as OK.
    boolean shafts = !SunShafts.isBroken();
    state("Лучи", shafts && SunShafts.runs() > 0, !shafts ? "НЕ собрались"
            : !GfxConfig.sunShafts ? "выключены в настройках"
            : SunShafts.runs() > 0 ? "рисуются, проходов " + SunShafts.runs()
            : "сняты (под землёй, светило за спиной или под горизонтом)");
    // Cloud status is checked in this order: broken, quality 0 (the vanilla layer), prepared
    // (march size, built quality and ground shadow), or still waiting for the noise to finish.
    boolean drawn = !VolumetricClouds.broken();
    state("Облака", drawn && VolumetricClouds.prepared(),
            !drawn ? "НЕ собрались"
                    : GfxConfig.cloudQuality <= 0 ? "выключены (рисует ванильный слой)"
                    : VolumetricClouds.prepared()
                    ? "марш " + VolumetricClouds.marchWidth() + "x" + VolumetricClouds.marchHeight()
                            + ", качество " + VolumetricClouds.builtQuality()
                            + (VolumetricClouds.castsShadows() ? ", тень на землю есть" : ", тени нет")
                    : "считаются шумы (секунда после входа в мир)");
    // Puddles count as live only when they are enabled and the current wetness is above 0.01. A
    // dry world with puddles on therefore shows red with its numbers.
    state("Лужи", GfxConfig.puddles > 0 && WaterShading.wetness() > 0.01f,
            GfxConfig.puddles <= 0 ? "выключены"
                    : String.format(Locale.ROOT,
                            "мокро %.2f, налив %.2f, дождь %.2f, сырость биома %.2f",
                            WaterShading.wetness(), WaterShading.water(), WaterShading.rain(),
                            WaterShading.biomeWetness()));
    state("Вода", GfxConfig.water > 0 && WaterShading.frames() > 0,
            GfxConfig.water <= 0 ? "ванильная (выключена)"
                    : "в шейдере блоков, кадров " + WaterShading.frames()
                    + (WaterShading.sceneLive()
                    ? ", дно и отражение мира есть" : ", снимка дна нет - только небо"));

    // The monospace font is pushed only for these three lines and popped at the end of the method.
    ImGuiHost.pushMono();
    var dir = SunLight.dir();
    ImGui.textColored(dim[0], dim[1], dim[2], dim[3], String.format(Locale.ROOT,
            "светило: %s, высота %.2f, направление %.2f %.2f %.2f",
            SunLight.night() ? "планета (ночь)" : "солнце", SunLight.height(),
            dir.x(), dir.y(), dir.z()));
    ImGui.textColored(dim[0], dim[1], dim[2], dim[3], LampGrid.line());
    // Sky access above 0.5 colors the line as live, otherwise as danger. For example, 0.30 under a
    // roof shows red and 0.80 outdoors shows green.
    float access = SunLight.skyAccess();
    ImGui.textColored(access > 0.5f ? live[0] : bad[0], access > 0.5f ? live[1] : bad[1],
            access > 0.5f ? live[2] : bad[2], 1, String.format(Locale.ROOT,
            "открытое небо над камерой: %.2f   ночной баланс: %.2f", access, SunLight.nightBalance()));
    ImGuiHost.popMono();
  }

  /**
   * Prints "name: text" with an OK or close icon, in the live or danger color depending on the ok
   * flag. Alpha is fixed at 1.
   */
  private void state(String name, boolean ok, String text) {
    float[] color = ok ? SdkTheme.LIVE : SdkTheme.DANGER;
    ImGui.textColored(color[0], color[1], color[2], 1,
            SdkIcons.label(ok ? SdkIcons.OK : SdkIcons.CLOSE, name + ": " + text));
  }

  /** Render scale: supersampling the world before the post chain. */
  private void scaleSection() {
    // This return and every other section's early return skip treePop, because ImGui needs treePop
    // only after a node that reported itself open.
    if (!section(SdkIcons.EYE, "Масштаб рендера (сглаживание)")) {
      return;
    }
    checkbox("Включить суперсэмплинг", GfxConfig.renderScaleOn, v -> GfxConfig.renderScaleOn = v);
    help("Мир рисуется крупнее окна и уменьшается с усреднением. Это единственное, что реально "
            + "убирает лестницу на кромках блочного мира: FXAA смягчает край на один пиксель, "
            + "а до руки с оружием не достаёт вовсе - суперсэмплинг работает ДО всей цепочки "
            + "и чинит в том числе её.");
    // A heavy slider, so the multiplier is written to GfxConfig only when the drag ends.
    heavySlider("Множитель", GfxConfig.renderScale, 1f, 2f, "%.2f",
            v -> GfxConfig.renderScale = v);
    // This reads the applied value, not one that is still being dragged. The pixel cost is the
    // square of the scale: 1.5 gives 225% and 2.0 gives 400%.
    float scale = GfxConfig.renderScale;
    ImGui.textDisabled(String.format(Locale.ROOT,
            "пикселей: %.0f%% от обычного (цена - квадрат множителя)", scale * scale * 100f));
    // Three states are shown: working with the real world size, turned on in the config but not
    // running, or nothing when it is off.
    if (RenderScale.active()) {
      float[] live = SdkTheme.LIVE;
      ImGui.textColored(live[0], live[1], live[2], 1,
              String.format(Locale.ROOT, "работает: мир рисуется %dx%d",
                      RenderScale.width(), RenderScale.height()));
    } else if (GfxConfig.renderScaleOn) {
      float[] warn = SdkTheme.WARN;
      ImGui.textColored(warn[0], warn[1], warn[2], 1,
              "ручка стоит, но масштаб НЕ работает - смотри [gfx] в логе (графика «Шикарно» "
                      + "и шейдерпак гасят его намеренно)");
    }
    // Closes the tree node opened by section, which this code only reaches when the node was open.
    ImGui.treePop();
  }

  /** Frame: HDR target and the tonemap shoulder. */
  private void frameSection() {
    if (!section(SdkIcons.CUBE, "Кадр")) {
      return;
    }
    checkbox("Кадр в HDR (RGBA16F)", GfxConfig.hdr, v -> GfxConfig.hdr = v);
    help("Без этого всё, что ярче белого, обрезается там же, где нарисовано, и тонмапу уже нечего "
            + "сводить: блики лампы и солнца приходят плоско белыми.");
    // The range is capped at 0.8 by the slider, and AlwaysClamp in slider also clamps typed values
    // to 0.2 to 0.8.
    slider("Порог плеча тонмапа", GfxConfig.hdrKnee, 0.2f, 0.8f, "%.2f",
            v -> GfxConfig.hdrKnee = v);
    help("Выше этого значения кадр заваливается к белому. И ВЕСЬ запас на света - это ровно 1 "
            + "минус порог: при 0.95 всё, что ярче, схлопывалось в одно белое значение, и на "
            + "освещённой стене пропадала текстура. Верх ползунка намеренно обрезан 0.8 - дальше "
            + "ручка перестаёт быть вкусом и становится выключателем текстуры.");
    help("Ниже этой яркости кадр остаётся ровно таким, как нарисован; выше - заворачивается "
            + "к белому.");
    ImGui.treePop();
  }

  /** Bloom: glow. */
  private void bloomSection() {
    if (!section(SdkIcons.FIRE, "Блум")) {
      return;
    }
    checkbox("Включить", GfxConfig.bloom, v -> GfxConfig.bloom = v);
    slider("Порог", GfxConfig.bloomThreshold, 0f, 2f, "%.2f", v -> GfxConfig.bloomThreshold = v);
    help("С какой яркости пиксель начинает светиться. Ниже порога не даёт в свечение ничего.");
    slider("Колено", GfxConfig.bloomKnee, 0.01f, 0.6f, "%.2f", v -> GfxConfig.bloomKnee = v);
    help("Полоса, на которой вклад вводится плавно. Жёсткий порог заставляет блум мигать: поверхность, "
            + "плавающая вокруг порога, вспыхивает и гаснет по кадрам.");
    slider("Радиус", GfxConfig.bloomRadius, 0.5f, 6f, "%.2f", v -> GfxConfig.bloomRadius = v);
    slider("Сила", GfxConfig.bloomIntensity, 0f, 2f, "%.2f", v -> GfxConfig.bloomIntensity = v);
    // Changing this divisor rebuilds the pass chain, so it uses the release-to-apply slider.
    heavyIntSlider("Делитель разрешения", GfxConfig.bloomScale, 1, 4,
            v -> GfxConfig.bloomScale = v);
    help("2 - блум считается в половинном разрешении. Свечение - единственное в рендере, что ничего "
            + "не теряет от грубости: его всё равно специально размывают. Смена делителя пересобирает "
            + "цепочку проходов.");
    ImGui.treePop();
  }

  /** Color: colour correction, tone curve and night grade. */
  private void gradeSection() {
    if (!section(SdkIcons.PALETTE, "Цвет и тонмап")) {
      return;
    }
    checkbox("Включить цветокоррекцию", GfxConfig.grade, v -> GfxConfig.grade = v);
    help("Выключенная цветокоррекция НЕ выключает тонмап: кадр в HDR всё равно надо свести в "
            + "экранный диапазон, иначе он уедет в белизну.");
    // The order of the names is the stored index: 0 Reinhard, 1 ACES, 2 Uncharted 2.
    String[] curves = {"Reinhard (расширенный)", "ACES (Narkowicz)", "Uncharted 2 (Hable)"};
    // The index is clamped so that an out-of-range stored value still selects a valid item. For
    // example, 7 shows as 2 and -1 shows as 0. The config keeps its stored value until the user
    // picks another item.
    comboBuf.set(Math.max(0, Math.min(curves.length - 1, GfxConfig.toneMap)));
    // combo returns true only when the user changes the selection. Only then is the picked index
    // written back and the window marked dirty.
    if (ImGui.combo("Кривая тонмапа", comboBuf, curves)) {
      GfxConfig.toneMap = comboBuf.get();
      dirty = true;
    }
    help("Не «вкусовой» переключатель: каждая кривая по-своему заворачивает яркое и по-своему держит "
            + "насыщенность. Поменяли - перепроверьте контраст и баланс.");
    slider("Экспозиция", GfxConfig.exposure, 0.2f, 3f, "%.2f", v -> GfxConfig.exposure = v);
    slider("Насыщенность", GfxConfig.saturation, 0f, 2f, "%.2f", v -> GfxConfig.saturation = v);
    slider("Контраст", GfxConfig.contrast, 0.5f, 2f, "%.2f", v -> GfxConfig.contrast = v);
    slider("Подъём чёрного", GfxConfig.lift, 0f, 0.2f, "%.3f", v -> GfxConfig.lift = v);
    help("Пыльная дымка Kenshi: в открытой пустыне ничто не доходит до настоящего чёрного. "
            + "Малые значения - дальше пары процентов кадр читается как запотевший.");

    // colorEdit3 edits the GfxConfig.tint array in place, so only the dirty flag needs setting
    // here. The three balance and night color pickers below work the same way.
    if (ImGui.colorEdit3("Оттенок", GfxConfig.tint)) {
      dirty = true;
    }
    slider("Сила оттенка", GfxConfig.tintStrength, 0f, 1f, "%.2f",
            v -> GfxConfig.tintStrength = v);
    checkbox("Баланс по трём диапазонам", GfxConfig.balanceOn, v -> GfxConfig.balanceOn = v);
    help("Тени, средние тона и света тянутся отдельно - это то, чего один общий оттенок не умеет, "
            + "и именно оно читается как «кадр отгрейдили», а не «кадр покрасили».");
    // The three balance pickers are drawn only while balancing is on. Their stored colors are kept
    // when it is off.
    if (GfxConfig.balanceOn) {
      ImGui.indent();
      if (ImGui.colorEdit3("Тени", GfxConfig.shadowBalance)) {
        dirty = true;
      }
      if (ImGui.colorEdit3("Средние", GfxConfig.midBalance)) {
        dirty = true;
      }
      if (ImGui.colorEdit3("Света", GfxConfig.highBalance)) {
        dirty = true;
      }
      ImGui.unindent();
    }
    ImGui.separatorText("Ночь");
    slider("Ночной грейд", GfxConfig.nightGrade, 0f, 1f, "%.2f", v -> GfxConfig.nightGrade = v);
    help("Глаз в темноте теряет цвет раньше, чем свет. Ночь без этого - просто прикрученный день. "
            + "Яркое цвет сохраняет: фонарь ночью остаётся таким же оранжевым.");
    slider("Ночное поджатие тёмного", GfxConfig.nightToe, 0f, 1.5f, "%.2f",
            v -> GfxConfig.nightToe = v);
    if (ImGui.colorEdit3("Цвет ночи", GfxConfig.nightTint)) {
      dirty = true;
    }
    ImGui.treePop();
  }

  /** Lens: vignette, grain, aberration, antialiasing. */
  private void lensSection() {
    if (!section(SdkIcons.EYE, "Линза и плёнка")) {
      return;
    }
    slider("Виньетка", GfxConfig.vignette, 0f, 1f, "%.2f", v -> GfxConfig.vignette = v);
    slider("Мягкость виньетки", GfxConfig.vignetteSoftness, 0f, 1f, "%.2f",
            v -> GfxConfig.vignetteSoftness = v);
    help("Низкая держит потерю света по углам, где её ставит объектив; высокая уводит её к середине "
            + "и превращает эффект в прожектор на прицеле.");
    slider("Зерно", GfxConfig.grain, 0f, 0.5f, "%.3f", v -> GfxConfig.grain = v);
    slider("Хроматическая аберрация", GfxConfig.aberration, 0f, 0.02f, "%.4f",
            v -> GfxConfig.aberration = v);
    ImGui.separatorText("Сглаживание");
    checkbox("FXAA", GfxConfig.fxaa, v -> GfxConfig.fxaa = v);
    slider("Порог края", GfxConfig.fxaaEdge, 0.02f, 0.3f, "%.3f", v -> GfxConfig.fxaaEdge = v);
    ImGui.treePop();
  }

  /** Sun and moon light in the block shaders. */
  private void sunSection() {
    if (!section(SdkIcons.WEATHER, "Свет солнца и луны")) {
      return;
    }
    checkbox("Свет в шейдерах блоков", GfxConfig.sunLight, v -> GfxConfig.sunLight = v);
    help("Свет солнца, тени и лампы считают шейдеры блоков и мобов: поверхность получает свет по "
            + "сравнению с плоской землёй, поэтому открытая земля остаётся той же яркости, а стены "
            + "и склоны расходятся по освещённости. Выключено - ванильный свет.");
    slider("Сила", GfxConfig.sunStrength, 0f, 1f, "%.2f", v -> GfxConfig.sunStrength = v);
    help("0 - кадр ровно такой, каким его нарисовала игра. 1 - утверждение делается в полную силу "
            + "(и на блочном мире это заметно жёстко).");
    ImGui.treePop();
  }

  /** Point lights: warm block light and hand-held lights. */
  private void lampSection() {
    if (!section(SdkIcons.LIGHT, "Точечный свет (лампы и факелы)")) {
      return;
    }
    checkbox("Тёплый свет блоков", GfxConfig.warmBlockLight, v -> GfxConfig.warmBlockLight = v);
    help("Лампы мира светят ванильным распространением света тёплой мягкой кривой (ничего не "
            + "считается на процессоре, сквозь стены не светит). Выключено - ванильный белый "
            + "свет блоков и без света в руках.");
    checkbox("Факел в руке и горящие тела", GfxConfig.handLights, v -> GfxConfig.handLights = v);
    help("Свет от предмета в ЛЮБОЙ из двух рук - у вас, у чужих игроков и у мобов; горящее тело "
            + "светит само. Точечный, до 4 ламп, стены - куб видимости 17³ при смене клетки лампы.");
    slider("Сила ламп", GfxConfig.pointLightStrength, 0f, 4f, "%.2f",
            v -> GfxConfig.pointLightStrength = v);
    help("Множитель света ламп в руках; 1 - заводская калибровка. Лампы мира от неё не зависят.");
    ImGui.treePop();
  }

  /** Sun shadows: shadow map settings. */
  private void shadowSection() {
    if (!section(SdkIcons.LAYERS, "Тени от солнца")) {
      return;
    }
    checkbox("Включить тени", GfxConfig.sunShadows, v -> GfxConfig.sunShadows = v);
    checkbox("Тени от существ", GfxConfig.shadowEntities, v -> GfxConfig.shadowEntities = v);
    checkbox("Тени от мира (второй проход по чанкам)", GfxConfig.shadowTerrain,
            v -> GfxConfig.shadowTerrain = v);
    help("Мир в карту теней - это ещё один проход по видимой геометрии. Самое дорогое здесь; "
            + "выключается отдельно от теней существ.");
    // Shadow-map resolution is an integer from 512 to 4096. It is applied only on release, like
    // the other heavy sliders.
    heavyIntSlider("Разрешение карты", GfxConfig.sunShadowRes, 512, 4096,
            v -> GfxConfig.sunShadowRes = v);
    slider("Дальность, блоков", GfxConfig.sunShadowDistance, 16f, 256f, "%.0f",
            v -> GfxConfig.sunShadowDistance = v);
    slider("Сила", GfxConfig.sunShadowStrength, 0f, 1f, "%.2f",
            v -> GfxConfig.sunShadowStrength = v);
    slider("Мягкость края, блоков", GfxConfig.sunShadowSoft, 0f, 2f, "%.2f",
            v -> GfxConfig.sunShadowSoft = v);
    slider("Колыхание края (как облака)", GfxConfig.shadowWarp, 0f, 2f, "%.2f",
            v -> GfxConfig.shadowWarp = v);
    help("Заранее размытая карта (моменты): край размывается один раз на пересъёмку, вдали - сильнее. "
            + "Под существами ванильного пятна нет, пока тени включены.");
    ImGui.treePop();
  }

  /** Sun shafts: march across the shadow map. */
  private void shaftSection() {
    if (!section(SdkIcons.FIRE, "Божественные лучи")) {
      return;
    }
    checkbox("Включить лучи", GfxConfig.sunShafts, v -> GfxConfig.sunShafts = v);
    help("Свет солнца, рассеянный на пыли в воздухе, с тенями в нём: луч падает через щель в крыше и "
            + "останавливается на стене, в которую упёрся. Идёт МАРШЕМ по карте теней, поэтому без неё "
            + "(выключен свет солнца или тени) лучей не будет - это устройство, а не поломка.");
    slider("Сила", GfxConfig.sunShaftStrength, 0f, 4f, "%.2f",
            v -> GfxConfig.sunShaftStrength = v);
    slider("Густота воздуха", GfxConfig.sunShaftDensity, 0f, 0.05f, "%.4f",
            v -> GfxConfig.sunShaftDensity = v);
    help("Сколько света воздух рассеивает на блок пути. Пасмурная погода утраивает это сама.");
    slider("Направленность", GfxConfig.sunShaftAnisotropy, 0f, 0.95f, "%.2f",
            v -> GfxConfig.sunShaftAnisotropy = v);
    help("Выше - лучи собираются вокруг солнца, остальное небо чистое; ниже - расплываются в дымку. "
            + "От неё же считается угол, за которым проход не рисуется ВООБЩЕ: со светом за спиной он "
            + "добавил бы значение, которого не видно, и платить за него нечем. Поэтому полдня лучей "
            + "просто нет - и так и задумано.");
    slider("Множитель в помещении", GfxConfig.sunShaftIndoor, 0f, 8f, "%.2f",
            v -> GfxConfig.sunShaftIndoor = v);
    help("Под дыркой в крыше луч - единственный дневной свет в кадре, и он стоит против комнаты, "
            + "которая много темнее улицы, по которой выставляли «Силу». Отдельная ручка, чтобы её "
            + "настройка не двигала улицу.");

    ImGui.separatorText("Цена");
    // A plain integer slider that applies on every change. Unlike the float slider, it passes no
    // AlwaysClamp flag.
    intSlider("Шагов марша", GfxConfig.sunShaftSteps, 4, 32,
            v -> GfxConfig.sunShaftSteps = v);
    help("ГЛАВНАЯ РУЧКА ЦЕНЫ: это столько чтений карты теней на каждый пиксель прохода. Потолок 32 - "
            + "размер цикла, развёрнутого в шейдере, а не вкус.");
    // Applied on release, like the bloom divisor, because it changes the size of the march target.
    heavyIntSlider("Делитель размера", GfxConfig.sunShaftScale, 1, 4,
            v -> GfxConfig.sunShaftScale = v);
    help("2 - марш в половину кадра по каждой стороне, то есть в четверть пикселей. Поднимать это "
            + "дешевле, чем резать шаги: назад проход поднимается ПО ГЛУБИНЕ, а не билинейно, поэтому "
            + "кромки не мажутся.");
    ImGui.treePop();
  }

  /** Zone air: current zone weather and air density. */
  private void fogSection() {
    if (!section(SdkIcons.EYE, "Воздух зоны")) {
      return;
    }
    ImGui.text("Зона: " + ZoneAtmosphere.zone() + ", погода Kenshi: " + ZoneAtmosphere.weatherName());
    ImGui.text(String.format(
            "Пыль %.2f, туман %.4f/блок, облачность %.2f, дождь %.2f, видимость %.0f бл.",
            ZoneAtmosphere.dust(), ZoneAtmosphere.fogDensity(), ZoneAtmosphere.clouds(),
            ZoneAtmosphere.rain(), Atmosphere.visibility()));
    slider("Плотность воздуха", GfxConfig.airDensity, 0f, 2f, "%.2f",
            v -> GfxConfig.airDensity = v);
    help("Пыль и дымка атмосферы зоны. Цвет и погода - из данных Kenshi (zones.json), эта ручка "
            + "только масштабирует плотность.");
    ImGui.treePop();
  }

  /** Volumetric clouds: quality and ground shadows. */
  private void cloudSection() {
    if (!section(SdkIcons.EYE, "Объёмные облака")) {
      return;
    }
    String[] rungs = {
            "Выключены (ванильный слой)",
            "Низкое",
            "Среднее",
            "Высокое"
    };
    // The shared combo buffer is refilled from cloudQuality and clamped to the four rungs. Index 0
    // is the vanilla layer, which liveState also treats as off.
    comboBuf.set(Math.max(0, Math.min(rungs.length - 1, GfxConfig.cloudQuality)));
    if (ImGui.combo("Качество", comboBuf, rungs)) {
      GfxConfig.cloudQuality = comboBuf.get();
      dirty = true;
    }
    help("ГЛАВНАЯ РУЧКА ЦЕНЫ: задаёт сразу и размер таргета марша (1/4, 1/3, 1/2 кадра по стороне), и "
            + "число шагов луча (36/48/64), и число шагов к свету. В кадре маршируется только четверть "
            + "текселей - остальное переносится из накопленной истории. «Выключены» возвращает ванильный "
            + "плоский слой, подкрашенный в тёплый тон: совсем без облаков небо не остаётся никогда.");
    help("Как облака ВЫГЛЯДЯТ - плотность, свет солнца и неба на них, дымка, ветер, вспышка молнии - "
            + "крутится в окне «Погода»: там же видно, какой тип неба стоит сейчас, и там же его "
            + "можно подменить рукой. Здесь остаётся то, что про цену и про свет: качество и тень на землю.");
    ImGui.separatorText("Тень на землю");
    checkbox("Тени от облаков", GfxConfig.cloudShadows, v -> GfxConfig.cloudShadows = v);
    help("Карта снимается тем же маршем раз в четыре кадра в квадрат 8 км вокруг камеры и читается "
            + "проходом света солнца. По земле идут настоящие пятна облачной тени.");
    slider("Глубина тени", GfxConfig.cloudShadowStrength, 0f, 1f, "%.2f",
            v -> GfxConfig.cloudShadowStrength = v);
    slider("Рассеяние обратно", GfxConfig.cloudScatter, 0f, 1f, "%.2f",
            v -> GfxConfig.cloudScatter = v);
    help("Какая доля отнятого облаком солнца возвращается светом всего неба. Ноль - тень облака чёрная, "
            + "как от стены; на умолчании затенённая земля ровно-серая.");
    ImGui.treePop();
  }

  /** Wet ground and puddles. */
  private void puddleSection() {
    if (!section(SdkIcons.WEATHER, "Мокрая земля и лужи")) {
      return;
    }
    String[] rungs = {
            "Выключены",
            "Включены"
    };
    // Two rungs, so any stored puddles value above 1 shows as "Включены" and any value of 0 or
    // below shows as "Выключены".
    comboBuf.set(Math.max(0, Math.min(rungs.length - 1, GfxConfig.puddles)));
    if (ImGui.combo("Лужи", comboBuf, rungs)) {
      GfxConfig.puddles = comboBuf.get();
      dirty = true;
    }
    help("Мокрая земля и лужи считаются прямо в шейдере земли (water.glsl): на открытом небу верху "
            + "блоков, в мировых координатах - не «поверх кадра», поэтому не плывут и не ломаются у "
            + "краёв экрана. В луже - небо и блик светила.");
    slider("Покрытие", GfxConfig.puddleCoverage, 0f, 1f, "%.2f",
            v -> GfxConfig.puddleCoverage = v);
    help("Какая доля открытого верха блоков стоит под водой, когда лужи полны. Под крышей и на боках "
            + "блоков луж нет.");
    slider("Размер лужи", GfxConfig.puddleScale, 0.25f, 4f, "%.2f",
            v -> GfxConfig.puddleScale = v);
    help("Единица - около пяти блоков поперёк пятна.");
    slider("Затемнение мокрого", GfxConfig.puddleDarkening, 0f, 0.9f, "%.2f",
            v -> GfxConfig.puddleDarkening = v);
    help("Насколько мокрая земля темнее сухой (бока блоков - вполовину).");
    slider("Кольца от капель", GfxConfig.puddleRipples, 0f, 4f, "%.2f",
            v -> GfxConfig.puddleRipples = v);
    help("Видны только пока идёт дождь - и в лужах, и на воде.");
    slider("Отражение", GfxConfig.puddleReflection, 0f, 4f, "%.2f",
            v -> GfxConfig.puddleReflection = v);
    help("Сверх френеля; единица - физика воды. Чуть выше оправдано: лужа стоит против неба, которое "
            + "пост-цепочка уже поджала тонмапом. Эта же ручка масштабирует блик светила.");
    slider("Дальность, блоков", GfxConfig.puddleDistance, 8f, 160f, "%.0f",
            v -> GfxConfig.puddleDistance = v);
    help("Докуда лужи видны в полную силу; дальше они редеют. Затемнение мокрой земли этим не "
            + "ограничено и уходит до тумана.");
    slider("Секунд до мокрой земли", GfxConfig.puddleWetSeconds, 1f, 600f, "%.0f",
            v -> GfxConfig.puddleWetSeconds = v);
    slider("Секунд до полных луж", GfxConfig.puddleFillSeconds, 1f, 900f, "%.0f",
            v -> GfxConfig.puddleFillSeconds = v);
    slider("Секунд на высыхание", GfxConfig.puddleDrySeconds, 1f, 1800f, "%.0f",
            v -> GfxConfig.puddleDrySeconds = v);
    help("Сроки ПОЛНОГО дождя. Лужи сохнут в 1.6 раза дольше плёнки на земле, поэтому переживают её. "
            + "Часы настенные и идут, даже когда слой выключен.");
    ImGui.treePop();
  }

  /** Water: shading of the translucent water layer. */
  private void waterSection() {
    if (!section(SdkIcons.EYE, "Вода")) {
      return;
    }
    String[] rungs = {
            "Ванильная",
            "Волны, дно, небо, блик",
            "Плюс отражение мира",
            "Плюс дальнее отражение"
    };
    // Water quality rungs 0 to 3. liveState treats 0 or below as vanilla water.
    comboBuf.set(Math.max(0, Math.min(rungs.length - 1, GfxConfig.water)));
    if (ImGui.combo("Качество", comboBuf, rungs)) {
      GfxConfig.water = comboBuf.get();
      dirty = true;
    }
    help("Вода считается в шейдере прозрачного слоя, по самой воде: течение - по повороту "
            + "текстуры текущей воды (водопад - вниз), тип - по цвету воды биома (болото мутное и "
            + "тихое, море волнистее). Дно - из снимка кадра до прозрачного слоя, отражение мира - "
            + "лучом по нему же.");
    slider("Высота волны", GfxConfig.waterWaves, 0f, 4f, "%.2f",
            v -> GfxConfig.waterWaves = v);
    slider("Длина волны, блоков", GfxConfig.waterWaveScale, 0.25f, 16f, "%.2f",
            v -> GfxConfig.waterWaveScale = v);
    help("Размер волн: заводские 2.5 - самая крупная волна около 11 блоков, остальные - долями от неё, "
            + "сверху рябь.");
    slider("Скорость волн", GfxConfig.waterWaveSpeed, 0f, 4f, "%.2f",
            v -> GfxConfig.waterWaveSpeed = v);
    help("Множитель ко всем слоям сразу. Крупная волна и так идёт быстрее мелкой - это закон дисперсии, "
            + "а не настройка: при одинаковой скорости вода читается как ползущая текстура.");
    slider("Сила отражения", GfxConfig.waterReflection, 0f, 4f, "%.2f",
            v -> GfxConfig.waterReflection = v);
    slider("Резкость блика", GfxConfig.waterRoughness, 0.01f, 1f, "%.3f",
            v -> GfxConfig.waterRoughness = v);
    help("Это шероховатость поверхности наоборот: низкая - узкая резкая дорожка солнца по воде, "
            + "высокая - размазанное пятно. В единице блик пропадает вовсе.");
    slider("Прозрачность, блоков", GfxConfig.waterClarity, 0.5f, 64f, "%.1f",
            v -> GfxConfig.waterClarity = v);
    help("За сколько блоков толщи дно тонет в цвете воды. Малое - болото, большое - чистый оазис.");
    slider("Преломление дна", GfxConfig.waterRefraction, 0f, 2f, "%.2f",
            v -> GfxConfig.waterRefraction = v);
    help("Насколько волна уводит в сторону то, что под водой. Ноль - дно стоит неподвижно, и вода "
            + "перестаёт читаться как толща.");
    if (ImGui.colorEdit3("Тинт воды", GfxConfig.waterTint)) {
      dirty = true;
    }
    help("Множитель к цвету воды БИОМА, а не замена ему: болото остаётся мутным, океан - синим, а эта "
            + "ручка сдвигает оба разом.");
    ImGui.treePop();
  }

  /** Debug views. */
  private void debugSection() {
    if (!section(SdkIcons.GRAPH, "Отладочные виды")) {
      return;
    }
    String[] views = {"Картинка", "Видимость солнца", "Нормали", "Глубина",
            "Сколько ламп достаёт до пикселя"};
    // Clamped against the five views. Index 0 is the normal picture.
    comboBuf.set(Math.max(0, Math.min(views.length - 1, GfxConfig.debugView)));
    if (ImGui.combo("Что показывать", comboBuf, views)) {
      GfxConfig.debugView = comboBuf.get();
      dirty = true;
    }
    help("То, что спрашивают, когда картинка выглядит неправильно: тень отдельно от света, нормали "
            + "отдельно от геометрии, лампы отдельно от всего. Вид по лампам разделяет «лампа не "
            + "доехала до пикселя» и «доехала и ничего не добавила»: синий - одна, зелёный - восемь, "
            + "красный - шестнадцать и больше. В обычной игре - «Картинка».");
    ImGui.treePop();
  }


  /**
   * Opens a framed tree node that starts expanded and spans the available width. The caller must
   * call treePop only when this returns true.
   */
  private boolean section(String icon, String title) {
    return ImGui.treeNodeEx(SdkIcons.label(icon, title),
            ImGuiTreeNodeFlags.Framed | ImGuiTreeNodeFlags.DefaultOpen | ImGuiTreeNodeFlags.SpanAvailWidth);
  }

  /**
   * Draws dimmed explanatory text that wraps at the window edge.
   */
  private void help(String text) {
    float[] dim = SdkTheme.DIM;
    // A wrap position of 0 makes ImGui wrap at the right edge of the window. The pop right after
    // restores wrapping for the following widgets.
    ImGui.pushTextWrapPos(0);
    ImGui.textColored(dim[0], dim[1], dim[2], dim[3], text);
    ImGui.popTextWrapPos();
  }

  /** Slider that applies immediately. */
  private void slider(String label, float value, float min, float max, String format, Setter setter) {
    // The current config value is copied into the shared buffer, so the widget always starts from
    // the stored setting.
    buf[0] = value;
    // AlwaysClamp also keeps typed or ctrl-clicked input inside min to max. The setter runs only
    // on frames where the slider reports a change.
    if (ImGui.sliderFloat(label, buf, min, max, format, ImGuiSliderFlags.AlwaysClamp)) {
      setter.set(buf[0]);
      dirty = true;
    }
  }

  /**
   * Same as slider for integers: the setter and the dirty flag fire only on frames where sliderInt
   * reports a change.
   */
  private void intSlider(String label, int value, int min, int max, IntSetter setter) {
    intBuf[0] = value;
    if (ImGui.sliderInt(label, intBuf, min, max)) {
      setter.set(intBuf[0]);
      dirty = true;
    }
  }

  /**
   * Slider for settings that rebuild a heavy pass chain: the value applies only once the slider is
   * released. While it is dragged, the pending value is kept here and shown as not yet applied.
   */
  private void heavySlider(String label, float value, float min, float max, String format, Setter setter) {
    // The slider that was being dragged on the previous frame is found by its label in heldLabel.
    boolean held = label.equals(heldLabel);
    // While held, the slider shows the pending value and not the config value, which has not
    // changed yet. Otherwise it would jump back to the applied value on every frame.
    buf[0] = held ? heldValue : value;
    // The change flag is ignored. The decision is taken from isItemActive below, which refers to
    // this slider as the last drawn item.
    ImGui.sliderFloat(label, buf, min, max, format, ImGuiSliderFlags.AlwaysClamp);
    float now = buf[0];
    // During the drag, the value is saved for the next frame and the method returns without
    // calling the setter. For example, dragging the scale from 1.00 to 1.60 leaves the config at
    // 1.00 and shows a pending 1.60.
    if (ImGui.isItemActive()) {
      heldLabel = label;
      heldValue = now;
      // The pending value is formatted with the slider's own format, so it matches the label shown
      // on the slider.
      pending(now != value, String.format(Locale.ROOT, format, now));
      return;
    }
    // On the first frame after release, the held state is cleared. The last dragged value is still
    // in buf and gets applied just below.
    if (held) {
      heldLabel = null;
    }
    // The value is applied once, on release, and only if it differs from the config. A drag that
    // ends on the starting value therefore leaves the config and the dirty flag as they were.
    if (now != value) {
      setter.set(now);
      dirty = true;
    }
  }

  /**
   * Integer version of heavySlider. It shares the single heldLabel and heldValue with it, which
   * fits because ImGui keeps only one item active at a time.
   */
  private void heavyIntSlider(String label, int value, int min, int max, IntSetter setter) {
    boolean held = label.equals(heldLabel);
    // The held value is kept as a float and rounded back. For example, 1024 stored as 1024.0 reads
    // back as 1024.
    intBuf[0] = held ? Math.round(heldValue) : value;
    ImGui.sliderInt(label, intBuf, min, max);
    int now = intBuf[0];
    if (ImGui.isItemActive()) {
      heldLabel = label;
      heldValue = now;
      pending(now != value, Integer.toString(now));
      return;
    }
    if (held) {
      heldLabel = null;
    }
    if (now != value) {
      setter.set(now);
      dirty = true;
    }
  }

  /**
   * Shows the pending notice only when the dragged value differs from the applied one. Dragging
   * back to the start hides it again.
   */
  private void pending(boolean differs, String text) {
    if (!differs) {
      return;
    }
    float[] warn = SdkTheme.WARN;
    ImGui.textColored(warn[0], warn[1], warn[2], 1, "применится, когда отпустите ползунок: " + text);
  }

  /**
   * Calls the setter and marks the window dirty only when the returned state differs from the
   * config value it was given.
   */
  private void checkbox(String label, boolean value, Consumer<Boolean> setter) {
    // SdkWidgets.checkbox takes the current value and returns the state after this frame's click,
    // so no buffer is needed here.
    boolean now = SdkWidgets.checkbox(label, value);
    if (now != value) {
      setter.accept(now);
      dirty = true;
    }
  }

}
