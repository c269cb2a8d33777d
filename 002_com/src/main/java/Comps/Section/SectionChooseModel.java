/*
 * Table model for picking a section from ChooseInfo rows, with three column headers looked up in
 * the Comps.Res bundle under the keys Codice, Descrizione and Spessore_rimanenente.
 */
package Comps.Section;

import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.TableModelSb;

import java.util.ResourceBundle;

final class SectionChooseModel extends TableModelSb<ChooseInfo>{
	private static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");	
	
	private static ColumnSpec[] columns2 = {
		new ColumnSpec(res.getString("Codice"),150,2),
		new ColumnSpec(res.getString("Descrizione"),200,2),
		new ColumnSpec(res.getString("Spessore_rimanenente"),70,4),
	};	
	public SectionChooseModel(){
		super(columns2);
	}
	
}
