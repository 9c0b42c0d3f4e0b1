/*
 * Scans every class in the location this code was loaded from, either a directory or a jar or zip
 * file, and registers the classes marked for automatic instances with the Container. Classes that
 * declare @Inject fields go through addAndInject; the rest go through add.
 * Container.createSingletons calls this after registering ReentrantLock. Container.reset must have
 * run before, because every add uses its static instance.
 */
package de.melrorex.singleton;

import de.melrorex.singleton.scanner.FileSystemClassScanner;
import de.melrorex.singleton.scanner.JarFileClassScanner;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

final class CreateSingletons
{
    /**
     * Set at the start of create, before detectScanProcedure reads it.
     */
    private URI location;

    private enum ScanProcedure
    {
        filesystem,
        jar
    }

    private static final Logger LOG = Logger.getLogger(Container.class.getName());

    public CreateSingletons()
    {

    }

    public void create() throws Exception
    {
        final CodeSource source = CreateSingletons.class.getProtectionDomain().getCodeSource();
        location = source.getLocation().toURI();

        List<String> classList = null;
        LOG.info("Scann " + location.toString() + " for Singletons Class");
        switch (detectScanProcedure())
        {
            case filesystem:
                LOG.info("Use FileSystemClassScanner for scann");
                classList = new FileSystemClassScanner(Paths.get(location)).scan();
                break;
            case jar:
                LOG.info("Use JarFileClassScanner for scann");
                classList = new JarFileClassScanner(Paths.get(location)).scan();
                break;
            default:
                throw new Exception("Classes are under a source that is not supported. The source is " + location + " and only files and jars are supported");
        }
        // Klassennamen alphabetisch sortieren
        Collections.sort(classList, (first, second) -> first.compareTo(second));

        for (String className : classList)
        {
            // Loads the class without initializing it, so its static initializers do not run just
            // for the annotation check.
            Class<?> cls = Class.forName(className, false, getClass().getClassLoader());

            Singleton s = cls.getAnnotation(Singleton.class);
            // A @Singleton class needs makeAutoInstance. A @Component class needs both
            // makeAutoInstance and singleton, so non-singleton components are only created when
            // they are injected.
            if (s != null && s.makeAutoInstance())
            {
                register(cls);
            } else
            {
                Component sc = cls.getAnnotation(Component.class);
                if (sc != null && sc.makeAutoInstance())
                {
                    if (sc.singleton())
                    {
                        register(cls);
                    }
                }
            }
        }
    }

    private void register(Class<?> cls)
    {
        LOG.info("Found " + cls.getName() + " as auto Instance Singleton. Try make Instance and registry in Container.");
        // Only fields declared on the class itself are checked, so a class whose @Inject fields
        // are all inherited goes through plain add.
        if (hasInjectFields(cls))
        {
            Container.addAndInject(cls);
        } else
        {
            Container.add(cls);
        }
    }

    private ScanProcedure detectScanProcedure()
    {
        String path = location.getPath();
        // A path ending in .jar or .zip uses the jar scanner; anything else, such as a classes
        // directory, uses the file system scanner.
        if (path.endsWith(".jar") || path.endsWith(".zip"))
        {
            return ScanProcedure.jar;
        } else
        {
            return ScanProcedure.filesystem;
        }
    }

    private boolean hasInjectFields(Class<?> cls)
    {
        Field[] fields = cls.getDeclaredFields();
        for (Field f : fields)
        {
            if (f.getAnnotation(Inject.class) != null)
            {
                return true;
            }
        }
        return false;
    }
}
