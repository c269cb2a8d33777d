/*
 * Externally serialized record of a code with description, width, height, year, extra text, norm,
 * testing mode, certification level and a list of Itt entries, ordered by width plus height.
 * readExternal fills testing mode and level with defaults for data older than version 31.
 */
package Comps.compsarchive;

import com.mirivia.storage.StorageFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class CEInfo implements Externalizable, Comparable{
	static final long serialVersionUID = 1L;
	private String m_code;
	private String m_descr;
	private double m_width;
	private double m_height;
	private int m_norm;
	private String m_year;
	private String extraInfo;
	private int m_testingMode;
	private int certLevel;
	
	public static String[] classes = {"1+","1","2+","3","4"};
	
	private List<Itt> m_itt = new ArrayList<Itt>();
	
	/**
	 * Splits on newlines: "a\nb" gives [a, b], while "a" or "a\n" (split drops trailing empty
	 * strings) give two empty strings; three or more lines are all kept.
	 */
	public  static String[] splitDescription(String text) {
		String[] ss = text.split("\n");
		if(ss.length<2) ss = new String[]{"",""}; // fewer than two lines: two empty parts
		return ss;
	}
	
	public String toString() {
		return m_code;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(m_code);
		out.writeObject(m_descr);
		out.writeDouble(m_width);
		out.writeDouble(m_height);
		out.writeObject(m_year);
		out.writeObject(extraInfo);
		out.writeInt(m_norm);
		out.writeInt(this.m_testingMode);
		out.writeInt(this.certLevel);
		out.writeObject(m_itt);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		m_code = (String)in.readObject();
		m_descr = (String)in.readObject();
		m_width = in.readDouble();
		m_height = in.readDouble();
		m_year = (String)in.readObject();
		extraInfo = (String)in.readObject();
		m_norm = in.readInt();
		if(StorageFactory.readVersion()< 31){
			this.m_testingMode = 3;
			this.certLevel = 1;
		}else{
			this.m_testingMode = in.readInt();
			this.certLevel = in.readInt();
		}
		m_itt = (List<Itt>) StorageFactory.readValue(in);
	}

	@Override
	public int compareTo(Object other) {
		CEInfo ce1 = (CEInfo)other;
		return Double.compare(m_width+m_height, ce1.m_width+ce1.m_height);
	}
}
