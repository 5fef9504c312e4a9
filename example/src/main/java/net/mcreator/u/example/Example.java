package net.mcreator.u.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The short example that plays the host: it starts the integrated server and client stand-ins, loads the mod
 * through the stand-in loader, then plays typed input lines (from the file named as its argument, or standard
 * input) and prints what each did.
 */
public final class Example {
    private Example() {}

    public static void main(String[] args) throws IOException {
        Host host = Host.start();
        try (BufferedReader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                System.out.println("> " + line);
                try {
                    for (String out : host.run(line))
                        System.out.println("  " + out);
                } catch (RuntimeException e) {
                    System.out.println("  failed: " + e);
                }
            }
        } finally {
            host.stop();
        }
    }
}
