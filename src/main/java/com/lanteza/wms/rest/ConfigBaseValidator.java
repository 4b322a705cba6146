/*
 * Bean Validation check for @ConfigBaseValid that passes the whole decision to the object's own
 * isValid(context); on failure the default message is suppressed, so only violations the object
 * added to the context are reported.
 */
package com.lanteza.wms.rest;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class ConfigBaseValidator implements ConstraintValidator<ConfigBaseValid, ConfigBase>
{

	@Override
	public void initialize(ConfigBaseValid constraintAnnotation) 
	{		
	}
	
	@Override		
	public boolean isValid(ConfigBase validateObject, ConstraintValidatorContext context) 
	{
		boolean ret = validateObject.isValid(context);
		
		// if we are invalid, turn off the default violation message.
		if (!ret)
			context.disableDefaultConstraintViolation();
		
		return ret;
	}
}
