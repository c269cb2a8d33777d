/*
 * Converts a parsed DXF drawing into a tree of drawables for its model-space entities.
 * visit(DxfFile) creates the root DxfEntity2 and calls accept on each entity, which dispatches
 * back into the matching visit overload; each overload appends a DxfPath, DxfBulgePath, text run
 * or nested DxfEntity2 to the container passed as shape. Block geometry is converted once per name
 * and cached per instance, and inserts and dimensions wrap it in transformed containers. Fonts
 * come from the static resourceStore and are cached per instance, while the default font is loaded
 * once for the whole class by the first constructor call.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageItem;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class DxfPathConverter implements DxfConverter, DxfFontLoader
{
    /**
     * Maps block name to its converted container; every insert of that block receives this same
     * container object, so the geometry is shared, not copied.
     */
    private HashMap<String, DxfEntity2> blockCache = new HashMap<>(89);
    /**
     * Keyed by the upper-cased name with any trailing "8" removed; holds loaded fonts and
     * default-font fallbacks.
     */
    private HashMap<String, DxfFont> fontCache = new HashMap<>(89);
    /**
     * Root container built by visit(DxfFile); null until that runs and replaced on each later
     * call.
     */
    DxfEntity2 shapes;
    /**
     * Must be set before the first converter is constructed: while it is null, loadFont returns
     * null, the default font stays null for good, and all text is then dropped.
     */
    public static StorageItem resourceStore = null;
    /**
     * Static, so the default font is attempted only once per class, not per instance.
     */
    private static boolean fontInitialized = false;
    private static DxfFont defaultFont = null;

    public DxfPathConverter()
    {
        // Only the first instance tries to load; a failure is swallowed and fontInitialized is
        // still set, so there is no retry.
        if (!fontInitialized)
        {
            try
            {
                // fontInitialized is still false here, so the guard at the top of loadFont cannot
                // throw for this call.
                defaultFont = loadFont("TXT");
            }
            catch (DxfException e)
            {
            }
            fontInitialized = true;
        }
    }

    @Override
    public final void visit(DxfFile dxf)
    {
        DxfEntities entities = dxf.getEntities();
        DxfEntitySet es;
        // With no entity set, shapes keeps its previous value, which is null on a fresh instance.
        if ((es = entities.entities) != null)
        {
            ArrayList e;
            DxfEntity ent;
            shapes = new DxfEntity2((e = es.entities).size());

            // Paper-space entities are skipped, so only model-space geometry reaches the result.
            for (DxfEntity dxfEntity : (ArrayList<DxfEntity>) e)
                if (!(ent = dxfEntity).isPaperSpace())
                    ent.accept(this, dxf, shapes);
        }
    }

    @Override
    public final void visit(DxfARC arc, Object shape)
    {

        double step;
        int n;
        double r = arc.getRadius();
        double a1 = arc.getStartAngle();
        double a2 = arc.getEndAngle();
        RealPoint p = arc.getCenter();
        DxfPath path;
        if (r > 0)
        {
            // Adds full turns until the end angle lies past the start, so an arc from 350° to 10°
            // becomes 350° to 370°.
            for (; a2 <= a1; a2 += Math.PI * 2)
                ;
            // 2 * PI plus a small tolerance
            for (; a2 - a1 > 6.283185317179586; a2 -= Math.PI * 2)
                ;
            // Uses one segment per 10°, i.e. 36 per full turn: a 90° arc gives (π/2)·36/2π = 9
            // segments and 10 points, and anything shorter than 20° is raised to 2 segments.
            if ((n = (int) (Math.ceil((a2 - a1) * (360 / 10) / 2 / Math.PI))) < 2)
                n = 2;
            path = new DxfPath(n + 1);

            step = (a2 - a1) / n;
            if (step == 0)
            {
                n = 360 / 10;
                step = Math.PI * 2 / n;
            }
            double a = a1;
            // n+1 points, so both the start and end points of the arc are included.
            for (int i = 0; i < n + 1; ++i)
            {
                path.add(p.x + r * Math.cos(a), p.y + r * Math.sin(a));
                a += step;
            }
        }
        else
        {
            // A non-positive radius is drawn as the single centre point.
            path = new DxfPath(1);
            path.add(p);
        }
        applyEntityStyle(path, arc);
        ((DxfEntity2) shape).add(path);
    }

    @Override
    public final void visit(DxfBLOCK block, DxfFile dxf, Object shape)
    {
        DxfEntity2 inner;
        // Cache hit means the block was already converted; the cached container is reused as is.
        if ((inner = (DxfEntity2) blockCache.get(block.getBlockName())) == null)
        {
            RealPoint bp = block.getBasePoint();
            // Shifts the block's base point to the origin, so insert and dimension transforms
            // position the block by that point.
            AffineTransform trn = AffineTransform.getTranslateInstance(-bp.x, -bp.y);
            inner = new DxfEntity2(trn, 1);
            {
                DxfEntitySet es;

                // The block's entities arrive as one nested container inside inner.
                visit(block.getEntities(), dxf, inner);

                if ((es = block.getAttdefs()) != null)
                {
                    DxfATTDEF v;
                    ArrayList e;
                    for (int i = 0; i < (e = es.entities).size(); ++i)
                    {
                        // Only attribute definitions with flag bit 2 set are drawn as part of the
                        // block.
                        if (((v = (DxfATTDEF) e.get(i)).getFlags() & 2) != 0)
                        {
                            v.accept(this, dxf, inner);
                        }
                    }
                }
                applyEntityStyle(inner, block);
                // Stored only after styling, so later uses get the block's own layer and colour,
                // not those of the referencing entity.
                blockCache.put(block.getBlockName(), inner);
            }
        }
        ((DxfEntity2) shape).add(inner);
    }

    @Override
    public final void visit(DxfCIRCLE circle, Object shape)
    {
        DxfPath path;
        double r = circle.getRadius();
        RealPoint p = circle.getCenter();
        if (r > 0)
        {
            // 36 points spaced 10° apart; the last point is not a copy of the first, and close()
            // joins them.
            int n = (360 / 10);
            path = new DxfPath(n);
            double a = 0;
            double step = 2 * Math.PI / n;
            for (int i = 0; i < n; ++i)
            {
                path.add(p.x + r * Math.cos(a), p.y
                        + r * Math.sin(a));
                a += step;
            }
            path.close();
        }
        else
        {
            // Zero or negative radius draws only the centre.
            path = new DxfPath(1);
            path.add(p);
        }
        applyEntityStyle(path, circle);
        ((DxfEntity2) shape).add(path);
    }

    @Override
    public final void visit(DxfDIMENSION dim, DxfFile dxf, Object shape)
    {

        // An unknown block name means the dimension adds nothing.
        DxfEntity o = dxf.getBlock(dim.getBlockName());
        if (o == null)
            return;

        RealPoint p = dim.getDefinitionPoint();
        // The block is placed at the definition point, on top of the block's own base-point shift.
        DxfEntity2 inner = new DxfEntity2(AffineTransform.getTranslateInstance(p.x, p.y), 1);
        o.accept(this, dxf, inner);
        applyEntityStyle(inner, dim);
        ((DxfEntity2) shape).add(inner);
    }

    @Override
    public final void visit(DxfINSERT insert, DxfFile dxf, Object shape)
    {
        DxfEntity o;
        if ((o = dxf.getBlock(insert.getBlockName())) == null)
            return;

        AffineTransform s = AffineTransform.getScaleInstance(insert.getScaleX(), insert.getScaleY());
        AffineTransform r = AffineTransform.getRotateInstance(insert.getRotation());
        // Identity transform; each placement transform is started as a copy of it.
        AffineTransform id = new AffineTransform();
        AffineTransform t = AffineTransform.getTranslateInstance((new RealPoint(insert.getInsertPoint())).x, (new RealPoint(insert.getInsertPoint())).y);
        AffineTransform trn;

        // Rows or columns above 1 make an array insert; otherwise the single-placement path below
        // runs.
        if (insert.getRows() > 1 || insert.getColumns() > 1)
        {
            DxfEntity2 inner;

            DxfEntitySet attrs = insert.getAttribs();
            boolean hasAttribs = insert.hasAttribs() && attrs != null;

            // Capacity is one container per cell, doubled when each cell also gets an attribute
            // container.
            inner = new DxfEntity2(null, insert.getRows() * insert.getColumns() * (hasAttribs ? 2 : 1));
            for (int i = insert.getRows() - 1; i >= 0; --i)
                for (int j = insert.getColumns() - 1; j >= 0; --j)
                {

                    // Cell offset in drawing axes, e.g. row 1, column 2 with column spacing 5 and
                    // row spacing 3 gives (10, 3).
                    RealPoint offset = new RealPoint(j * insert.getColumnSpacing(), i * insert.getRowSpacing());
                    (trn = new AffineTransform(id)).concatenate(AffineTransform.getTranslateInstance(offset.x, offset.y));
                    trn.concatenate(t);
                    trn.concatenate(r);
                    trn.concatenate(s);
                    DxfEntity2 inner2 = new DxfEntity2(trn, 1);
                    // Each cell wraps the same cached block container under its own transform.
                    o.accept(this, dxf, inner2);
                    applyEntityStyle(inner2, insert);

                    inner.add(inner2);

                    if (hasAttribs)
                    {

                        // Attributes are moved by the cell offset rotated by the insert rotation
                        // (id is the identity) and are otherwise visited at their own coordinates.
                        Point2D p1 = new Point2D.Double(), p2 = new Point2D.Double();
                        r.transform(offset.toPoint2D(), p2);
                        id.transform(p2, p1);
                        AffineTransform ta = AffineTransform.getTranslateInstance(p1.getX(), p1.getY());
                        DxfEntity2 inner3 = new DxfEntity2(ta, 1);
                        visit(attrs, dxf, inner3);
                        inner.add(inner3);
                    }
                }

            ((DxfEntity2) shape).add(inner);
            // Skips the single-placement path below.
            return;
        }

        DxfEntity2 inner;
        // Same order as for array cells: scale, then rotate, then move to the insertion point.
        trn = new AffineTransform(id);
        trn.concatenate(t);
        trn.concatenate(r);
        trn.concatenate(s);
        inner = new DxfEntity2(trn, 1);
        o.accept(this, dxf, inner);
        applyEntityStyle(inner, insert);
        ((DxfEntity2) shape).add(inner);
        {

            DxfEntitySet attrs;

            // Attributes are added to the outer shape, outside the transformed container, so they
            // keep their own coordinates.
            if (insert.hasAttribs() && (attrs = insert.getAttribs()) != null)
                visit(attrs, dxf, shape);
        }
    }

    @Override
    public final void visit(DxfLINE line, Object shape)
    {
        DxfPath path = new DxfPath(2);
        // Only the first two entries of points are used.
        path.add(line.points[0]);
        path.add(line.points[1]);
        applyEntityStyle(path, line);
        ((DxfEntity2) shape).add(path);
    }

    @Override
    public final void visit(DxfPOINT point, Object shape)
    {
        DxfPath path = new DxfPath(1);
        path.add(point.point);
        applyEntityStyle(path, point);
        ((DxfEntity2) shape).add(path);
    }

    @Override
    public final void visit(DxfLWPOLYLINE lwPolyline, Object shape)
    {
        Drawable path;
        // Type bit 1 closes the polyline; lightweight polylines always go through the bulge-aware
        // branch, never the straight-segment one.
        applyEntityStyle(path = buildPath(lwPolyline.vertices, false, (lwPolyline.type & 1) != 0, lwPolyline.hasWidth), lwPolyline);
        ((DxfEntity2) shape).add(path);

    }

    /**
     * Builds a DxfBulgePath that keeps vertex widths when withWidth is set, otherwise a plain
     * DxfPath. When solid is set, vertices are joined straight and bulges are ignored; otherwise
     * each vertex with a non-zero bulge is expanded into arc points toward the next vertex.
     * polygon closes the result.
     */
    private static Drawable buildPath(ArrayList v, boolean solid, boolean polygon, boolean withWidth)
    {
        DxfPath p;
        if (solid)
        {
            DxfVERTEX u;
            if (withWidth)
            {

                DxfBulgePath bp = new DxfBulgePath();
                for (int i = 0; i < v.size(); ++i)
                {
                    // Vertices with type bit 0x10 set are skipped.
                    if (((u = (DxfVERTEX) v.get(i)).type & 0x10) == 0)
                        bp.add(u.getPoint(), u.getStartWidth(), u.getEndWidth());
                }
                if (polygon)
                    bp.close();
                p = bp;
            }
            else
            {

                p = new DxfPath();
                for (int i = 0; i < v.size(); ++i)
                    if (((u = (DxfVERTEX) v.get(i)).type & 0x10) == 0)
                        p.add(u.getPoint());
            }
        }
        else
        {

            double[] c;
            DxfVertex first, u, w;
            first = w = null;
            DxfPath q = withWidth ? null : new DxfPath();
            DxfBulgePath bp = withWidth ? new DxfBulgePath() : null;
            p = withWidth ? bp : q;
            for (int i = 0; i < v.size(); ++i)
            {
                // w carries the previous iteration's next vertex, so each list entry is fetched
                // once; only the first pass reads index 0 here.
                if (w == null)
                    w = (DxfVertex) v.get(i);
                u = w;
                if (first == null)
                    first = u;
                // w is the vertex the segment starting at u runs to
                if (i == v.size() - 1)
                    w = polygon ? first : null;
                else
                    w = (DxfVertex) v.get(i + 1);
                // A bulge makes an arc only when there is a following vertex; on an open polyline
                // the last vertex's bulge is ignored.
                if (u.getBulge() != 0 && w != null)
                {
                    double a;
                    double d;
                    double[] o = new double[2];
                    c = new double[2];
                    RealPoint p1 = u.getPoint(), p2 = w.getPoint();
                    // Included angle is 4·atan(bulge): bulge 1 gives π, a half circle; a negative
                    // bulge gives a negative angle and a clockwise arc.
                    a = 4 * Math.atan(u.getBulge());
                    o[0] = p2.x - p1.x;
                    o[1] = p2.y - p1.y;
                    // A zero-length chord drops the vertex entirely; not even its point is added.
                    if ((d = Math.sqrt(o[0] * o[0] + o[1] * o[1])) == 0)
                        continue;
                    o[0] /= d;
                    o[1] /= d;
                    // Radius from chord length d: bulge 1 with d = 2 gives r = 2/(2·sin(π/2)) = 1.
                    // The sign follows the bulge, which the centre offset below relies on.
                    double r = d / (2 * Math.sin(a / 2));
                    // The centre lies on the chord's perpendicular (-o[1], o[0]) at distance r −
                    // bulge·d/2 from the chord midpoint; for bulge 1 and d = 2 that is 1 − 1 = 0,
                    // so the centre is the midpoint.
                    c[0] = (p1.x + p2.x) / 2 - (r - u.getBulge() * d / 2)
                            * o[1];
                    c[1] = (p1.y + p2.y) / 2 + (r - u.getBulge() * d / 2)
                            * o[0];
                    // One sub-segment per 10° of arc, e.g. 18 for a half circle.
                    int m = (int) Math.ceil((360 / 10) * Math.abs(a) / Math.PI
                            / 2);
                    // Starts at p1's angle around the centre; the signed step sets the direction.
                    double a1 = Math.atan2(p1.y - c[1], p1.x - c[0]);
                    double step = a / m;
                    // The sign has served its purpose in the centre calculation; point generation
                    // needs the length.
                    if (r < 0)
                        r = -r;
                    if (withWidth)
                    {
                        // Adds m points from p1 up to, not including, p2, which is added as the
                        // next vertex or reached by close(). Width changes linearly over the
                        // sub-segments: from 0 to 1 over 18 of them grows by 1/18 each.
                        if (m > 0)
                        {
                            double s = u.getStartWidth();
                            double se = (u.getEndWidth() - s) / m;
                            for (int j = 0; j < m; ++j)
                            {
                                bp.add(c[0]
                                        + r * Math.cos(a1), c[1]
                                        + r * Math.sin(a1), s, s + se);
                                a1 += step;
                                s += se;
                            }
                        }
                    }
                    else
                    {
                        for (int j = 0; j < m; ++j)
                        {
                            q.add(c[0] + r * Math.cos(a1),
                                    c[1] + r * Math.sin(a1));
                            a1 += step;
                        }
                    }
                }
                else if (withWidth)
                    bp.add(u.getPoint(), u.getStartWidth(), u.getEndWidth());
                else
                    q.add(u.getPoint());
            }
        }
        // A solid polygon with widths was already closed above and is closed a second time here.
        if (polygon)
            p.close();
        return p;
    }

    @Override
    public final void visit(DxfPOLYLINE polyLine, Object shape)
    {
        Drawable p;

        if ((polyLine.type & 0x40) != 0)
        {
            // polyface mesh: vertices flagged 0x40 carry coordinates, the others carry face indices
            int maxPoints = polyLine.mVertexCount <= 0
                            ? 0x10
                            : polyLine.mVertexCount;
            int pointCount = 0;
            RealPoint[] s = new RealPoint[maxPoints];

            // Four index slots per face; the face capacity starts at nVertexCount, or 4, and
            // doubles when full.
            int maxFaces = polyLine.nVertexCount <= 0
                           ? 4
                           : polyLine.nVertexCount;
            int a = 0;
            int[] t = new int[4 * maxFaces];
            int k = 0;

            ArrayList e = polyLine.vertices.entities;
            for (int i = 0; i < e.size(); ++i)
            {
                DxfVERTEX u = (DxfVERTEX) e.get(i);
                if ((u.type & 0x40) != 0)
                {
                    if (pointCount == maxPoints)
                    {
                        RealPoint[] n = new RealPoint[2 * maxPoints];
                        System.arraycopy(s, 0, n, 0, maxPoints);
                        maxPoints <<= 1;
                        s = n;
                    }
                    s[pointCount++] = u.getPoint();
                }
                else
                {
                    // a counts faces read; when it is about to exceed the capacity, the index
                    // array grows to twice as many faces.
                    if (a++ == maxFaces)
                    {
                        int n[] = new int[maxFaces * 8];
                        System.arraycopy(t, 0, n, 0, k);
                        maxFaces <<= 1;
                        t = n;
                    }
                    boolean hidden = true;
                    int[] indices;
                    // A face vertex without indices counts as all zeros and takes four zero slots.
                    if (u.vertexIndices == null)
                        indices = new int[4];
                    else
                        indices = u.vertexIndices;
                    // Each face always fills exactly four slots: a positive index is a visible
                    // point, a negative one a hidden one, and zero ends the face. Indices are
                    // 1-based into s.
                    for (int h = 0; h < 4; ++h)
                    {
                        t[k++] = indices[h];
                        if (indices[h] > 0)
                        {
                            if (hidden)
                                hidden = false;
                        }
                        else
                        {
                            if (indices[h] >= 0)
                            {
                                // a zero index ends the face; skip its remaining slots
                                k += 4 - h - 1;
                                break;
                            }
                            hidden = true;
                        }
                    }
                }
            }
            // Trims both counts to what was read, so the range test below rejects indices beyond
            // the real points.
            if (pointCount != maxPoints)
                maxPoints = pointCount;
            if (a != maxFaces)
                maxFaces = a;
            // With no faces this is null, and the polyline adds null to the shape.
            DxfEntity2 faces = maxFaces > 0
                    ? new DxfEntity2(maxFaces)
                    : null;
            DxfPath path = new DxfPath(1);
            for (int i = 0, j = 0; i < maxFaces; ++i, j += 4)
            {
                boolean finished = true;
                // Stops reading a face at the first index whose magnitude exceeds the point count.
                for (int m = 0; m < 4 && t[j + m] >= -maxPoints && t[j + m] <= maxPoints; ++m)
                {
                    // A positive index opens a new path if none is open and appends its point.
                    if (t[j + m] > 0)
                    {
                        if (finished)
                        {
                            path = new DxfPath(4 - m + 1);
                            finished = false;
                        }
                        path.add(s[t[j + m] - 1]);
                    }
                    else if (t[j + m] < 0 && !finished)
                    {
                        finished = true;
                        path.add(s[-t[j + m] - 1]);
                        faces.add(path);
                    }
                }
                // A face still open after its slots is closed back to its first point: indices
                // 1,2,3,0 give the path 1-2-3-1.
                if (!finished)
                {
                    if (t[j] < 0)
                        path.add(s[-t[j] - 1]);
                    else
                        path.add(s[t[j] - 1]);
                    faces.add(path);
                }
            }
            p = faces;
        }
        else if ((polyLine.type & 0x30) != 0)
        {

            ArrayList e;
            // An empty vertex list makes p null; styling skips it, but null is still added to the
            // shape.
            if ((e = polyLine.vertices.entities).isEmpty())
                p = null;
            else
            {
                boolean closedM = (polyLine.type & 1) != 0;
                boolean closedN = (polyLine.type & 0x20) != 0;
                int countM, countN;
                // Type bit 4 takes the grid size from the smooth densities instead of the vertex
                // counts.
                if ((polyLine.type & 4) != 0)
                {
                    countM = polyLine.mSmoothDensity;
                    countN = polyLine.nSmoothDensity;
                }
                else
                {
                    countM = polyLine.mVertexCount;
                    countN = polyLine.nVertexCount;
                }
                DxfVERTEX u;
                int i, j, k;
                DxfPath[] rows = new DxfPath[countN + (closedN ? 1 : 0)];
                DxfPath[] columns = new DxfPath[countM + (closedM ? 1 : 0)];
                for (i = 0; i < rows.length; ++i)
                    rows[i] = new DxfPath(columns.length);
                for (i = 0; i < columns.length; ++i)
                    columns[i] = new DxfPath(rows.length);
                DxfEntity2 mesh = new DxfEntity2(columns.length + rows.length);

                i = j = k = 0;
                // Vertices are read M-major: columns[i] gets the N points of line i, and each
                // point also goes to rows[j]. A list with too few usable vertices throws
                // IndexOutOfBoundsException.
                while (i < countM)
                {
                    for (j = 0; j < countN; ++j)
                    {
                        do
                        {
                            u = (DxfVERTEX) e.get(k++);
                        }
                        while ((u.type & 0x10) != 0);

                        rows[j].add(u.getPoint());
                        columns[i].add(u.getPoint());
                    }
                    // Closed-in-N (bit 0x20) closes each M line and closed-in-M (bit 1) closes
                    // each N line; a 3×4 mesh yields 3 paths of 4 points plus 4 of 3, seven in
                    // all.
                    if (closedN)
                        columns[i].close();
                    mesh.add(columns[i]);
                    ++i;
                }
                for (i = 0; i < countN; ++i)
                {
                    if (closedM)
                        rows[i].close();
                    mesh.add(rows[i]);
                }
                p = mesh;
            }
        }
        else
        {

            // Any other polyline: type bit 4 picks the straight-segment build that ignores bulges,
            // and bit 1 closes it.
            p = buildPath(polyLine.vertices.entities,
                    (polyLine.type & 4) != 0,
                    (polyLine.type & 1) != 0,
                    polyLine.isVariableWidth());
        }

        applyEntityStyle(p, polyLine);
        ((DxfEntity2) shape).add(p);
    }

    @Override
    public final void visit(DxfTEXT text, DxfFile dxf, Object shape)
    {
        // With no default font, text is skipped entirely; a conversion failure also drops the text
        // silently.
        if (defaultFont != null)
        {
            try
            {
                // The converter itself is passed as the font loader, so text fonts go through
                // loadFont and its cache.
                DxfTextRun tr = new DxfTextRun(null, text, dxf, this);
                applyEntityStyle(tr, text);
                ((DxfEntity2) shape).add(tr);
            }
            catch (DxfException e)
            {
            }
        }
    }

    @Override
    public final void visit(DxfATTRIB attrib, DxfFile dxf, Object shape)
    {
        // Header insUnits decides attribute drawing: 0 draws none, 1 only visible ones, 2 all; any
        // other value draws none.
        switch (dxf.getHeader().insUnits)
        {
            case 0:
                return;
            case 1:
                // An invisible attribute stops here; a visible one falls through into case 2.
                if (!attrib.isVisible())
                {
                    return;
                }
            case 2:
                // The cast selects the text overload, so attributes are drawn exactly like text.
                visit((DxfTEXT) attrib, dxf, shape);
                return;
        }
        return;
    }

    @Override
    public final void visit(DxfELLIPSE ellipse, Object shape)
    {
        DxfPath path;
        RealPoint c = ellipse.getCenter();
        RealPoint md = ellipse.getMajorAxisEnd();
        RealPoint mdPp;
        (mdPp = new RealPoint(-md.y, md.x)).scale(1.0 / (mdPp.distanceSq(0, 0)));
        mdPp.scale(md.distanceSq(0, 0) * ellipse.getRatio());
        double a1 = ellipse.getStartParam();
        double a2 = ellipse.getEndParam();
        // Equal start and end parameters mean a full ellipse.
        if (a1 == a2)
        {
            a1 = 0;
            a2 = 2 * Math.PI;
        }
        // Closed only for exactly 0 to 2π; any other full turn is treated as open.
        boolean closed = a1 == 0 && a2 == 2 * Math.PI;

        // One segment per 10° of parameter: 36 for a full ellipse.
        int n = (int) Math.ceil((a2 - a1) * (360 / 10) / 2 / Math.PI);
        if (closed)
            path = new DxfPath((360 / 10));
        else
            path = new DxfPath(n + 1);

        double step = (a2 - a1) / n;
        if (step == 0)
        {
            n = 360 / 10;
            step = Math.PI * 2 / n;
        }
        double a = a1;
        // Open ellipses get n+1 points including both ends; closed ones get n, omitting the
        // duplicate end.
        for (int i = n - (closed ? 1 : 0); i >= 0; --i)
        {
            double sina = Math.sin(a);
            double cosa = Math.cos(a);
            // Point = centre + cos·major axis + sin·minor axis.
            path.add(c.x + cosa * md.x + sina * mdPp.x, c.y + cosa
                    * md.y + sina * mdPp.y);
            a += step;
        }

        applyEntityStyle(path, ellipse);
        ((DxfEntity2) shape).add(path);
    }

    @Override
    public final void visit(DxfATTDEF attribDef, DxfFile dxf, Object shape)
    {
        // Attribute definitions follow the same insUnits rules as attributes.
        visit((DxfATTRIB) attribDef, dxf, shape);
    }

    @Override
    public final void visit(DxfEntitySet entitySet, DxfFile dxf, Object shape)
    {

        ArrayList e;
        // Members are wrapped in their own container, which becomes one child of shape.
        DxfEntity2 inner = new DxfEntity2((e = entitySet.entities).size());

        for (DxfEntity entity : (ArrayList<DxfEntity>) e)
            entity.accept(this, dxf, inner);

        ((DxfEntity2) shape).add(inner);
    }

    private static void applyEntityStyle(Drawable o, DxfEntity entity)
    {
        if (o != null)
        {
            // A null drawable is ignored; otherwise only layer and colour index are copied.
            o.setLayer(entity.getLayer());
            o.setColor(entity.getColorIndex());
        }
    }

    public final DxfEntity2 getShapes()
    {
        return shapes;
    }

    @Override
    public final DxfFont loadFont(String name) throws DxfException
    {
        // Once the default font has failed, every later load throws rather than returning null.
        if (fontInitialized && defaultFont == null)
            throw new DxfException("err!Fonts");
        if (resourceStore == null)
            return null;
        DxfFont f;
        // Name normalisation: "txt8" and "TXT" both become "TXT", which is the cache key.
        if (name.endsWith("8"))
            name =
                    name.substring(0, name.length() - 1).toUpperCase();
        else
            name = name.toUpperCase();

        InputStream is;
        if ((f = fontCache.get(name)) == null)
        {
            try
            {
                is = resourceStore.resolve("/fonts/Dxf" + name
                        + ".dvft").getInputStream();
            }
            catch (StorageException e)
            {
                // A store failure returns null without caching, so the next call tries again.
                return null;
            }

            try
            {
                // A missing stream or a read error falls back to the default font, which is then
                // cached under this name.
                f = (is == null) ? defaultFont : new DxfFontFromStream(new BufferedInputStream(is));
            }
            catch (IOException e)
            {
                f = defaultFont;
            }
            finally
            {
                // The stream is always closed; errors while closing are ignored.
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (Throwable e)
                    {
                    }
                }
            }

            // A null result is not cached; this only happens while the default font is itself
            // null.
            if (f != null)
                fontCache.put(name, f);
        }
        return f;
    }
}
