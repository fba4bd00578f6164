/*
 * Checks how ClassLoaderHelper.getCurrentStradeVersion reads the version out of jars built by
 * TestSupport.slimJar. When both the About and Version classes are present, About's VERSION is
 * returned. A jar without either class gives null.
 */
package kz.peldarix.services.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassLoaderHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTheOldAboutBeforeVersion() throws Exception {
        File jar = tmp.newFile("slim.jar");
        // Version is listed first on purpose, so the result cannot depend on entry order.
        TestSupport.slimJar(jar, "Version", "2.0", "About", "1.0");
        assertEquals("1.0", ClassLoaderHelper.getCurrentStradeVersion(jar.getPath()));
    }

    @Test
    public void jarWithoutVersionClassesGivesNull() throws Exception {
        File jar = tmp.newFile("slim.jar");
        TestSupport.slimJar(jar, "Other", "1.0");
        assertNull(ClassLoaderHelper.getCurrentStradeVersion(jar.getPath()));
    }
}
