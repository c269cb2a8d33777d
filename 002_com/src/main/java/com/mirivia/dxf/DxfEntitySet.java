package com.mirivia.dxf;

import java.util.ArrayList;

public class DxfEntitySet implements DxfConvertable, DxfEntityCollector {

    /**
     * Aggiunge l'entità; una fine sezione termina la raccolta.
     */
    @Override
    public final boolean add(DxfEntity entity) {
        // ENDSEC ends the collection and is neither stored nor counted. Every other entity is
        // kept, ENDBLK included.
        final boolean isEnd = entity instanceof DxfENDSEC;
        if (!isEnd) {
            entities.add(entity);
            counter.countEntity(entity);
        }
        return !isEnd;
    }

    ArrayList<DxfEntity> entities = new ArrayList<>();

    /**
     * Conta le entità aggiunte per tipo.
     */
    private DxfEntityCounter counter = new DxfEntityCounter();

    /**
     * Cerca la prima entità con il nome di blocco dato, o {@code null}.
     */
    public final DxfEntity findByName(final String name) {
        // The search scans in order, so with duplicate names the entity added first wins.
        return entities.stream().filter(e -> e.matchesBlockName(name)).findFirst().orElse(null);
    }

    /**
     * Entità all'indice dato.
     */
    public final DxfEntity getEntity(final int idx) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size-1.
        return entities.get(idx);
    }

}
