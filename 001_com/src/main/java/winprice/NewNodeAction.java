/*
 * Swing action whose effect depends on the type of the node selected in the estimation tree. The
 * root gets a new child node, a client node opens an estimation, and any other node is put into
 * in-place label editing.
 */
package winprice;

import com.mirivia.swingEx.tree.DragTree;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

/**
 * Editor di un nodo in edit
 * 
 */
@SuppressWarnings("serial")
final class NewNodeAction extends AbstractAction {

	/** Riferimento */
	private EstimationPanel panel;

	/**
	 * Costruttore con la descrizione del comando
	 */
	NewNodeAction(final EstimationPanel panel, final String text) {
		super(text);
		this.panel = panel;
	}

	/** Esegui */
	@Override
	public final void actionPerformed(final ActionEvent actionevent) {
		final EstimationNode node =
				(EstimationNode) panel.estimationTree.getSelectedNode();
		try {
			switch (node.getType()) {
			case root:
				panel.estimationTree.addChildNode();
				break;
			case client:
				EstimationPanel.openEstimation(panel, node);
				break;
			default:
				// The selected path is scrolled into view before editing starts, so the editor
				// appears on a visible row. Nothing happens when no path is selected.
				final DragTree dragTree = panel.estimationTree;
				dragTree.repaint();
				final TreePath path = dragTree.getSelectionPath();
				if (path != null) {
					dragTree.scrollPathToVisible(path);
					dragTree.startEditingAtPath(path);
				}
			}
		} catch (final Throwable ex) {
			// Errors raised while adding, opening or editing are shown in a dialog instead of
			// being thrown.
			WinPrice.getInstance2().showException(ex);
		}
	}

}
