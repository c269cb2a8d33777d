package winprice;

import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.d.ImageLoader;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Libreria di immagini
 * 
 */
public class ImageResources extends ImageLoader {

	/**
	 * Visualizza la lista delle librerie
	 * 
	 * @param dg
	 *            capo finestra
	 */
	public static void showWindow(final Component dg) {
		// Any Throwable from launch is swallowed, and the window simply does not open.
		try {
			launch(ImageResources.class, dg);
		} catch (final Throwable error) {
			return;
		}
	}

	/** Ottieni il file */
	@Override
	protected final StorageItem openResource(final String name,
			final String ext) {
		// DXF names get the extension once: "plan" becomes "plan.dxf", and "plan.dxf" stays as it
		// is. Other names resolve unchanged in the image folder, and ext is ignored.
		if (ext.equals(".dxf"))
			return WinPrice.getInstance2().dxfDir
					.resolve(name + (name.endsWith(ext) ? "" : ext));
		// altrimenti una libreria o una immagine
		return WinPrice.getInstance2().imgDir.resolve(name);
	}

	/** Carica la risorsa */
	public static ImageIcon loadIcon(final Component dg, final String name,
			final Dimension size) {
		// Icons are always looked up as .png.
		return sizedIcon(dg, name, size.width, size.height, ".png");
	}

	/** Carica una immagine di una libreria */
	public static BufferedImage loadImage(final String name,
			final Dimension size) {
		return renderScaledImage(name, size.width, size.height, ".png");
	}

}
