/*
 * Holds a DXF drawing as header, tables, blocks and entities sections, either read from a stream
 * or built empty. The stream constructor feeds DxfGroups pairs to readSections, which hands each
 * SECTION to a section object that consumes groups up to its own end. Both constructors then run
 * ensureDefaults, which asks the tables for a default when layer "0", linetype "CONTINUOUS" or
 * style "STANDARD" is missing, and creates any absent section. insertFileAsBlock wraps another
 * file's entities in a new block and adds an INSERT that places it. getCodePage maps the header's
 * code page name to a small index on first use and caches it in the header.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.utils.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class DxfFile {
	private DxfHeader header;
	private DxfTables tables;
	private DxfBlocks blocks;
	private DxfEntities entities;
	private DxfGroups groups;
	/**
	 * Source of the per-file block names used by insertFileAsBlock: post-incremented, so the first
	 * call yields "blk0", the next "blk1".
	 */
	private int blockCounter = 0;

	public DxfFile() {
		// Runs before the blocks are built so that tables and header already exist; the blocks and
		// entities it creates are replaced below.
		ensureDefaults();

		DxfBLOCK block;
		DxfENDBLK endblk;

		blocks = new DxfBlocks();

		block = new DxfBLOCK();
		// Standard DXF group codes: 70 block flags, 10/20 base point, 1 path, 2 and 3 block name.
		block.setInt((short) 70, 0);
		block.setLayerName("0");
		block.colorIndex = 0;
		block.setDouble((short) 10, 0.0);
		block.setDouble((short) 20, 0.0);
		block.setString((short) 1, "");
		block.setString((short) 2, "$MODEL_SPACE");
		block.setString((short) 3, "$MODEL_SPACE");
		endblk = new DxfENDBLK();
		endblk.setLayerName("0");
		endblk.setString((short) 5, "1BDB");
		// A DxfException from add is dropped and the block is still stored.
		try {
			block.add(endblk);
		} catch (DxfException ex) {
		}
		blocks.entities.add(block);

		block = new DxfBLOCK();
		block.setInt((short) 70, 0);
		block.setLayerName("0");
		block.colorIndex = 0;
		block.setDouble((short) 10, 0.0);
		block.setDouble((short) 20, 0.0);
		block.setString((short) 1, "");
		block.setString((short) 2, "$PAPER_SPACE");
		block.setString((short) 3, "$PAPER_SPACE");
		// Group 67 set to 1 puts the block and its ENDBLK in paper space.
		block.setInt((short) 67, 1);
		endblk = new DxfENDBLK();
		endblk.setLayerName("0");
		endblk.setInt((short) 67, 1);
		endblk.setString((short) 5, "1BDC");
		try {
			block.add(endblk);
		} catch (DxfException ex) {
		}
		blocks.entities.add(block);

		entities = new DxfEntities();
	}

	public DxfFile(final InputStream is) throws DxfException {
		readSections(new BufferedInputStream(is));
	}

	public final void insertFileAsBlock(DxfFile file, String name, double angle, final RealPoint scale, final RealPoint pos) {
		DxfENDBLK endblk;
		String blk = "blk" + blockCounter++;
		// A default layer is requested only when a lookup by the new block name finds none.
		if (getLayer(blk, false) == null) {
			this.tables.addDefaultLayer(this);
		}

		DxfBLOCK block = new DxfBLOCK();
		block.setLayerName(blk);
		block.setDouble((short) 10, 0.0);
		block.setDouble((short) 20, 0.0);
		block.setString((short) 1, "");
		block.setString((short) 2, blk);
		block.setString((short) 3, blk);
		// The source file's own entity objects are moved onto layer blk and added to the block, so
		// their layer name also changes in the source file; an entity rejected with a DxfException
		// is left out without notice.
		DxfEntitySet list = file.entities.entities;
		if (list != null) {
			for (final DxfEntity entity : list.entities)
				try {
					entity.setLayerName(blk);
					block.add(entity);
				} catch (final DxfException ex) {
				}
		}
		endblk = new DxfENDBLK();
		endblk.setLayerName(blk);
		try {
			block.add(endblk);
		} catch (final DxfException ex) {
		}
		block.assignLayer(file);
		this.blocks.entities.add(block);

		// The INSERT names the block through group 2 and places it at pos with scale groups 41/42.
		// Group 50 is written only for a non-zero angle, in degrees, since DxfINSERT converts it
		// to radians.
		final DxfINSERT insert = new DxfINSERT();
		insert.setLayerName(blk);
		insert.setDouble((short) 10, pos.x);
		insert.setDouble((short) 20, pos.y);
		insert.setDouble((short) 41, scale.x);
		insert.setDouble((short) 42, scale.y);
		if (!Utils.nearlyEqual(angle, 0.0))
			insert.setDouble((short) 50, angle);
		insert.setString((short) 2, blk);
		insert.assignLayer(this);
		this.entities.entities.add(insert);
	}

	/**
	 * Each round must start at a code 0 group, or a syntax error with the line number is thrown.
	 * SECTION must be followed by a code 2 name. Other code 0 values apart from EOF are skipped,
	 * and only EOF ends the loop. CLASSES, OBJECTS and unknown names are read into a discarded
	 * DxfSection so that their groups are consumed. A repeated section name replaces the earlier
	 * section.
	 */
	private void readSections(final BufferedInputStream is) throws DxfException {
		groups = new DxfGroups(is, this);
		for (;;) {
			groups.next();
			if (groups.code != 0)
				throw new DxfException("err!Syntax", new String[] { String.valueOf(groups.getLineNumber()) });
			final String val = groups.getString();
			if (val.equals("SECTION")) {
				groups.next();
				if (groups.code != 2)
					throw new DxfException("err!FpFormat", new String[] { String.valueOf(groups.getLineNumber()) });
				final DxfSection section;
				switch (groups.getString()) {
				case "HEADER":
					section = header = new DxfHeader();
					break;
				case "TABLES":
					section = this.tables = new DxfTables();
					break;
				case "BLOCKS":
					section = blocks = new DxfBlocks();
					break;
				case "ENTITIES":
					section = entities = new DxfEntities();
					break;
				case "CLASSES":
				case "OBJECTS":
				default:
					section = new DxfSection();
					break;
				}
				section.readSection(groups);
			} else if (val.equals("EOF")) {
				break;
			}
		}
		// Fills in whatever the file lacked, so header, tables, blocks and entities are non-null
		// afterwards.
		ensureDefaults();
	}

	private void ensureDefaults() {
		// Each check creates the tables only when it needs them, so a file without a TABLES
		// section still gets default entries.
		if (getLayer("0", false) == null) {
			if (this.tables == null)
				this.tables = new DxfTables();
			this.tables.addDefaultLayer(this);
		}
		// Checked for null here because findLinetype is called on the tables directly rather than
		// through a null-aware getter.
		if (this.tables == null || this.tables.findLinetype("CONTINUOUS") == null) {
			if (this.tables == null)
				this.tables = new DxfTables();
			this.tables.addDefaultLinetype(this);
		}
		if (getStyle("STANDARD") == null) {
			if (tables == null)
				tables = new DxfTables();
			tables.addDefaultStyle(this);
		}
		if (header == null)
			header = new DxfHeader();
		if (blocks == null)
			blocks = new DxfBlocks();
		if (entities == null)
			entities = new DxfEntities();
	}

	public final DxfLAYER getLayer(final String name, boolean visible) {
		// Returns null when there is no tables section.
		return this.tables != null ? this.tables.getLayer(name, visible) : null;
	}

	public final DxfBLOCK getBlock(final String name) {
		// The named entry is cast to DxfBLOCK, so anything found under that name in blocks must be
		// a block.
		return this.blocks != null ? (DxfBLOCK) this.blocks.entities.findByName(name) : null;
	}

	public final DxfSTYLE getStyle(String name) {
		return this.tables != null ? this.tables.getStyle(name) : null;
	}

	/**
	 * A code page of -1 means DxfHeader read a $DWGCODEPAGE name that has not been mapped yet. The
	 * first call maps and stores it; for example, "DOS850" becomes 3. Any name not listed,
	 * including the default "DOS437", becomes 2. The header is set by both constructors through
	 * ensureDefaults.
	 */
	public final int getCodePage() {
		if (this.header.codePage == -1) {
			switch (this.header.codePageName) {
			case "MAC_ROMAN":
				this.header.codePage = 13;
				break;
			case "ISO8859_1":
				this.header.codePage = 0;
				break;
			case "ISO8859_2":
				this.header.codePage = 1;
				break;
			case "DOS850":
				this.header.codePage = 3;
				break;
			case "DOS852":
				this.header.codePage = 4;
				break;
			case "DOS855":
				this.header.codePage = 5;
				break;
			case "DOS857":
				this.header.codePage = 6;
				break;
			case "DOS860":
				this.header.codePage = 7;
				break;
			case "DOS861":
				this.header.codePage = 8;
				break;
			case "DOS863":
				this.header.codePage = 9;
				break;
			case "DOS864":
				this.header.codePage = 10;
				break;
			case "DOS865":
				this.header.codePage = 11;
				break;
			case "DOS869":
				this.header.codePage = 12;
				break;
			default:
				this.header.codePage = 2;
				break;
			}
		}
		return this.header.codePage;
	}

	public final DxfHeader getHeader() {
		return header;
	}

	public final DxfEntities getEntities() {
		return entities;
	}

}
