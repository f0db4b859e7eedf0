/*
 * Turns server JSON into Product and Category beans, and turns statistic maps back into JSON.
 * Missing fields fall back to defaults: -1 for ids, empty strings for text, and NaN for
 * coordinates. parseProducts builds list summaries with schedules, parseProduct fills one detailed
 * product, and parseCategories flattens a category tree into a list whose parent ids are rebased
 * on the root. The three parse methods return null for null input.
 */
package se.norrotec.restful;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import se.norrotec.mobil.beans.Category;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.beans.Schedule;

public class JsonParser {
	public static final String TAG = JsonParser.class.getSimpleName();
	
	/**
	 * Reads the "products" array into Products that carry only id, name, coordinates, thumbnail
	 * and schedules. Returns an empty list when the array is absent, and skips array entries that
	 * are not objects.
	 */
	public ArrayList<Product> parseProducts(JSONObject product_jsonObject) {
		ArrayList<Product> productlist = null;
		Product product;
		if (product_jsonObject == null) {
			productlist = null;
		} else {
			productlist = new ArrayList<Product>();
			JSONArray productObjs = product_jsonObject
					.optJSONArray("products");
			if (productObjs != null) {
				for (int i = 0, len = productObjs.length(); i < len; i++) {
					JSONObject prodObj = productObjs.optJSONObject(i);
					if (prodObj != null) {
						product = new Product();
						product.productID = prodObj.optInt("id", -1);
						product.name = prodObj.optString("name", "");
						// NaN marks a missing coordinate, kept distinct from a real 0.0 position.
						product.longitude = prodObj.optDouble("long", Double.NaN);
						product.latitude = prodObj.optDouble("lat", Double.NaN);
						product.thumbnail = prodObj.optString("thumbnail", "");
						
						if (prodObj.optJSONArray("schedulelist") != null) {
							JSONArray json_schedulelist = prodObj.optJSONArray("schedulelist");
							int json_schedulelist_len = json_schedulelist.length();
							for (int m = 0; m < json_schedulelist_len; m++) {
								final Schedule schedule = new Schedule();
								JSONObject json_schedulelist_obj = json_schedulelist.optJSONObject(m);
								schedule.fromdate = json_schedulelist_obj.optString("fromdate", "");
								schedule.todate = json_schedulelist_obj.optString("todate", "");
								schedule.fromtime = json_schedulelist_obj.optString("fromtime", "");
								schedule.totime = json_schedulelist_obj.optString("totime", "");
								schedule.location = json_schedulelist_obj.optString("location", "");
								if (json_schedulelist_obj.optJSONArray("daysofweek") != null) {
									JSONArray json_daysofweek = json_schedulelist_obj.optJSONArray("daysofweek");
									int json_daysofweek_len = json_daysofweek.length();
									for (int n = 0; n < json_daysofweek_len; n++) {
										// Day entries are added as given, with no filtering of
										// empty strings, unlike keywords.
										schedule.daysofweek.add(json_daysofweek.optString(n));
									}
								}
								product.schedule.add(schedule);
							}
						}
						productlist.add(product);
					}
				}
			}
		}
		return productlist;
	}

	/**
	 * Builds the detailed view of one product, including contact, address, images, related
	 * products, keywords and schedules.
	 */
	public Product parseProduct(JSONObject jobj_product) {
		Product product = null;
		if (jobj_product == null) {
			product = null;
		} else {
			product = new Product();
			product.productID = jobj_product.optInt("id", -1);
			product.name = jobj_product.optString("name", "");
			product.email = jobj_product.optString("email", "");
			product.web = jobj_product.optString("web", "");
			product.description = jobj_product.optString("text", "");
			// This is the only text field read without an explicit fallback; optString still
			// yields an empty string when the key is absent.
			product.distance = jobj_product.optString("distance");
			product.street = jobj_product.optString("street", "");
			product.postalarea = jobj_product.optString("postalarea", "");
			// optInt also accepts a numeric string, so "12345" becomes 12345; the result is -1
			// when the key is absent or not a number.
			product.postalcode = jobj_product.optInt("postalcode", -1);
			product.municipality = jobj_product.optString("municipality", "");
			product.county = jobj_product.optString("county", "");
			product.country = jobj_product.optString("country", "");
			product.thumbnail = jobj_product.optString("thumbnail", "");

			if (jobj_product.optJSONArray("imagelist") != null) {
				JSONArray json_imagelist = jobj_product
						.optJSONArray("imagelist");
				JSONArray json_imageCopyrightList = jobj_product
						.optJSONArray("imagecopyrightlist");
				int json_imagelist_len = json_imagelist.length();
				for (int i = 0; i < json_imagelist_len; i++) {
					String imageURL = json_imagelist.optString(i, "");
					String imageCopyright = "";
					if (json_imageCopyrightList != null)
						imageCopyright = json_imageCopyrightList.optString(i,"");
					if (!"".equals(imageURL)) {
						product.imageList.add(imageURL);
						product.imageCopyrightList.add(imageCopyright);
					}
				}
			}

			if (jobj_product.optJSONArray("relatedlist") != null) {
				JSONArray json_relatedlist = jobj_product
						.optJSONArray("relatedlist");
				int json_relatedlist_len = json_relatedlist.length();
				for (int i = 0; i < json_relatedlist_len; i++) {
					JSONObject json_relatedProductObject = json_relatedlist
							.optJSONObject(i);
					// Related products carry only id and name; other fields keep their bean
					// defaults.
					Product relatedProduct = new Product();
					relatedProduct.productID = json_relatedProductObject.optInt("id", -1);
					relatedProduct.name = json_relatedProductObject.optString("name", "");
					product.relatedProducts.add(relatedProduct);
				}
			}

			if (jobj_product.optJSONArray("keywords") != null) {
				JSONArray json_keywords = jobj_product.optJSONArray("keywords");
				int json_keywords_len = json_keywords.length();
				for (int i = 0; i < json_keywords_len; i++) {
					final String keyword = json_keywords.optString(i, "");
					// Empty or missing keywords are skipped.
					if (!"".equals(keyword)) {
						product.keywords.add(keyword);
					}
				}
			}

			if (jobj_product.optJSONArray("schedulelist") != null) {
				JSONArray json_schedulelist = jobj_product
						.optJSONArray("schedulelist");
				int json_schedulelist_len = json_schedulelist.length();
				for (int i = 0; i < json_schedulelist_len; i++) {
					// Schedules are parsed with the same field set as in parseProducts.
					final Schedule schedule = new Schedule();
					JSONObject json_schedulelist_obj = json_schedulelist
							.optJSONObject(i);
					schedule.fromdate = json_schedulelist_obj.optString(
							"fromdate", "");
					schedule.todate = json_schedulelist_obj.optString("todate",
							"");
					schedule.fromtime = json_schedulelist_obj.optString(
							"fromtime", "");
					schedule.totime = json_schedulelist_obj.optString(
							"totime", "");
					schedule.location = json_schedulelist_obj.optString(
							"location", "");
					if (json_schedulelist_obj.optJSONArray("daysofweek") != null) {
						JSONArray json_daysofweek = json_schedulelist_obj
								.optJSONArray("daysofweek");
						int json_daysofweek_len = json_daysofweek.length();
						for (int j = 0; j < json_daysofweek_len; j++) {
							schedule.daysofweek.add(json_daysofweek.optString(j));
						}
					}
					product.schedule.add(schedule);
				}
			}

			product.mob = jobj_product.optString("mob", "");
			product.tel = jobj_product.optString("tel", "");
			// Coordinates are read last but default to NaN just as in parseProducts.
			product.longitude = jobj_product.optDouble("long", Double.NaN);
			product.latitude = jobj_product.optDouble("lat", Double.NaN);
		}
		return product;
	}

	/**
	 * Builds a flat list with one Category per array slot, linked by parentId and childIDs.
	 * Returns an empty list when the "categories" array is missing.
	 */
	public ArrayList<Category> parseCategories(JSONObject jobj_categories) {
		ArrayList<Category> categoryList = new ArrayList<Category>();
		if (jobj_categories == null) {
			Log.w(TAG,"Ignoring new categories: Categories json object is null");
			categoryList = null;
		} else {
			JSONArray json_categories = jobj_categories.optJSONArray("categories");
			if (json_categories != null) {
				// Find id of root node, should have parent -1...
				long rootID = 0;
				int json_categories_len = json_categories.length();
				// If several entries have parent -1, the last one wins. If none do, rootID stays
				// 0.
				for (int i = 0; i < json_categories_len; i++) {
					JSONObject json_category = json_categories.optJSONObject(i);
					if (json_category != null) {
						if (json_category.optLong("parent", -1) == -1)
							rootID = json_category.optLong("id", -1);
					}
				}
				// Parse categories one by one
				for (int i = 0; i < json_categories_len; i++) {
					// A Category is created for every slot, so a non-object entry still adds one
					// with default fields.
					Category category = new Category();
					JSONObject json_category = json_categories.optJSONObject(i);
					if (json_category != null) {
						category.name = json_category.optString("name", "");
						// For example, with root id 5, a category whose parent is 5 gets parentId
						// 0, parent 7 stays 7, and the root itself keeps -1.
						category.id = json_category.optLong("id", -1);
						// canSearch defaults to true when the flag is absent.
						category.canSearch = json_category.optBoolean("canSearch", true);
						category.headerProduct = json_category.optInt("headerProduct", -1);
						// Direct children of the root node get parent = 0
						if (json_category.optLong("parent", -1) == rootID)
							category.parentId = 0;
						else category.parentId = json_category.optLong("parent", -1);
						// Child category IDs for this node
						JSONArray child_categories = json_category.optJSONArray("childs");
						if (child_categories != null) {
							int childCount = child_categories.length();
							// An empty "childs" array marks a leaf that holds products. A missing
							// array leaves hasProducts and childIDs at their defaults.
							if (childCount == 0) {
								category.hasProducts = true;
							}
							else {
								for (int j = 0; j < childCount; j++) {
									// A child entry that is not a number becomes id 0.
									category.childIDs.add(child_categories.optLong(j, 0));
								}
							}
						}
					}
					if (category != null) {
						categoryList.add(category);
					}
				}
			}
			else {
				Log.w(TAG,"Ignoring new categories: Incoming json object lacks categories array.");
			}
		}
		return categoryList;
	}
	
	/**
	 * Serializes each statistic map as one JSON object, keeping the list order. Each map's values
	 * go through JSONObject's map constructor.
	 */
	public JSONArray parseOfflineStatistics(ArrayList<HashMap<String, Object>> pStatistics){
		JSONArray jsonStatistics = new JSONArray();
		for (HashMap<String, Object> statistic : pStatistics) {
			JSONObject jsonStatistic = new JSONObject(statistic);
			jsonStatistics.put(jsonStatistic);
		}
		return jsonStatistics;
	}
}
