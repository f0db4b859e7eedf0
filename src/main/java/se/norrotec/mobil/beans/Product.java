/*
 * Serializable product record whose fields all start at non-null defaults. Its helpers derive text
 * and subsets from it: a one-line SMS summary, a formatted address, a count of non-blank images,
 * and the schedules that have not yet ended. getRelevantSchedule() truncates the current time to
 * local midnight and passes it to the Date overload, which compares each schedule's yyyy-MM-dd end
 * date against that value.
 */
package se.norrotec.mobil.beans;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Product implements Serializable{
	
	private static final String TAG = Product.class.getSimpleName();
	
	// Basic product information
	public int productID = 0;
	public int sortOrder = 0;
	public Long categoryID = 0L;
	public double longitude = 0.0;
	public double latitude = 0.0;
	public String name = "";
	public String tel = "";
	public String mob = "";
	public String email = "";
	public String web = "";
	public String description = "";
    public String distance = "";

	public String street = "";
	public String postalarea = "";
	public int postalcode = 0;
	public String municipality = "";
	public String county = "";
	public String country = " ";
	public String thumbnail = "";
	public String promotion = "";
	public List<String> imageList = new ArrayList<String>();
	public List<String> imageCopyrightList = new ArrayList<String>();
	
	public List<String> keywords = new ArrayList<String>();
	public List<Schedule> schedule = new ArrayList<Schedule>();
    public ArrayList<Product> relatedProducts = new ArrayList<Product>();
	
	@Override
	public String toString() {
		return "ProductID: " + productID + 
				" CategoryID " + categoryID + 
				" Longitude: " + longitude +
				" Latitude: " + latitude +
				" Name: " + name +
				" Tel: " + tel +
				" Mob: " + mob +
				" Email: " + email +
				" Web: " + web +
				" Description: " + description +
				" Distance: " + distance +
				" Street: " + street +
				" Postalarea: " + postalarea +
				" Postalcode: " + postalcode +
				" Municipality: " + municipality +
				" County: " + county +
				"Country: " + country +
				" ImageList Size: " + imageList.size() +
				" Keywords Size: " + keywords.size() +
				" Schedule: " + schedule.size() 
				;
	}
	
	/**
	 * Joins the name with " - " before each non-empty part: address, tel, email, then a link. A
	 * non-empty linkformat takes precedence over web and gets the product id as its %s argument.
	 * For example, format "item-%s" with productID 42 yields "item-42".
	 */
	public String smsText(String linkformat) {
		String smsText = name;
		
		// The address is rarely empty here, because getFormattedAddress appends the postal code
		// unless it is -1.
		String adress = getFormattedAddress();

		if(adress!=null && adress.length()>0)
			smsText += " - " + adress;
		
		if(tel!=null && tel.length()>0)
			smsText += " - " + tel;
		
		if(email!=null && email.length()>0)
			smsText += " - " + email;
		
		if((web!=null && web.length()>0) || (linkformat!=null && linkformat.length()>0))
		{
			String link;
			if(linkformat!=null && linkformat.length()>0)
			{
				link=String.format(linkformat, Integer.valueOf(productID).toString());
			}
			else
				link=web;				
			
			smsText += " - " + link;
		}
		return smsText;
	}
	
	/**
	 * Concatenates street, postal code and postal area, separated by single spaces. For example,
	 * "Storgatan 1", 12345 and "Umeå" give "Storgatan 1 12345 Umeå". The code is dropped only when
	 * it is -1, so the default 0 adds " 0". With no street, the result starts with a space.
	 */
	public String getFormattedAddress(){
		String formattedAdress = new String();
		if(street.length()>0){formattedAdress = formattedAdress.concat(street);}
		if(postalcode != -1){formattedAdress = formattedAdress.concat(" "+Integer.valueOf(postalcode).toString());}
		if(postalarea.length()>0){formattedAdress = formattedAdress.concat(" "+postalarea);}
		
		return formattedAdress;
	}
	
	/**
	 * Entries that are empty or only whitespace are not counted, so the result can be smaller than
	 * imageList.size().
	 */
	public int numberOfImages(){
		int numberOfImages = 0;
		for(int i = 0; i < imageList.size(); i++){
			if(imageList.get(i).trim().length() > 0){
				numberOfImages++;
			}
		}

		return numberOfImages;
	}
	
	public ArrayList<Schedule> getRelevantSchedule() {
		Calendar cal=Calendar.getInstance();

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// clear() resets every field, so set(year, month, day) leaves the time at 00:00:00.000
		// local.
		cal.clear();
    	cal.set(year, month, day);
    	Date now = cal.getTime();

		return getRelevantSchedule(now);
	}
	
	/**
	 * Keeps a schedule whose todate is empty, meaning it has no end, or whose todate is not before
	 * now. A todate that cannot be parsed is logged and the schedule is left out.
	 */
	public ArrayList<Schedule> getRelevantSchedule(Date now) {
		ArrayList<Schedule> relevantSchedules = new ArrayList<Schedule>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		for (Schedule schedule : this.schedule) {
			try {
				if (!"".equals(schedule.todate)) {
					Date toDate = sdf.parse(schedule.todate);
					// The equality test matters because parse yields local midnight. That is the
					// same instant the no-argument overload passes in, so a schedule ending today
					// is still kept.
					if (toDate.after(now) || toDate.equals(now)) {
						relevantSchedules.add(schedule);
					}
				} else {
					relevantSchedules.add(schedule);
				}
			} catch (ParseException e) {
				Log.e(TAG, "Failed to parse schedule", e);
			}
		}
		return relevantSchedules;
	}
	
}
