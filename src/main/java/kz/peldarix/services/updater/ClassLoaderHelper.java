/*
 * Reads a version string out of a given jar by loading it in its own URLClassLoader: it tries
 * ABOUT_CLASS first, falls back to VERSION_CLASS, and reads the VERSION_FIELD field from a new
 * instance of whichever class loads. It returns null when neither class is found, and the loader
 * is closed before returning.
 */
package kz.peldarix.services.updater;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class ClassLoaderHelper {

   public static final String ABOUT_CLASS = "kz.peldarix.slim.utils.About";
    public static final String VERSION_CLASS = "kz.peldarix.slim.utils.Version";
    public static final String VERSION_FIELD = "VERSION";

    public static String getCurrentStradeVersion(String jar) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, InvocationTargetException,
            MalformedURLException, NoSuchFieldException, IOException {
        // со старым интерфейсом About
        URL urls[] = new URL[]{new File(jar).toURI().toURL()};
        // Try-with-resources closes the loader, and with it the jar, on return or exception.
        try (URLClassLoader child = new URLClassLoader(urls)) {
            Class classToLoad = null;
            try {
                // Passing true initializes the class. The parent loader is searched before the
                // jar, so a same-named class on the current classpath would win. A missing class
                // is swallowed so the next name can be tried.
                classToLoad = Class.forName(ABOUT_CLASS, true, child);
            } catch (ClassNotFoundException cnfe) {
            }
            // пробуем с новым Version
            if (classToLoad == null) {
                try {
                    classToLoad = Class.forName(VERSION_CLASS, true, child);
                } catch (ClassNotFoundException cnfe) {
                }
            }
            if (classToLoad != null) {
                Field field = classToLoad.getDeclaredField(VERSION_FIELD);
                // Needs an accessible no-arg constructor. The field is read through this instance,
                // which works for both static and instance fields.
                Object instance = classToLoad.newInstance();
                return (String) field.get(instance);
            } else {
                return null;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Prints "version = null" when the jar has neither class.
        String pathToJar = "z:\\prj\\StradeVersions\\strade_1.05.05\\slim.jar";
        String version = getCurrentStradeVersion(pathToJar);
        System.out.println("version = " + version);
    }
}
