package com.mirivia.swingEx.table;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/***************************************************************************************
 * Annotation used to mark the fields of a class that must appear in a table.
 */
@Retention (RetentionPolicy.RUNTIME)
public @interface TableField
{
	/********************************************************
	 * Indicates whether the corresponding field cannot have
	 * a null value. 
	 */
	boolean required () default false;
	
	/*******************************************************
	 * Indicates whether the corresponding field can only
	 * be viewed.
	 */
	boolean readOnly () default false;
	
	/*******************************************************
	 * Field label
	 */
	String label () default "";
}
