/*
 * Renders a table cell value as a 120 by 120 icon showing a square with four labels placed below,
 * left of, above and right of it. The icon is built once in the constructor and reused on each
 * render, and the first label also serves as the sort key.
 */
package winprice;

import com.mirivia.crypto.IconImages;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.table.RenderableValue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

final public class PriceLabel implements RenderableValue {

	private String[] labels;
	ImageIcon icon;

	public PriceLabel(String[] labels) {
		this.labels = labels;
		icon = new ImageIcon(createLabelImage(labels));
	}

	/**
	 * Needs at least four labels; if any of the first four is null, only a red square is drawn and
	 * no text. Otherwise each label's base name is centered on its anchor, so text 40 wide below
	 * the square starts at x = 60 - 20 = 40.
	 */
	public static BufferedImage createLabelImage(String[] labels) {
		final boolean nb = labels[0] != null && labels[1] != null && labels[2] != null && labels[3] != null;
		BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = IconImages.createCanvas(image);
		FontRenderContext frc = g.getFontRenderContext();
		if (!nb) {
			g.setColor(Color.red);
		}
		g.drawRect(30, 30, 60, 60);
		if (nb) {
			String[] validated = new String[labels.length];
			Arrays.setAll(validated, (i) -> {
				return StorageItem.baseName(labels[i]);
			});
			TextLayout tl = new TextLayout(validated[0], WinPrice.smallFont, frc);
			Rectangle2D bounds = tl.getBounds();
			g.clearRect((int) (60.0 - bounds.getWidth() / 2), (int) (110.0 + bounds.getHeight() / 2),
					(int) bounds.getWidth(), (int) bounds.getHeight());
			tl.draw(g, (float) (60.0 - bounds.getWidth() / 2), (float) (110.0 + bounds.getHeight() / 2));
			tl = new TextLayout(validated[1], WinPrice.smallFont, frc);
			bounds = tl.getBounds();
			g.clearRect((int) (20.0 - bounds.getWidth() / 2), (int) (60.0 - bounds.getHeight() / 2 - 1),
					(int) bounds.getWidth(), (int) bounds.getHeight() + 4);
			tl.draw(g, (float) (30.0 - bounds.getWidth() / 2), (float) (60.0 + bounds.getHeight() / 2));
			tl = new TextLayout(validated[2], WinPrice.smallFont, frc);
			bounds = tl.getBounds();
			g.clearRect((int) (60.0 - bounds.getWidth() / 2), (int) (10.0 + bounds.getHeight() / 2),
					(int) bounds.getWidth(), (int) bounds.getHeight());
			tl.draw(g, (float) (60.0 - bounds.getWidth() / 2), (float) (10.0 + bounds.getHeight() / 2));
			tl = new TextLayout(validated[3], WinPrice.smallFont, frc);
			bounds = tl.getBounds();
			// The right label sits on the square's edge at x 90, so an area slightly taller than
			// the text is cleared to keep the line out of it.
			g.clearRect((int) (90.0 - bounds.getWidth() / 2), (int) (60.0 - bounds.getHeight() / 2 - 1),
					(int) bounds.getWidth(), (int) bounds.getHeight() + 4);
			tl.draw(g, (float) (90.0 - bounds.getWidth() / 2), (float) (60.0 + bounds.getHeight() / 2));
		}
		return image;
	}

	@Override
	public final void render(TableCellRenderer r) {
		// Expects a DefaultTableCellRenderer; the icon replaces any text in the cell.
		DefaultTableCellRenderer defr = (DefaultTableCellRenderer) r;
		defr.setIcon(icon);
		defr.setText(null);
	}

	@Override
	public final Comparable getSortKey() {
		// Sorts by the full first label, not by the base name shown in the icon.
		return labels[0];
	}

}
