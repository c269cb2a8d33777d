/*
 * Empty marker interface implemented by DxfEntity, DxfEntitySet and DxfEntities.
 */
package com.mirivia.dxf;

public interface DxfConvertable {
}
