package com.dc.angry.base.apt.ano;

import com.dc.angry.base.global.InitialType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host SDK's provider annotation: marks a class as the provider of a service
 * type under an extra name, read at run time by ServiceFinderProxy.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceProvider {
    Class<?> value();

    String extra() default "";

    InitialType initialType() default InitialType.AUTO;
}
