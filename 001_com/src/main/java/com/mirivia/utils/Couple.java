/*
 * A mutable pair of two values that can serve as TableData and is serialized by writing the first
 * value and then the second as objects.
 */
package com.mirivia.utils;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.table.TableData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/*********************************************
 * A couple of two items of different type
 */
public class Couple<T1, T2> implements TableData, Externalizable
{
	static final long serialVersionUID = 1L;
	
	private T1 first;
	private T2 second;
	
	/**
	 * Externalizable needs a public no-argument constructor to recreate the object before
	 * readExternal runs.
	 */
	public Couple () {}
	
	public Couple (final T1 t1, final T2 t2)
	{
		first  = t1;
		second = t2;
	}
	
	/**
	 * Copies the two references, so both couples share the same item objects.
	 */
	public Couple (final Couple <T1, T2> op)
	{
		first  = op.first;
		second = op.second;
	}
	
	public final void setFirst  (final T1 f) { first  = f; }
	public final void setSecond (final T2 s) { second = s; }
	
	public final T1 getFirst  () { return first;  }
	public final T2 getSecond () { return second; }
	
	public void writeExternal (ObjectOutput out) throws IOException
	{
		out.writeObject (first);
		out.writeObject (second);
	}
	
	@SuppressWarnings ("unchecked")
	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Reads in the same order writeExternal wrote, and the results are cast to T1 and T2
		// unchecked.
		first  = StorageFactory.readValue (in);
		second = StorageFactory.readValue (in);
	}
}
