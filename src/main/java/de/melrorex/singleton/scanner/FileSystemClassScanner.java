/*
 * Walks every path under a root directory and turns each top-level compiled class file into a
 * dotted class name. scan drives the walk and keeps only entries accepted by isRelevantClass, and
 * convertToJava strips the root prefix from each kept path. The result lists names in the order
 * the file tree walk yields them.
 */
package de.melrorex.singleton.scanner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Durchsucht alle Start Pfade nach java Klassen. Es kann dann mit Hilfe von java's reflection framework geschaut werden ob die Klasse<br>
 * eine spezielle Annotation besitzt. In der Annotation können weiter informationen stehen
 * welcher Typ von Dienst die Klasse anbietet.
 * 
 */
public final class FileSystemClassScanner {

    private final Path rootPath;

    public FileSystemClassScanner(final Path path) {
        rootPath = path;
    }

    public List<String> scan() throws IOException {

        List<String> classList = new ArrayList<>();
        // The walk stream is closed by try-with-resources, and an IOException from the walk
        // propagates to the caller.
        try (Stream<Path> walk = Files.walk(rootPath);) {
            for (final Iterator<Path> it = walk.iterator(); it.hasNext();) {
                final Path p = it.next();
                if (!isRelevantClass(p)) {
                    continue;
                }
                classList.add(convertToJava(p));
            }
        }
        return classList;
    }

    /**
     * Components are consumed until the accumulated prefix matches the end of the root path, and
     * every later component becomes a dot-separated segment. Example: root target/classes and path
     * target/classes/de/x/Foo.class give prefixes target, then target/classes (match), then
     * .de.x.Foo.class, which yields de.x.Foo.
     */
    private String convertToJava(final Path path) {
        StringBuffer result = new StringBuffer("");
        int count = path.getNameCount();
        String rootPath = this.rootPath.toString();
        String filePath = "";
        boolean isPackage = false;
        for (int i = 0; i < count; i++) {
            String name = path.getName(i).toString();
            if (!isPackage) {
                filePath += name;
                isPackage = rootPath.endsWith(filePath);
                filePath += File.separator;
            } else {
                result.append("." + name);
            }
        }
        // Index 1 drops the leading dot, and lastIndexOf cuts off the .class suffix.
        return result.substring(1, result.lastIndexOf(".class"));
    }

    private boolean isRelevantClass(final Path path) {
        String name = path.getFileName().toString();
        // Names containing $ are skipped, so nested and anonymous classes are never listed, and
        // package-info.class is skipped as well.
        if (name.endsWith(".class") && name.indexOf("$") == -1) {
            if (name.equals("package-info.class")) {
                return false;
            }
            return true;
        }
        return false;
    }

}
