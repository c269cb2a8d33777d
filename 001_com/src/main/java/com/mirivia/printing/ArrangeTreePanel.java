/*
 * Shows the report layout as a tree of prints, sections and columns, with an editor panel beside
 * it and a toolbar below. Selecting a node commits the open editor and then swaps in the editor
 * for that node's object. Dropping a column moves it among its siblings and renumbers their
 * positions. All toolbar buttons share one listener, which asks for an Arrange in a combo box and
 * passes the command and the choice to the Arrange. commitOrReset either commits the open editor
 * or rebuilds the whole model from the Arrange.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.AbstractDialog;
import com.mirivia.swingEx.dialogs.SingleDialogFrame;
import com.mirivia.swingEx.tree.DragTree;
import com.mirivia.swingEx.tree.IconTreeModel;
import com.mirivia.swingEx.tree.IconTreeNode;
import com.mirivia.utils.ResourceHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public final class ArrangeTreePanel extends DragTree {

	/**
	 * Outer panel to embed in a window: the scrolled tree in the center, the editor on the east
	 * side and the toolbar on the south side.
	 */
	JPanel mainPanel;
	/**
	 * Editor last taken from a selected node and shown in editorPanel; null until a selection
	 * yields one.
	 */
	private AbstractDialog editor;
	private Object[][] toolbarItems;
	/**
	 * Enabled or disabled on each selection; bound to the Delete and Insert keys while the tree
	 * has focus.
	 */
	private Action deleteAction, newAction;
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");
	private Arrange arrange;

	@Override
	public final Dimension getPreferredScrollableViewportSize() {
		return new Dimension(250, 450);
	}

	@Override
	public final void onNodeSelected(IconTreeNode node) {
		// When commit(true) returns false, the current editor stays on screen and nothing else
		// happens, so an invalid edit blocks switching to another node.
		if (editor != null) {
			if (!editor.commit(true)) return;
			editorPanel.remove(editor);
		}
		if (node == null)
			return;
		// The root has no editor and no actions to update.
		if (node instanceof PrintRootNode) {
			return;
		}
		ReportTreeNode gtn = (ReportTreeNode)node;
		// Delete is enabled only where isContainer is true (fixed columns); New column is enabled
		// only on section nodes.
		deleteAction.setEnabled(gtn.isContainer());
		newAction.setEnabled(gtn.userObject instanceof Xsection);
		if (gtn.userObject instanceof ColumnDef)
			editor = ((ColumnDef)gtn.userObject).getDialog();
		else if (gtn.userObject instanceof Xsection)
			editor = ((Xsection)gtn.userObject).getEditor();
		else if (gtn.userObject instanceof Xprint)
			editor = ((Xprint)gtn.userObject).getEditor(arrange.repository);
		if (editor != null) {
			editor.commit(false);
			editorPanel.add(editor);
			editorPanel.validate();
			editorPanel.repaint();
		}

	}

	@Override
	public final void onDrop(IconTreeNode sourceNode, IconTreeNode destinationNode) {
		ReportTreeNode sourceParent = (ReportTreeNode)sourceNode.getParent();
		// Index of the drop target among the source's siblings; a target under another parent
		// gives -1 and the drop is ignored. For example, dropping the column at index 3 onto the
		// one at index 1 inserts it at index 1.
		int idx = sourceParent.getIndex(destinationNode);
		if (idx < 0) return;
		sourceParent.insert(sourceNode,idx);
		((IconTreeModel)getModel()).nodeStructureChanged(sourceParent);
		// Renumbers m_pos of each child in tree order so the ColumnDef positions follow the new
		// order; every sibling must hold a ColumnDef or the cast fails.
		Enumeration tn = sourceParent.children();
		int position = 0;
		while (tn.hasMoreElements()) {
			ReportTreeNode t = (ReportTreeNode)tn.nextElement();
			((ColumnDef)(t.userObject)).m_pos = position;
			position++;
		}

	}

	private SingleDialogFrame dialog = null;

	private JPanel editorPanel = new JPanel();

	private AbstractDialog selectedItem = null;

	public ArrangeTreePanel(Arrange a) {
		super(null,true,null);
		arrange = a;
		// The root stays hidden, so the prints appear as top-level rows.
		setRootVisible(false);
		deleteAction = new AbstractAction("") {

			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelectedNode();
			}
		};
		registerKeyboardAction(deleteAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0), JComponent.WHEN_FOCUSED);
		newAction = new AbstractAction(bundle.getString("NewColumn"),new ImageIcon(ResourceHandler.Img.IMG_NEW_S.getUrl())) {

			@Override
			public void actionPerformed(ActionEvent e) {
				addChildNode();
			}
		};
		registerKeyboardAction(newAction, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,0), JComponent.WHEN_FOCUSED);
		// Each row holds an icon URL and a command; the command is also the bundle key for the
		// tooltip and for the title of the confirm dialog.
		toolbarItems = new Object[][] {
				{ResourceHandler.Img.IMG_OPEN_S.getUrl(),"Load"},
				{ResourceHandler.Img.IMG_SAVE_S.getUrl(),"Save"},
				{ResourceHandler.Img.IMG_DELETE_S.getUrl(),"Delete"}};
				mainPanel = new JPanel(new BorderLayout());
				final JPanel tb = new JPanel();
				ActionListener ac = event -> {
					String cmd = event.getActionCommand();
					boolean editable = false;
					// Save makes the combo editable so a new entry can be typed, and first commits
					// the open editor; a failed commit cancels the save.
					if (cmd.equals("Save")) {
						editable = true;
						if (!commitOrReset(true)) return;
					}
					JComboBox<Arrange> combo = new JComboBox<>();
					combo.setEditable(editable);
					arrange.populateCombo(combo);
					Object res = null;
					if (JOptionPane.showConfirmDialog(ArrangeTreePanel.this,combo,
							bundle.getString(cmd),JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
						res = combo.getSelectedItem();
					// Cancel, or an OK with nothing selected, leaves res null, and no action is
					// handled.
					if (res != null)
						arrange.handleAction(event.getActionCommand(),res);
				};
				mainPanel.add(new JScrollPane(ArrangeTreePanel.this),BorderLayout.CENTER);
				mainPanel.add(editorPanel,BorderLayout.EAST);
				// The grouping button exists only when the Arrange supplies a dialog; each click
				// shows that same dialog instance in the shared frame.
				selectedItem = arrange.createGroupingDialog();
				if (selectedItem != null) {
					dialog = new SingleDialogFrame<>(arrange.repository.owner,null,2);
					final JButton b = new JButton(selectedItem.toString());
					b.addActionListener(event -> {
						dialog.setContent(selectedItem);
						dialog.showDialog();
					});
					tb.add(b);
				}
				for (Object[] o: toolbarItems) {
					JButton b = new JButton(new ImageIcon((URL)o[0]));
					b.setToolTipText(bundle.getString((String)o[1]));
					b.setActionCommand((String)o[1]);
					tb.add(b);
					b.addActionListener(ac);
				}
				mainPanel.add(tb,BorderLayout.SOUTH);
	}

	/**
	 * With commit true, returns false only when the open editor rejects its contents. With false,
	 * it drops edits by building a fresh model from the Arrange's prints, then expands and selects
	 * the row at currentPrint; this path always returns true.
	 */
	final boolean commitOrReset(final boolean commit) {
		if (commit) {
			if (editor != null)
				if (!editor.commit(true)) return false;
		}
		else {
			setModel(new IconTreeModel(new PrintRootNode(arrange.repository,arrange.prints)));
			expandRow(arrange.currentPrint);
			setSelectionRow(arrange.currentPrint);
		}
		return true;
	}
}
