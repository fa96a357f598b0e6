package com.alvidor.support;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.alvidor.AlviDor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Сведения о поддержке проекта и проверка подписанных списков.
 *
 * <p>Подписи проверяются открытым ключом автора из ресурса {@value #KEY_RESOURCE}
 * (X.509 в Base64, алгоритм {@value #ALGORITHM}). Закрытого ключа в сборке нет.
 * Нет ключа, нет подписи или она не сошлась → проверка не пройдена: списки питомцев
 * не действуют, сведения о поддержке не показываются.</p>
 *
 * <p>Ресурс {@value #INFO_RESOURCE} устроен как {@code pets.json}: «{@code p}» — полезная
 * нагрузка, «{@code s}» — её подпись, обе в Base64. Нагрузка — строки «{@code ключ=значение}».</p>
 */
public final class SupportInfo {

    private SupportInfo() {}

    /** The author's public key. Only the public half ships; nothing here can sign. */
    static final String KEY_RESOURCE = "/data/alvidor/support.pub";
    static final String ALGORITHM = "Ed25519";
    static final String INFO_RESOURCE = "/data/alvidor/support.json";

    /**
     * Read once. A missing or broken key resource leaves it null, and every check against it
     * fails.
     */
    private static PublicKey key;
    private static boolean keyRead;

    /** Null means not loaded yet; a failed load leaves it empty and is never retried. */
    private static Map<String, String> values;
    /** Stays false until the support payload passes its signature check. */
    private static boolean ok;

    /**
     * Подписана ли {@code payload} подписью {@code sig} ключом автора. Без ключа — всегда
     * {@code false}.
     */
    public static boolean verifyPayload(byte[] payload, byte[] sig) {
        PublicKey k = publicKey();
        if (k == null || payload == null || sig == null) return false;
        try {
            Signature s = Signature.getInstance(ALGORITHM);
            s.initVerify(k);
            s.update(payload);
            return s.verify(sig);
        } catch (GeneralSecurityException | RuntimeException e) {
            // A malformed signature is a failed check, not an error.
            return false;
        }
    }

    /** Прошли ли сведения о поддержке проверку подписи. */
    public static synchronized boolean verified() {
        load();
        return ok;
    }

    /** Значение по ключу; пусто, если его нет или сведения не прошли проверку. */
    public static synchronized String get(String name) {
        load();
        if (!ok) return "";
        return values.getOrDefault(name, "");
    }

    /** Число по ключу; {@code 0}, если его нет, оно не число или сведения не прошли проверку. */
    public static int getInt(String name) {
        try {
            return Integer.parseInt(get(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static synchronized PublicKey publicKey() {
        if (keyRead) return key;
        keyRead = true;
        try (InputStream in = SupportInfo.class.getResourceAsStream(KEY_RESOURCE)) {
            // A missing resource throws here and is caught below, leaving the key null.
            String text = new String(in.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("\\s", "");
            key = KeyFactory.getInstance(ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(text)));
        } catch (Exception e) {
            key = null;
            AlviDor.LOGGER.warn("[support] нет открытого ключа {}: подписанные списки не принимаются", KEY_RESOURCE);
        }
        return key;
    }

    private static void load() {
        if (values != null) return;
        values = new HashMap<>();
        try (InputStream in = SupportInfo.class.getResourceAsStream(INFO_RESOURCE)) {
            // A missing resource or a missing "p"/"s" key throws here and is caught below, leaving
            // ok false.
            JsonObject j = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            byte[] payload = Base64.getDecoder().decode(j.get("p").getAsString());
            byte[] sig = Base64.getDecoder().decode(j.get("s").getAsString());
            ok = verifyPayload(payload, sig);
            // Only a payload that passed the check is parsed, so unsigned values are never shown.
            if (ok) parse(new String(payload, StandardCharsets.UTF_8));
        } catch (Exception e) {
            ok = false;
        }
    }

    /** Lines split on "\n"; a line without "=" is ignored, the first "=" splits key from value. */
    private static void parse(String payload) {
        for (String line : payload.split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }
}
