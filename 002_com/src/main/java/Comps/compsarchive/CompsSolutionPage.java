/*
 * Edits a CompsSolution reached through dataPanel, in two passes of onCommit. With bValidate
 * false, it copies the solution's settings into the annotated page fields. It then enables or
 * disables controls, and limits combo items, according to the Kind selected in the m_kind list and
 * whether the series m_ss is empty. With bValidate true, it runs transferFields and writes the
 * fields back into the solution, clearing its sections when any compared setting changed. attach
 * resets kind before the base class attaches the dialog.
 */
package Comps.compsarchive;

import Comps.ArchiveIf.Kind;
import Comps.ArchiveIf.Sof;
import Comps.ArchiveIf.Style;
import Comps.ArchiveIf.Tubol;
import Comps.Section.SectionInp;
import Comps.compsarchive.CompsSolution.GbPos;
import Comps.compsarchive.CompsSolution.Shape;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.TableData;

import java.util.EnumSet;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;

public class CompsSolutionPage extends DataPage {

	/**
	 * Shared bundle for the localized column headers; a key missing from Comps.Res makes class
	 * initialisation fail with MissingResourceException.
	 */
	static final private ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
	/**
	 * Seven columns, each a localized header, a preferred width and a JLabel alignment constant;
	 * the third to fifth columns are right-aligned, the rest left-aligned.
	 */
	static final private ColumnSpec cs[] = {
		new ColumnSpec(res.getString("Utilizzo"), 200, JLabel.LEFT),
		new ColumnSpec(res.getString("Apertura"), 100, JLabel.LEFT),
		new ColumnSpec(res.getString("Binari"), 60, JLabel.RIGHT),
		new ColumnSpec(res.getString("Posizione"), 100, JLabel.RIGHT),
		new ColumnSpec(res.getString("Sagoma"), 100, JLabel.RIGHT),
		new ColumnSpec(res.getString("Spessore"), 80, JLabel.LEFT),
		new ColumnSpec(res.getString("Profilo"), 200, JLabel.LEFT)
	};
	/**
	 * Both icons are resolved from the classpath once, when the class loads.
	 */
	static final private ImageIcon
		opaq = new ImageIcon(CompsSolutionPage.class.getResource("/Comps/img/Ripulisci soluzione profili.gif")),
		emph = new ImageIcon(CompsSolutionPage.class.getResource("/Comps/img/Visualizza soluzione profili.gif"));

	class SolData implements TableData {

		@Column(size = 6)
		Object m_objs[];

		IconCellStyle m_icon;

		SectionInp m_inp;
	}

	@Data(control = Ctrl.ComboBoxEx, title = "Sagoma", span = 1)
	private CompsSolution.Shape m_shape;

	@Data(control = Ctrl.ComboBoxEx, title = "Stile", span = 1)
	private Style m_styleFix;

	@Data(control = Ctrl.ComboBoxEx, title = "Profilo_infer_", span = 1)
	private boolean m_bInfL;

	@Data(control = Ctrl.ComboBoxEx, title = "Posizione_FV", span = 2)
	private CompsSolution.GbPos m_posGBFix;

	@Data(control = Ctrl.ComboBoxEx, title = "Stile_FV", span = 2)
	private Style m_styleGbFix;

	@Data(control = Ctrl.ComboBoxEx, title = "su_telaio_est_", span = 3)
	private Sof m_sashOnFrameExt;

	@Data(control = Ctrl.ComboBoxEx, title = "su_telaio_int_", span = 3)
	private Sof m_sashOnFrameInt;

	@Data(control = Ctrl.ComboBoxEx, title = "Sagoma", span = 3)
	private Style m_styleOpen;

	@Data(control = Ctrl.ComboBoxEx, title = "Posizione_FV", span = 3)
	private CompsSolution.GbPos m_posGBSash;

	@Data(control = Ctrl.ComboBoxEx, title = "Stile_FV", span = 3)
	private Style m_styleGbOpen;

	/**
	 * One entry per antaOpen flag of the solution, holding a Riporto or RiportoT key string; the
	 * matching controls are addressed by name as m_sof_ plus a Sof ordinal.
	 */
	@Data(control = Ctrl.ComboBoxEx, enumType = Sof.class, key = "antaNo", span = 4)
	private String m_sof[];

	@Data(control = Ctrl.ComboBoxEx, title = "Tubolarit_", span = 4)
	private Tubol m_tubolSash;

	@Data(control = Ctrl.ComboBoxEx, title = "Montante", span = 4)
	private Tubol m_tubolMullionOpen;

	@Data(control = Ctrl.ComboBoxEx, title = "Montante", span = 2)
	private Tubol m_tubolMullionFix;

	@Data(control = Ctrl.ComboBoxEx, title = "Tubolarit_", span = 2)
	private Tubol m_tubolFrame;

	@Data(control = Ctrl.ComboBoxEx, title = "Serie")
	private String m_ss;

	private Kind kind;

	/** Holds the solution that the page edits */
	static final class SolutionSource {
		private CompsSolution source;

		final CompsSolution getSource() {
			return source;
		}
	}

	/**
	 * Every read and write of the edited solution in onCommit goes through getSource() on this
	 * holder.
	 */
	private final SolutionSource dataPanel = new SolutionSource();

	@Override
	final public void attach(JDialog dlg) {
		// Cleared before the base attach so a Kind from an earlier use of the page does not carry
		// into the new dialog.
		kind = null;
		super.attach(dlg);
	}

	@Override
	public final void onCommit(boolean bValidate) throws ValidationException {
		if (!bValidate) {
			// The Kind picked in the m_kind list drives every enable and item rule below.
			Kind kindNew = ((JList<Kind>)findComponent("m_kind")).getSelectedValue();
			// fails early when nothing is selected
			kindNew.ordinal();
			// Load pass: the page fields are refreshed from the solution before transferFields
			// runs.
			m_ss = ((CompsSolution)dataPanel.getSource()).m_ss;
			m_shape = ((CompsSolution)dataPanel.getSource()).shape;
			m_styleFix = ((CompsSolution)dataPanel.getSource()).m_styleFix;
			m_tubolFrame = ((CompsSolution)dataPanel.getSource()).m_tubolFrame;
			m_bInfL = ((CompsSolution)dataPanel.getSource()).m_bInfL;
			// Name mapping to keep in mind: styleOther feeds m_styleGbFix and styleCorner feeds
			// m_styleGbOpen; the write-back below uses the same pairing.
			m_styleGbFix = ((CompsSolution)dataPanel.getSource()).styleOther;
			m_styleGbOpen = ((CompsSolution)dataPanel.getSource()).styleCorner;
			m_posGBFix = ((CompsSolution)dataPanel.getSource()).m_posGBFix;
			m_posGBSash = ((CompsSolution)dataPanel.getSource()).m_posGBSash;
			m_styleOpen = ((CompsSolution)dataPanel.getSource()).m_styleOpen;
			m_sashOnFrameInt = ((CompsSolution)dataPanel.getSource()).m_sashOnFrameInt;
			m_sashOnFrameExt = ((CompsSolution)dataPanel.getSource()).m_sashOnFrameExt;
			m_tubolSash = ((CompsSolution)dataPanel.getSource()).m_tubolSash;
			m_tubolMullionOpen = ((CompsSolution)dataPanel.getSource()).m_tubolMullionOpen;
			m_tubolMullionFix = ((CompsSolution)dataPanel.getSource()).m_tubolMullionFix;
			// Each antaOpen flag becomes a key string, true giving Riporto and false RiportoT, so
			// m_sof needs at least antaOpen.length entries.
			for (int i = 0; i < ((CompsSolution)dataPanel.getSource()).antaOpen.length; ++i) {
				m_sof[i] = ((CompsSolution)dataPanel.getSource()).antaOpen[i]?KeyS.T2cp.Riporto.toString() : KeyS.T2cp.RiportoT.toString();
			}
			// An empty series disables these controls; Pivoting also disables shape, fixed style,
			// frame and fixed mullion.
			setEnabledByName("m_shape", kindNew != Kind.Pivoting && !m_ss.isEmpty());
			setEnabledByName("m_styleFix", kindNew != Kind.Pivoting && !m_ss.isEmpty());
			setEnabledByName("m_tubolFrame", kindNew != Kind.Pivoting && !m_ss.isEmpty());
			setEnabledByName("m_tubolMullionFix", kindNew != Kind.Pivoting && !m_ss.isEmpty());
			setEnabledByName("m_tubolSash", !m_ss.isEmpty());
			setEnabledByName("m_tubolMullionOpen", !m_ss.isEmpty());
			// Shutter disables m_styleGbOpen and m_posGBSash.
			setEnabledByName("m_styleGbOpen", kindNew != Kind.Shutter && !m_ss.isEmpty());
			setEnabledByName("m_posGBSash", kindNew != Kind.Shutter && !m_ss.isEmpty());
			// Empty series: the remaining controls are disabled and their item lists are left
			// untouched, since setItemSelected is not called on this branch.
			if (m_ss.isEmpty()) {
				setEnabledByName("m_bInfL", false);
				setEnabledByName("m_posGBFix", false);
				setEnabledByName("m_styleGbFix", false);
				setEnabledByName("m_sashOnFrameInt", false);
				setEnabledByName("m_sashOnFrameExt", false);
				// EnumSet.range is inclusive and follows declaration order, so every Sof from
				// antaSormonto through antaDoppioSormonto is covered.
				for (Sof sof : EnumSet.range(Sof.antaSormonto, Sof.antaDoppioSormonto)) {
					setEnabledByName("m_sof_" + sof.ordinal(), false);
				}
			}
			else {
				// Non-empty series: bEnblock (Enblock or WindDoor) removes every shape, while
				// bInnerLim adds six more kinds and removes only the shapes isInfShape accepts.
				boolean bEnblock = kindNew == Kind.Enblock || kindNew == Kind.WindDoor;
				boolean bInnerLim = bEnblock || kindNew == Kind.InternalDoor ||
						kindNew == Kind.Shutter ||
						kindNew == Kind.SwingDoor ||
						kindNew == Kind.Slide ||
						kindNew == Kind.UpAndDown ||
						kindNew == Kind.Lift;
				// First meaning of bProhibited: m_bInfL is disabled for Enblock, InternalDoor,
				// WindDoor and Pivoting; the flag is reassigned twice below with other meanings.
				boolean bProhibited = kindNew == Kind.Enblock || kindNew == Kind.InternalDoor || kindNew == Kind.WindDoor || kindNew == Kind.Pivoting;
				for (Shape sh : Shape.values()) {
					// A shape stays offered only if all three tests pass. For Slide, bEnblock is
					// false and bInnerLim true, so shapes accepted by isInfShape and those
					// disabled for Slide drop out.
					setItemSelected("m_shape", sh.ordinal(), !bEnblock && !(bInnerLim && CompsSolution.isInfShape(sh)) && !sh.isDisabledFor(kindNew));
				}
				setEnabledByName("m_bInfL", !bProhibited);
				boolean bSlide = kindNew == Kind.Slide || kindNew == Kind.Lift || kindNew == Kind.UpAndDown;
				// Second meaning: Slide, Lift, UpAndDown or Pivoting remove GbPos.external from
				// the sash position items.
				bProhibited = bSlide || kindNew == Kind.Pivoting;
				setEnabledByName("m_posGBFix", !bSlide && kindNew != Kind.Shutter);
				setEnabledByName("m_styleGbFix", !bSlide && kindNew != Kind.Shutter);
				for (GbPos pos : GbPos.values()) {
					setItemSelected("m_posGBSash", pos.ordinal(), pos != GbPos.external || !bProhibited);
					// On this branch GbPos.no is never offered for m_posGBFix, whatever the Kind.
					setItemSelected("m_posGBFix", pos.ordinal(), pos != GbPos.no);
				}
				// Third meaning: Slide, Lift, UpAndDown and WindDoor disable both sash-on-frame
				// choices and every m_sof_ control; Pivoting disables only the m_sof_ controls.
				bProhibited = kindNew == Kind.Slide || kindNew == Kind.Lift || kindNew == Kind.UpAndDown || kindNew == Kind.WindDoor;
				setEnabledByName("m_sashOnFrameInt", !bProhibited);
				setEnabledByName("m_sashOnFrameExt", !bProhibited);
				for (Sof sof : EnumSet.range(Sof.antaSormonto, Sof.antaDoppioSormonto)) {
					setEnabledByName("m_sof_" + sof.ordinal(), !bProhibited && kindNew != Kind.Pivoting);
				}
			}
		}
		// Called on both passes with the same flag, after the load-pass setup and before the
		// save-pass write-back.
		transferFields(bValidate, this);
		if (bValidate) {
			// Save pass: an L shape forces m_bInfL to true whatever the control held, and the
			// change check below sees the forced value.
			if (CompsSolution.isLShape(m_shape)) m_bInfL = true;
			// An entry equal to the Riporto string sets antaOpen true and any other string false;
			// a null entry throws NullPointerException.
			for (int i = 0; i < m_sof.length; ++i) {
				((CompsSolution)dataPanel.getSource()).antaOpen[i] = m_sof[i].equals(KeyS.T2cp.Riporto.toString());
			}
			((CompsSolution)dataPanel.getSource()).m_ss = m_ss;
			// A difference in any of these fourteen settings rewrites all of them and clears
			// sections. m_ss and antaOpen were written above unconditionally, so a change to them
			// alone leaves sections intact.
			if (((CompsSolution)dataPanel.getSource()).shape != m_shape ||
					((CompsSolution)dataPanel.getSource()).m_bInfL != m_bInfL ||
					((CompsSolution)dataPanel.getSource()).m_tubolFrame != m_tubolFrame ||
					((CompsSolution)dataPanel.getSource()).m_styleFix != m_styleFix ||
					((CompsSolution)dataPanel.getSource()).styleOther != m_styleGbFix ||
					((CompsSolution)dataPanel.getSource()).styleCorner != m_styleGbOpen ||
					((CompsSolution)dataPanel.getSource()).m_posGBFix != m_posGBFix ||
					((CompsSolution)dataPanel.getSource()).m_posGBSash != m_posGBSash ||
					((CompsSolution)dataPanel.getSource()).m_tubolMullionOpen != m_tubolMullionOpen ||
					((CompsSolution)dataPanel.getSource()).m_tubolMullionFix != m_tubolMullionFix ||
					((CompsSolution)dataPanel.getSource()).m_styleOpen != m_styleOpen ||
					((CompsSolution)dataPanel.getSource()).m_sashOnFrameInt != m_sashOnFrameInt ||
					((CompsSolution)dataPanel.getSource()).m_sashOnFrameExt != m_sashOnFrameExt ||
					((CompsSolution)dataPanel.getSource()).m_tubolSash != m_tubolSash
			) {
				((CompsSolution)dataPanel.getSource()).m_styleOpen = m_styleOpen;
				((CompsSolution)dataPanel.getSource()).m_sashOnFrameInt = m_sashOnFrameInt;
				((CompsSolution)dataPanel.getSource()).m_sashOnFrameExt = m_sashOnFrameExt;
				((CompsSolution)dataPanel.getSource()).m_tubolSash = m_tubolSash;
				((CompsSolution)dataPanel.getSource()).m_tubolMullionOpen = m_tubolMullionOpen;
				((CompsSolution)dataPanel.getSource()).m_tubolMullionFix = m_tubolMullionFix;

				((CompsSolution)dataPanel.getSource()).shape = m_shape;
				((CompsSolution)dataPanel.getSource()).m_bInfL = m_bInfL;
				((CompsSolution)dataPanel.getSource()).m_styleFix = m_styleFix;
				((CompsSolution)dataPanel.getSource()).m_tubolFrame = m_tubolFrame;
				((CompsSolution)dataPanel.getSource()).m_posGBFix = m_posGBFix;
				((CompsSolution)dataPanel.getSource()).m_posGBSash = m_posGBSash;
				((CompsSolution)dataPanel.getSource()).styleOther = m_styleGbFix;
				((CompsSolution)dataPanel.getSource()).styleCorner = m_styleGbOpen;

				((CompsSolution)dataPanel.getSource()).sections.clear();
			}
		}
	}

}
