package com.mirivia.swingEx.dxficon;

import com.beldenex.mathEx.RealPoint;

import java.awt.Component;

/**
 * Richiesta di caricamento di un'icona, con il componente da ridisegnare a caricamento
 * completato.
 */
final class CacheRequest {
  Component component;
  SizedIcon icon;
  String code;
  RealPoint point;
  /**
   * ext selects the path in ImageCache.work: null loads a dxf into a DxfIcon, otherwise a raster
   * image goes into a SizedIcon.
   */
  String ext;

  CacheRequest(Component component, SizedIcon icon, String code, RealPoint point, String ext) {
    this.component = component;
    this.icon = icon;
    this.code = code;
    this.point = point;
    this.ext = ext; // e' null per le dxf
  }
}
