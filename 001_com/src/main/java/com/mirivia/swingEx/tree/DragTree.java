/*
 * A JTree that renders icon nodes, loads children when a node expands, and lets the user drag a
 * node onto another node or onto a separate drop area. Mouse presses record the dragged node,
 * drags track the accepting node under the pointer and scroll the enclosing scroll pane, and
 * releases report the drop, the selection, popups and double-clicks. The dragged node, the drop
 * target and the dragging flag are shared between the renderer and the mouse handler, and the
 * release clears them. Selection, activation and drop are passed to overridable hooks that do
 * nothing by default.
 */
package com.mirivia.swingEx.tree;

import com.mirivia.utils.ResourceHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Position;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DragTree extends JTree implements KeyListener, TreeSelectionListener {

    /**
     * The drop-target borders reserve a 15 pixel left strip; mouseReleased treats a click inside
     * that same strip as a click on the node.
     */
    private static final EmptyBorder EMPTY_BORDER = new EmptyBorder(1, 1, 1, 1);
    private static final Border SELECTED_BORDER = new MatteBorder(0, 15, 0, 0,
            new ImageIcon(ResourceHandler.Img.IMG_CBOX.getUrl()));
    private static final Border UNSELECTED_BORDER = new MatteBorder(1, 15, 1, 1, Color.white);
    private static final Color SELECTED_BACKGROUND = new Color(0, 0, 128);
    private static final Color SELECTED_TEXT_COLOR = Color.white;

    private DefaultTreeCellEditor cellEditor;

    private IconTreeNode editingNode, draggedNode;

    private Cursor dragCursor, noDropCursor;
    /**
     * Node currently under the pointer that accepts the dragged node; the renderer paints it with
     * the highlight colours.
     */
    private IconTreeNode dropTarget = null;

    /**
     * Set on the first drag event of a gesture so the drag cursor is applied only once; reset on
     * release.
     */
    private boolean dragging = false;
    private final JPopupMenu popupMenu = new JPopupMenu();
    /**
     * Optional component outside the tree; releasing a drag inside it also triggers onDrop, even
     * with no target node.
     */
    private JComponent dropArea = null;

    public DragTree() {
        this(null, false, null);
    }

    public DragTree(IconTreeModel model) {
        this(model, false, null);
    }

    public DragTree(IconTreeModel model, boolean editable, JComponent dropArea) {
        super(model);
        // The tree must be registered with the tooltip manager, or getToolTipText below is never
        // consulted.
        ToolTipManager.sharedInstance().registerComponent(this);
        putClientProperty("JTree.lineStyle", "Angled");
        final NodeRenderer renderer = new NodeRenderer();
        setCellRenderer(renderer);
        addTreeExpansionListener(new TreeExpansionListener() {
            public final void treeExpanded(TreeExpansionEvent event) {
                // Every expansion reloads the expanded node's children through a NodeLoader,
                // marked as a user action.
                loadChildren(getNode(event.getPath()), true);
            }

            public final void treeCollapsed(TreeExpansionEvent event) { }
        });
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setShowsRootHandles(true);
        this.dropArea = dropArea;
        if (editable) {
            cellEditor = new DefaultTreeCellEditor(this, renderer);
            cellEditor.addCellEditorListener(new CellEditorListener() {
                public final void editingStopped(ChangeEvent event) {
                    // editingNode is set by isPathEditable when editing begins, so only a node
                    // that passed that check gets the edited label.
                    if (editingNode != null) {
                        String label = cellEditor.getCellEditorValue().toString();
                        editingNode.setLabel(label);
                        refreshNode(editingNode);
                    }
                    editingNode = null;
                }

                public final void editingCanceled(ChangeEvent event) {
                    editingNode = null;
                }
            });
            setCellEditor(cellEditor);
            setEditable(true);
        }
        ImageIcon dc = new ImageIcon(ResourceHandler.Img.IMG_DRAG.getUrl());
        dragCursor = Toolkit.getDefaultToolkit().createCustomCursor(dc.getImage(),
                new Point(5, 5), "D&D Cursor");
        ImageIcon nc = new ImageIcon(ResourceHandler.Img.IMG_NODROP.getUrl());
        noDropCursor = Toolkit.getDefaultToolkit().createCustomCursor(nc.getImage(),
                new Point(15, 15), "NoDrop Cursor");
        NodeMouseHandler handler = new NodeMouseHandler();
        addMouseListener(handler);
        addMouseMotionListener(handler);
        addKeyListener(this);
        addTreeSelectionListener(this);
    }

    public void setModel(TreeModel newModel) {
        // A null model is ignored and the current model stays in place; otherwise the root's
        // children are loaded before the tree sees the model.
        if (newModel == null) {
            return;
        }
        IconTreeNode root = (IconTreeNode) newModel.getRoot();
        root.loadChildren();
        super.setModel(newModel);
    }

    public final JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    /**
     * Besides answering, this records the node as editingNode, which the editor listener later
     * uses when editing stops.
     */
    public boolean isPathEditable(TreePath path) {
        if (path != null) {
            IconTreeNode node = getNode(path);
            if (node.isEditable()) {
                editingNode = node;
                return true;
            }
        }
        return false;
    }

    public String getToolTipText(MouseEvent evt) {
        if (evt != null) {
            TreePath p = getPathForLocation(evt.getX(), evt.getY());
            if (p != null) {
                IconTreeNode node = getNode(p);
                return node.getLabel();
            }
        }
        return null;
    }

    public static IconTreeNode getNode(TreePath path) {
        return (IconTreeNode) path.getLastPathComponent();
    }

    /**
     * Removes the selected node only when it is both a container and able to have children; other
     * nodes are left alone. The parent is captured first so the model can be told which subtree
     * changed.
     */
    public void deleteSelectedNode() {
        TreePath selPath = getSelectionPath();
        repaint();
        if (selPath != null) {
            IconTreeNode sel = getNode(selPath);
            if (!sel.isContainer() || !sel.canHaveChildren()) {
                return;
            }
            TreeNode parent = sel.getParent();
            sel.removeFromParent();
            ((IconTreeModel) getModel()).nodeStructureChanged(parent);
        }
    }

    /**
     * Gates the right-click popup in mouseReleased; returning false here means no popup appears
     * unless a subclass overrides it.
     */
    public boolean canDrop(IconTreeNode dropTarget) {
        return false;
    }

    public void onNodeSelected(IconTreeNode node) { }

    public void onNodeActivated(IconTreeNode node) { }
    
    public void onDrop(IconTreeNode draggedNode, IconTreeNode dropTarget) { }


    public final IconTreeNode getSelectedNode() {
        // Yields null when nothing is selected.
        return Optional.ofNullable(getSelectionPath()).map(path -> getNode(path)).orElse(null);
    }

    /**
     * Adds the node returned by getOwnerNode under the selected node and opens it for editing,
     * returning it. Returns null with no selection, an unselectable parent, or a null new node.
     */
    public final IconTreeNode addChildNode() {
        repaint();
        TreePath selPath = getSelectionPath();
        if (selPath != null) {
            IconTreeNode parent = getNode(selPath);
            if (!parent.isSelectable()) {
                return null;
            }
            // A node never expanded has not had its children loaded, so they are loaded first and
            // the new child joins the full list.
            if (!hasBeenExpanded(selPath)) {
                parent.loadChildren();
            }
            IconTreeNode newChild = parent.getOwnerNode();
            if (newChild == null) {
                return null;
            }
            parent.add(newChild);
            ((DefaultTreeModel) getModel()).nodeStructureChanged(parent);
            TreePath newPath = selPath.pathByAddingChild(newChild);
            scrollPathToVisible(newPath);
            // Editing goes through isPathEditable, so the new node's label is written back only if
            // the node reports itself editable.
            startEditingAtPath(newPath);
            return newChild;
        }
        return null;
    }

    /**
     * A leaf only needs a structure notification; for other nodes the children are discarded and
     * loaded again, not marked as a user action.
     */
    public final void refreshNode(IconTreeNode node) {
        if (node.isLeaf()) {
            ((IconTreeModel) getModel()).nodeStructureChanged(node);
        } else {
        	node.removeAllChildren();
            loadChildren(node, false);
        }
    }

    public static void onChildrenLoaded() { }

    private void loadChildren(IconTreeNode parent, boolean userAction) {
        NodeLoader loader = new NodeLoader(this, parent, userAction);
        loader.start();
    }

    public void keyTyped(KeyEvent evt) { }

    public void keyPressed(KeyEvent evt) { }

    /**
     * Type-ahead: the released key's character is matched against row text starting at the first
     * selected row; the match is scrolled into view but not selected. Nothing happens when no row
     * is selected (row -1).
     */
    public void keyReleased(KeyEvent evt) {
        char c = evt.getKeyChar();
        if (getMinSelectionRow() >= 0) {
            TreePath newPath = getNextMatch(new String(new char[] { c }), getMinSelectionRow(), Position.Bias.Forward);
            if (newPath != null) {
                scrollPathToVisible(newPath);
            }
        }
    }

    public void valueChanged(TreeSelectionEvent evt) {
        TreePath newPath = evt.getNewLeadSelectionPath();
        IconTreeNode node = null;
        if (newPath != null) {
        	node = getNode(newPath);
        }
        // Called with null when the selection is cleared.
        onNodeSelected(node);
    }

    final class NodeRenderer extends DefaultTreeCellRenderer {
    	private DragTree owner;

        public NodeRenderer() {
            super();
            owner = DragTree.this;
            setLeafIcon(null);
            setOpenIcon(null);
        }

        public final Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            IconTreeNode node = (IconTreeNode) value;
            // The drop target is drawn with the non-selection colours set to navy and white, and
            // sel is forced false so these colours show even if the target is also the selected
            // row.
            if (value.equals(owner.dropTarget)) {
                setBackgroundNonSelectionColor(SELECTED_BACKGROUND);
                setTextNonSelectionColor(SELECTED_TEXT_COLOR);
                sel = false;
            } else {
                setBackgroundNonSelectionColor(tree.getBackground());
                Color col = node.getColor();
                // A node without its own colour falls back to the tree's foreground.
                if (col == null) {
                    col = tree.getForeground();
                }
                setTextNonSelectionColor(col);
            }
            Component renderer = super.getTreeCellRendererComponent(tree, value,
                    sel, expanded, leaf, row, hasFocus);
            // Set after the superclass call, which would otherwise overwrite the border.
            if (node.isDropTarget()) {
                setBorder(node.isSelected() ? SELECTED_BORDER : UNSELECTED_BORDER);
            } else {
                setBorder(EMPTY_BORDER);
            }
            setIcon(expanded ? node.getExpandedIcon() : node.getIcon());
            return renderer;
        }
    }

    final class NodeMouseHandler extends MouseInputAdapter {
    	private DragTree owner;

    	private NodeMouseHandler() {
            super();
            owner = DragTree.this;
        }

        public final void mousePressed(MouseEvent evt) {
            // The drag source is the selected node, not the node under the pointer; only draggable
            // nodes start a drag.
            IconTreeNode start = owner.getSelectedNode();
            if (start != null && start.isDraggable()) {
                owner.draggedNode = start;
                if (owner.dropArea != null) {
                    owner.dropArea.setCursor(owner.dragCursor);
                }
            }
            owner.dropTarget = null;
        }

        public final void mouseDragged(MouseEvent evt) {
            if (owner.draggedNode == null) {
                return;
            }
            if (!owner.dragging) {
                owner.dragging = true;
                owner.setCursor(owner.dragCursor);
            }
            // The event point is converted to screen coordinates, then to scroll pane coordinates.
            // Example: tree at screen (100,200) and event at (10,30) give screen (110,230); with
            // the scroll pane at (90,180) that is (20,50) inside the pane.
            Component source = (Component) evt.getSource();
            Point treePos = source.getLocationOnScreen();
            int screenX = treePos.x + evt.getX();
            int screenY = treePos.y + evt.getY();
            DragTree tree = owner;
            Container c = tree.getParent();
            // Requires the tree to have a JScrollPane ancestor.
            while (!(c instanceof JScrollPane)) {
                c = c.getParent();
            }
            tree.dropTarget = null;
            JScrollPane scrollPane = (JScrollPane) c;
            Point spPos = scrollPane.getLocationOnScreen();
            int scrollX = screenX - spPos.x;
            int scrollY = screenY - spPos.y;
            if (!scrollPane.contains(scrollX, scrollY)) {
                // dragging above or below the scroll pane scrolls the view
                JViewport vp = scrollPane.getViewport();
                Point vpPos = vp.getViewPosition();
                // Largest view position that still fills the viewport; each step moves three
                // pixels and is clamped between 0 and this value. Example: view 500 high in a 200
                // high viewport gives 300, so from y=299 a downward step stops at 300.
                int maxY = vp.getView().getHeight() - vp.getHeight();
                int scrollStep = 3;
                // Scrolling happens only while the pointer stays horizontally within the pane,
                // strictly between its left and right edges.
                if (scrollX > 0 && scrollX < scrollPane.getWidth() && scrollY < 0) {
                    vpPos.y -= scrollStep;
                    vpPos.y = Math.max(0, vpPos.y);
                    vpPos.y = Math.min(maxY, vpPos.y);
                    vp.setViewPosition(vpPos);
                }
                if (scrollX > 0 && scrollX < scrollPane.getWidth() && scrollY > scrollPane.getHeight()) {
                    vpPos.y += scrollStep;
                    vpPos.y = Math.max(0, vpPos.y);
                    vpPos.y = Math.min(maxY, vpPos.y);
                    vp.setViewPosition(vpPos);
                }
            } else {
                Point ctPos = tree.getLocationOnScreen();
                // Screen coordinates are converted back to tree coordinates to find the row under
                // the pointer.
                TreePath p = tree.getPathForLocation(screenX - ctPos.x, screenY - ctPos.y);
                if (p != null) {
                    IconTreeNode node = getNode(p);
                    // A node becomes the drop target only if it accepts the dragged node;
                    // otherwise the target stays null and the no-drop cursor is shown below.
                    if (node.acceptsChild(tree.draggedNode)) {
                        tree.dropTarget = node;
                        tree.scrollPathToVisible(p);
                        tree.setCursor(tree.dragCursor);
                    }
                }
            }
            if (owner.dropTarget == null) {
                owner.setCursor(owner.noDropCursor);
            }
            owner.repaint();
        }

        public final void mouseReleased(MouseEvent evt) {
            IconTreeNode node = owner.getSelectedNode();
            if (node != null) {
                Rectangle r = owner.getPathBounds(owner.getSelectionPath());
                // click within the 15 pixel wide area at the left of the node
                if (r != null && evt.getX() >= r.x && evt.getX() < r.x + 15) {
                    node.onClick();
                }
            }
            if (owner.draggedNode != null) {
                if (owner.dropArea != null) {
                    owner.dropArea.setCursor(Cursor.getDefaultCursor());
                }
                owner.setCursor(Cursor.getDefaultCursor());
                // Relative coordinates stay 0 when there is no drop area, but the drop-area test
                // below is then false anyway.
                int relX = 0, relY = 0;
                if (owner.dropArea != null) {
                    Point p = owner.dropArea.getLocationOnScreen();
                    relX = evt.getXOnScreen() - p.x;
                    relY = evt.getYOnScreen() - p.y;
                }
                // A drop fires on a target other than the dragged node, or on release inside the
                // drop area, in which case dropTarget may be null.
                if ((owner.dropTarget != null && owner.dropTarget != owner.draggedNode) ||
                        (owner.dropArea != null && owner.dropArea.contains(relX, relY))) {
                    owner.onDrop(owner.draggedNode, owner.dropTarget);
                }
                // Drag state is cleared on every release that followed a drag, whether or not a
                // drop fired.
                owner.dragging = false;
                owner.draggedNode = null;
                owner.dropTarget = null;
            }
            owner.repaint();
            int x = evt.getX();
            int y = evt.getY();
            TreePath selPath = owner.getPathForLocation(x, y);
            if (selPath == null) {
                return;
            }
            IconTreeNode selectedNode = getNode(selPath);
            // The constructor sets single selection, so normally the node under the pointer
            // becomes the selection on release.
            if (owner.getSelectionModel().getSelectionMode() == TreeSelectionModel.SINGLE_TREE_SELECTION) {
                owner.setSelectionPath(selPath);
            }
            // A right-click shows the popup only when canDrop approves the node and the menu has
            // at least one item; any other button counts as activation on a double-click.
            if (evt.getButton() == MouseEvent.BUTTON3) {
                if (owner.canDrop(selectedNode)) {
                    owner.scrollPathToVisible(selPath);
                    if (owner.popupMenu.getComponentCount() > 0) {
                        owner.popupMenu.show(owner, x, y);
                    }
                }
            } else {
                if (evt.getClickCount() > 1) {
                    owner.onNodeActivated(selectedNode);
                }
            }
        }
    }

}
