// Stand-in for Minecraft's Language (host stub): en_us texts from every assets/<ns>/lang/en_us.json
// on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class Language {
    private static Map<String, String> texts;

    private Language() {}

    private static synchronized Map<String, String> texts() {
        if (texts != null) return texts;
        texts = new HashMap<>();
        try {
            for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                // Only directory resources are read and language files inside jars are skipped,
                // unlike Minecraft, which reads its en_us.json from its own jar.
                if (!"file".equals(url.getProtocol())) continue;
                try (Stream<Path> namespaces = Files.list(Paths.get(url.toURI()))) {
                    for (Path ns : (Iterable<Path>) namespaces::iterator) {
                        Path file = ns.resolve("lang/en_us.json");
                        if (!Files.exists(file)) continue;
                        try (var reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                            obj.entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("could not read the language files", e);
        }
        return texts;
    }

    /** The text for a key, or the key itself. */
    public static String getOrDefault(String key) {
        return texts().getOrDefault(key, key);
    }
}
