/*
 * Cache key that pairs a drawing code with an optional origin point, so one code loaded at
 * different origins gets separate cache entries.
 */
package com.mirivia.swingEx.d;

import com.beldenex.mathEx.RealPoint;

final class FileKey
{
    private String code;
    private RealPoint point;

    FileKey(String c, RealPoint p)
    {       
        code = c;
        point = p;
    }

    public final boolean equals(Object o)
    {	if (o != null && o instanceof FileKey)
        {	FileKey k = (FileKey)o;
            // Codes must be equal, and two null codes count as equal.
            if (code == null ? k.code != null: !code.equals(k.code))
                return false;
            // A null point matches only another null point; a non-null point decides through
            // isSamePoint.
            if (point == null)
            {	if (k.point == null)
                    return true;
            }
            else
                return point.isSamePoint(k.point);
        }
        return false;
    }

    public final int hashCode()
    {	return((129+(code != null ? code.hashCode() : 0))
                *43+(point != null ? point.hashCode() : 0));
    }
}
