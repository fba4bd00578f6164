/*
 * Test helpers that build jars, serve files over HTTP and look for components in open windows.
 * slimJar writes one small source file per name/version pair and compiles it with the system Java
 * compiler into a temporary folder. It then copies each class file into the jar under the
 * kz/peldarix/slim/utils path. serve answers from a path-keyed map and records every request.
 * await polls the showing windows, using find for a depth-first search of their component trees.
 */
package kz.peldarix.services.updater;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

/** Helpers of the tests: stand-in jars, an update server and a look into the open windows. */
final class TestSupport {

    /** Builds a jar of kz.peldarix.slim.utils classes, given as name, version, name, version... */
    static void slimJar(File jar, String... classesAndVersions) throws IOException {
        File src = Files.createTempDirectory("slim").toFile();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
            // Arguments are read in pairs; an odd count makes the last name's version index run
            // past the end and throw.
            for (int i = 0; i < classesAndVersions.length; i += 2) {
                File java = new File(src, classesAndVersions[i] + ".java");
                Files.write(java.toPath(), ("package kz.peldarix.slim.utils; public class "
                        + classesAndVersions[i] + " { public static final String VERSION = \""
                        + classesAndVersions[i + 1] + "\"; }").getBytes(StandardCharsets.UTF_8));
                // getSystemJavaCompiler is available only when running on a JDK. The -d option
                // puts the class under the package folders that the entry name below mirrors.
                ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(),
                        java.getPath());
                String entry = "kz/peldarix/slim/utils/" + classesAndVersions[i] + ".class";
                out.putNextEntry(new JarEntry(entry));
                out.write(Files.readAllBytes(new File(src, entry).toPath()));
            }
        }
    }

    /** Serves the given files by path, 404 for others, and records every requested path. */
    static HttpServer serve(int port, Map<String, byte[]> files, List<String> requested)
            throws IOException {
        // Port 0 lets the system pick a free port; the server listens only on 127.0.0.1.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The decoded path is recorded for every request, including ones answered with 404.
            requested.add(path);
            byte[] body = files.get(path);
            // For the JDK server, -1 means no response body, and a positive length means a body of
            // exactly that size.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the response stream completes the exchange, which also covers the empty 404
            // case.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    /** Waits for a component of a showing window that matches. */
    static <T> T await(Class<T> type, Predicate<T> matches) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 seconds in all, before failing.
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                // Hidden or disposed windows are skipped, so only components on screen are found.
                T found = window.isShowing() ? find(window, type, matches) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + type.getSimpleName() + " shown");
    }

    private static <T> T find(Component component, Class<T> type, Predicate<T> matches) {
        // The component itself is tested before its children, so the first match in component
        // order wins.
        if (type.isInstance(component) && matches.test(type.cast(component))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
