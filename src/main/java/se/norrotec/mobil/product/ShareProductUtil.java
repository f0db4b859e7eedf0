/*
 * Builds share intents for products and hands them to the system chooser. One path sends a
 * plain-text message with a single product's link; the other sends an HTML message that lists
 * several products. Both paths get each link from getShareUrl, which prefers a configured format
 * string and falls back to the product's own web address.
 */
package se.norrotec.mobil.product;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;

import java.util.List;

import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Configuration;
import se.norrotec.mobil.database.DBContentProvider;

public class ShareProductUtil {

	public static void shareProduct(Activity activity, Product product) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, product.name);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getShareUrl(product, Configuration.getInstance(activity).getShareProductLinkFormat()));
		
		String title = activity.getString(R.string.share_button_label);
		activity.startActivity(Intent.createChooser(emailIntent, title));
	}
	
	public static void shareProducts(Activity activity, List<Product> products, String title) {
		// Configuration decides whether the address and the description are added for each
		// product.
		boolean shareDetails = Configuration.getInstance(activity).shareDetailsInEmail();
		String defaultEmailLink = Configuration.getInstance(activity).getDefaultShareUrl(DBContentProvider.getDatabasLocale());
		
		StringBuilder text = new StringBuilder();
		text.append("<html>\n<body>");
		for (Product product : products) {
			text.append("\n<h3>").append(product.name).append("</h3>");
			if (shareDetails) {
				text.append(product.getFormattedAddress());
			}
			
			String emailLink = getShareUrl(product, defaultEmailLink);
			text.append("<p><a href=\"").append(emailLink).append("\">").append(emailLink).append("</a></p>");
			
			if(shareDetails && product.description.length() > 0){
				//If there is a description of the product, add it
				int max = 1500;
				// A 2000-character description is cut to its first 1500 characters, and a shorter
				// one goes in whole.
				int length = Math.min(product.description.length(), max);
				text.append("<p>").append(product.description.substring(0, length)).append("</p>");
			}
		}
		text.append("</body></html>");
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		// Html.fromHtml turns the markup into styled text, so the extra holds a Spanned and not
		// the raw HTML string.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text.toString()));

		String emailTitle = activity.getString(R.string.share_button_label);
		activity.startActivity(Intent.createChooser(emailIntent, emailTitle));
	}

	private static String getShareUrl(Product product, String url) {
		if(url != null && url.length() > 0){
			// The format receives the product ID as its only argument; for example, "item/%d" with
			// ID 42 gives "item/42".
			return String.format(url, product.productID);
		} else
		if (product.web != null && product.web.length() > 0) {
			String web = product.web;
			
			if(!web.startsWith("http")){
				web = "http://" + web;
			}
				
			return web;
		}
		
		// Returns null when neither a format string nor a web address is available.
		return null;
	}
}
