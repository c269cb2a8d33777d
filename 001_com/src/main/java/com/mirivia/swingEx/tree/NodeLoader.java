/*
 * Background thread that checks whether a node still needs its children, then hands the load to
 * the Swing event thread and shows a wait cursor while it runs.
 */
package com.mirivia.swingEx.tree;

import com.mirivia.utils.AppUtils;

import java.awt.Cursor;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

final class NodeLoader extends Thread {

    private IconTreeNode node;
    private boolean expand;
    private DragTree tree;

    NodeLoader(DragTree tree, IconTreeNode parent, boolean expand) {
        super();
        this.tree = tree;
        this.node = parent;
        this.expand = expand;
    }

    public final void run() {
        // Stops when the node's leaf field is set or the node already reports children, so a
        // populated node is not loaded again.
        if (node.leaf || !node.isLeaf()) {
            return;
        }
        IconTreeNode node = this.node;
        boolean expand = this.expand;
        SwingUtilities.invokeLater(() -> {
	        	 try {
	                tree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	                // A false result from loadChildren skips the model reload, but the finally
	                // block still restores the default cursor.
	                if (!node.loadChildren()) {
	                    return;
	                }
	                DefaultTreeModel tm = (DefaultTreeModel) tree.getModel();
	                tm.reload(node);
	                if (expand) {
	                    DragTree.onChildrenLoaded();
	                }
	            } catch (Throwable t) {
	                AppUtils.logError(t);
	            } finally {
	                tree.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	            }
        		});
    }

}
