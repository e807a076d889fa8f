/*
 * Declares how a type packs values into a PackedDataSink and unpacks them, optionally into a
 * numbered back-reference slot.
 */
package com.sydatro.nio;

import java.io.IOException;

public interface Packer extends Packable {
    Object readPacked(PackedDataSource dataSource) throws IOException, ClassNotFoundException;

    Object readPacked(PackedDataSource dataSource, int refSlotToUse) throws IOException, ClassNotFoundException;

    void writePacked(PackedDataSink dataSink, Object obj) throws IOException;

    boolean mergesSharedRefs();
}
