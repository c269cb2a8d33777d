/*
 * Cache key for raster images built from the code alone: two keys are equal when their codes are
 * equal or both null, and the hash is 291 plus the code's hash (0 for null).
 */
package com.mirivia.swingEx.d;

final class ImageKey
{
    private String code;

    ImageKey(String c)
    {
        code = c; 
    }

    public final boolean equals(Object o)
    {	if (o != null && o instanceof ImageKey)
        {	ImageKey k = (ImageKey)o;
            if (code == null)
            {	if (k.code == null)
                    return true;
            }
            else
                return code.equals(k.code);
        }
        return false;
    }

    public final int hashCode()
    {	return(291+(code != null ? code.hashCode() : 0));
    }
}
