/*
 * Type record identified by series and type name, with solution, glass, group, a stretch flag and
 * a localised description, stored both in the database and by Java serialization. Equality and
 * hashing use only series and type. getValue and setValue expose table cells by index: 0 gives the
 * attached cell data, 7 the price range read from the database, and 1 sets the description.
 */
package winprice;

import com.mirivia.dbLib.DbDescrIf;
import com.mirivia.dbLib.DbDescription;
import com.mirivia.dbLib.DbMapping;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.DialogException;
import com.mirivia.swingEx.table.Column;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

@DbMapping(index = "type")
public class Type implements DbDescrIf, Externalizable {

    static final long serialVersionUID = 1L;
    @Column(key = Column.Key.generated, hidden = true)
    public int idType;
    String type, glass;
    String series, solution;
    boolean bStretch = true;
    @Column(name = "groupName")
    String group;

    @Column(name = "descr", process = Column.Process.descr)
    DbDescription descr = new DbDescription();

    public String pl;

    /**
     * Transient and not written by writeExternal, so it is empty after deserialization.
     */
    transient ScaledItemCell m_data;

    public Type() {
    }

    public Type(String ser, String typ) {
        series = ser;
        type = typ;
        // New types start in group "Battenti".
        group="Battenti";
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeObject(type);
        oo.writeObject(series);
        oo.writeObject(solution);
        oo.writeObject(glass);
        oo.writeObject(group);
        oo.writeBoolean(bStretch);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        type = (String) in.readObject();
        series = (String) in.readObject();
        solution = (String) in.readObject();
        glass = (String) in.readObject();
        // Streams before version 18 have no group and get "Battenti"; bStretch is read only after
        // version 18, so a version 18 stream keeps the default true.
        if (StorageFactory.readVersion() < 18) {
            group= "Battenti";
        } else {
            group = (String) in.readObject();
        }
        if(StorageFactory.readVersion() > 18){
            bStretch = in.readBoolean();
        }
    }

    /**
     * A group of "-" marks the type as optional.
     */
    public final boolean isOptional() {
        return group.equals("-");
    }

    @Override
    public String toString() {
        return type;
    }

    @Override
    public void setValue(int n, Object value) throws NoSuchMethodException, DialogException {
        // Only index 1, the description, accepts a value; any other index throws.
        switch (n) {
            case 1:
                setDescription((String) value);
                break;
            default:
                throw new NoSuchMethodException();
        }
    }

    @Override
    public final void setDescription(String d) {
        descr.set(d);
    }

    @Override
    public final String getDescription() {
        return descr.toString();
    }

    @Override
    public final String getDefaultDescription() {
        return descr.getDefault();
    }

    /**
     * Equal when class, series and type match; other fields are ignored, matching hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Type other = (Type) obj;
        if (!Objects.equals(this.series, other.series)) {
            return false;
        }
        if (this.type == null) {
            return other.type == null;
        } else {
            return this.type.equals(other.type);
        }
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 59 * hash + Objects.hashCode(this.type);
        hash = 59 * hash + Objects.hashCode(this.series);
        return hash;
    }

    @Override
    public Object getValue(int n) throws NoSuchMethodException {
        switch (n) {
            case 0:
                return m_data;
            case 7:
                // Index 7 shows the size range of this type's prices, from the first to the last
                // entry the database returns.
                return Price.rangeText(WinPrice.getInstance2().database.pricesOf(this));
            default:
                throw new NoSuchMethodException();
        }
    }
}
