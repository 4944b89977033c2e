/*
 * Reads a properties file through a class loader rooted at a folder whose name contains a space.
 * It checks that the plain password is returned, and that afterwards the file on disk no longer
 * holds it.
 */
package org.mirerex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptedPropertiesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void passwordOfAFileInAFolderWithASpaceIsReadAndEncrypted() throws Exception {
        File dir = folder.newFolder("with space");
        File file = new File(dir, "app.properties");
        Files.write(file.toPath(), "db.password=secret\n".getBytes(StandardCharsets.UTF_8));
        // The null parent means only this folder is searched, and the folder's URL has the space
        // encoded as %20.
        try (URLClassLoader classLoader = new URLClassLoader(new URL[]{dir.toURI().toURL()}, null)) {
            assertEquals("secret", new EncryptedProperties(classLoader, "app.properties").getProperty("db.password"));
        }
        // Reading the password also rewrote the file, so the plain text must be gone from it.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("secret"));
    }
}
