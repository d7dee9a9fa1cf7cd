/*
 * Walks a message type's element tree recursively and adds one row per node, with the node's depth
 * counted from 0 at the root.
 */
package emds.util.type;

import emds.mapping.type.RootElementDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens a message type's content tree into rows, depth first, each node before its children.
 */
public class MessageTypeDeflator {

    public Iterable<MessageTypeInfo> createTypeInfo(RootElementDef root) {
        List<MessageTypeInfo> rows = new ArrayList<MessageTypeInfo>();
        // A null root gives an empty list rather than an error.
        if (root != null) {
            deflate(root, 0, rows);
        }
        return rows;
    }

    private void deflate(RootElementDef node, int depth, List<MessageTypeInfo> rows) {
        // The depth is stored as text: a child of the root gets "1" and a grandchild gets "2".
        rows.add(new MessageTypeInfo(node.isElement(), node.getLocalName(), node.getNamespace(), node.getDescription(),
                node.getCardinality(), node.getTypeName(), String.valueOf(depth)));
        for (RootElementDef child : node.getChildren()) {
            deflate(child, depth + 1, rows);
        }
    }
}
