/*
 * Plain data holder for one category node, linked to its parent by id and to its children through
 * a list of ids.
 */
package se.norrotec.mobil.beans;

import java.util.ArrayList;
import java.util.List;

public class Category {
	public long id;
	public long parentId;
	public String name;
	public List<Long> childIDs = new ArrayList<Long>();
	public int headerProduct = -1;
	public Boolean hasProducts = false;
    public Boolean canSearch = false;

	@Override
	public String toString() {
		return "Name: " + name 
					+ "\tID: " + id 
					+ "\tparentID: " + parentId
					+"\thasProducts: " + hasProducts
					+ "\tChildCount: " + childIDs.size();
	}
}
