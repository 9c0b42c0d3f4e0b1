/*
 * Turns a class or an existing object into a ComponentInstance. It finds the first method marked
 * @Initialization and decides whether the container keeps the object as a singleton. Failures are
 * logged as severe and return null, which Container.addInternal then rejects with a
 * RuntimeException.
 */
package de.melrorex.singleton;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * Diese Klasse erstellt aus einer Class eine Instanz. Wenn keine Instanz erzeugt werden kann wird null zurückgegeben
 */
final class ComponentFactory
{
    /**
     * The logger is named after Container, so factory messages appear under the container's
     * logger.
     */
    private static final Logger LOG = Logger.getLogger(Container.class.getName());

    ComponentInstance create(Class<?> clazz)
    {
        try
        {
            Component annotation = clazz.getAnnotation(Component.class);
            Singleton singleton = clazz.getAnnotation(Singleton.class);
            Constructor[] constructors = clazz.getDeclaredConstructors();
            for (Constructor constructor : constructors)
            {
                // Uses the first declared constructor without parameters, even a private one,
                // because setAccessible is called before newInstance.
                if (constructor.getParameterCount() == 0)
                {
                    constructor.setAccessible(true);
                    Object component = constructor.newInstance();
                    Method initializationMethod = getInitializationMethod(component);
                    if (annotation != null && singleton == null)
                    {
                        return new ComponentInstance(component, initializationMethod, annotation.singleton());
                    } else
                    {
                        return new ComponentInstance(component, initializationMethod, true);
                    }
                }
            }
            LOG.severe("Component Class "+clazz.getName()+" has no default Constructor.");
            return null;
        } catch (Exception e)
        {
            LOG.severe("Cant create Instanz of Component  " + clazz.getName() + "\n -> " + e.getMessage());
            return null;
        }
    }

    ComponentInstance create(Object instance)
    {
        try
        {
            Component annotation = instance.getClass().getAnnotation(Component.class);
            Method initializationMethod = getInitializationMethod(instance);
            if (annotation == null)
            {
                return new ComponentInstance(instance, initializationMethod, true);
            } else
            {
                return new ComponentInstance(instance, initializationMethod, annotation.singleton());
            }
        } catch (Exception e)
        {
            LOG.severe("Cant create Component from Instance " + instance.getClass().getName() + "\n -> " + e.getMessage());
            return null;
        }
    }

    /**
     * Searches only methods declared on the runtime class, not inherited ones. The first annotated
     * method in reflection order wins, and that order is not specified.
     */
    private static Method getInitializationMethod(Object singleton)
    {
        Method[] methods = singleton.getClass().getDeclaredMethods();
        for (Method method : methods)
        {
            if (method.getAnnotation(Initialization.class) != null)
            {
                LOG.info("Auto init Methode found in Class " + singleton.getClass().getName() + " -> Methodname :" + method.getName());
                return method;
            }
        }
        return null;
    }
}
