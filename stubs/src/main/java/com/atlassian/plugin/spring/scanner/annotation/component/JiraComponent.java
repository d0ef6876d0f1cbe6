// Stand-in for the Atlassian spring scanner annotations: only the members this plug-in uses.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

/** A component of the plug-in when running in Jira: a Spring component. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface JiraComponent {

    @AliasFor(annotation = Component.class)
    String value() default "";
}
