package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field kept in a JSON config rather than an XML one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSJSONVariable
{
	String name();
	boolean hasDefault() default false;
	boolean defaultBoolean() default false;
	int defaultInt() default 0;
}
