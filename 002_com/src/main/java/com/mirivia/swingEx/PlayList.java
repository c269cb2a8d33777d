/*
 * A navigation bar over a list of items held in a DataCursor, which pairs the list with a current
 * index. The label above the buttons shows the current item's text, and every move or edit
 * refreshes it and notifies change listeners. The centre play button removes the current item when
 * canRemove allows it, then fires an action with command "play". load reads a whole cursor from a
 * file chosen by the user, and close writes it back to that file, or to one chosen then.
 */
package com.mirivia.swingEx;

import com.mirivia.storage.FileStorageFactory;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageItem;
import com.mirivia.utils.ResourceHandler;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class PlayList<T> extends NavigationBar {
	private String playCommand = "play";
	/**
	 * Static, so every PlayList shares one chooser and its current directory.
	 */
	private static JFileChooser fileChooser = new JFileChooser();
	private JButton playButton;
	private final JLabel label = new JLabel();
	private boolean small;
	private DataCursor<T> cursor = new DataCursor<T>();
	private StorageItem currentStore = null;
	private final FileStorageFactory storage = FileStorageFactory.getInstance();

	private PlayList(boolean bSmall) {
		// bSmall is not consulted: small is always true, so the bar uses 20-pixel buttons and the
		// S icons.
		small = true;
		label.setHorizontalAlignment(JLabel.CENTER);
		playButton = new JButton(new AbstractAction("") {
			@Override
			public final void actionPerformed(ActionEvent e) {
				if (cursor.index>=0 && cursor.index<cursor.items.size() &&
						canRemove(cursor.items.get(cursor.index))) {
					cursor.items.remove(cursor.index);
					updateLabel();
					fireActionPerformed(playCommand);
				}
			}
		});
		playButton.setName("playButton");
		// Must come after playButton is assigned, because init calls createMainComponent and the
		// overridden updateUI, and both use playButton.
		init(small);
	}
	
	public PlayList() {
		this(true);
		cursor.items = new ArrayList<T>();
		cursor.index = 0;
		updateLabel();
	}
	
	public PlayList(Collection<T> c) {
		this(true);
		cursor.items = new ArrayList<T>(c);
		cursor.index = 0;
		updateLabel();		
	}
	
	public final void load() throws StorageException {
		// Cancelling the dialog leaves the current list and store unchanged.
		if (fileChooser.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION)
			return;
		File selectedFile = fileChooser.getSelectedFile();
		currentStore = storage.itemAt(selectedFile.getPath());
		// The stored object replaces the whole cursor through an unchecked cast. Keeping
		// currentStore lets close write back to the same file.
		cursor = (DataCursor<T>)currentStore.read();
		updateLabel();
	}
	
	protected boolean canRemove(T item) {
		return true;
	}
	
	public final void close() throws StorageException {
		// An empty list is never written, and no dialog appears.
		if (cursor.items.isEmpty())
			return;
		if (currentStore==null) {
			// Shown only when nothing was loaded; cancelling means nothing is written.
			if (fileChooser.showSaveDialog(this)!=JFileChooser.APPROVE_OPTION)
				return;
			currentStore = storage.itemAt(fileChooser.getSelectedFile().getPath());
		}
		currentStore.writeObject(cursor);
	}
	
	@Override
	protected final JComponent createExtraComponent() {
		return label;
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension dim = playButton.getPreferredSize();
		// The width is fixed at five button widths, four navigation buttons plus play. With small
		// buttons that is 100 pixels plus insets, whatever the play button would prefer.
		dim.width = 5*(small ? 20 : 28);
		Insets insets = getInsets();
		dim.width += insets.left + insets.right;
		dim.height += insets.top + insets.bottom + label.getPreferredSize().height;
		return dim; 
	}
	
	@Override
	public void updateUI() {
		super.updateUI();
		Icon icon = UIManager.getIcon("JPlayer.playBtn.image" + (small ? "S" : "L"));
		if (icon == null)
			icon = new ImageIcon(small ? ResourceHandler.Img.IMG_PLAY_S.getUrl() : ResourceHandler.Img.IMG_PLAY.getUrl());
		playButton.setIcon(icon);		
	}
	
	private void updateLabel() {
		// Guards both ends: after last() on an empty list the index is -1, and after removing the
		// final item it equals size.
		if (cursor.index>=0 && cursor.index<cursor.items.size())
			label.setText(cursor.items.get(cursor.index).toString());
		else
			label.setText("");
		fireStateChanged();
	}

	@Override
	protected final JComponent createMainComponent() {
		return playButton;
	}
	
	@Override
	protected final void next(int modifiers) {
		// Stops at the final item: with 3 items and index 2, the index stays 2.
		if (cursor.index < cursor.items.size() - 1)
			cursor.index++;
		updateLabel();
	}
	
	@Override
	protected final void previous(int modifiers) {
		if (cursor.index>0)
			cursor.index--;
		updateLabel();
	}
	
	@Override
	protected final void first(int modifiers) {
		cursor.index = 0;
		updateLabel();
	}
	
	@Override
	protected final void last(int modifiers) {
		// Gives -1 when the list is empty, which updateLabel shows as a blank label.
		cursor.index = cursor.items.size()-1;
		updateLabel();
	}	
}
