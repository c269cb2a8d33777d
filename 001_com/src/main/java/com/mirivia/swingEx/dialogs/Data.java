/*
 * Annotation retained at runtime whose elements describe a dialog control. control() is the only
 * element without a default. Toggle and MethodType supply the values for toggles and methods,
 * while Img and Modify are only declared here.
 */
package com.mirivia.swingEx.dialogs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * RUNTIME retention keeps the annotation readable through reflection while the program runs; with
 * the default CLASS retention it would not be visible.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Data
{
    enum Ctrl 
    {   None, Indirect, ComboBox, ComboBoxEx, ComboBoxI, TextField, TextArea,
        CheckBox, Image, Table, Toggle, RadioList, CheckList, File, Menu,
        Font, Date, Password, Tab, Color,
    }
    enum Img    {   no, img, icon    }
    enum Toggle {   toogle, horz,selectAll, inPane   }
    enum Modify {   edit, delete, insert    }
    enum MethodType {   getSet, fromTo                            }
    Data.Ctrl   control();
    /**
     * An annotation element cannot default to null, so Enum.class itself serves as the default
     * value.
     */
    Class<? extends Enum>   enumClass()	default Enum.class;
    String[]    items() default {};
    boolean 	editable() default false;
    String 		label() default "";
    int 		width() default 0;
    String      prefix() default "";
    String      title() default "";

    String format() default "";
    String key() default "";
    String caption() default "";
    String[] options() default {};
    boolean multiline() default false;
    boolean required() default false;
    boolean hidden() default false;
    boolean ignoreCase() default false;
    String tooltip() default "";
    int minValue() default 0;
    int maxValue() default 0;
    MethodType[] methods() default {};
    String getter() default "";
    boolean sorted() default false;
    Toggle[]	toggles() default {};
    String group() default "";
    boolean visible() default false;
    String description() default "";
}
