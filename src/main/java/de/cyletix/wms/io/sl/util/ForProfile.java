package de.cyletix.wms.io.sl.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark profile specific fields in SL models.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface ForProfile {
    /**
     * Profile name; runtime retention lets field reflection read it.
     */
    String value();
}
