// Stand-in for Velocity's @Subscribe (com.velocitypowered.api): marks a listener method taking one
// event; it runs by order, then by priority (higher first), and off the event thread when async.
package com.velocitypowered.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    PostOrder order() default PostOrder.NORMAL;

    short priority() default 0;

    boolean async() default true;
}
