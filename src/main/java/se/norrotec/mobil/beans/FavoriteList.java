/*
 * Converts a titled list of favorites to and from a JSON object made of a "title" string and a
 * "favorites" array of id, name and thumbnailURL entries. The parsing constructor and toJson
 * mirror each other for these fields. Ids are written as decimal strings. A null or empty
 * thumbnail is left out on write and comes back as null on read. listID and each Favorite's
 * favoriteListID are not part of the JSON.
 */
package se.norrotec.mobil.beans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteList {
	
	public static String TITLE_DEFAULT_LIST = "TITLE_DEFAULT_LIST";

	public String name;
	public int listID;
	public ArrayList<Favorite> list;
	
	@Override
	public String toString() {
		return "Name: " + name +
				" List ID: " + listID +
				" Nr. of favorites " +(list != null ? list.size() : 0) ;
	}
	
	public FavoriteList(){}

	public FavoriteList(String jsonString) throws JSONException {
		JSONObject favoriteListJSONObject = new JSONObject(jsonString);
		this.name = favoriteListJSONObject.getString("title");
		
		JSONArray favorites = favoriteListJSONObject.getJSONArray("favorites");
		ArrayList<Favorite> list = new ArrayList<Favorite>();
		for (int i = 0; i < favorites.length(); i++) {
			JSONObject favoriteJSONObject = favorites.getJSONObject(i);
			Favorite favorite = new Favorite();
			// The id is read as a string and then parsed, so a non-numeric value throws
			// NumberFormatException rather than JSONException.
			favorite.productID = Integer.valueOf((favoriteJSONObject.getString("id")));
			favorite.name = favoriteJSONObject.getString("name");
			// The null fallback keeps a missing thumbnail null instead of the empty string
			// optString gives by default.
			favorite.thumbnail = favoriteJSONObject.optString("thumbnailURL", null);
			list.add(favorite);
		}
		this.list = list;
	}
	
	public String toJson() throws JSONException {
		JSONObject favoriteListJSONObject = new JSONObject();
		favoriteListJSONObject.put("title", name);
		
		JSONArray favorites = new JSONArray();
		// list must be set before calling; the no-argument constructor leaves it null.
		for (Favorite favorite : list) {
			JSONObject favoriteJSONObject = new JSONObject();
			
			if (favorite.thumbnail != null && !("".equals(favorite.thumbnail))) {
				favoriteJSONObject.put("thumbnailURL", favorite.thumbnail);
			}
			favoriteJSONObject.put("id", Integer.toString(favorite.productID));
			favoriteJSONObject.put("name", favorite.name);
			favorites.put(favoriteJSONObject);
		}
		favoriteListJSONObject.put("favorites", favorites);
		return favoriteListJSONObject.toString();
	}
	
}
