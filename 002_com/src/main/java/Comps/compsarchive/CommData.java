/*
 * Row of commercial data, holding bar length, finish code and price in public fields that @Data
 * binds to form controls.
 */
package Comps.compsarchive;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;

public class CommData implements TableData{
	@Data(control=DataPanel.Ctrl.TextField, title="Lunghezza_barra")
	public double m_barLen;

	@Data(control=DataPanel.Ctrl.ComboBoxEx, title="Finitura", required=true)
	public String m_code;

	@Data(control=DataPanel.Ctrl.TextField, title="Prezzo")
	public double m_price;

	/**
	 * Leaves m_code null and m_price 0, to be filled in later.
	 */
	public CommData(double barLen){
		this.m_barLen = barLen;
	}

	public CommData(String code, double price, double barLen){
		this.m_code = code;
		this.m_price = price;
		this.m_barLen = barLen;		
	}	
}
