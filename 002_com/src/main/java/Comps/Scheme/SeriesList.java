/*
 * Holds a series title, subtitle and source, stored through Externalizable and shown by its title.
 */
package Comps.Scheme;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

//Classe con il nome della serie
public class SeriesList implements Externalizable 
{
	static final long serialVersionUID = 1L;
	private static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

	private String title, source, subtitle;
	
	@Override public void writeExternal(ObjectOutput out) throws IOException 
	{
		// Written as title, subtitle, source, not in declaration order; readExternal must read in
		// this same order.
		out.writeObject(title);
		out.writeObject(subtitle);
		out.writeObject(source);
	}
	
	@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		title = (String) in.readObject();
		subtitle = (String) in.readObject();
		source = (String) in.readObject();
	}
	
	@Override public String toString() { return title; }
}
