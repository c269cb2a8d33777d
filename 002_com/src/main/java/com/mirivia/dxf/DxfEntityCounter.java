package com.mirivia.dxf;

import java.util.HashMap;

/**
 * Conta le occorrenze (di entità) dxf.
 *
 */
public final class DxfEntityCounter {
    /**
     * Classe base delle entità, che non viene contata.
     */
    private static final Class baseClass = new DxfEntity().getClass();

    /**
     * Nome breve dell'entità per ogni classe.
     */
    private final HashMap<Class, String> classNames = new HashMap<>(23);

    /**
     * Numero di occorrenze per nome di entità.
     */
    private final HashMap<String, Integer> entityCounts = new HashMap<>(23);

    /**
     * Conta l'entità sotto il nome della sua classe senza il prefisso "Dxf".
     */
    public final void countEntity(final DxfEntity e) {
        final Class c = e.getClass();
        String s = classNames.get(c);
        if (s == null) {
            // Plain DxfEntity instances are never counted. Known classes come from the cache, so
            // this check runs only the first time a class is seen.
            if (c == baseClass)
                return;
            final String s1 = c.getName();
            // For example, com.mirivia.dxf.DxfARC gives ARC. Classes without ".Dxf" in their name
            // are skipped and not cached, so they are checked again every time.
            final int i = s1.lastIndexOf(".Dxf");
            s = i == -1 ? null : s1.substring(i + 4);
            if (s == null)
                return;
            classNames.put(c, s);
        }
        final Integer entityCount = entityCounts.get(s);
        if (entityCount == null)
            entityCounts.put(s, new Integer(1));
        else
            entityCounts.put(s, new Integer(entityCount.intValue() + 1));
    }
}
