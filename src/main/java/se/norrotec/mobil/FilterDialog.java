/*
 * A dialog that lets the user drill down through a category tree from a given root and report the
 * chosen category through a callback. The inner adapter holds the visible rows and shares its
 * navigation state with the dialog: hasBackButton, parentCategoryId and currentCategoryId. At the
 * root the rows are a synthetic "All" category followed by the children. Inside a category the
 * rows are a back row, an "All" row for that category, and then its children. Clicks, the back key
 * and onStop read and update this state to move between levels or report a choice.
 */
package se.norrotec.mobil;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.norrotec.mobil.beans.Category;
import se.norrotec.mobil.database.DBHandler;

public class FilterDialog extends Dialog {

	public interface CategorySelectedCallback {
		public void selectedCategory(Category category);
	}

	protected class FilterListAdapter extends ArrayAdapter<Category> {

		public class ViewHolder {
			public TextView categoryName;
			public ImageView backButton;
			public ImageView enterCategoryButton;
		}

		private LayoutInflater inflater;
		private ArrayList<Category> categories;
		private DBHandler dbHandler;
		private ContentResolver contentResolver;

		/**
		 * Runs during FilterDialog's constructor, so listView must already exist. The listener
		 * field is initialized before this body runs, so it is non-null here.
		 */
		public FilterListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			contentResolver = context.getContentResolver();
			listView.setOnItemClickListener(onItemClickListener);

			dbHandler = DBHandler.getInstance();
			categories = dbHandler.getCategories(contentResolver,
					rootCategory.id, true);

			// If there are no categories found, create an empty array.
			if (categories == null) {
				categories = new ArrayList<Category>();
			}

			// Puts the synthetic root row at index 0, so the first level reads as [All,
			// children...].
			setUpRootMenu();

			inflater = LayoutInflater.from(context);

		}

		/**
		 * The same category is inserted twice: index 0 is drawn as the back row, and index 1 is
		 * drawn with localizedAll. Clicking index 1 selects that category itself.
		 */
		private void addAllAndBackItems(Category currentCategory) {
			// Adds to the beginning of the list.
			categories.add(0, currentCategory);
			categories.add(1, currentCategory);
			hasBackButton = true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Category curCat = categories.get(position);

			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.dialog_filter_item, null);

				holder = new ViewHolder();
				holder.backButton = (ImageView) convertView
						.findViewById(R.id.back_button);
				holder.categoryName = (TextView) convertView
						.findViewById(R.id.category_name);
				holder.enterCategoryButton = (ImageView) convertView
						.findViewById(R.id.enter_category_button);

				convertView.setTag(holder);
			} else {
				// Get holder back...much faster than inflate
				holder = (ViewHolder) convertView.getTag();
			}

			holder.categoryName.setText(curCat.name);

			holder.backButton.setVisibility(View.INVISIBLE);
			holder.enterCategoryButton.setVisibility(View.INVISIBLE);

			if (hasBackButton && position == 0) {
				holder.backButton.setVisibility(View.VISIBLE);
			} else {
				// Highlights the row whose id matches the chosen category. The back row at index 0
				// is never highlighted.
				if (curCat.id == currentCategoryId) {
					convertView.setSelected(true);
				} else {
					convertView.setSelected(false);
				}

				if (hasBackButton && position == 1) {
					holder.categoryName.setText(localizedAll);
				} else if (curCat.id != rootCategory.id
						&& dbHandler.getCategories(contentResolver, curCat.id,
								true) != null) {
					// The enter arrow appears only for non-root categories that have children.
					// This runs a database query for each row bound.
					holder.enterCategoryButton.setVisibility(View.VISIBLE);
				}
			}

			return convertView;
		}

		private void backCategory() {
			// Index 0 holds the back row, which is the category whose level is being left.
			Category currentCategory = categories.get(0);
			categories = dbHandler.getCategories(contentResolver,
					currentCategory.parentId, true);
			Category parentCategory = dbHandler.getCategory(contentResolver,
					currentCategory.parentId);

			// With the root as parent, the root menu is rebuilt. With a real parent below the
			// root, that parent becomes the new back and "All" rows. Otherwise the level has no
			// back row.
			if (currentCategory.parentId == rootCategory.id) {
				setUpRootMenu();
				hasBackButton = false;
			} else if (parentCategory != null
					&& parentCategory.parentId != -1
					&& parentCategory.id != rootCategory.id) {
				addAllAndBackItems(parentCategory);
			} else {
				hasBackButton = false;
			}
			// Setting parentCategoryId to the parent makes the new back row at index 0 match the
			// click check. Resetting currentCategoryId clears any highlight.
			parentCategoryId = currentCategory.parentId;
			currentCategoryId = rootCategory.id;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// categories can be null after backCategory, because getCategories returns null when
			// nothing is found. In that case the count is 0.
			return categories != null ? categories.size() : 0;
		}

		@Override
		public Category getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEmpty() {
			// Only a null list counts as empty. An empty list that is not null does not.
			return categories == null;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View listItem,
					int position, long id) {
				Category curCat = categories.get(position);

				// The root "All" row reports null to the callback.
				if (curCat.id == rootCategory.id) {
					if (categorySelectedCallback != null) {
						categorySelectedCallback.selectedCategory(null);
					}
				} else if (curCat.id == parentCategoryId && position == 0) {
					backCategory();
				} else if (curCat.id != parentCategoryId
						&& dbHandler.getCategories(contentResolver, curCat.id,
								true) != null) {
					// Drilling in reloads the children, prepends the back and "All" rows, and
					// makes this category the one a back click returns from.
					categories = dbHandler.getCategories(contentResolver,
							curCat.id, true);
					currentCategoryId = rootCategory.id;
					addAllAndBackItems(curCat);
					parentCategoryId = curCat.id;
					notifyDataSetChanged();
				} else {
					// A leaf, or the "All" row of the current level, becomes the chosen category
					// and is reported at once.
					currentCategoryId = curCat.id;

					if (categorySelectedCallback != null) {
						categorySelectedCallback.selectedCategory(curCat);
					}
				}
			}
		};

		private void setUpRootMenu() {
			categories.add(0, rootCategory);
			hasBackButton = false;
		}

	}

	private Category rootCategory;
	private CategorySelectedCallback categorySelectedCallback;

	protected boolean hasBackButton = false;

	// State keeping variables
	private long parentCategoryId;
	/**
	 * Holds rootCategory.id while no concrete category is chosen.
	 */
	private long currentCategoryId;

	protected ListView listView;
	private String localizedAll;

	public FilterDialog(Context context, long rootCategoryId,
			CategorySelectedCallback callback) {
		super(context);
		categorySelectedCallback = callback;
		localizedAll = context.getResources().getString(R.string.category_picker_all);
		rootCategory = new Category();
		rootCategory.id = rootCategoryId;
		rootCategory.name = localizedAll;
		rootCategory.parentId = -1;
		parentCategoryId = rootCategory.parentId;
		currentCategoryId = rootCategory.id;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must be created before the adapter, whose constructor attaches its click listener to
		// this view.
		listView = new ListView(context);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new FilterListAdapter(context,
				R.layout.dialog_filter_item));

		setContentView(listView);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Closing without a concrete choice reports the synthetic root category.
		if (currentCategoryId == rootCategory.id) {
			categorySelectedCallback.selectedCategory(rootCategory);
		}
	}

	@Override
	public void onBackPressed() {
		// While a back row is shown, the back key moves up one level instead of closing the
		// dialog.
		if (hasBackButton) {
			((FilterListAdapter) listView.getAdapter()).backCategory();
		} else {
			super.onBackPressed();
		}
	}

}
