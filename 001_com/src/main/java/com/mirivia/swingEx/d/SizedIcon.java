package com.mirivia.swingEx.d;

import javax.swing.ImageIcon;

/**
 * icona di dimensione fissa, la cui immagine viene impostata in seguito
 */
public class SizedIcon extends ImageIcon
{
    /**
     * The fixed size is reported whatever the image, so layout holds before the background load
     * sets it.
     */
    private int width;
    private int height;

    public SizedIcon(int w, int h)
    {	height = h;
        width = w;
    }

    public int getIconWidth()
    {	return(width);	}

    public int getIconHeight()
    {	return(height);	}
}
