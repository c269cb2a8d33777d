/*
 * Serializable selection key for a section, built from kind, use, shape, way, style, tube type,
 * index mode, verse, position, tracks, thickness and an id. equals always compares kind, use and
 * index mode, then only the fields that the index mode selects. hashCode mixes in exactly those
 * mode-dependent fields, except thickness, so equal keys hash alike.
 */
package Comps.Section;

import Comps.ArchiveIf;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;
import java.util.ResourceBundle;

public class SectionInp implements Externalizable
{
	static final long serialVersionUID = 1L;
	private static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
	/**
	 * Chooses which extra fields equals and hashCode compare.
	 */
	public static enum Idx
	{
		normal, lower, positional, tickness, way, multiple
	}

	public static enum Verse
	{
		internal, external, fix;

		/**
		 * The display text is the localized resource entry keyed by the constant's name.
		 */
		@Override
		public final String toString()
		{
			return res.getString( name() );
		}
	}
	private static final SectionChooseModel chooseModel = new SectionChooseModel();
	private ArchiveIf.Kind m_kind;
	private ArchiveIf.Use m_use;
	private ArchiveIf.Shape m_shape;
	private ArchiveIf.Way m_way;
	private ArchiveIf.Style m_style;
	private ArchiveIf.Tubol m_tubol;
	private Idx idxMode;
	private Verse verseMode;
	private ArchiveIf.Pos posMode;
	private byte m_tracks;
	private double m_tickness;
	private String m_id;

	static
	{
		//	the table instance is not kept
		new DataTable( chooseModel );
	}

	/**
	 * The byte order must match readExternal. A null posMode is written as -1.
	 */
	@Override
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		out.writeByte( (byte) m_kind.ordinal() );
		out.writeByte( (byte) m_use.ordinal() );
		// Style and tube ordinals are cast to byte but written as shorts, and they are read back
		// as shorts.
		out.writeShort( (byte) m_style.ordinal() );
		out.writeShort( (byte) m_tubol.ordinal() );
		out.writeInt( idxMode.ordinal() );
		out.writeInt( verseMode.ordinal() );
		out.writeInt( posMode == null ? -1 : posMode.ordinal() );
		out.writeByte( (byte) m_shape.ordinal() );
		out.writeByte( m_tracks );
		out.writeByte( (byte) m_way.ordinal() );
		out.writeDouble( m_tickness );
		out.writeObject( m_id );
	}
	@Override
	public void readExternal( ObjectInput in )
			throws IOException,
			ClassNotFoundException
	{
		m_kind = ArchiveIf.Kind.values()[in.readByte()];
		m_use = ArchiveIf.Use.values()[in.readByte()];
		m_style = ArchiveIf.Style.values()[in.readShort()];
		m_tubol = ArchiveIf.Tubol.values()[in.readShort()];
		idxMode = Idx.values()[in.readInt()];
		verseMode = Verse.values()[in.readInt()];
		// Any negative value read back becomes a null posMode.
		int i = in.readInt();
		posMode = i < 0 ? null : ArchiveIf.Pos.values()[i];
		// In streams older than version 21, a stored laterale position is treated as no position.
		if( StorageFactory.readVersion() < 21 ){
			if( posMode == ArchiveIf.Pos.laterale ){
				posMode = null;
			}
		}
		m_shape = ArchiveIf.Shape.values()[in.readByte()];
		m_tracks = in.readByte();
		m_way = ArchiveIf.Way.values()[in.readByte()];
		m_tickness = in.readDouble();
		m_id = (String) in.readObject();
	}
	/**
	 * m_id must be non-null, since it is the receiver of equals. Ids that do not match are left
	 * unchanged.
	 */
	public final void renameId( String oldID, String newID )
	{
		if( m_id.equals( oldID ) ){
			m_id = newID;
		}
	}
	@Override
	public String toString()
	{
		return m_id;
	}
	@Override
	public boolean equals( Object obj )
	{
		if( !( obj instanceof SectionInp ) )
			return false;
		SectionInp other = (SectionInp) obj;
		if( other.idxMode != idxMode || m_kind != other.m_kind
				|| m_use != other.m_use )
			return false;
		// With mode normal, verse, tracks and thickness must match. With lower, only tracks. With
		// positional, position and tracks. With tickness, only thickness. With way, verse and
		// shape. Any other mode, such as multiple, matches on the common fields alone.
		switch( idxMode ){
			case normal:
				// Thickness uses Utils.nearlyEqual instead of ==.
				return verseMode == other.verseMode
						&& m_tracks == other.m_tracks
						&& Utils.nearlyEqual( m_tickness, other.m_tickness );
			case lower:
				return m_tracks == other.m_tracks;
			case positional:
				return posMode == other.posMode
						&& m_tracks == other.m_tracks;
			case tickness:
				return Utils.nearlyEqual( m_tickness, other.m_tickness );
			case way:
				return verseMode == other.verseMode
						&& m_shape == other.m_shape;
			default:
				return true;
		}
	}
	/**
	 * Leaves thickness out because equals compares it only approximately, so two nearly equal
	 * thicknesses could otherwise hash differently.
	 */
	@Override
	public int hashCode()
	{
		int hash = 7;
		hash = 61 * hash + Objects.hashCode( this.m_kind );
		hash = 61 * hash + Objects.hashCode( this.m_use );
		hash = 61 * hash + ( idxMode == Idx.way ? Objects.hashCode( this.m_shape ) : 0 );
		hash = 61 * hash + Objects.hashCode( this.idxMode );
		hash = 61 * hash + ( idxMode == Idx.normal || idxMode == Idx.way ? Objects.hashCode( this.verseMode ) : 0 );
		hash = 61 * hash + ( idxMode == Idx.positional ? Objects.hashCode( this.posMode ) : 0 );
		// The byte track count is added directly, widened to int.
		hash = 61 * hash + ( idxMode == Idx.normal || idxMode == Idx.lower || idxMode == Idx.positional ? this.m_tracks : 0 );
		return hash;
	}
}
