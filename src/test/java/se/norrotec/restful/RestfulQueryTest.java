/*
 * Robolectric tests of Restful_query against the local server that Host starts. The first test
 * checks that products fetched online come back the same in OFFLINE state, and that ONLYCHANGES
 * answers null when nothing has changed. The second test checks two things about a product viewed
 * while the server is down: it is kept as one offline statistics entry in the database, and it is
 * sent to the server on the next query after the server is back, after which no local entry is
 * left.
 */
package se.norrotec.restful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;

import host.Host;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norrotec.mobil.database.DBHandler;
import se.norrotec.restful.Restful_query.State;

@RunWith(RobolectricTestRunner.class)
public class RestfulQueryTest {

    private Application app;
    private ContentResolver resolver;

    /**
     * Each test starts with the local server up, so the first calls of a new Restful_query reach
     * it; the second test stops the server itself.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Host.server();
        Host.installProviders();
    }

    @Test
    public void onlineAnswersAreStoredForOfflineAndUnchangedAnswersAreNull() {
        Restful_query query = new Restful_query(app);
        assertEquals("Old Church", query.queryProduct(103).name);
        assertEquals(1, query.queryProducts(50).size());

        // The server is still running here, so only the fetch state decides that the same product
        // and list must be given back.
        query.setFetchState(State.OFFLINE);
        assertEquals("Old Church", query.queryProduct(103).name);
        assertEquals(103, query.queryProducts(50).get(0).productID);

        query.setFetchState(State.ONLYCHANGES);
        assertNull(query.queryProducts(50));
        assertNull(query.queryProduct(103));
    }

    @Test
    public void aProductSeenOfflineIsReportedWhenTheServerIsBack() throws Exception {
        Restful_query query = new Restful_query(app);
        Host.stopServer();
        assertEquals(101, query.queryProduct(101).productID);
        assertEquals(1, DBHandler.getInstance().getOfflineStatistics(resolver).size());

        LocalServer server = Host.server();
        // Any query once the server is back is enough to send the stored entry;
        // getOfflineStatistics then gives null rather than an empty list.
        query.queryCategories();
        assertEquals(1, server.offlineStatistics().size());
        assertTrue(server.offlineStatistics().get(0).contains("101"));
        assertNull(DBHandler.getInstance().getOfflineStatistics(resolver));
    }
}
