package com.mirivia.dxf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.beldenex.mathEx.RealPoint;

class DxfTest
{
	/** DXF text from group code / value pairs */
	private static DxfFile dxf(String... groups) throws DxfException
	{
		// The trailing newline ends the last value like the others.
		return new DxfFile(new ByteArrayInputStream((String.join("\n", groups) + "\n").getBytes(StandardCharsets.US_ASCII)));
	}

	private static RealPoint[] bounds(DxfFile file)
	{
		DxfPathConverter conv = new DxfPathConverter();
		conv.visit(file);
		// Bounds start inverted, so the first shape sets both corners.
		RealPoint min = new RealPoint(1e30, 1e30), max = new RealPoint(-1e30, -1e30);
		conv.shapes.computeBounds(min, max, null, null, true);
		return new RealPoint[] { min, max };
	}

	private static void assertBounds(double x0, double y0, double x1, double y1, RealPoint[] b)
	{
		assertArrayEquals(new double[] { x0, y0, x1, y1 }, new double[] { b[0].x, b[0].y, b[1].x, b[1].y }, 1e-9);
	}

	@Test
	void entitiesReadIntoDrawablesWithTheirBounds() throws Exception
	{
		DxfFile file = dxf("0", "SECTION", "2", "ENTITIES",
				"0", "LINE", "8", "0", "10", "0", "20", "0", "11", "10", "21", "5",
				"0", "CIRCLE", "8", "0", "10", "20", "20", "0", "40", "3",
				"0", "ARC", "8", "0", "10", "0", "20", "10", "40", "2", "50", "0", "51", "90",
				"0", "ENDSEC", "0", "EOF");
		assertEquals(3, file.getEntities().entities.entities.size());
		// The line spans (0,0)-(10,5), the circle 17..23 × -3..3, and the arc from (2,10) to
		// (0,12); their union is (0,-3)-(23,12).
		assertBounds(0, -3, 23, 12, bounds(file));
	}

	@Test
	void insertPlacesItsBlockScaledAndRotated() throws Exception
	{
		DxfFile file = dxf("0", "SECTION", "2", "BLOCKS",
				"0", "BLOCK", "8", "0", "2", "PIN", "70", "0", "10", "1", "20", "0",
				"0", "LINE", "8", "0", "10", "1", "20", "0", "11", "2", "21", "1",
				"0", "ENDBLK", "8", "0",
				"0", "ENDSEC",
				"0", "SECTION", "2", "ENTITIES",
				"0", "INSERT", "8", "0", "2", "PIN", "10", "30", "20", "0", "41", "2", "42", "2", "50", "90",
				"0", "ENDSEC", "0", "EOF");
		// the block's line from its base point: (0,0)-(1,1); doubled (0,0)-(2,2); turned 90 degrees: (-2,0)-(0,2); moved by (30,0)
		assertBounds(28, 0, 30, 2, bounds(file));
	}

	@Test
	void arrayedInsertStepsItsRowsByTheRowSpacing() throws Exception
	{
		// Code 71 gives 2 rows, 44 a column spacing of 10 and 45 a row spacing of 100. With one
		// column only the row spacing counts: copies at y 0 and 100, giving 30..31 × 0..101.
		DxfFile file = dxf("0", "SECTION", "2", "BLOCKS",
				"0", "BLOCK", "8", "0", "2", "PIN", "70", "0", "10", "0", "20", "0",
				"0", "LINE", "8", "0", "10", "0", "20", "0", "11", "1", "21", "1",
				"0", "ENDBLK", "8", "0",
				"0", "ENDSEC",
				"0", "SECTION", "2", "ENTITIES",
				"0", "INSERT", "8", "0", "2", "PIN", "10", "30", "20", "0", "71", "2", "44", "10", "45", "100",
				"0", "ENDSEC", "0", "EOF");
		// two rows of one column: the second copy 100 higher
		assertBounds(30, 0, 31, 101, bounds(file));
	}

	@Test
	void drawingsWithoutVerticesOrEntitiesAreStillConverted() throws Exception
	{
		// The polyline has no vertices before SEQEND and adds nothing to the bounds.
		DxfFile file = dxf("0", "SECTION", "2", "ENTITIES",
				"0", "POLYLINE", "8", "0", "66", "1", "70", "0",
				"0", "SEQEND", "8", "0",
				"0", "LINE", "8", "0", "10", "0", "20", "0", "11", "10", "21", "5",
				"0", "ENDSEC", "0", "EOF");
		assertBounds(0, 0, 10, 5, bounds(file));

		DxfFile blocksOnly = dxf("0", "SECTION", "2", "BLOCKS", "0", "ENDSEC", "0", "EOF");
		DxfFile icon = new DxfFile();
		// Even a file with only an empty BLOCKS section still adds one entity.
		icon.insertFileAsBlock(blocksOnly, null, 0.0, new RealPoint(1, 1), new RealPoint(0, 0));
		assertEquals(1, icon.getEntities().entities.entities.size());
	}

	@Test
	void layersOffOrFrozenStayOutOfTheBounds() throws Exception
	{
		// A negative colour (62) marks a layer off, and flag 1 (70) marks it frozen, as DXF
		// defines.
		DxfFile file = dxf("0", "SECTION", "2", "TABLES", "0", "TABLE", "2", "LAYER", "70", "2",
				"0", "LAYER", "2", "OFF", "70", "0", "62", "-7", "6", "CONTINUOUS",
				"0", "LAYER", "2", "FROZEN", "70", "1", "62", "3", "6", "CONTINUOUS",
				"0", "ENDTAB", "0", "ENDSEC",
				"0", "SECTION", "2", "ENTITIES",
				"0", "LINE", "8", "0", "10", "0", "20", "0", "11", "5", "21", "5",
				"0", "LINE", "8", "OFF", "10", "100", "20", "100", "11", "105", "21", "105",
				"0", "LINE", "8", "FROZEN", "10", "-100", "20", "-100", "11", "-105", "21", "-105",
				"0", "ENDSEC", "0", "EOF");
		assertBounds(0, 0, 5, 5, bounds(file));
	}
}
