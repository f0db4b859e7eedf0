/*
 * Serializable holder for one schedule period, with its dates, times and location as strings that
 * default to empty; Product treats an empty todate as having no end.
 */
package se.norrotec.mobil.beans;

import java.io.Serializable;
import java.util.ArrayList;

public class Schedule implements Serializable{
	public String fromdate = "";
	public String todate = "";
	public String fromtime = "";
	public String totime = "";
	public String location = "";
	public ArrayList<String> daysofweek = new ArrayList<String>();
	
	@Override
	public String toString() {
		return "Fromdate: "	+ fromdate + 
				" todate: "	+ todate + 
				" fromtime: "	+ fromtime + 
				" totime "	+ totime + 
				" location: "+ location + 
				" daysofweek: "+ daysofweek.toString();
	}
}
