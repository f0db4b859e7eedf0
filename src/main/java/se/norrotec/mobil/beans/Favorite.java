/*
 * Mutable holder for one favorite product, filled field by field when FavoriteList parses JSON.
 */
package se.norrotec.mobil.beans;

public class Favorite {

	public int favoriteListID;
	public int productID;
	public String name;
	public String thumbnail;
	
	@Override
	public String toString() {
		return "ProductID: " + productID + 
				" FavoriteListID: " + favoriteListID + 
				" Thumbnail: " + thumbnail +
				" Name: " + name
				;
	}
	
}
