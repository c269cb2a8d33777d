package com.mirivia.dbLib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotazione che descrive il contenitore di dati che definisce un record di una tabella di database
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DbMapping {
  /**
   * Nome della tabella associata ai dati
   */
  String name() default "";

  /**
   * Alias della tabella
   */
  String alias() default "";

  /**
   * Colonne da indicizzare, separate da virgole
   */
  String index() default "";
}
