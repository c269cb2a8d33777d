package com.mirivia.swingEx;

import com.mirivia.swingEx.apps.AppFrame;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the file named by {@link MergeIf#describe describe(file)} from a folder
 * of the server and hands its stream to {@link MergeIf#process(InputStream)}.
 */
public class MergeTask extends Worker {
	private final MergeIf target;
	private final String folder;
	private final String server;

	public MergeTask(MergeIf target, Component component, String folder, String server) {
		super(component);
		this.target = target;
		this.folder = folder;
		this.server = server;
	}

	@Override
	public final void work() {
		String base = server.endsWith("/") ? server : server + "/";
		try (InputStream in = new URL(base + folder + "/" + target.describe(MergeIf.Strings.file)).openStream()) {
			target.process(in);
		} catch (FileNotFoundException e) {
			AppFrame.getInstance().showMessage(target.describe(MergeIf.Strings.nodb));
		} catch (IOException e) {
			AppFrame.getInstance().showException(e);
		}
	}
}
