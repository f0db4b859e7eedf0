package se.norrotec.mobil.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.util.Log;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.iharder.Base64;

import se.norrotec.mobil.beans.Category;
import se.norrotec.mobil.beans.Favorite;
import se.norrotec.mobil.beans.FavoriteList;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.beans.Schedule;

public class DBHandler {

	/**
	 * Log tag, used by clearSchedulesForProduct and searchProducts.
	 */
	private static String TAG = DBHandler.class.getSimpleName();

	/**
	 * Created eagerly when the class loads. The handler has no fields, so every caller shares
	 * behaviour only, not state.
	 */
	private static DBHandler instance = new DBHandler();

	private DBHandler() {
		//Uses singleton pattern.
	}

	public static DBHandler getInstance() {
		return instance;
	}

	/**
	 * Deletes every category row first, so the given list replaces the whole table; an empty list
	 * leaves the table empty. All rows go in with a single bulkInsert at the end.
	 */
	public void insertCategories(ContentResolver contentResolver,ArrayList<Category> result) {
		clearCategories(contentResolver);
		ArrayList<ContentValues> contentvalueList = new ArrayList<ContentValues>();
		for (Category category : result) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("categoryID", category.id);
			contentValues.put("name", category.name);
			contentValues.put("parentID", category.parentId);
			contentValues.put("headerProduct",category.headerProduct);
			contentValues.put("haschildren", category.hasProducts ? 1 : 0);
			contentValues.put("canSearch", category.canSearch ? 1 : 0);
			// Child ids are joined with commas, for example ids 4, 7 and 9 become "4,7,9", and a
			// category with no children stores "".
			String childIDs = "";
			for (Long childID : category.childIDs) {
				// A comma is added only before the second and later ids, so the string has no
				// leading or trailing separator.
				if (childIDs.length() > 0) childIDs += ",";
				childIDs += childID;
			}
			contentValues.put("childID", childIDs);
			contentvalueList.add(contentValues);
		}
		ContentValues[] contentvalues = contentvalueList.toArray(new ContentValues[0]);
		contentResolver.bulkInsert(DBCategory.DBCategories.CONTENT_URI, contentvalues);
	}

	/**
	 * Records one offline view of a product with the local time at minute precision. Two views in
	 * the same minute get equal timestamps, and both rows are kept.
	 */
	public void insertOfflineStatistic(ContentResolver contentResolver,int productID) {
		String dateformat = "yyyy-MM-dd HH:mm";
        SimpleDateFormat formatter = new SimpleDateFormat(dateformat);
        // SimpleDateFormat uses the default locale and time zone. The zero-padded "yyyy-MM-dd
        // HH:mm" form sorts as text in time order, and getOfflineStatistics relies on that when it
        // orders by timestamp.
        String timestamp = formatter.format(new Date());        
        ContentValues contentValues = new ContentValues();
        contentValues.put("productID", productID);
        contentValues.put("timestamp", timestamp);
        contentResolver.insert(DBOfflineStatistic.DBOfflineStatistics.CONTENT_URI, contentValues);
	}
	
	/**
	 * Returns one map per row, oldest first, with keys "productId" and "timestamp", or null when
	 * the table is empty, so callers must check for null before iterating.
	 */
	public ArrayList<HashMap<String, Object>> getOfflineStatistics(ContentResolver contentResolver){
		 ArrayList<HashMap<String,Object>> statistics = new ArrayList<HashMap<String,Object>>();
		 Cursor cursor = contentResolver.query(DBOfflineStatistic.DBOfflineStatistics.CONTENT_URI, null, null, null, "timestamp");
	    if (cursor.moveToFirst()) {
	    	int productID_idx = cursor.getColumnIndex("productID");
			int timestamp_idx = cursor.getColumnIndex("timestamp");		
			do {
				HashMap<String, Object> statistic = new HashMap<String, Object>();
				// The map key is spelled "productId" even though the column is "productID";
				// readers of these maps must use this spelling.
				statistic.put("productId", cursor.getInt(productID_idx));
				statistic.put("timestamp", cursor.getString(timestamp_idx));
				statistics.add(statistic);
			} while (cursor.moveToNext());
		}	
	    cursor.close();
	    // An empty result becomes null here, so no caller ever receives an empty list.
	    if(statistics.size() <= 0){
	    	statistics = null;
	    }
	    return statistics;
	}
	
	/**
	 * Deletes every offline statistic row, with no selection.
	 */
	public void clearOfflineStatistic(ContentResolver contentResolver){
		contentResolver.delete(DBOfflineStatistic.DBOfflineStatistics.CONTENT_URI, null, null);
	}

	/**
	 * Adding the same product to the same list twice is a no-op, because productIsFavoriteInList
	 * is checked first. On a real insert, the list's hasfavorites flag is set to 1.
	 */
	public void insertFavorite(ContentResolver contentResolver, Product product, int favoriteListID) {
		// Verify that the product isn't already a favourite for the given list
		if (!productIsFavoriteInList(contentResolver, product.productID, favoriteListID)) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("productID", product.productID);
			contentValues.put("name", product.name);
			contentValues.put("favoriteListID", favoriteListID);
			contentValues.put("thumbnail", product.thumbnail);
			contentResolver.insert(DBFavorite.DBFavorites.CONTENT_URI, contentValues);
			// Update the favoriteList
			updateFavoriteList(contentResolver, favoriteListID, true);
		}
	}

	/**
	 * Same as the Product overload, but takes the name and thumbnail from a Favorite.
	 * insertFavoriteList uses it to copy a list's favorites under the new list id.
	 */
	public void insertFavorite(ContentResolver contentResolver, Favorite favorite, int favoriteListID) {
		// Verify that the product isn't already a favourite for the given list
		if (!productIsFavoriteInList(contentResolver, favorite.productID, favoriteListID)) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("productID", favorite.productID);
			contentValues.put("name", favorite.name);
			contentValues.put("thumbnail", favorite.thumbnail);
			contentValues.put("favoriteListID", favoriteListID);
			contentResolver.insert(DBFavorite.DBFavorites.CONTENT_URI, contentValues);
			// Update the favoriteList
			updateFavoriteList(contentResolver, favoriteListID, true);
		}
	}

	/**
	 * Writes only the hasfavorites flag of the list row whose _id matches. It does not count
	 * favorites, so the value passed must already reflect the list's contents.
	 */
	public void updateFavoriteList(ContentResolver contentResolver, int favoriteListID, boolean hasFavorites) {
		ContentValues contentValues = new ContentValues();
		if (hasFavorites) {
			contentValues.put("hasfavorites", 1);
		} else {
			contentValues.put("hasfavorites", 0);

		}
		// The list is matched on its provider _id, the same value favorites hold in
		// favoriteListID.
		String selection = "_id = ?";
		String[] selectionArgs = new String[]{String.valueOf(favoriteListID)};
		contentResolver.update(DBFavoriteList.DBFavoriteLists.CONTENT_URI, contentValues, selection, selectionArgs);
	}

	/**
	 * The list row is inserted first, and its favorites are keyed on the _id that this insert
	 * gives it, not on favoriteList.listID.
	 */
	public void insertFavoriteList(ContentResolver contentResolver, FavoriteList favoriteList) {
		// The flag is set from the bean before any favorite is written. Each later successful
		// insertFavorite sets it to 1 again.
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", favoriteList.name);
		if (favoriteList.list != null && favoriteList.list.size() > 0) {
			contentValues.put("hasfavorites", 1);
		} else {
			contentValues.put("hasfavorites", 0);
		}
		// ContentUris.parseId reads the trailing numeric segment of the returned URI, which is the
		// new row's _id, narrowed to int. That id becomes favoriteListID for every favorite
		// inserted below.
		int listID = (int) ContentUris.parseId(contentResolver.insert(DBFavoriteList.DBFavoriteLists.CONTENT_URI, contentValues));
		if (favoriteList.list != null) {
			for (Favorite favorite : favoriteList.list) {
				insertFavorite(contentResolver, favorite, listID);
			}
		}
	}

	/**
	 * Keeps the viewed-products history at five rows or fewer, with the newest at the highest _id.
	 * Example: with rows A to E, viewing C deletes C (size 4), so nothing else is dropped and C is
	 * re-added last, giving A, B, D, E, C. Viewing a new F with five rows deletes A and then
	 * inserts F.
	 */
	public void updateHistory(ContentResolver contentResolver, Product viewedProduct) {
		if (viewedProduct != null) {
			ArrayList<Product> histories = getHistory(contentResolver);
			int historySize = histories.size();
			// removeHistory returns how many rows it deleted, so a product already in the history
			// shrinks the count before the cap is checked.
			historySize = historySize - removeHistory(contentResolver, viewedProduct);
			// histories is ordered by _id from getHistory, so index 0 is always the oldest
			// remaining entry.
			while (historySize >= 5) {
				// If that entry was already deleted above, the delete returns 0. The count then
				// stays the same, and the loop moves on to the next oldest entry.
				historySize -= removeHistory(contentResolver, histories.get(0));
				histories.remove(0);
			}
			ContentValues contentValues = new ContentValues();
			contentValues.put("name", viewedProduct.name);
			contentValues.put("productID", viewedProduct.productID);
			contentResolver.insert(DBHistory.DBHistories.CONTENT_URI, contentValues);
		}
	}

	/**
	 * Deletes every summary row for this productID, in any category or month, before writing one
	 * row with sortorder 0 and an empty month. A null product does nothing.
	 */
	public void insertProductSummary(ContentResolver contentResolver, Product presentedProduct, Long catId) {
		if (presentedProduct != null) {
			clearProductSummary(contentResolver, presentedProduct.productID);
			ContentValues contentValues = new ContentValues();
			contentValues.put("categoryID", catId);
			contentValues.put("productID", presentedProduct.productID);
			contentValues.put("name", presentedProduct.name);
			// Coordinates are stored as text from Double.toString, for example 17.25 becomes
			// "17.25". Readers parse them back with Double.parseDouble.
			contentValues.put("longitude", Double.valueOf(presentedProduct.longitude).toString());
			contentValues.put("latitude", Double.valueOf(presentedProduct.latitude).toString());
			contentValues.put("thumbnail", presentedProduct.thumbnail);
			contentValues.put("sortorder",0);

			// Schedules are written as summary schedules with an empty month, replacing earlier
			// ones for this product that have the same flag and month.
			if (presentedProduct.schedule != null) {
				contentValues.put("hasschedulelist", 1);
				insertSchedules(contentResolver,presentedProduct.schedule, presentedProduct.productID, true /* isSummary */, null /* month */);
			} else {
				contentValues.put("hasschedulelist", 0);
			}
			contentValues.put("month", "");	// Same as null
			contentResolver.insert(DBProductSummary.DBProductSummaries.CONTENT_URI, contentValues);
		}
	}

	/**
	 * Stores one month's event summaries for a category, together with their schedules. A null or
	 * empty list returns at once and leaves the existing rows for that category and month in
	 * place.
	 */
	public void insertEvents(ContentResolver resolver, ArrayList<Product> events,
			long catId, String month) {
		if(events == null || events.size() == 0){
			return;
		}
		// clearEvents removes both summaries and schedules for this category and month, so both
		// tables are rebuilt together below.
		clearEvents(resolver, catId, month);

		int size = events.size();
		ContentValues[] content = new ContentValues[size];
		List<ContentValues> schedules = new ArrayList<ContentValues>();
		for (int i = 0; i < size; ++i) {
			Product p = events.get(i);
			ContentValues row = new ContentValues();

			row.put("categoryID", catId);
			row.put("productID",
					p.productID);
			row.put("name",
					p.name);
			row.put("longitude", Double.valueOf(
					p.longitude).toString());
			row.put("latitude", Double.valueOf(
					p.latitude).toString());
			row.put("thumbnail",
					p.thumbnail);
			// indexOf returns the first position whose element equals p; for a list of distinct
			// elements this is i, so rows keep the list order.
			row.put("sortorder",
					events.indexOf(p));
			row.put("hasschedulelist",
					p.schedule != null ? 1 : 0);
			// A null month is stored as "", the same value clearEvents and getEventProducts bind
			// for null.
			row.put("month", (month != null) ? month : "");
			content[i] = row;

			// Unlike insertSchedules, these rows carry catId as categoryid. That is what lets
			// getEventProducts find them through getSchedulesForId with the same catId and month.
			// Products with no schedule contribute an empty array.
			ContentValues[] sched_content = prepareScheduleInsert(
					p.schedule, p.productID, catId,
					true, month);
			schedules.addAll(Arrays.asList(sched_content));
		}
		// Summaries and schedules go in as two separate bulk inserts, after all rows have been
		// built.
		resolver.bulkInsert(DBProductSummary.DBProductSummaries.CONTENT_URI, content);
		resolver.bulkInsert(DBSchedule.DBSchedules.CONTENT_URI, schedules.toArray(new ContentValues[0]));
	}

	/**
	 * A null list leaves the table untouched, while an empty list still clears the category. The
	 * clear removes every summary in the category, in every month.
	 */
	public void insertProductSummary(ContentResolver contentResolver, ArrayList<Product> result, Long catId) {
		if(result != null){
			clearProducts(contentResolver, catId);
			ArrayList<ContentValues> contentvalueList = new ArrayList<ContentValues>();
			for (Product product : result) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("categoryID", catId);
				contentValues.put("productID", product.productID);
				contentValues.put("name",product.name);
				contentValues.put("longitude",Double.valueOf(product.longitude).toString());
				contentValues.put("latitude",Double.valueOf(product.latitude).toString());
				contentValues.put("thumbnail",product.thumbnail);
				// sortorder is the list position of the first equal element, which
				// getProductSummaries orders by.
				contentValues.put("sortorder",result.indexOf(product));

				if (product.schedule != null) {
					contentValues.put("hasschedulelist", 1);
					// Each scheduled product's schedules are replaced right away with their own
					// delete and bulkInsert. The summary rows themselves are written only after
					// the loop.
					insertSchedules(contentResolver,product.schedule, product.productID, true /* isSummary */, null /* month */);
				} else {
					contentValues.put("hasschedulelist", 0);
				}
				contentValues.put("month", "");	// Same as null
				contentvalueList.add(contentValues);
			}
			ContentValues[] contentvalues = contentvalueList.toArray(new ContentValues[0]);
			contentResolver.bulkInsert(DBProductSummary.DBProductSummaries.CONTENT_URI, contentvalues);
		}
    }

	/**
	 * Writes the full product row, replacing any earlier row with the same productID. Schedules
	 * and related products are written before the product row, and any exception thrown along the
	 * way leaves the product row unchanged.
	 */
	public void insertProduct(ContentResolver contentResolver, Product presentedProduct, Integer productID) throws Exception {
		// The productID argument is only checked for null; the row is keyed on
		// presentedProduct.productID.
		if(contentResolver == null || presentedProduct == null ||  productID == null) throw new Exception("Unable to insert product");
		ContentValues contentValues = new ContentValues();
		contentValues.put("productID", presentedProduct.productID);
		contentValues.put("longitude", Double.valueOf(presentedProduct.longitude).toString());
		contentValues.put("latitude", Double.valueOf(presentedProduct.latitude).toString());
		contentValues.put("name", presentedProduct.name);
		contentValues.put("tel", presentedProduct.tel);
		contentValues.put("mob", presentedProduct.mob);
		contentValues.put("email", presentedProduct.email);
		contentValues.put("web", presentedProduct.web);
		contentValues.put("description", presentedProduct.description);
		contentValues.put("distance", presentedProduct.distance);
		contentValues.put("street", presentedProduct.street);
		contentValues.put("postalarea", presentedProduct.postalarea);
		contentValues.put("postalcode", presentedProduct.postalcode);
		contentValues.put("municipality", presentedProduct.municipality);
		contentValues.put("county", presentedProduct.county);
		contentValues.put("country", presentedProduct.country);
		contentValues.put("promotion", presentedProduct.promotion);
		
		if (presentedProduct.schedule != null) {
			contentValues.put("hasschedulelist", 1);
			insertSchedules(contentResolver, presentedProduct.schedule, presentedProduct.productID, false /* isSummary */, null /* month */);
		} else {
			contentValues.put("hasschedulelist", 0);
		}
		// The flag is 1 only for a non-null, non-empty image list, and getProductForId reads the
		// two list columns only when it is 1.
		contentValues.put("hasimagelist", (presentedProduct.imageList != null && presentedProduct.imageList.isEmpty() == false) ? 1 : 0);

		String imageList = "";
		String imageCopyrightList = "";
		for (int i = 0; presentedProduct.imageList != null && i < presentedProduct.imageList.size(); i++) {
			if (imageList.length() > 0) {
				imageList += ",";
				imageCopyrightList += ",";
			}
			imageList += presentedProduct.imageList.get(i);
			// getBytes("UTF-8") declares UnsupportedEncodingException, which leaves through this
			// method's throws clause.
			byte[] utf8Bytes = presentedProduct.imageCopyrightList.get(i).getBytes("UTF-8");
			imageCopyrightList += Base64.encodeBytes(utf8Bytes);
		}
		contentValues.put("imagelist", imageList);
		contentValues.put("imagecopyrightlist", imageCopyrightList);

		// Keywords are joined with commas, for example "fish" and "lake" give "fish,lake". A
		// keyword that itself contains a comma comes back as two keywords.
		contentValues.put("haskeywords", (presentedProduct.keywords != null && presentedProduct.keywords.isEmpty() == false) ? 1 : 0);

		String keywords = "";
		if (presentedProduct.keywords != null) {
			for (String keyword : presentedProduct.keywords) {
				if (keywords.length() > 0) {
					keywords += ",";
				}
				keywords += keyword;
			}
		}
		contentValues.put("keywords", keywords);

		// Related rows are stored with parentID set to this product's id and replace any earlier
		// ones for it.
		if (presentedProduct.relatedProducts != null && presentedProduct.relatedProducts.isEmpty() == false) {
			insertRelatedProductsForProduct(contentResolver, presentedProduct.relatedProducts, presentedProduct.productID);
			contentValues.put("hasrelatedproducts", 1);

		} else {
			contentValues.put("hasrelatedproducts", 0);
		}

		// Deleting just before the insert keeps a single product row per productID.
		clearProduct(contentResolver, presentedProduct.productID);
		contentResolver.insert(DBProduct.DBProducts.CONTENT_URI, contentValues);
	}

	/**
	 * Replaces this product's schedule rows for the same summary flag and month. The rows written
	 * here carry categoryid 0, the category that getProductForId reads back for them.
	 */
	private void insertSchedules(ContentResolver contentResolver, List<Schedule> schedulelist, Integer productID, boolean isSummary,
			String month) {
		// The delete matches productID, summary flag and month, but not categoryid. Summary rows
		// written by insertEvents for the same product with an equal month string are therefore
		// removed as well.
		clearSchedulesForProduct(contentResolver, productID, isSummary, month /* month */);

		ArrayList<ContentValues> scheduleContentValuesList = new ArrayList<ContentValues>();
		// Callers reach this only after checking that the schedule list is non-null.
		for (Schedule schedule : schedulelist) {
			ContentValues scheduleContentValues = new ContentValues();
			scheduleContentValues.put("productid", productID);
			scheduleContentValues.put("fromdate", schedule.fromdate);
			scheduleContentValues.put("todate", schedule.todate);
			scheduleContentValues.put("fromtime", schedule.fromtime);
			scheduleContentValues.put("totime", schedule.totime);
			scheduleContentValues.put("location", schedule.location);
			scheduleContentValues.put("hasdaysofweek", (schedule.daysofweek != null && schedule.daysofweek.isEmpty() == false) ? 1 : 0);
			scheduleContentValues.put("issummary", isSummary ? 1 : 0);
			scheduleContentValues.put("month", (month != null) ? month : "");	// Same as null
			scheduleContentValues.put("categoryid", 0);	// No category, as Product.categoryID
			String daysOfWeek = "";
			// A null daysofweek is stored as "", as hasdaysofweek 0 says.
			if (schedule.daysofweek != null) {
				for (String schedDay : schedule.daysofweek) {
					if (daysOfWeek.length() > 0) daysOfWeek += ",";
					daysOfWeek += schedDay;
				}
			}
			scheduleContentValues.put("daysofweek", daysOfWeek);
			scheduleContentValuesList.add(scheduleContentValues);
		}
		ContentValues[] scheduleContentValues = scheduleContentValuesList.toArray(new ContentValues[0]);
		contentResolver.bulkInsert(DBSchedule.DBSchedules.CONTENT_URI, scheduleContentValues);
	}

	/**
	 * Builds schedule rows without touching the provider, so the caller must clear old rows first;
	 * insertEvents does this through clearEvents. A null or empty list gives a zero-length array
	 * rather than null.
	 */
	private static ContentValues[] prepareScheduleInsert(List<Schedule> schedulelist, int productID, long categoryID, boolean isSummary, String month) {
		ContentValues[] ret;
		// Returning an empty array lets insertEvents pass the result straight to addAll.
		if(schedulelist == null || schedulelist.size() == 0){
			ret = new ContentValues[0];
		}
		else{
			ret = new ContentValues[schedulelist.size()];
			for (int i = 0; i < schedulelist.size(); i++) {
				Schedule schedule = schedulelist.get(i);
				ContentValues scheduleContentValues = new ContentValues();

				scheduleContentValues.put("productid", productID);
				scheduleContentValues.put("fromdate", schedule.fromdate);
				scheduleContentValues.put("todate", schedule.todate);
				scheduleContentValues.put("fromtime", schedule.fromtime);
				scheduleContentValues.put("totime", schedule.totime);
				scheduleContentValues.put("location", schedule.location);
				scheduleContentValues.put("hasdaysofweek", (schedule.daysofweek != null && schedule.daysofweek.isEmpty() == false) ? 1 : 0);
				scheduleContentValues.put("issummary", isSummary ? 1 : 0);
				scheduleContentValues.put("month", (month != null) ? month : "");
				// Here the rows are tagged with the given category, whereas insertSchedules writes
				// 0.
				scheduleContentValues.put("categoryid", categoryID);

				String daysOfWeek = "";
				if (schedule.daysofweek != null) {
					for (String schedDay : schedule.daysofweek) {
						if (daysOfWeek.length() > 0) daysOfWeek += ",";
						daysOfWeek += schedDay;
					}
				}
				scheduleContentValues.put("daysofweek", daysOfWeek);
				ret[i] = scheduleContentValues;
			}
		}
		return ret;
	}

	/**
	 * Deletes a product's schedules for one summary flag and month. A null month is bound as "",
	 * the value stored for rows written without a month. The deleted-row count is only logged.
	 */
	private void clearSchedulesForProduct(ContentResolver contentResolver, Integer productID, boolean isSummary, String month) {
		String where = "productID = ? AND issummary = ? AND month = ?";
		String[] args = { String.valueOf(productID), (isSummary ? "1" : "0"), (month != null) ? month : "" }; // Same as null
		int result = contentResolver.delete(DBSchedule.DBSchedules.CONTENT_URI, where, args);
		Log.d(TAG, "clearSchedulesForProduct: Removed " + result + " schedule rows");
	}

	/**
	 * Replaces a product's related-product rows. Only the id and name are stored;
	 * getRelatedProductsForId looks up thumbnails later from the summary table.
	 */
	private static void insertRelatedProductsForProduct(ContentResolver contentResolver, List<Product> relatedProducts, int parentID) throws SQLException {
		clearRelatedProductsForProduct(contentResolver, parentID);

		ArrayList<ContentValues> relatedProductContentValuesList = new ArrayList<ContentValues>();
		for (Product relatedProduct : relatedProducts) {
			ContentValues relatedProductContentValues = new ContentValues();
			// parentID links the row to the product that owns the relation, and productID names
			// the related product.
			relatedProductContentValues.put("parentID", parentID);
			relatedProductContentValues.put("productID", relatedProduct.productID);
			relatedProductContentValues.put("name", relatedProduct.name);
			relatedProductContentValuesList.add(relatedProductContentValues);
		}
		ContentValues[] relatedProductContentValues = relatedProductContentValuesList.toArray(new ContentValues[0]);
		contentResolver.bulkInsert(DBRelatedProduct.DBRelatedProducts.CONTENT_URI, relatedProductContentValues);
	}

	private static void clearRelatedProductsForProduct(ContentResolver contentResolver, int productID) {
		String[] args = { String.valueOf(productID) };
		contentResolver.delete(DBRelatedProduct.DBRelatedProducts.CONTENT_URI, "parentID = ?", args);
	}


	/**
	 * Deletes all categories; insertCategories calls this before every reload.
	 */
	public void clearCategories(ContentResolver contentResolver) {
		contentResolver.delete(DBCategory.DBCategories.CONTENT_URI, null, null);
	}


	/**
	 * The schedules and summaries of one category and month are deleted with the same selection.
	 * A null month is bound as "", which rows written with a null month hold.
	 */
	private void clearEvents(ContentResolver resolver, long catId, String month) {
		String where = "categoryid = ? AND "
				+ "month = ?";
		String[] arg = {Long.toString(catId), (month != null) ? month : ""};
		resolver.delete(DBSchedule.DBSchedules.CONTENT_URI, where, arg);
		resolver.delete(DBProductSummary.DBProductSummaries.CONTENT_URI, where, arg);
	}


	/**
	 * Deletes the category's summaries in every month, not only those with an empty month.
	 */
	public void clearProducts(ContentResolver contentResolver, Long catID) {
		contentResolver.delete(DBProductSummary.DBProductSummaries.CONTENT_URI,
				"categoryID = ?",
				new String[] { String.valueOf(catID) });
	}

	/**
	 * Deletes this product's summaries across all categories and months.
	 */
	public void clearProductSummary(ContentResolver contentResolver, Integer productID) {
		contentResolver.delete(DBProductSummary.DBProductSummaries.CONTENT_URI,
				"productID = ?",	new String[] { String.valueOf(productID) });
	}

	public void clearProduct(ContentResolver contentResolver,Integer productID) {
		contentResolver.delete(DBProduct.DBProducts.CONTENT_URI,"productID = ?", new String[] { String.valueOf(productID) });
	}

	/**
	 * Deletes every stored ETag, so the next insertETag for any file inserts a fresh row.
	 */
	public void clearEtags(ContentResolver contentResolver) {
		contentResolver.delete(DBETag.DBETags.CONTENT_URI, null, null);
    }
	
    /**
     * Works as an upsert keyed on filename. An update is chosen when getETag returns a non-empty
     * string for the file; otherwise a new row is inserted.
     */
    public void insertETag(ContentResolver contentResolver, String etag, String fileName){
        String storedEtag = getETag(contentResolver, fileName);
        ContentValues contentValues = new ContentValues();
        contentValues.put("etag", etag);
        contentValues.put("filename", fileName);
        // getETag returns "" when no row matches, which sends the call to the insert branch.
        if(storedEtag.length()>0){
           contentResolver.update(DBETag.DBETags.CONTENT_URI,contentValues, "filename = ?", new String[] { String.valueOf(fileName) });
        } else {
           contentResolver.insert(DBETag.DBETags.CONTENT_URI, contentValues);
        }
    }
    
    /**
     * Returns the stored etag of the first matching row, or "" when the file has no row.
     */
    public String getETag(ContentResolver contentResolver, String fileName){
    	String etag = "";
		Cursor cursor = contentResolver.query(DBETag.DBETags.CONTENT_URI, null,
				"filename = ?", new String[] { String.valueOf(fileName) }, null);
		// When the cursor has no rows, etag keeps its initial "".
		if(cursor!=null && cursor.moveToFirst()) {
			etag = cursor.getString(cursor.getColumnIndex("etag"));
		}
		cursor.close();	
		return etag;
    }
    
	/**
	 * Returns top categories followed by their children, with no exclusion and no canSearch
	 * filter.
	 */
	public ArrayList<Category> getTopCategories(ContentResolver contentResolver) {
		return getTopCategories(contentResolver, null /* excludeCategory */, false /* searchable */);
	}
	
	public ArrayList<Category> getTopCategories(ContentResolver contentResolver, boolean searchable) {
		return getTopCategories(contentResolver, null /* excludeCategory */, searchable /* searchable */);
	}
	
	/**
	 * Runs two queries and concatenates the results: first the rows with parentID -1, then the
	 * rows with parentID 0, each in _id order. Example with excludeCategory 12 and searchable
	 * true: the first query binds ["-1","12"], the second appends "AND canSearch = ?" and binds
	 * ["0","12","1"]. Returns null when both queries are empty.
	 */
	public ArrayList<Category> getTopCategories(ContentResolver contentResolver, Long excludeCategory, boolean searchable) {
		// Get the top categories (if there are any) and place them first in the list, followed by all non-top categories
		ArrayList<Category> topCategories = new ArrayList<Category>();

		// The selection and its argument list are built once and reused by both queries, so any
		// filter added before the first query applies to both.
		String selection = "parentID = ? ";
		ArrayList<String> selectionArgsArray = new ArrayList<String>();
		selectionArgsArray.add("-1"); // Top categories only

		if (excludeCategory != null) {
			selection += " AND categoryID != ?";
			selectionArgsArray.add(excludeCategory.toString());
		}

		String[] selectionArgs = new String[selectionArgsArray.size()];
		selectionArgs = selectionArgsArray.toArray(selectionArgs);

		Cursor rootCursor = contentResolver.query(DBCategory.DBCategories.CONTENT_URI, null, selection, selectionArgs, "_id");
		// Every top category is added in _id order, so callers that compare against
		// topCategories.get(0) see the one with the lowest _id.
		if (rootCursor.moveToFirst()) {
			int parentID_idx = rootCursor.getColumnIndex("parentID");
			int name_idx = rootCursor.getColumnIndex("name");
			int catID_idx = rootCursor.getColumnIndex("categoryID");
			int headerProduct_idx = rootCursor.getColumnIndex("headerProduct");
			do {
				Category root = new Category();
				root.parentId = rootCursor.getLong(parentID_idx);
				root.name = rootCursor.getString(name_idx);
				root.id = rootCursor.getLong(catID_idx);
				root.headerProduct = rootCursor.getInt(headerProduct_idx);
				topCategories.add(root);
			} while (rootCursor.moveToNext());
		}
		rootCursor.close();

		//Get the children of the top categories
		if (searchable) {
			// canSearch is appended only after the first query has run, so top categories are
			// never filtered by it, and their canSearch field is not read.
			selection += " AND canSearch = ?";
			selectionArgsArray.add("1"); // only include categories that can be searched
		}
		selectionArgs = selectionArgsArray.toArray(new String[selectionArgsArray.size()]);
		// Only the parent argument is swapped; the exclusion and canSearch arguments keep their
		// positions after it.
		selectionArgs[0] = "0"; // The rest of the categories, non-top

		Cursor cursor = contentResolver.query(DBCategory.DBCategories.CONTENT_URI, null, selection, selectionArgs, "_id");
		if (cursor.moveToFirst()) {
			int parentID_idx = cursor.getColumnIndex("parentID");
			int name_idx = cursor.getColumnIndex("name");
			int catID_idx = cursor.getColumnIndex("categoryID");
			int headerProduct_idx = cursor.getColumnIndex("headerProduct");
			int canSearch_idx = cursor.getColumnIndex("canSearch");

			do {
				Category category = new Category();
				category.parentId = cursor.getLong(parentID_idx);
				category.name = cursor.getString(name_idx);
				category.id = cursor.getLong(catID_idx);
				category.headerProduct = cursor.getInt(headerProduct_idx);
				category.canSearch = cursor.getInt(canSearch_idx) == 1;
				topCategories.add(category);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// An empty result becomes null rather than an empty list.
		if (topCategories.size() <= 0) {
			topCategories = null;
		}
		return topCategories;
	}


	/**
	 * Shared reader behind the other getCategories overloads. canSearch is not read here, so the
	 * returned categories keep the Category default for it. Returns null when nothing matches.
	 */
	public ArrayList<Category> getCategories(ContentResolver contentResolver, String selection, String[] selectionArgs, String sortOrder) {
		ArrayList<Category> categories = new ArrayList<Category> ();
		Cursor cursor = contentResolver.query(DBCategory.DBCategories.CONTENT_URI, null, selection, selectionArgs, sortOrder);
		if (cursor.moveToFirst()) {
			int parentID_idx = cursor.getColumnIndex("parentID");
			int name_idx = cursor.getColumnIndex("name");
			int catID_idx = cursor.getColumnIndex("categoryID");
			int headerProduct_idx = cursor.getColumnIndex("headerProduct");

			do {
				Category category = new Category();
				category.parentId = cursor.getLong(parentID_idx);
				category.name = cursor.getString(name_idx);
				category.id = cursor.getLong(catID_idx);
				category.headerProduct = cursor.getInt(headerProduct_idx);
				categories.add(category);
			} while (cursor.moveToNext());
		}
		cursor.close();
		if(categories.size() <= 0){
			categories = null;
		}
		
		return categories;
	}


	/**
	 * Returns all categories sorted by name, or null when there are none.
	 */
	public ArrayList<Category> getCategories(ContentResolver contentResolver) {
		return getCategories(contentResolver, null, null, "name");
	}


	/**
	 * Returns the first match by name, or null when no category has this id. catID must not be
	 * null, since toString is called on it.
	 */
	public Category getCategory(ContentResolver contentResolver, Long catID) {
		ArrayList<Category> matchingCategory = getCategories(contentResolver, "categoryID = ?", new String[] {catID.toString()}, "name");
		// getCategories returns null rather than an empty list, so the null check also covers the
		// no-match case.
		return (matchingCategory!=null) ? matchingCategory.get(0) : null;
	}


	public ArrayList<Category> getCategories(ContentResolver contentResolver, Long catID) {
		return getCategories(contentResolver, catID, false);
	}

	/**
	 * Returns the direct children of catID sorted by name, optionally only the searchable ones, or
	 * null when there are none.
	 */
	public ArrayList<Category> getCategories(ContentResolver contentResolver, Long catID, boolean searchable) {
		String selectionString = "parentID = ?";
		ArrayList<String> args = new ArrayList<String>();
		args.add(catID.toString());
		if (searchable) {
			selectionString += " AND canSearch = ?";
			args.add("1");
		}
		return getCategories(contentResolver, selectionString, args.toArray(new String[args.size()]), "name");
	}

	/**
	 * Children of parentID 0, minus the category whose id equals eventID, or null when there are
	 * none.
	 */
	public ArrayList<Category> getRootCategories(ContentResolver contentResolver, long eventID) {
		Long rootCatID = 0L;
		ArrayList<Category> rootCategories = getCategories(contentResolver, rootCatID);
		for (int i = 0; rootCategories != null && i < rootCategories.size(); i++) {
			if (rootCategories.get(i).id == eventID) {
				rootCategories.remove(i);
			}
		}
		return rootCategories;
	}


	/**
	 * Reads the first summary row for this product in sortorder, from any category and month.
	 * Returns null when there is none.
	 */
	public Product getProductSummary(ContentResolver contentResolver, int productId) {
		Cursor prodSumCursor = contentResolver.query(DBProductSummary.DBProductSummaries.CONTENT_URI, null,
				"productid = ?", new String[] { String.valueOf(productId) }, "sortorder");

		// The cursor is closed on this early return too.
		if(prodSumCursor.moveToFirst() == false) {
			prodSumCursor.close();
			return null;
		}
		int productID_idx = prodSumCursor.getColumnIndex("productID");
		int name_idx = prodSumCursor.getColumnIndex("name");
		int long_idx = prodSumCursor.getColumnIndex("longitude");
		int lat_idx = prodSumCursor.getColumnIndex("latitude");
		int hasScheduleList_idx = prodSumCursor.getColumnIndex("hasschedulelist");
		int thumbnail_idx = prodSumCursor.getColumnIndex("thumbnail");
		int sortorder_idx = prodSumCursor.getColumnIndex("sortorder");

		Product product = new Product();
		product.productID = prodSumCursor.getInt(productID_idx);
		product.name = prodSumCursor.getString(name_idx);
		product.longitude = Double.parseDouble(prodSumCursor.getString(long_idx));
		product.latitude = Double.parseDouble(prodSumCursor.getString(lat_idx));
		product.thumbnail = prodSumCursor.getString(thumbnail_idx);
		product.sortOrder = prodSumCursor.getInt(sortorder_idx);

		if (prodSumCursor.getInt(hasScheduleList_idx) == 1) {
			product.schedule = getSchedulesForId(contentResolver, product.categoryID, product.productID, true /* isSummary */, null /* month */);
		}
		prodSumCursor.close();
		return product;
	}

	/**
	 * Collects summaries for a category. If catID equals the id of the first top category (the
	 * lowest _id with parentID -1), it returns every summary by name, with no schedules and no
	 * null-for-empty. Otherwise it first gathers the products of all descendant categories
	 * recursively, then this category's own rows by sortorder, then removes duplicates. catID must
	 * be non-null.
	 */
	public ArrayList<Product> getProductSummaries(ContentResolver contentResolver, Long catID) {
		ArrayList<Product> products = new ArrayList<Product>();

		ArrayList<Category> topCategories = this.getTopCategories(contentResolver);
		// topCategories.get(0) is the top category with the lowest _id, because getTopCategories
		// adds top categories first in _id order.
		if (topCategories != null && topCategories.size() > 0 && catID.longValue() == topCategories.get(0).id) {
			products = getProductByName(contentResolver, /* categoryId */ null, /* searchstring */ null);
		} else {
			// Each child is handled by a recursive call, so products from deeper categories come
			// before this category's own rows.
			ArrayList<Category> categories = getCategories(contentResolver, catID);
			if (categories != null && categories.size() != 0) {
				for (Category category : categories) {
					ArrayList<Product> additionalProducts = getProductSummaries(contentResolver, category.id);
					if (additionalProducts != null) products.addAll(additionalProducts);
				}
			}

			// Each product read here gets catID as its categoryID, which is also the category its
			// schedules are looked up under.
			Cursor cursor = contentResolver.query(DBProductSummary.DBProductSummaries.CONTENT_URI, null,
					"categoryID = ?", new String[] { String.valueOf(catID) }, "sortorder");
			if (cursor.moveToFirst()) {
				int productID_idx = cursor.getColumnIndex("productID");
				int name_idx = cursor.getColumnIndex("name");
				int long_idx = cursor.getColumnIndex("longitude");
				int lat_idx = cursor.getColumnIndex("latitude");
				int hasScheduleList_idx = cursor.getColumnIndex("hasschedulelist");
				int thumbnail_idx = cursor.getColumnIndex("thumbnail");
				int sortorder_idx = cursor.getColumnIndex("sortorder");

				do {
					Product product = new Product();
					product.productID = cursor.getInt(productID_idx);
					product.categoryID = catID;
					product.name = cursor.getString(name_idx);
					product.longitude = Double.parseDouble(cursor.getString(long_idx));
					product.latitude = Double.parseDouble(cursor.getString(lat_idx));
					product.thumbnail = cursor.getString(thumbnail_idx);
					product.sortOrder = cursor.getInt(sortorder_idx);
					products.add(product);

					if (cursor.getInt(hasScheduleList_idx) == 1) {
						product.schedule = getSchedulesForId(contentResolver, product.categoryID, product.productID, true /* isSummary */, null/* month */);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

			// Strip out duplicates from list
			for (int i = 0; i < products.size(); ++i) {
				// Removes later copies of a product and keeps the first occurrence, so a product
				// that appears under a descendant keeps that descendant's position and categoryID.
				// Example: ids [5, 7, 5, 9] become [5, 7, 9].
				int j = i + 1;
				Product currentProduct = products.get(i);
				while (j < products.size()) {
					if (products.get(j).productID == currentProduct.productID) {
						products.remove(j);
						// j is not advanced after a removal, because the next element has shifted
						// into position j.
						continue;
					}
					j++;
				}
			}
			if(products.size() <= 0){
				products = null;
			}
		}
		return products;
	}

	/**
	 * Returns one entry per id, in input order. An id with no product row adds null.
	 */
	public ArrayList<Product> getProductsForIds(ContentResolver contentResolver, int[] productIDs) {
		ArrayList<Product> additionalProducts = new ArrayList<Product>();
		for (int productID : productIDs) {
			additionalProducts.add(getProductForId(contentResolver, productID));
		}
		return additionalProducts;
	}

	public Product getProductForId(ContentResolver contentResolver, Integer productID) {
		Product product = null;
		Cursor cursor = contentResolver.query(DBProduct.DBProducts.CONTENT_URI, null,	"productID = ?", new String[] { String.valueOf(productID) }, "name");
		if (cursor.moveToFirst()) {
			product = new Product();
			int productID_idx = cursor.getColumnIndex("productID");
			int categoryID_idx = cursor.getColumnIndex("categoryID");
			int long_idx = cursor.getColumnIndex("longitude");
			int lat_idx = cursor.getColumnIndex("latitude");
			int name_idx = cursor.getColumnIndex("name");
			int tel_idx = cursor.getColumnIndex("tel");
			int mob_idx = cursor.getColumnIndex("mob");
			int email_idx = cursor.getColumnIndex("email");
			int web_idx = cursor.getColumnIndex("web");
			int description_idx = cursor.getColumnIndex("description");
			int distance_idx = cursor.getColumnIndex("distance");
			int street_idx = cursor.getColumnIndex("street");
			int postalarea_idx = cursor.getColumnIndex("postalarea");
			int postalcode_idx = cursor.getColumnIndex("postalcode");
			int municipality_idx = cursor.getColumnIndex("municipality");
			int county_idx = cursor.getColumnIndex("county");
			int country_idx = cursor.getColumnIndex("country");
			int hasImageList_idx = cursor.getColumnIndex("hasimagelist");
			int imageList_idx = cursor.getColumnIndex("imagelist");
			int imageCopyrightList_idx = cursor.getColumnIndex("imagecopyrightlist");
			int hasKeywords_idx = cursor.getColumnIndex("haskeywords");
			int keywords_idx = cursor.getColumnIndex("keywords");
			int hasScheduleList_idx = cursor.getColumnIndex("hasschedulelist");
			int promotion_idx = cursor.getColumnIndex("promotion");
			int hasRelatedProducts_idx = cursor.getColumnIndex("hasrelatedproducts");
			
			product.productID = cursor.getInt(productID_idx);
			product.categoryID = cursor.getLong(categoryID_idx);
			product.longitude = Double.parseDouble(cursor.getString(long_idx));
			product.latitude = Double.parseDouble(cursor.getString(lat_idx));
			product.name = cursor.getString(name_idx);
			product.tel = cursor.getString(tel_idx);
			product.mob = cursor.getString(mob_idx);
			product.email = cursor.getString(email_idx);
			product.web = cursor.getString(web_idx);
			product.description = cursor.getString(description_idx);
			product.distance = cursor.getString(distance_idx);
			product.street = cursor.getString(street_idx);
			product.postalarea = cursor.getString(postalarea_idx);
			product.postalcode = cursor.getInt(postalcode_idx);
			product.municipality = cursor.getString(municipality_idx);
			product.county = cursor.getString(county_idx);
			product.country = cursor.getString(country_idx);
			product.promotion = cursor.getString(promotion_idx);

			// The first summary by name supplies the thumbnail. If the product has no summary row,
			// thumbnail stays unset.
			Cursor prodSumCursor = contentResolver.query(DBProductSummary.DBProductSummaries.CONTENT_URI, null,
					"productID = ?", new String[] { String.valueOf(productID) }, "name");

			if(prodSumCursor.moveToFirst() == true) {
				int thumbnail_idx = prodSumCursor.getColumnIndex("thumbnail");
				product.thumbnail = prodSumCursor.getString(thumbnail_idx);
			}
			prodSumCursor.close();

			if (cursor.getInt(hasImageList_idx) == 1) {
				String imageListString = cursor.getString(imageList_idx);
				ArrayList<String> imageList = new ArrayList<String>();
				// The limit -1 keeps trailing empty strings, so the number of parts matches the
				// number of images joined on write. Example: "a.jpg," gives ["a.jpg", ""].
				String[] imageParts = imageListString.split(",",-1);
				for (String image : imageParts) {
					imageList.add(image);
				}

				String imageCopyrightListString = cursor.getString(imageCopyrightList_idx);
				List<String> imageCopyrightList = new ArrayList<String>();
				String[] copyrightParts = imageCopyrightListString.split(",",-1);
				for (String copyright : copyrightParts) {
					String copyrightString = "";
					try {
						// An entry that fails to decode becomes "", so the list keeps its
						// alignment with the images.
						byte[] utf8Bytes = Base64.decode(copyright);
						copyrightString = new String(utf8Bytes, "UTF-8");
					} catch (IOException e) {}
					imageCopyrightList.add(copyrightString);
				}

				product.imageList = imageList;
				product.imageCopyrightList = imageCopyrightList;
			}
			if (cursor.getInt(hasKeywords_idx) == 1) {
				String keywordsString = cursor.getString(keywords_idx);
				ArrayList<String> keywords = new ArrayList<String>();
				// With no limit, split drops trailing empty strings; for example "fish,lake,"
				// gives two keywords.
				for (String keyword : keywordsString.split(",")) {
					keywords.add(keyword);
				}
				product.keywords = keywords;
			}
			if (cursor.getInt(hasScheduleList_idx) == 1) {
				product.schedule = getSchedulesForId(contentResolver, product.categoryID, productID, false /* isSummary */, /* month */  null);
			}
			if (cursor.getInt(hasRelatedProducts_idx) == 1) {
				product.relatedProducts = getRelatedProductsForId(contentResolver, productID);
			}
		}
		cursor.close();
		return product;
	}
	
	/**
	 * Returns the thumbnail of the product's first summary by name, or null when it has no summary
	 * row.
	 */
	public String getThumbnailUrl(ContentResolver contentResolver, int productID){
		Cursor prodSumCursor = contentResolver.query(
				DBProductSummary.DBProductSummaries.CONTENT_URI, null,
				"productID = ?",
				new String[] { String.valueOf(productID) },
				"name");
		String thumbnail = null;
		if(prodSumCursor.moveToFirst() == true) {
			int thumbnail_idx = prodSumCursor.getColumnIndex("thumbnail");
			thumbnail = prodSumCursor.getString(thumbnail_idx);
		}
		prodSumCursor.close();
		return thumbnail;
	}

    /**
     * If catID is the first top category, it searches every summary by name. Otherwise it searches
     * only the direct children of catID, not catID's own rows and not deeper levels. Results are
     * deduplicated by productID, keeping the first occurrence. Never returns null; no match gives
     * an empty list.
     */
    public ArrayList<Product> searchProducts(ContentResolver contentResolver, Long catID, String searchText) {
		ArrayList<Category> topCategories = this.getTopCategories(contentResolver);
		ArrayList<Product> products = new ArrayList<Product>();
		ArrayList<Product> deduplicatedProducts = new ArrayList<Product>();

		if (topCategories != null && topCategories.size() > 0 && catID.longValue() == topCategories.get(0).id) {
			// The first top category was chosen, so search among all product summaries
			products.addAll(getProductByName(contentResolver, /* categoryID */ null, /* searchstring */ searchText));
		} else {
			ArrayList<Category> categories = new ArrayList<Category>();
			// Passing false adds no canSearch filter, so every child category is searched.
			Cursor cursor = selectCatbyParentID(contentResolver, catID.longValue(), false /* canSearch */);
			if (cursor.moveToFirst()) {
				int parentID_idx = cursor.getColumnIndex("parentID");
				int name_idx = cursor.getColumnIndex("name");
				int catID_idx = cursor.getColumnIndex("categoryID");
				int headerProduct_idx = cursor.getColumnIndex("headerProduct");
				do {
					Category category = new Category();
					category.parentId = cursor.getLong(parentID_idx);
					category.name = cursor.getString(name_idx);
					category.id = cursor.getLong(catID_idx);
					category.headerProduct = cursor.getInt(headerProduct_idx);
					categories.add(category);
				} while (cursor.moveToNext());
			}
			cursor.close();

			// A category with no children produces an empty result and a warning in the log.
			if (categories.size() > 0) {
				for (Category category : categories) {
					products.addAll(getProductByName(contentResolver, Long.valueOf(category.id), /* searchstring */ searchText));
				}
			} else {
				Log.w(TAG, "No categories match");
			}
		}
		
		// Remove duplicates
		for (Product product : products) {
			boolean unique = true;
			for (Product addedProduct : deduplicatedProducts) {
				if (product.productID == addedProduct.productID) {
					unique = false;
					break;
				}
			}
			if (unique) deduplicatedProducts.add(product);
		}
		return deduplicatedProducts;
	}

	/**
	 * Matches summary names against the search text, lowercased and wrapped in %. With no category
	 * and no text, "%" matches every row. Only id, name, coordinates and the given catID are
	 * filled in. A product stored in several months or categories can appear more than once.
	 */
	public ArrayList<Product> getProductByName(ContentResolver contentResolver, Long catID, String name) {
		ArrayList<Product> products = new ArrayList<Product>();
		String selection;
		String[] arguments;

		// The null-name case is handled only when catID is null; the category branch calls
		// toLowerCase on the name directly.
		if (catID == null) {
			selection = "name LIKE ?";
			if (name == null) {
				arguments = new String[] { "%" };
			} else {
				arguments = new String[] { "%" + name.toLowerCase() + "%" };
			}
		} else {
			selection = "categoryID = ? AND name LIKE ?";
			// Example: catID 3 and name "Lake" bind ["3", "%lake%"].
			arguments = new String[] { String.valueOf(catID), "%" + name.toLowerCase() + "%" };
		}
		Cursor prodSumCursor = contentResolver.query(DBProductSummary.DBProductSummaries.CONTENT_URI, null, selection, arguments, "name");
		if (prodSumCursor.moveToFirst()) {
			int productID_idx = prodSumCursor.getColumnIndex("productID");
			int name_idx = prodSumCursor.getColumnIndex("name");
			int long_idx = prodSumCursor.getColumnIndex("longitude");
			int lat_idx = prodSumCursor.getColumnIndex("latitude");

			do {
				Product product = new Product();
				product.productID = prodSumCursor.getInt(productID_idx);
				// catID is copied as given, so products from the all-categories search have a null
				// categoryID.
				product.categoryID = catID;
				product.name = prodSumCursor.getString(name_idx);
				product.longitude = Double.parseDouble(prodSumCursor.getString(long_idx));
				product.latitude = Double.parseDouble(prodSumCursor.getString(lat_idx));
				products.add(product);
			} while (prodSumCursor.moveToNext());
		}
		prodSumCursor.close();
		return products;
	}

	/**
	 * Returns the schedules whose category, product, summary flag and month all match, ordered by
	 * fromdate as text. A null month matches rows stored with "". Never returns null; no match
	 * gives an empty list.
	 */
	public ArrayList<Schedule> getSchedulesForId(ContentResolver contentResolver, long categoryId, int productID, boolean isSummary, String month) {
		ArrayList<Schedule> schedules = new ArrayList<Schedule>();

		String[] args = {
				String.valueOf(categoryId),
				String.valueOf(productID),
				(isSummary ? "1" : "0"),
				(month != null) ? month : ""	// same as null
		};
		// Every filter column must match exactly, so rows written by insertSchedules (categoryid
		// 0) are found only when categoryId is 0.
		Cursor cursor = contentResolver.query(DBSchedule.DBSchedules.CONTENT_URI, null,
				"categoryid = ? AND "
						+ "productID = ? AND "
        				+ "issummary = ? AND "
        				+ "month = ?",
				args, "fromdate");

		if (cursor.moveToFirst()) {
			int fromdate_idx = cursor.getColumnIndex("fromdate");
			int todate_idx = cursor.getColumnIndex("todate");
			int fromtime_idx = cursor.getColumnIndex("fromtime");
			int totime_idx = cursor.getColumnIndex("totime");
			int location_idx = cursor.getColumnIndex("location");
			int hasdaysofweek_idx = cursor.getColumnIndex("hasdaysofweek");
			int daysofweek_idx = cursor.getColumnIndex("daysofweek");

			do {
				Schedule schedule = new Schedule();
				schedule.fromdate = cursor.getString(fromdate_idx);
				schedule.todate = cursor.getString(todate_idx);
				schedule.fromtime = cursor.getString(fromtime_idx);
				schedule.totime = cursor.getString(totime_idx);
				schedule.location = cursor.getString(location_idx);
				// daysofweek stays null when the flag is 0, matching the "" that was stored.
				if (cursor.getInt(hasdaysofweek_idx) == 1) {
					String daysOfWeek = cursor.getString(daysofweek_idx);
					schedule.daysofweek = new ArrayList<String>();
					// Example: "Mon,Wed" gives [Mon, Wed]; trailing empty parts are dropped by
					// split.
					for (String schedDay : daysOfWeek.split(",")) {
						schedule.daysofweek.add(schedDay);
					}
				}
				schedules.add(schedule);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return schedules;
	}


	/**
	 * Returns the related products of a product, ordered by productID, with an empty list when
	 * there are none. Each one costs an extra summary query for its thumbnail.
	 */
	public ArrayList<Product> getRelatedProductsForId(ContentResolver contentResolver, Integer productID) {
		ArrayList<Product> relatedProducts = new ArrayList<Product>();
		Cursor cursor = contentResolver.query(DBRelatedProduct.DBRelatedProducts.CONTENT_URI, null, "parentID = ?",
				new String[] { String.valueOf(productID) }, "productID");
		if (cursor.moveToFirst()) {
			int productID_idx = cursor.getColumnIndex("productID");
			int name_idx = cursor.getColumnIndex("name");
			do {
				Product relatedProduct = new Product();
				relatedProduct.productID = cursor.getInt(productID_idx);
				relatedProduct.name = cursor.getString(name_idx);

				// The first summary by name supplies the thumbnail; with no summary row, thumbnail
				// stays null.
				Cursor prodSumCursor = contentResolver.query(DBProductSummary.DBProductSummaries.CONTENT_URI, null,
						"productID = ?", new String[] { String.valueOf(relatedProduct.productID) }, "name");

				if(prodSumCursor.moveToFirst() == true) {
					int thumbnail_idx = prodSumCursor.getColumnIndex("thumbnail");
					relatedProduct.thumbnail = prodSumCursor.getString(thumbnail_idx);
				}
				prodSumCursor.close();
				relatedProducts.add(relatedProduct);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return relatedProducts;
	}

	/**
	 * Returns the _id of the first list with this exact name, or -1 when none exists.
	 */
	public int getFavoriteListIdByName(ContentResolver contentResolver,String name){
		int listId = -1;
		Cursor cursor = contentResolver.query(DBFavoriteList.DBFavoriteLists.CONTENT_URI, null,
				"name = ?",
				new String[] { name},
				"name");
		// If several lists share the name, the first row in name order wins.
		if(cursor.moveToFirst()){
			int listID_idx = cursor.getColumnIndex("_id");
			listId = cursor.getInt(listID_idx);
		}
		cursor.close();
		return listId;
	}
	
	/**
	 * Returns the list's favorites sorted by name, each tagged with listID, or an empty list.
	 */
	public ArrayList<Favorite> getFavoritesByListID(ContentResolver contentResolver, int listID) {
		ArrayList<Favorite> favorites = new ArrayList<Favorite>();
		Cursor cursor = contentResolver.query(DBFavorite.DBFavorites.CONTENT_URI, null,
				"favoriteListID = ?", new String[] { String.valueOf(listID) }, "name");
		if (cursor.moveToFirst()) {
			int productID_idx = cursor.getColumnIndex("productID");
			int name_idx = cursor.getColumnIndex("name");
			int thumbnail_idx = cursor.getColumnIndex("thumbnail");

			do {
				Favorite favorite = new Favorite();
				favorite.favoriteListID = listID;
				favorite.name = cursor.getString(name_idx);
				favorite.thumbnail = cursor.getString(thumbnail_idx);
				favorite.productID = cursor.getInt(productID_idx);
				favorites.add(favorite);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return favorites;
	}
	
	/**
	 * Deletes the favorite row for this product and list, then runs pruneFavoriteLists over every
	 * list, not only this one.
	 */
	public void removeFavoriteFromList(ContentResolver contentResolver, int productID, Context context, int listID) {
		contentResolver.delete(DBFavorite.DBFavorites.CONTENT_URI, "productID = ? AND favoriteListID = ?", new String[] { String.valueOf(productID), String.valueOf(listID) });
		// Remove any lists that are no longer relevant
		this.pruneFavoriteLists(contentResolver, context);
	}

	/**
	 * Removes every favorite list that has no favorite rows, except the one named
	 * FavoriteList.TITLE_DEFAULT_LIST, which removeFavoriteList refuses to delete. CursorJoiner
	 * needs both cursors sorted ascending on their join columns, which is why the lists are
	 * ordered by _id and the favorites by favoriteListID.
	 */
	public void pruneFavoriteLists(ContentResolver contentResolver, Context context) {
		// Join favorite lists (sorted by _id) with favorites (sorted by favoriteListID);
		// lists without any matching favorite are removed
		Cursor leftCursor = contentResolver.query(DBFavoriteList.DBFavoriteLists.CONTENT_URI, null, null, null, "_id");
		// Example: lists 1, 2 and 3 with favorites in lists 1, 1 and 3 give a LEFT result for list
		// 2 only, so only list 2 is removed.
		Cursor rightCursor = contentResolver.query(DBFavorite.DBFavorites.CONTENT_URI, null, null, null, "favoriteListID");

		CursorJoiner cursorJoiner = new CursorJoiner(leftCursor, new String[] { "_id" }, rightCursor, new String[] { "favoriteListID" });
		// The index is taken once; on a LEFT result the joiner has positioned leftCursor on the
		// unmatched list row.
		int favoriteListId_idx = leftCursor.getColumnIndex("_id");
		for (CursorJoiner.Result joinerResult : cursorJoiner) {
			int listID;
			switch (joinerResult) {
				// LEFT means a list row with no favorite carrying its _id.
				case LEFT:
					// No corresponding right element - remove this list
					listID = leftCursor.getInt(favoriteListId_idx);
					this.removeFavoriteList(contentResolver, listID, context);
					break;
				case RIGHT:
					// Skip rightCursor
					break;
				case BOTH:
					// Keep all left and right records since they match
					break;
		    }
		}
		leftCursor.close();
		rightCursor.close();
	}

	/**
	 * Deletes only the list row, and never the list named FavoriteList.TITLE_DEFAULT_LIST.
	 * Favorite rows that carry this favoriteListID are not deleted here.
	 */
	public void removeFavoriteList(ContentResolver contentResolver, int listID, Context context) {
		contentResolver.delete(DBFavoriteList.DBFavoriteLists.CONTENT_URI,
				"_id = ? AND name != ?",
				new String[] { String.valueOf(listID), FavoriteList.TITLE_DEFAULT_LIST });
    }

	/**
	 * Returns the history oldest first, in _id order; updateHistory depends on index 0 being the
	 * oldest.
	 */
	public ArrayList<Product> getHistory(ContentResolver contentResolver) {
		ArrayList<Product> histories = new ArrayList<Product>();
		Cursor cursor = contentResolver.query(DBHistory.DBHistories.CONTENT_URI, null, null, null, "_id");
		if (cursor.moveToFirst()) {
			int name_idx = cursor.getColumnIndex("name");
			int productID_idx = cursor.getColumnIndex("productID");
			do {
				Product history = new Product();
				history.name = cursor.getString(name_idx);
				history.productID = cursor.getInt(productID_idx);
				histories.add(history);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return histories;
	}
	
	/**
	 * Deletes every history row for the product and returns how many rows went, or 0 for a null
	 * product.
	 */
	public int removeHistory(ContentResolver contentResolver, Product removedObject) {
		return (removedObject != null) ? contentResolver.delete(DBHistory.DBHistories.CONTENT_URI,"productID = ?",new String[] { String.valueOf(removedObject.productID) }) : 0;
	}

	/**
	 * Never returns null: when no list has this _id, an empty FavoriteList with default fields is
	 * returned.
	 */
	public FavoriteList getFavoriteList(ContentResolver contentResolver, int favoriteListId) {
		Cursor cursor = contentResolver.query(DBFavoriteList.DBFavoriteLists.CONTENT_URI, null, "_id = ?",
				new String[] { String.valueOf(favoriteListId) }, "name");
		// The bean is created before the query, so a missing row still yields an object.
		FavoriteList list = new FavoriteList();
		if (cursor.moveToFirst()) {
			int listID_idx = cursor.getColumnIndex("_id");
			int name_idx = cursor.getColumnIndex("name");
			list.listID = cursor.getInt(listID_idx);
			list.name = cursor.getString(name_idx);
			list.list = getFavoritesByListID(contentResolver, list.listID);
		}
		cursor.close();
		return list;
	}

	/**
	 * Returns all lists sorted by name, each with its favorites loaded by a separate query.
	 */
	public ArrayList<FavoriteList> getFavoriteLists(ContentResolver contentResolver) {
		ArrayList<FavoriteList> favoriteLists = new ArrayList<FavoriteList>();
		Cursor cursor = contentResolver.query(DBFavoriteList.DBFavoriteLists.CONTENT_URI, null, null, null, "name");
		if (cursor.moveToFirst()) {
			int listID_idx = cursor.getColumnIndex("_id");
			int name_idx = cursor.getColumnIndex("name");

			do {
				FavoriteList list = new FavoriteList();
				list.listID = cursor.getInt(listID_idx);
				list.name = cursor.getString(name_idx);
				list.list = getFavoritesByListID(contentResolver, list.listID);
				favoriteLists.add(list);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return favoriteLists;
	}

	/**
	 * Returns lists flagged hasfavorites 1, plus the default list whatever its flag, sorted by
	 * name.
	 */
	public ArrayList<FavoriteList> getFavoriteListsWithFavorites(ContentResolver contentResolver) {
		ArrayList<FavoriteList> favoriteLists = new ArrayList<FavoriteList>();
		Cursor cursor = contentResolver.query(DBFavoriteList.DBFavoriteLists.CONTENT_URI, null,
				"hasfavorites = ? OR name = ?", new String[] {"1", FavoriteList.TITLE_DEFAULT_LIST }, "name");
		if (cursor.moveToFirst()) {
			int listID_idx = cursor.getColumnIndex("_id");
			int name_idx = cursor.getColumnIndex("name");

			do {
				FavoriteList list = new FavoriteList();
				list.listID = cursor.getInt(listID_idx);
				list.name = cursor.getString(name_idx);
				list.list = getFavoritesByListID(contentResolver, list.listID);
				favoriteLists.add(list);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return favoriteLists;
	}

	// Is a given product a favorite **in the given list**?
	public boolean productIsFavoriteInList(ContentResolver contentResolver, int productID, int favoriteListId) {
		// insertFavorite uses this as its duplicate guard; any matching row counts.
		Cursor cursor = contentResolver.query(DBFavorite.DBFavorites.CONTENT_URI, null, "productID = ? AND favoriteListID = ?",
				new String[] { String.valueOf(productID), String.valueOf(favoriteListId) }, "productID");
		boolean isFavorite = cursor.getCount() > 0;
		cursor.close();
		return isFavorite;
	}

	// Is a given product a favorite **in any list**?
	public boolean productIsFavorite(ContentResolver contentResolver, int productID) {
		// True when any list holds the product.
		Cursor cursor = contentResolver.query(DBFavorite.DBFavorites.CONTENT_URI, null, "productID = ?",
				new String[] { String.valueOf(productID) }, "productID");
		boolean isFavorite = cursor.getCount() > 0;
		cursor.close();
		return isFavorite;
	}

	/**
	 * The caller owns and must close the returned cursor.
	 */
	public Cursor selectCatbyParentID(ContentResolver contentResolver, long parentID, boolean canSearch) {
		return selectCatbyParentID(contentResolver, parentID, canSearch, null /* excludeCategory */);
	}

	public Cursor selectCatbyParentID(ContentResolver contentResolver, long parentID, Long excludeCategory) {
		return selectCatbyParentID(contentResolver, parentID, false /* canSearch */, excludeCategory);
	}

	/**
	 * Builds the filter from the optional parts. Example: parent 3, canSearch true and exclude 8
	 * give "parentID = ? AND canSearch = ? AND categoryID != ?" with ["3","1","8"]. Rows come back
	 * in _id order.
	 */
	public Cursor selectCatbyParentID(ContentResolver contentResolver, long parentID, boolean canSearch, Long excludeCategory) {
		ArrayList<String> selectionArgsArray = new ArrayList<String>();
		selectionArgsArray.add(String.valueOf(parentID));

		String selection = "parentID = ?";
		if (canSearch) {
			selection += " AND canSearch = ?";
			selectionArgsArray.add("1");
		}

		if (excludeCategory != null) {
			selection += " AND categoryID != ?";
			selectionArgsArray.add(excludeCategory.toString());
		}

		String[] selectionArgs = new String[selectionArgsArray.size()];
		selectionArgs = selectionArgsArray.toArray(selectionArgs);
		return contentResolver.query(DBCategory.DBCategories.CONTENT_URI, null, selection, selectionArgs, "_id");
	}

	/**
	 * Returns an open cursor over a category's summaries by name, in every month; the caller
	 * closes it.
	 */
	public Cursor selectProductsByCategoryID(ContentResolver contentResolver, long categoryID) {
		return contentResolver.query(DBProductSummary.DBProductSummaries.CONTENT_URI, null,
				"categoryID = ?", new String[] { String.valueOf(categoryID) }, "name");
	}

	/**
	 * Returns an open cursor over a list's favorites by name; the caller closes it.
	 */
	public Cursor selectFavorites(ContentResolver contentResolver, int listID) {
		return contentResolver.query(DBFavorite.DBFavorites.CONTENT_URI, null, "favoriteListID = ?",
				new String[] { String.valueOf(listID) }, "name");
	}

	/**
	 * Returns full product rows for a list's favorites, one query each, in the favorites' name
	 * order. A favorite whose product row is missing adds null.
	 */
	public List<Product> getFavorites(ContentResolver contentResolver,int listID) {
		ArrayList<Favorite> favoriteProducts = getFavoritesByListID(contentResolver, listID);
		List<Product> products = new ArrayList<Product>();
		for (Favorite favorite : favoriteProducts) {
			products.add(getProductForId(contentResolver, favorite.productID));
		}
		return products;
	}

	/**
	 * Returns an open cursor over all lists by name.
	 */
	public Cursor selectFavoriteLists(ContentResolver contentResolver) {
		return contentResolver.query(DBFavoriteList.DBFavoriteLists.CONTENT_URI, null, null, null, "name");
	}

	/**
	 * Uses the same filter as getFavoriteListsWithFavorites, but returns an open cursor.
	 */
	public Cursor selectFavoriteListsWithFavorites(ContentResolver contentResolver, Context context) {
		return contentResolver.query(DBFavoriteList.DBFavoriteLists.CONTENT_URI, null,
				"hasfavorites = ? OR name = ?", new String[] {"1", FavoriteList.TITLE_DEFAULT_LIST }, "name");
	}

	/**
	 * Newest first (_id DESC), the reverse of getHistory's order.
	 */
	public Cursor selectHistory(ContentResolver contentResolver) {
		return contentResolver.query(DBHistory.DBHistories.CONTENT_URI, null, null, null, "_id DESC");
	}

	/**
	 * Inserts dashes into an eight-character string, for example "12345678" becomes "1234-56-78".
	 * Null and any other length are returned unchanged.
	 */
	String toIsoDate(String source) {
		if(source != null && source.length()==8) {
			return source.substring(0,4) + '-' +
				   source.substring(4,6) + '-' +
				   source.substring(6,8);
		}
		else {
			return source;
		}
	}
	
	/**
	 * Returns null, not an empty list, when nothing matches. Rows stored without a month hold "",
	 * which "" or null matches.
	 */
	public ArrayList<Product> getEventProducts(ContentResolver resolver,
			long catId, String month) {
		// Return list of events for given month and catId. Include schedule if
		// product is flagged as being scheduled
		String where = "month = ? AND "
				+ "categoryID = ?";
		// The argument order follows the where clause: month first, then the category.
		String[] arg = { (month != null) ? month : "", Long.toString(catId) };
		String[] projection = { "productID",
				"categoryID", "name",
				"hasschedulelist", "longitude", "latitude", "thumbnail" };

		Cursor eventSummaries = resolver.query(
				DBProductSummary.DBProductSummaries.CONTENT_URI, projection, where, arg, null);
		ArrayList<Product> products = new ArrayList<Product>();
		Product prod;
		// A fresh cursor starts before the first row, so moveToNext visits every row, and an empty
		// result skips the loop.
		while (eventSummaries.moveToNext()) {

			prod = new Product();
			// The column indices 0 to 6 follow the order of the projection above. Reordering it
			// changes what each index reads.
			prod.productID = eventSummaries.getInt(0 /* Product.ProductID*/);
			prod.categoryID = eventSummaries.getLong(1 /* Product.CategoryId*/);
			prod.name = eventSummaries.getString(2 /* Product.Name*/);
			prod.longitude = Double.parseDouble(eventSummaries.getString(4));
			prod.latitude = Double.parseDouble(eventSummaries.getString(5));
			prod.thumbnail = eventSummaries.getString(6);
			products.add(prod);

			if (eventSummaries.getInt(3 /* Product.hasSchedule*/) == 1) {

				// The same catId and month that insertEvents wrote into the schedule rows are used
				// here.
				prod.schedule = getSchedulesForId(resolver, catId, prod
						.productID, true /* isSummary */, month);
			}
		}
		eventSummaries.close();
		// An empty result becomes null, as the method's note says.
		if (products.size() <= 0) {
			products = null;
		}
		return products;
	}
}
