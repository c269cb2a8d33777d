/*
 * Reads the HEADER section. A group 9 sets the name of the current variable, and the groups that
 * follow are stored only for $ACADVER, $DWGCODEPAGE, $INSBASE, $EXTMIN and $EXTMAX. Other values
 * are read or skipped, and the section ends at code 0 ENDSEC.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

public class DxfHeader extends DxfSection {

	/**
	 * These defaults remain when the file does not set the variable.
	 */
	private String acadVersion = "AC1009";
	int insUnits = 0x1;
	String codePageName = "DOS437";
	private RealPoint extMax = new RealPoint();
	private RealPoint extMin = new RealPoint();
	private RealPoint insBase = new RealPoint();
	private String currentVar = "";
	/**
	 * 2 matches the mapping of the default name "DOS437". A value of -1 tells DxfFile.getCodePage
	 * to map codePageName on its next call.
	 */
	int codePage = 2;

	public DxfHeader() {
	}

	@Override
	public final void readSection(final DxfGroups groups) throws DxfException {
		for (;;) {
			groups.next();
			switch (groups.code) {
			// Any code 0 other than ENDSEC is an error, because header variables contain no code 0
			// groups.
			case 0:
				if ("ENDSEC".equals(groups.getString()))
					return;
				throw new DxfException("err!InHeader", new String[] { String.valueOf(groups.getLineNumber()) });
			case 1:
				if (currentVar.equals("$ACADVER"))
					acadVersion = groups.getString();
				continue;
			case 3:
				if (currentVar.equals("$DWGCODEPAGE")) {
					codePageName = groups.getString();
					codePage = -1;
				}
				continue;
			case 9:
				currentVar = groups.getString();
				continue;
			// Group 10 carries the x and group 20 the y of a point variable, paired through
			// currentVar.
			case 10:
				switch (currentVar) {
				case "$INSBASE":
					insBase.x = groups.getDouble();
					continue;
				case "$EXTMIN":
					extMin.x = groups.getDouble();
					continue;
				case "$EXTMAX":
					extMax.x = groups.getDouble();
					continue;
				}
				continue;
			case 20:
				switch (currentVar) {
				case "$INSBASE":
					insBase.y = groups.getDouble();
					continue;
				case "$EXTMIN":
					extMin.y = groups.getDouble();
					continue;
				case "$EXTMAX":
					extMax.y = groups.getDouble();
					continue;
				}
				continue;
			// $LTSCALE, $PDSIZE, $FILLMODE and $PDMODE values are read and discarded; codes not
			// listed are skipped.
			case 40:
				switch (currentVar) {
				case "$LTSCALE":
					groups.getDouble();
					continue;
				case "$PDSIZE":
					groups.getDouble();
					break;
				}
				continue;
			case 70:
				switch (currentVar) {
				case "$FILLMODE":
					groups.getInt();
					continue;
				case "$PDMODE":
					groups.getInt();
					break;
				}
				continue;
			}
		}
	}
}
