package de.melrorex.singleton;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the annotation can be read by reflection; only fields can carry it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface Inject {

    /**
     * Es wird geprüft ob die Singleton Instanz schon zur Verfügung steht, ist dies nicht der Fall wird eine NPE geworfen.
     */
    boolean safety() default true;
}
