/*
 * Pairs a managed object with its pending @Initialization method and its singleton flag. Container
 * reads the injected fields from here and clears the method once it has been called. Container
 * removes non-singleton entries as soon as no initialization is pending. Singleton wrappers
 * compare by their wrapped objects, and the others compare by identity.
 */
package de.melrorex.singleton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * In dieser Klasse wird eine Singleton Instanz mit den dazugehörigen Methoden gekapselt
 */
final class ComponentInstance
{
    private static final Logger LOG = Logger.getLogger(ComponentInstance.class.getName());
    /**
     * Die eigentliche Instanz
     */
    private Object component;

    /**
     * Auto Initialization Methode.
     */
    private Method initializationMethod;

    /**
     * When false, Container keeps the entry only until its initialization has run, and
     * Container.get refuses it.
     */
    private boolean singleton;

    ComponentInstance(Object component, Method initializationMethod, boolean singleton)
    {
        this.component = component;
        this.initializationMethod = initializationMethod;
        this.singleton = singleton;
        LOG.info("Create new Component Instance with " + component.getClass().getName() + ". Singleton is " + singleton + ". Initialization Methode is " + initializationMethod);
    }

    /**
     * Clearing the method marks initialization as done, so repeated passes of
     * Container.doInitializationMethod do not call it again.
     */
    void initializationIsDone()
    {
        this.initializationMethod = null;
    }

    boolean hasInitializationMethod()
    {
        return this.initializationMethod != null;
    }

    boolean isSingleton()
    {
        return singleton;
    }

    Object getComponent()
    {
        return this.component;
    }

    Method getInitializationMethod()
    {
        return initializationMethod;
    }


    @Override
    public String toString()
    {
        return this.component.toString();
    }

    @Override
    public int hashCode()
    {
        // Kept in line with equals, so that two singleton wrappers of equal objects hash alike.
        if (singleton)
        {
            return this.component.hashCode();
        }
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (singleton)
        {
            return obj instanceof ComponentInstance other && this.component.equals(other.component);
        } else
        {
            return super.equals(obj);
        }
    }

    Field[] getInjectedFields()
    {
        List<Field> result = new ArrayList<>();
        result.addAll(filterFields(this.component.getClass().getDeclaredFields()));
        Class<?> superclass = this.component.getClass().getSuperclass();
        while (superclass != null)
        {
            if (superclass.getName().startsWith("java"))
            {
                break;
            } else
            {
                result.addAll(filterFields(superclass.getDeclaredFields()));
                superclass = superclass.getSuperclass();
            }
        }
        return result.toArray(new Field[result.size()]);
    }

    /**
     * Keeps the order in which getDeclaredFields returns the fields.
     */
    private List<Field> filterFields(Field[] fields)
    {
        List<Field> result = new ArrayList<>();
        for (Field field : fields)
        {
            if (field.getAnnotation(Inject.class) != null)
            {
                result.add(field);
            }
        }
        return result;
    }
}
