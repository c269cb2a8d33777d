/*
 * Gives the table a thickness difference column for a section choice.
 */
package Comps.Section;

import Comps.ArchiveIf;
import Comps.compsarchive.IconCellStyle;

import com.mirivia.swingEx.table.TableData;

class ChooseInfo implements TableData
{
	public static final int ICON_SIZE = 48;
	
	static double m_refTickness;
	
	String m_descr;
	ArchiveIf.Style m_style;
	double m_tickness;
	IconCellStyle m_data;

	@Override
	public Object getValue(int i) throws NoSuchMethodException {
		switch (i) {
		case 2:
			// The reference is static and shared by every instance; reference 70 with thickness 68
			// gives 2.0, and a reference of zero or less gives null.
			return m_refTickness > 0.0 ? new Double(m_refTickness - m_tickness) : null;
		default:
			throw new NoSuchMethodException();
		}
	}
}
