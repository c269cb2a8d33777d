/*
 * A runtime-retained annotation, readable by reflection while the program runs, that describes one
 * edited field: the control kind plus optional label, format, range, grouping and toggle settings.
 * Every element except control has a default, so control is the only one each use must supply.
 */
package com.mirivia.swingEx.dialogs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotazione per la generazione automatica
 * della classi derivate da {@link com.mirivia.swingEx.dialogs.DataPanel}
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Data {
	enum Toggle{toogle,horz,selectAll,inPane}
	enum MethodType{
		getSet,
		fromTo;
	}
	DataPanel.Ctrl control();
	Class<? extends Enum> enumType() default Enum.class;
	String key() default "";
	boolean readOnly() default false;
	String title() default "";
	int span() default 0;
	String mask() default "";
	String pattern() default "";
	String prefix() default "";
	String suffix() default "";
	String[] options() default {};
	boolean nullable() default false;
	boolean required() default false;
	boolean hidden() default false;
	boolean multiline() default false;
	String groupName() default "";
	int minimum() default 0;
	int maximum() default 0;
	MethodType[] methods() default {};
	String helpText() default "";
	boolean asToggle() default false;
	Toggle[] toggles() default {};
	String group() default "";
	String description() default "";
	boolean visible() default false;
}
