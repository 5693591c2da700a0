// Stand-in for Velocity's @Plugin (com.velocitypowered.api): marks a plugin's main class. The host
// reads velocity-plugin.json, which states the same.
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Plugin {

    String id();

    String name() default "";

    String[] authors() default {};
}
