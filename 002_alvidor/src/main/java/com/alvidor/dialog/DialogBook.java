package com.alvidor.dialog;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alvidor.AlviDor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Загрузчик древа диалога из /data/alvidor/dialogs/&lt;файл&gt;.json по единой
 * схеме {@code {root, nodes:{nodeId:{choiceId: next|null}}}}. Ключ локализации
 * {@code alvidor.dialog.<keyBase>.<node>.<choice>} строится сам, next=null —
 * конец разговора; choiceId с префиксом '@' ссылается на общий ключ
 * {@code alvidor.dialog.c.<имя>}. Деревья кэшируются; при ошибке чтения
 * отдаётся книга fallback.
 */
public final class DialogBook {

  private DialogBook() {}

  private static final Gson GSON = new Gson();
  private static final Map<String, DialogTree> CACHE = new ConcurrentHashMap<>();

  public static DialogTree of(String file, String keyBase) {
    // File and key base together form the cache key. One file read with two key bases is loaded
    // and cached twice.
    // Loaded outside computeIfAbsent: a failed book loads the fallback book through of() again.
    String key = file + "|" + keyBase;
    DialogTree tree = CACHE.get(key);
    if (tree != null) return tree;
    tree = load(file, keyBase);
    DialogTree prev = CACHE.putIfAbsent(key, tree);
    return prev != null ? prev : tree;
  }

  private static DialogTree load(String file, String keyBase) {
    // A missing file yields a null stream. The reader then throws, and the catch below returns the
    // fallback book.
    try (InputStream in = DialogBook.class.getResourceAsStream(
        "/data/alvidor/dialogs/" + file + ".json")) {
      JsonObject json = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
          JsonObject.class);
      DialogTree.Builder builder = DialogTree.builder(json.get("root").getAsString());
      String base = "alvidor.dialog." + keyBase + ".";
      for (Map.Entry<String, JsonElement> node : json.getAsJsonObject("nodes").entrySet()) {
        List<DialogChoice> choices = new ArrayList<>();
        for (Map.Entry<String, JsonElement> ask : node.getValue().getAsJsonObject().entrySet()) {
          String id = ask.getKey();
          // Choices prefixed with '@' share one text key across all books instead of a per-node
          // key.
          String text = id.startsWith("@")
              ? "alvidor.dialog.c." + id.substring(1)
              : base + node.getKey() + "." + id;
          choices.add(new DialogChoice(text,
              ask.getValue().isJsonNull() ? null : ask.getValue().getAsString()));
        }
        // The node's own text key is the base plus its id, without a choice suffix.
        builder.node(new DialogNode(node.getKey(), base + node.getKey(), choices));
      }
      return builder.build();
    } catch (Exception e) {
      AlviDor.LOGGER.error("[dialog] книга {} ({}) не прочитана: {}", file, keyBase, e.toString());
      // The fallback tree is cached under the failed book's key, so the failing file is not read
      // again.
      if ("fallback".equals(file) && "fallback".equals(keyBase)) {
        throw new IllegalStateException(e);
      }
      return of("fallback", "fallback");
    }
  }
}
