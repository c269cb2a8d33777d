/*
 * Annotation retained at runtime that declares only the Ctrl enum and has no elements.
 */
package com.mirivia.swingEx.dialogs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HtmlData
{
    enum Ctrl 	{	readonly, combo, editor	}
}
