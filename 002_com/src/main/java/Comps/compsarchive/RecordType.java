/*
 * Lets a record report an integer index for a given CompsArchive.Idxs key.
 */
package Comps.compsarchive;

public interface RecordType {
  int getIndex(CompsArchive.Idxs r);
}
