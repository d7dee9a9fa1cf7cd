/*
 * Gives indexed access and iterating access to a list of structured nodes.
 */
package emds.epi.impl.adapter.database;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;

/**
 * A list of structured nodes.
 */
public interface StructuredNodeSet {

    int getLength();

    StructuredNode getNode(int index);

    NodeIterator getIterator();
}
