/*
 * Tree node that fills in its children on demand: the root's PriceList value yields series names,
 * and a series node yields the types of its parent's list, which are the only leaves.
 */
package winprice;

import winprice.dao.PriceList;

import com.mirivia.swingEx.tree.IconTreeNode;

final class PriceTreeNode extends IconTreeNode
{
	Object value;

	public PriceTreeNode(Object treeObject)
	{
		super(null);
		value = treeObject;
	}

	@Override
	public final void markNotLeaf()
	{
		// Only type nodes are leaves; root and series nodes stay expandable.
		leaf = value instanceof Type;
	}
	@Override
	public final String getLabel()
	{
		return toString();
	}

	@Override
	public final boolean isExpandable()
	{
		if (value == null)
			return false;

		if (isRoot()) // la radice puo' avere come figli solo delle serie
		{
			WinPrice.getInstance2().database.seriesOf((PriceList)value)
				.stream().map((s) -> new PriceTreeNode(s.toString())).forEach((i) -> add(i));
		}
		else
		{
			WinPrice.getInstance2().database.typesOf((PriceList)((PriceTreeNode)getParent()).value, value.toString())
				.stream().forEach((t) -> add(new PriceTreeNode(t)));
		}
		return true;
	}

	@Override
	public final String toString()
	{
		if (isRoot())
			return WinPrice.bundle.getString("Tipologie");
		return value.toString();
	}

}
