package de.melrorex.singleton;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Markiert das singleton. Es muss ein Konstruktor ohne Parameter zur Instanzierung vorhanden sein.<br>
 * Soll das singleton nicht initial erzeugt werden kann hier ein false gesetzt werden. Die singleton Instanz kann<br>
 * mit Hilfe von {@link Container#add(Class)} hinzugefügt werden.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface Singleton {

    boolean makeAutoInstance() default true;
}
