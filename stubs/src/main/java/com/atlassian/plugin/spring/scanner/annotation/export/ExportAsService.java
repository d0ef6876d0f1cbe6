// Stand-in for the Atlassian spring scanner annotations: only the members this plug-in uses.
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a component the plug-in offers to other plug-ins; the host has none, so it only marks. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExportAsService {

    Class<?>[] value() default {};
}
