/*
 * Maps each series name to an AccSubChoices list and keeps a transient editing dialog for it. The
 * dialog's tree has four levels selected by m_idx: root 0 lists series, 1 lists scheme types, 2
 * lists schemes of that type, and 3 is a scheme leaf whose data is the scheme index. Selecting a
 * leaf loads the editor from that series' per-scheme map, and every editor change or selection
 * change saves back into it through ChoiceTree.save. Merging copies series from another stored
 * AccChoices, and renameSeries rewrites keys or ids across all maps.
 */
package Comps.Scheme;

import Comps.WinAidApp;

import com.mirivia.swingEx.EditorWidget;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.tree.DragTree;
import com.mirivia.swingEx.tree.IconTreeModel;
import com.mirivia.swingEx.tree.IconTreeNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public class AccChoices extends HashMap<String, AccSubChoices> {

	static final long serialVersionUID = 6516293862007908242L;
	static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

	/**
	 * The transient UI fields are not serialized; openDialog and the dialog constructor set them
	 * again.
	 */
	private transient ChoiceTree tree;
	private transient AccChoiceEditor editor;
	private transient EditorWidget mergeSelector;
	private transient JButton deleteButton;
	private transient JToggleButton showToggle;

	private transient AccChoicesDialog dialog;
	private transient ChoiceNode selectedNode;
	private transient WinAidApp archiveWindow;

	final class ChoiceTree extends DragTree {

		private AccChoices owner = AccChoices.this;

		public ChoiceTree() {
			super();
		}

		final void save() {
			// auto-save current status editMode
			if (owner.selectedNode == null || owner.selectedNode.m_idx != 3) {
				return;
			}
			int sid = (int) owner.selectedNode.data;

			ChoiceNode chn = (ChoiceNode) owner.selectedNode.getParent().getParent();

			AccSubChoices map = (AccSubChoices) chn.data;

			if (owner.editor.checkChanges(true)) {
				owner.editor.saveTo(map.map(sid), true);
			}
		}

		@Override
		public final void deleteSelectedNode() {

			// Deleting a leaf nulls its scheme slot without shrinking the list; deleting a series
			// clears its list and stores null under the name, so the key stays and loadChildren
			// and renameSeries skip it.
			if (owner.selectedNode.m_idx == 3) {
				int sid = (int) owner.selectedNode.data;
				ChoiceNode chn = (ChoiceNode) owner.selectedNode.getParent().getParent();
				AccSubChoices map = (AccSubChoices) chn.data;
				map.set(sid, null);
			} else {
				AccSubChoices asc = (AccSubChoices) owner.selectedNode.data;
				asc.clear();
				owner.put(owner.selectedNode.m_name, null);
			}

			// Cleared before the node is removed, so if removal triggers onNodeSelected, save()
			// returns early instead of writing the editor into the slot just nulled.
			owner.selectedNode = null;

			super.deleteSelectedNode();
		}

		@Override
		public final void onNodeSelected(IconTreeNode tnode) {

			// Runs before selectedNode changes, so pending edits go to the leaf being left.
			save();

			if (tnode == null) {
				owner.editor.choices.clear();
				owner.editor.checkChanges(false);
				owner.deleteButton.setEnabled(false);
				owner.selectedNode = null;
				return;
			}

			owner.selectedNode = (ChoiceNode) tnode;

			if (owner.selectedNode.m_idx == 3) {
				owner.deleteButton.setEnabled(true);
				int sid = (int) owner.selectedNode.data;

				ChoiceNode chn = (ChoiceNode) owner.selectedNode.getParent().getParent();

				AccSubChoices createAccSubChoices2 = (AccSubChoices) chn.data;

				// The scheme's index, series, type and flag are copied into the editor before
				// loadFrom, so the editor has them when it loads the map.
				Schemes s = owner.archiveWindow.schemeArchive.getScheme(sid);
				owner.editor.schemeIndex = sid;
				owner.editor.seriesName = chn.m_name;
				owner.editor.m_type = s.m_type;
				owner.editor.m_flag = s.m_flag;
				owner.editor.loadFrom(createAccSubChoices2.map(sid));
			} else {
				// Delete is enabled for series nodes (1) and leaves only; scheme-type nodes (2)
				// cannot be deleted.
				owner.deleteButton.setEnabled(1 == owner.selectedNode.m_idx);
				owner.editor.seriesName = null;
				owner.editor.loadFrom(null);
			}

			owner.editor.checkChanges(false);
		}
	}

	final class ChoiceNode extends IconTreeNode {
		String m_name;
		int m_idx;
		Object data;
		private AccChoices owner = AccChoices.this;

		ChoiceNode(String name, Object data, int idx) {
			this.m_name = name;
			this.m_idx = idx;
			this.data = data;
		}

		@Override
		final public boolean isExpandable() {
			return true;
		}

		@Override
		public final String getLabel() {
			return this.toString();
		}

		@Override
		final public boolean canHaveChildren() {
			return m_idx == 3 || m_idx == 1;
		}

		@Override
		public final void updateSelectable() {
			selectable = m_idx == 3;
		}

		@Override
		final public boolean loadChildren() {

			switch (m_idx) {
			case 0:

				for (String sr : AccChoices.this.keySet()) {
					AccSubChoices asc = AccChoices.this.get(sr);

					if (asc != null)
						add(new ChoiceNode(sr, AccChoices.this.get(sr), 1));
				}
				break;
			case 1:
				AccSubChoices asc = (AccSubChoices) data;

				// A type node is added if some scheme of that type has a nonempty map, or for any
				// scheme of that type when showToggle is on. map(i) is checked for null first
				// because isEmpty(i) dereferences it.
				for (Schemes.Scheme s : Schemes.Scheme.values())
					if (IntStream.range(0, owner.archiveWindow.schemeArchive.schemeCount())
							.anyMatch(i -> (owner.showToggle.isSelected() || (asc.map(i) != null && !asc.isEmpty(i)))
									&& owner.archiveWindow.schemeArchive.getScheme(i).m_type == s))
						add(new ChoiceNode(s.toString(), s, 2));
				break;
			case 2:
				Schemes.Scheme sm = (Schemes.Scheme) data;

				ChoiceNode chn = (ChoiceNode) getParent();

				AccSubChoices createAccSubChoices2 = (AccSubChoices) chn.data;

				for (int i = 0; i < owner.archiveWindow.schemeArchive.schemeCount(); ++i)
					if ((owner.showToggle.isSelected() || (createAccSubChoices2.map(i) != null && !createAccSubChoices2.isEmpty(i)))
							&& owner.archiveWindow.schemeArchive.getScheme(i).m_type == sm) {

						// With the toggle on, a scheme with no map gets an empty one so the leaf
						// has somewhere to save; e.g. size 2 and i 4 pads slots 2 to 4 and sets 4.
						if (createAccSubChoices2.map(i) == null) {

							createAccSubChoices2.adjustSize(new HashMap<String, List<AccChoice>>(), i);
						}

						add(new ChoiceNode(owner.archiveWindow.schemeArchive.getScheme(i).displayName(), Integer.valueOf(i), 3));
					}
				break;
			default:
				break;
			}

			return true;
		}

		@Override
		public final String toString() {
			return m_name;
		}
	}

	final class AccChoicesDialog extends DataPage {

		private AccChoices owner = AccChoices.this;
		/** Every change in the editor is kept at once in the choices of the selected node */
		private final Runnable changeHandler = () -> owner.tree.save();

		/**
		 * @wbp.parser.constructor
		 */
		AccChoicesDialog() {
			super(new BorderLayout());

			setTitle(res.getString("edit_accs"));

			installHelpKey(this, res.getString("AccChoicesHelp"));

			JPanel pl1 = new JPanel();
			deleteButton = new JButton(res.getString("delete"));
			deleteButton.setEnabled(false);

			showToggle = new JToggleButton(res.getString("show"));

			// archiveWindow is read here, so openDialog must set it before building the dialog.
			mergeSelector = new EditorWidget(archiveWindow.getStorage(WinAidApp.solutionNames[2]));

			mergeSelector.setIconProvider((component, item) -> WinAidApp.solutionIcon);

			mergeSelector.setToolTipText(res.getString("merge"));

			mergeSelector.addActionListener(ae -> {

				String src = owner.mergeSelector.getField();

				try {
					AccChoices cc = (AccChoices) owner.mergeSelector.getStorage().resolve(src).read();

					AccChoices dst = owner;

					AccChoices merger = cc;

					// For each non-null series in the loaded file: an existing series is kept if
					// the user answers No; otherwise its list is cleared and replaced. Putting
					// null under a key already present is not a structural change to the HashMap,
					// so the keySet iteration goes on without a ConcurrentModificationException.
					for (String key : merger.keySet()) {
						AccSubChoices t;
						if ((t = merger.get(key)) == null)
							continue;

						AccSubChoices l;
						boolean go = true;

						if ((l = dst.get(key)) != null) {
							if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(null,
									MessageFormat.format(res.getString("SERIESEXISTS"), key), null, JOptionPane.YES_NO_OPTION))
								go = false;

							else
								l.clear();
						}

						if (go) {
							dst.put(key, t);
							merger.put(key, null);
						}
					}

					// Current edits are saved, then the root's children are dropped and a new
					// model is set, so loadChildren rebuilds the tree from the merged map.
					owner.tree.save();
					ChoiceNode tn = (ChoiceNode) owner.tree.getModel().getRoot();
					tn.removeAllChildren();
					owner.tree.setModel(new IconTreeModel(tn));
				} catch (Exception e) {
					JOptionPane.showMessageDialog(null, e.getMessage());
				}
			});

			showToggle.addActionListener(ae -> {
				owner.tree.save();

				// The tree is rebuilt so the toggle's new state decides which type and scheme
				// nodes appear.
				ChoiceNode tn = (ChoiceNode) owner.tree.getModel().getRoot();
				tn.removeAllChildren();
				owner.tree.setModel(new IconTreeModel(tn));
			});

			deleteButton.addActionListener(ae -> {
				owner.tree.deleteSelectedNode();
			});

			pl1.add(mergeSelector);
			pl1.add(deleteButton);
			pl1.add(showToggle);
			add(pl1, BorderLayout.SOUTH);

			tree = new ChoiceTree();
			tree.setRootVisible(false);
			JScrollPane scroll;
			(scroll = new JScrollPane(tree)).setPreferredSize(new Dimension(300, 400));
			add(scroll, BorderLayout.CENTER);

			editor = new AccChoiceEditor();
			editor.archive = archiveWindow.compsArchive;
			editor.m_idSection = "";
			editor.m_size = null;
			editor.setPreferredSize(new Dimension(500, 400));
			// The handler saves through the tree on every change.
			editor.setChangeHandler(changeHandler);
			add(editor, BorderLayout.EAST);
		}

		@Override
		public final void onCommit(boolean b) throws com.mirivia.swingEx.dialogs.ValidationException {

			// Committing with true saves the open leaf; with false the tree gets a fresh root, the
			// merge selector's storage is set again and the editor is emptied.
			if (b) {
				owner.tree.save();
				return;
			}

			owner.tree.setModel(new IconTreeModel(owner.new ChoiceNode("", null, 0)));

			owner.mergeSelector.setStorage(owner.archiveWindow.getStorage(WinAidApp.solutionNames[2]));

			owner.editor.choices.clear();
			owner.editor.checkChanges(false);
		}
	}

	public final DataPage openDialog(WinAidApp windowArchive) {
		// Selection is reset on every call, while the dialog is built once and reused, so later
		// calls see the same tree and editor.
		selectedNode = null;

		archiveWindow = windowArchive;

		if (dialog == null)
			dialog = new AccChoicesDialog();

		return dialog;
	}

	public final void renameSeries(String oid, String nid, boolean idim) {
		// With idim true, every per-scheme map moves the entry under oid to nid, replacing any
		// existing nid entry; otherwise each AccChoice whose m_id equals oid gets nid.
		values().stream().filter(l -> l != null).flatMap(l -> l.stream()).filter(m -> m != null).forEach(m -> {
			
			if (idim) {
				if (m.containsKey(oid)) m.put(nid, m.remove(oid));
			} else {
				m.values().stream().flatMap(l -> l.stream()).filter(acc -> acc.m_id.equals(oid)).forEach(acc -> acc.m_id = nid);
			}
		});
	}
}
