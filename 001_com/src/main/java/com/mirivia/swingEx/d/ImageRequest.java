/*
 * One queued load for the worker: the component to repaint, the icon to fill, the code, an
 * optional origin, and an extension that is null for dxf requests.
 */
package com.mirivia.swingEx.d;

import com.beldenex.mathEx.RealPoint;

import java.awt.Component;

final class ImageRequest
{
    Component component;
    SizedIcon icon;
    String code;
    RealPoint point;
    String ext;

    ImageRequest(Component c, SizedIcon si, String s, RealPoint rp, String e)
    {	component = c;
        icon = si;
        code = s;
        point = rp;
        ext = e;
    }
}
