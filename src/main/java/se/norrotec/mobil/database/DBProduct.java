/*
 * Names the content URI, MIME type and column names of the product table, covering address,
 * coordinates, contact details, images, keywords, schedule and related-product flags.
 */
package se.norrotec.mobil.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DBProduct {
public static final class DBProducts implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse( "content://"	+ DBContentProvider.AUTHORITY	+ "/product" );
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.guide.product";

	// Table column names
	public static final String ID = "_id";
	public static final String PRODUCT_ID = "productID";
	public static final String CATEGORY_ID = "categoryID";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String STREET = "street";
	public static final String POSTALCODE = "postalcode";
	public static final String POSTALAREA = "postalarea";
	public static final String MUNICIPALITY = "municipality";
	public static final String COUNTY = "county";
	public static final String COUNTRY = "country";
	/**
	 * The constants are named LAT and LONG, but the columns they name are latitude and longitude.
	 */
	public static final String LAT = "latitude";
	public static final String LONG = "longitude";
	public static final String WEB = "web";
	public static final String EMAIL = "email";
	public static final String PROMOTION = "promotion";
	public static final String TEL = "tel";
	public static final String MOB = "mob";
	public static final String HAS_IMAGE_LIST = "hasimagelist";
	public static final String IMAGELIST = "imagelist";
	public static final String IMAGE_COPYRIGHT_LIST = "imagecopyrightlist";
	public static final String KEYWORDS = "keywords";
	public static final String HAS_KEYWORDS = "haskeywords";
	public static final String HAS_SCHEDULE_LIST = "hasschedulelist";
	public static final String SCHEDULE = "schedule";
	public static final String HAS_RELATEDPRODUCTS = "hasrelatedproducts";
	public static final String DISTANCE = "distance";

  }
}
