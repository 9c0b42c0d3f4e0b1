package de.melrorex.singleton;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation um eine Klasse in den Singleton-Container einzufügen. Anwendung am Besten bei Interfaces.<br>
 * Wird per default automatisch gescanned. <br>Wenn makeAutoInstance gesetzt ist, wird von dieser Klasse automatisch eine Instance gebildet und die Einschränkungen des
 * normalen Singleton finden dann bezug auf diese automatisch erstellte Instance.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Component
{
    /**
     * Only honoured by the class scan together with singleton = true.
     */
    boolean makeAutoInstance() default false;

    /**
     * Non-singleton components cannot be fetched with Container.get. They also leave the container
     * once their initialization has run.
     */
    boolean singleton() default false;
}
