package se.norrotec.mobil.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;

import host.Host;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norrotec.mobil.beans.Category;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void thePrebuiltDatabaseIsCopiedOnFirstUseAndHoldsWhatIsWritten() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        ContentResolver resolver = app.getContentResolver();
        assertTrue(app.getDatabasePath("database.db-en").exists());
        assertEquals("All", DBHandler.getInstance().getCategory(resolver, 0L).name);
        assertEquals(4, DBHandler.getInstance().getCategories(resolver, 0L).size());

        Category root = new Category();
        root.id = 0;
        root.parentId = -1;
        root.name = "Everything";
        root.childIDs.add(7L);
        Category child = new Category();
        child.id = 7;
        child.name = "Museums";
        child.hasProducts = true;
        ArrayList<Category> categories = new ArrayList<Category>();
        categories.add(root);
        categories.add(child);
        DBHandler.getInstance().insertCategories(resolver, categories);

        assertEquals("Everything", DBHandler.getInstance().getCategory(resolver, 0L).name);
        assertEquals("Museums", DBHandler.getInstance().getCategories(resolver, 0L).get(0).name);
        assertEquals(null, DBHandler.getInstance().getCategory(resolver, 10L));
    }
}
