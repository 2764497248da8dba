/*
 * Base for DTOs; subclasses hide the static JSON field-name accessor.
 */
package com.garvaro.dto;

public abstract class AbstractEntity {
	
	public static String getJsonFieldName() {
		return "";
	}

}
