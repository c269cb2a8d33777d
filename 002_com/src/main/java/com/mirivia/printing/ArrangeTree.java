/*
 * Shows the prints, sections and cells of an Arrange as a tree, packed into contentPanel with the
 * scrollable tree in the centre, a property editor on the east and buttons below. Selecting a node
 * commits the previous editor, swaps in the editor for the new node, and enables Delete and
 * new-column according to the node's type. The Load, Save and Delete buttons share one listener
 * that asks for an entry in a combo box and hands the choice to the arrangement. validateOrReset
 * either commits the open editor or rebuilds the whole model from the arrangement's prints.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.tree.ExTreeNode;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultTreeModel;

/** Tree for editing the prints, sections and cells of an arrangement
 * @see com.mirivia.swingEx.tree.ExTree
 * @see Arrange
 */
public final class ArrangeTree extends com.mirivia.swingEx.tree.ExTree {
    private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

    JPanel contentPanel;
	private Arrange arrange;
	private Action deleteAction;
	private Action newColumnAction;
	private com.mirivia.swingEx.dialogs.DataPage editor;
	private com.mirivia.swingEx.dialogs.SingleContentDialog editorDialog = null;
	private JPanel editorHolder=new JPanel();
	private com.mirivia.swingEx.dialogs.DataPage currentItem=null;

	/**
	 * Each row holds an icon URL and a command string; the command string is also the resource key
	 * for the tooltip and for the confirm dialog's title.
	 */
	private Object buttonSpecs[][] = {
		{ResourceHandler.Img.IMG_OPEN_S.getUrl(),"Load"},
		{ResourceHandler.Img.IMG_SAVE_S.getUrl(),"Save"},
		{ResourceHandler.Img.IMG_DELETE_S.getUrl(),"Delete"}
	};

    public ArrangeTree(Arrange arrange) {
    	super(null,true,null);
    	this.arrange=arrange;
    	// The root is a PrintArrayNode, set by validateOrReset, so with it hidden each print shows
    	// as a top-level row.
    	setRootVisible(false);
        
        deleteAction = new AbstractAction("") {
            @Override
            public final void actionPerformed(ActionEvent e) {
            	deleteSelectedNode();	
            }
        };
        registerKeyboardAction(deleteAction,KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0),WHEN_FOCUSED);

        // Bound to the Insert key; onNodeSelected enables it only for section nodes.
        newColumnAction = new NewColumnAction(this,res.getString("NewColumn"),new ImageIcon(ResourceHandler.Img.IMG_NEW_S.getUrl()));
        registerKeyboardAction(newColumnAction,KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,0),WHEN_FOCUSED);
        
        contentPanel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel();
        
        //buttons
        ActionListener bal = e -> {
			// Only Save first commits the open editor, and it aborts if the commit is refused;
			// only Save makes the combo editable, so a new name can be typed.
			String c=e.getActionCommand();
			boolean editable=false;
			if (c.equals("Save")) {         	
				if(!validateOrReset(true)) return;
				editable=true;
	         }
	        	
	         Object s=null;
	         JComboBox cb=new JComboBox();
	         cb.setEditable(editable);
	         arrange.fillComboBox(cb);
	         if  (JOptionPane.showConfirmDialog(this,cb,res.getString(c),JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION) 
	         	s=cb.getSelectedItem();
	         // Cancel, or an empty combo, leaves s null and nothing is passed on.
	         if (s!=null) arrange.handleAction(e.getActionCommand(),s);
		};
				
		
		contentPanel.add(new JScrollPane(this),BorderLayout.CENTER);
        contentPanel.add(editorHolder,BorderLayout.EAST);
        // When createDialog returns null, no dialog button is added; otherwise each click adds the
        // same page to the dialog again before showing it.
        currentItem=arrange.createDialog();
        if (currentItem!=null) {
        	editorDialog= new com.mirivia.swingEx.dialogs.SingleContentDialog<>(Arrange.parent,null,2);
        	JButton jb=new JButton(currentItem.toString());
        	jb.addActionListener(event-> {
        		editorDialog.addPage(currentItem);
                editorDialog.showDialog();
            });
        	buttonPanel.add(jb);
        }
				
		for (Object row[] : buttonSpecs) {
			JButton button;
			ImageIcon icon = new ImageIcon((URL)row[0]);
			button = new JButton(icon);
			button.setToolTipText(res.getString((String) row[1]));
			button.setActionCommand((String) row[1]);
			buttonPanel.add(button);
			button.addActionListener(bal);
		}
		contentPanel.add(buttonPanel,BorderLayout.SOUTH);
	}

    /**
     * With commit true, returns false only when the open editor refuses to commit. With commit
     * false, it always rebuilds the tree and returns true.
     */
    final boolean validateOrReset(boolean commit) {
		if (commit) {
			if (editor!=null&& !editor.commit(true)) return false;
		}
		else {
		   	// A fresh model replaces every existing node, so nothing is expanded afterwards.
		   	DefaultTreeModel dtm=new com.mirivia.swingEx.tree.ExTreeModel(new PrintArrayNode(arrange.prints));
	        setModel(dtm);
	        // With a hidden root and nothing expanded, row i is print i, so printIndex maps
	        // directly to a row.
	        expandRow(arrange.printIndex);
	        setSelectionRow(arrange.printIndex);
		}
		return true;
	}

	@Override
	public final Dimension getPreferredScrollableViewportSize() {
		return new Dimension(250,450);
	}

	@Override
	public final void moveBefore(ExTreeNode node,ExTreeNode target) {

	        	// Reorders only within one parent: a target that is not a sibling gives index -1
	        	// and the move is skipped.
	        	PrintNode pnt=(PrintNode)node.getParent();
	        	int targetIndex=pnt.getIndex(target);
	        	if (targetIndex<0) return;
	        	// On Swing's mutable nodes, insert first removes the node from its current parent.
	        	pnt.insert(node,targetIndex);
 	            ((com.mirivia.swingEx.tree.ExTreeModel)getModel()).nodeStructureChanged(pnt);
		        // Renumbers every child's m_pos in the new order: cells A, B, C with C moved
		        // before A become C, A, B with m_pos 0, 1, 2. Each child must wrap a PrintCell, or
		        // the cast fails.
		        Enumeration children=pnt.children();
		        int n=0;
		        while (children.hasMoreElements()) {
		        	PrintCell w=(PrintCell)((PrintNode)children.nextElement()).m_obj;
		        	w.m_pos=n;
		        	n++;
		        }
	}

	@Override
	public final void onNodeSelected(ExTreeNode selected) {
        // The outgoing editor is committed and removed before any early return.
        if (editor!=null) {
        	editor.commit(true);
        	editorHolder.remove(editor);
        }
		if (selected==null) {
        	return;
        }
        if (selected instanceof PrintArrayNode) {
        	return;
        }
        
        PrintNode node=(PrintNode)selected;
        deleteAction.setEnabled(node.isRemovable());
        newColumnAction.setEnabled(node.m_obj instanceof Xsection);
        if (node.m_obj instanceof PrintCell) editor=((PrintCell)node.m_obj).getPropertyPanel();
        else
        if (node.m_obj instanceof Xsection) editor=((Xsection)node.m_obj).getPropertyPanel();
        else
        if (node.m_obj instanceof Xprint) editor=((Xprint)node.m_obj).getDialog();
        
        if (editor!=null) {
        	editor.commit(false);
	        editorHolder.add(editor);
	        // The holder is laid out again and repainted because a component was added after it
	        // was shown.
	        editorHolder.validate();
	    	editorHolder.repaint();
        }		
	}
}
