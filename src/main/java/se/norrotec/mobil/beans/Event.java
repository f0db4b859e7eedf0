/*
 * Immutable record of one event for a product, with its start time and location kept as raw
 * strings.
 */
package se.norrotec.mobil.beans;

public class Event {
	
	public final int productID;
	public final String name;
	public final String fromTime;
	public final String location;	

	public Event(int productID, String name, String fromTime, String location){

		this.productID = productID;
		this.name = name;
		this.fromTime = fromTime;
		this.location = location;
	}

	@Override
	public String toString() {
		return  "ProductID: " + productID + 
				" Name: " + name + 
				" Time: " + fromTime + 
				" Location: " + location 
				;
	}
}
