package de.melrorex.singleton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public final class Container
{
    private static final Logger LOG = Logger.getLogger(Container.class.getName());
    private InitialisationErrorListener initialisationErrorListener;
    private static Container instance;
    /**
     * One ComponentInstance may sit here under several keys: its class and each interface it
     * implements directly.
     */
    private final Map<Class<?>, ComponentInstance> components;
    private final List<InjectLaterObject> laterInjectStack;

    private Container()
    {
        this.components = new HashMap<>();
        this.laterInjectStack = new ArrayList<>();
    }

    /**
     * Registers under the concrete class and its directly declared interfaces. Interfaces of
     * superclasses are not registered. Any key already present throws.
     */
    private void addInternal(ComponentInstance component)
    {

        if (component == null)
        {
            throw new RuntimeException("Cant registry null as Singleton.");
        }
        Class<?> type = component.getComponent().getClass();
        if (components.containsKey(type))
        {

            throw new RuntimeException(type + " has a Singleton Instance in Container. Not Add the new Instance");
        }
        LOG.fine("Registry " + type + " as new Component.");
        components.put(type, component);
        Class<?>[] interfaces = component.getComponent().getClass().getInterfaces();
        for (Class<?> iface : interfaces)
        {
            if (components.containsKey(iface))
            {
                throw new RuntimeException(iface + " has a Singleton Instanc in Container. Not Add the new Instance");
            }
            components.put(iface, component);
        }
        // Fill fields still waiting for this type before initializing, so pending init methods can
        // now see them.
        if (!instance.laterInjectStack.isEmpty())
        {
            instance.injectLater(component.getComponent());
        }
        // Run the new component's init, then retry all others whose fields may now be complete.
        doInitializationMethod(component);
        doInitializationMethod();
    }

    /**
     * Only fields that are still null are filled, so preset values and earlier injections are
     * kept.
     */
    private void inject(ComponentInstance component)
    {
        try
        {
            Field[] fields = component.getInjectedFields();
            for (Field field : fields)
            {
                Inject injectAnnotation = field.getAnnotation(Inject.class);
                Class<?> type = field.getType();
                field.setAccessible(true);
                Object value = field.get(component.getComponent());
                if (value == null)
                {
                    Component annotation = type.getAnnotation(Component.class);
                    // Reported through the listener; injection still continues for this field.
                    if (injectAnnotation.safety() && (annotation == null && type.getAnnotation(Singleton.class) == null))
                    {
                        String error = "The field \"" + field.getName() + "\" in class " + component.getComponent().getClass().getName() +
                                " defines class " + type.getName() + " as an inject. However, this class is not defined as a @Singleton or @Component. " +
                                "Options include defining the class as a @Component or @Singleton, or setting the \"unsafe\" attribute to true in the @Inject.";
                        initialisationErrorListener.error("error", new Exception(error), LOG);
                    }
                    // A non-singleton component gets a fresh instance per field. It is injected
                    // before being registered.
                    if (annotation != null && !annotation.singleton())
                    {
                        ComponentInstance ci = new ComponentFactory().create(type);
                        field.setAccessible(true);
                        field.set(component.getComponent(), ci.getComponent());
                        inject(ci);
                        addInternal(ci);
                    } else
                    {
                        ComponentInstance s = components.get(type);
                        if (s == null)
                        {
                            // Not registered yet; parked until a component of this type is added.
                            laterInjectStack.add(new InjectLaterObject(component.getComponent(), field));
                        } else
                        {
                            field.setAccessible(true);
                            field.set(component.getComponent(), s.getComponent());
                        }
                    }
                }
            }
            doInitializationMethod();

        } catch (Exception e)
        {
            initialisationErrorListener.error(e.getMessage(), e, LOG);
        }
    }

    private void doInitializationMethod()
    {
        try
        {
            // Copied first because init methods may add components and change the map during the
            // loop.
            ComponentInstance[] list = components.values().toArray(new ComponentInstance[components.size()]);
            for (ComponentInstance si : list)
            {
                doInitializationMethod(si);
            }
            // Non-singletons whose init has run, or that never had one, are dropped; the fields
            // they were injected into keep the reference.
            Map<Class<?>, ComponentInstance> removeList =
                    components.entrySet().stream()
                            .filter(c -> !c.getValue().isSingleton() && !c.getValue().hasInitializationMethod())
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            if (!removeList.isEmpty())
            {
                for(Map.Entry<Class<?>, ComponentInstance> e : removeList.entrySet())
                {
                    LOG.fine("Remove no Singleton Component " + e.getKey());
                    components.remove(e.getKey());
                }
            }
        } catch (Exception e)
        {
            initialisationErrorListener.error(e.getMessage(), e, LOG);
        }
    }

    private void doInitializationMethod(ComponentInstance si)
    {
        try
        {
            if (si.hasInitializationMethod())
            {
                // Init runs only when every @Inject field is filled; otherwise a later pass
                // retries.
                boolean doInit = true;
                for (Field field : si.getInjectedFields())
                {
                    field.setAccessible(true);
                    if (field.get(si.getComponent()) == null)
                    {
                        doInit = false;
                    }
                }
                if (doInit)
                {
                    long time = System.currentTimeMillis();
                    LOG.fine(si.getComponent().getClass() + " Call Method " + si.getInitializationMethod().getName());
                    si.getInitializationMethod().setAccessible(true);
                    Method init = si.getInitializationMethod();
                    // Cleared before invoking so a re-entrant pass triggered by the init itself
                    // cannot call it again. If it throws, it is not retried.
                    si.initializationIsDone();
                    init.invoke(si.getComponent());
                    LOG.info(si.getComponent().getClass() + " auto init is done. (TIME:" + (System.currentTimeMillis() - time) + ")");
                }
            }
        } catch (Exception e)
        {
            initialisationErrorListener.error(e.getMessage(), e, LOG);
        }
    }

    private void injectLater(Object singleton)
    {
        try
        {
            List<InjectLaterObject> deleteList = new ArrayList<>();
            for (InjectLaterObject o : laterInjectStack)
            {
                // A pending field declared with the class, a superclass or an interface of the
                // singleton is filled here.
                if (o.field.getType().isInstance(singleton))
                {
                    try
                    {
                        o.field.setAccessible(true);
                        o.field.set(o.instance, singleton);
                        deleteList.add(o);
                    } catch (Exception e)
                    {
                        initialisationErrorListener.error("Cant Inject later in Class " + o.instance.getClass().getName() + " at Field " + o.field.getName() + " inject Instance of " + singleton.getClass(), e, LOG);
                    }
                }
            }
            if (!deleteList.isEmpty())
            {
                laterInjectStack.removeAll(deleteList);
            }
        } catch (Exception e)
        {
            initialisationErrorListener.error(e.getMessage(), e, LOG);
        }
        LOG.fine("Inject Later Size is " + laterInjectStack.size());
    }

    // --------------------------------------------------------------------------------------------
    //
    // Statische Methoden
    //
    //
    // --------------------------------------------------------------------------------------------


    public static void reset(InitialisationErrorListener listener)
    {
        // Must be called before any other static method. The listener receives every error caught
        // during registration and injection.
        instance = new Container();
        instance.initialisationErrorListener = listener;
    }

    public static void createSingletons() throws Exception
    {
        // Registered first so a ReentrantLock is available for injection before the scanned
        // singletons.
        add(ReentrantLock.class);
        new CreateSingletons().create();
    }

    /**
     * Registriert die Klasse und erzeugt eine Singleton Instance des übergeben Classnamens falls es sich um eine Classe, welche es nicht schon ist,
     * handelt. Danach werden die Injects-Aufträge ausgeführt und die enstprechenden Instanzen in die Felder der Objecte mit der @Inject-Annotation eingefügt.
     *
     * @param clazz Der Classname von dem ein Singleton Instance erzeugt werden soll.
     */
    public static void add(Class clazz)
    {
        ComponentInstance component = new ComponentFactory().create(clazz);
        instance.addInternal(component);
    }

    /**
     * Registriert das Object als Singlton und führt 'inject' dann nicht aus.
     *
     * @param component Das Object welches in den Container aufgenommen wird.
     */
    public static <T> T add(T component)
    {
        ComponentInstance c = new ComponentFactory().create(component);
        instance.addInternal(c);
        LOG.fine("Inject Later Size is " + instance.laterInjectStack.size());
        return component;
    }

    /**
     * Liefert eine vorhandene Instanz der Class zurück. Wenn keine Instanz des Object vorhanden ist wird eine RuntimeException geschmissen.
     *
     * @param type Die Klasse von der eine Instanz benötigt wird, welche schon im Container enthalten sein muss.
     * @return die der enstprechenen Klasse zugeordnete Instanz
     */
    public static <T> T get(Class<T> type)
    {
        ComponentInstance ci = instance.components.get(type);
        if (ci != null && ci.isSingleton())
        {
            return type.cast(ci.getComponent());
        }
        throw new RuntimeException(
                "Get a non Singleton Instance from Container. This is not a allowed operation. Can only call get(Class<T> type) Methode from Container fo"
                        + "r Singleton instance. Check the @Component Annotation...");
    }

    /**
     * Nimmt das Objekt auf und führt danach dessen 'inject' Methode aus.
     *
     * @param instance Das Object welches in den Container aufgenommen wird.
     */
    public static void addAndInject(Object instance)
    {
        add(instance);
        inject(instance);
    }

    /**
     * Mit dieser Methode wird ein Singleton Instance, wenn noch nicht vorhanden generiert und in den Container aufgenommen. Danach wird die enstprechende Instanz in die
     * Felder des Objecte mit der @Inject-Annotation eingefügt.
     *
     * @param clazz Der Classname von dem ein Singleto Instance erzeugt werden soll.
     */
    public static void addAndInject(Class clazz)
    {
        add(clazz);
        Object o = get(clazz);
        inject(o);
    }

    /**
     * Führt die Inject Anforderungen aus. In jedes Objekt soll höchstens einmal die 'inject' Methode ausgeführt werden, da es sonst zu Fehler, besonders bei den
     * Singletonobjet, kommen kann.
     *
     * @param instance In dieses Object wird die Inject-Procedure ausgeführ.
     */
    public static void inject(Object instance)
    {
        ComponentInstance ci = Container.instance.components.get(instance.getClass());
        if (ci == null)
        {
            ci = new ComponentFactory().create(instance);
        }
        Container.instance.inject(ci);
    }

    static class InjectLaterObject
    {
        private Object instance;
        private Field field;

        private InjectLaterObject(Object instance, Field field)
        {
            this.instance = instance;
            this.field = field;
        }
    }
}
