/*
 * Marks a config class for Bean Validation; the check runs in ConfigBaseValidator, and @Inherited
 * carries the mark to subclasses.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Validates a config object through its own isValid (ConfigBaseValidator).
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Constraint(validatedBy = ConfigBaseValidator.class)
public @interface ConfigBaseValid
{
	/**
	 * message, groups and payload are the members Bean Validation requires of every constraint.
	 */
	String message() default "";
	Class<?>[] groups() default {};
	Class<? extends Payload>[] payload() default {};
}
