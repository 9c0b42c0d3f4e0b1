/*
 * Opens a jar, walks its entries and turns each kept .class path into a binary class name,
 * returning the names in entry order. The jar is closed before the list is returned, even when
 * reading throws an IOException.
 */
package de.melrorex.singleton.scanner;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Liefert die Namen aller Top-Level-Klassen eines Jars, wie {@link FileSystemClassScanner} es für
 * einen Klassenordner tut.
 */
public final class JarFileClassScanner {

    private final Path jarPath;

    public JarFileClassScanner(final Path path) {
        jarPath = path;
    }

    /**
     * Names containing "$", package-info, module-info and everything under META-INF are left out.
     */
    public List<String> scan() throws IOException {
        List<String> classList = new ArrayList<>();
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                String name = entries.nextElement().getName();
                // For a/b/C.class this gives C.class; for a root entry lastIndexOf returns -1, so
                // the whole name is kept.
                String fileName = name.substring(name.lastIndexOf('/') + 1);
                // Any '$' excludes nested, local and anonymous classes.
                if (!name.endsWith(".class") || name.startsWith("META-INF/") || name.indexOf("$") != -1
                        || fileName.equals("package-info.class") || fileName.equals("module-info.class")) {
                    continue;
                }
                // Example: de/melrorex/Main.class becomes de.melrorex.Main.
                classList.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
            }
        }
        return classList;
    }
}
