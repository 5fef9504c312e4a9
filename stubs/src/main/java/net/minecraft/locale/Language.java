// Stand-in for Minecraft's Language (not served here): only what this mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

/** Translations; by default every assets/NAMESPACE/lang/en_us.json on the class path. */
public class Language {
    private static volatile Language instance;
    private final Map<String, String> table;

    protected Language(Map<String, String> table) {
        this.table = Collections.unmodifiableMap(table);
    }

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    public static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        ClassLoader cl = Language.class.getClassLoader();
        try {
            for (String ns : namespaces(cl)) {
                for (URL url : Collections.list(cl.getResources("assets/" + ns + "/lang/en_us.json"))) {
                    try (InputStream in = url.openStream()) {
                        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        // Values are kept as read; Minecraft rewrites %d and %f specifiers to %s
                        // when loading.
                        for (Map.Entry<String, JsonElement> e : o.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (IOException e) {
            // A read error throws here, where Minecraft logs it and carries on with the strings it
            // has.
            throw new UncheckedIOException(e);
        }
        return new Language(table);
    }

    private static TreeSet<String> namespaces(ClassLoader cl) throws IOException {
        TreeSet<String> out = new TreeSet<>();
        for (URL root : Collections.list(cl.getResources("assets"))) {
            if ("file".equals(root.getProtocol())) {
                try (Stream<Path> s = Files.list(Paths.get(root.toURI()))) {
                    s.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString()));
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
            } else if ("jar".equals(root.getProtocol())) {
                URLConnection c = root.openConnection();
                if (c instanceof JarURLConnection jc) {
                    jc.getJarFile().stream().map(e -> e.getName())
                            .filter(n -> n.startsWith("assets/") && n.endsWith("/lang/en_us.json"))
                            .forEach(n -> out.add(n.substring(7, n.indexOf('/', 7))));
                }
            }
        }
        return out;
    }
}
