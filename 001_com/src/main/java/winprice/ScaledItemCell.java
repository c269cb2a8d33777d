package winprice;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.table.RenderableValue;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/*** Item che mostra il nome e la misura in forma di icona ridimensionata */
public final class ScaledItemCell implements RenderableValue {

	/** L'icona. */
	private final Icon icon;
	/** Nome e misura. */
	private String name, label;
	/** Misura dell'icona. */
	private RealPoint point;
	/** Tipo di misura. */
	private final WinPrice.ScaleKind scaleKind;

	/*** Crea un nuovo articolo per la lista combo */
	public ScaledItemCell(final Component component, final String name,
	final String label, final RealPoint point,
	final WinPrice.ScaleKind scalekind) {
		this.label = label;
		this.name = name;
		this.point = point;
		scaleKind = scalekind;
		// This must come after the fields are set, because createIcon reads name, point and
		// scaleKind. The icon is built once and reused on every render.
		icon = createIcon(component);
	}

	/** Crea l'icona */
	public final ImageIcon createIcon(final Component component) {
		return WinPrice.getInstance2().loadScaledIcon(component,
				name, point, scaleKind);
	}

	/*** Imposta icona e testo nel renderer */
	@Override
	public final void render(final TableCellRenderer renderer) {
		// The renderer must be a DefaultTableCellRenderer, or the cast throws ClassCastException.
		final DefaultTableCellRenderer cellRenderer =
				(DefaultTableCellRenderer) renderer;
		cellRenderer.setIcon(icon);
		cellRenderer.setText(label);
	}

	/*** Restituisce la chiave di ordinamento della colonna */
	@Override
	@SuppressWarnings("rawtypes")
	public final Comparable getSortKey() {
		// Rows sort by the label text, not by name or icon.
		return label;
	}

}
