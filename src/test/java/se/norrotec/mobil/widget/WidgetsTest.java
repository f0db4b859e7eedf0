/*
 * Each test starts the app, finds one widget by type among the children of the Home screen's
 * widget container, and checks what it shows from the local server's data. Each tap is then
 * checked twice. The intent it left on the application is read through started, and assertPosted
 * keeps forcing syncs until the server has recorded the tap's statistic. start also sets home,
 * which the location test uses to reach the location service.
 */
package se.norrotec.mobil.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import host.Host;
import host.Oriented;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.lanteno.dynapp.Bootstrap;
import se.lanteno.dynapp.SyncStart;
import se.norrotec.mobil.R;
import se.norrotec.mobil.TouristGuide;
import se.norrotec.mobil.product.ProductActivity;
import se.norrotec.mobil.widget.calendar.CalendarWidget;
import se.norrotec.mobil.widget.location.LocationUtil;
import se.norrotec.mobil.widget.location.LocationWidget;
import se.norrotec.mobil.widget.news.NewsWidget;
import se.norrotec.mobil.widget.skiinfo.SkiInfoPagerActivity;
import se.norrotec.mobil.widget.skiinfo.SkiInfoWidget;
import se.norrotec.mobil.widget.update.UpdateWidget;
import se.norrotec.mobil.widget.weather.WeatherWidget;

/**
 * The six widgets of the Home tab, each from the app's start with the local server: what it shows,
 * where a tap leads, and the statistic of the tap that the next sync posts.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Intents started from the widgets are read from the application's shadow.
     */
    private Application app;
    /**
     * Set by each call to start and only meaningful after it.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Only direct children of the container are checked. The first instance of the type wins, and
     * a missing widget fails with its class name.
     */
    private <W extends Widget> W start(Class<W> type) throws Exception {
        home = ((TouristGuide) Host.start()).getCurrentActivity();
        ViewGroup list = (ViewGroup) home.findViewById(R.id.widgetContainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (type.isInstance(list.getChildAt(i))) {
                return type.cast(list.getChildAt(i));
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Checks that the tap opens ProductActivity with the given productID. It consumes the started
     * intent.
     */
    private void assertOpensProduct(int id) {
        Intent intent = started();
        assertEquals(ProductActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra("productID", -1));
    }

    /** Syncs until the local server has the statistic in a report. */
    private void assertPosted(String action, String parameter) throws Exception {
        // The statistic is matched as a raw JSON fragment, so the report must contain action then
        // parameter, with no spaces between them.
        String entry = "\"action\":\"" + action + "\",\"parameter\":\"" + parameter + "\"";
        // Up to 50 rounds of 100 ms, about five seconds. Each round requests a sync and runs the
        // queued services so a pending report gets posted.
        for (int i = 0; i < 50 && !posted(entry); i++) {
            Thread.sleep(100);
            SyncStart.checkNow(app);
            Host.runServices();
        }
        assertTrue(entry, posted(entry));
    }

    private static boolean posted(String entry) throws Exception {
        return Host.server().statistics().stream().anyMatch(report -> report.contains(entry));
    }

    @Test
    public void weatherShowsTheFeedAndItsDetails() throws Exception {
        WeatherWidget weather = start(WeatherWidget.class);
        // The weather loads asynchronously, and the widget only becomes visible once it has data.
        Host.await(() -> weather.getVisibility() == View.VISIBLE);
        assertEquals("Cloudy", text(weather, R.id.conditionLabel));
        assertEquals("-5°C", text(weather, R.id.tempLabel));

        weather.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View shown = dialog.getWindow().getDecorView();
        assertEquals("Wind: SW 3.8m/s", text(shown, R.id.expandedWindLabel));
        TextView observed = (TextView) shown.findViewById(R.id.observationTimeTextView);
        assertEquals(View.VISIBLE, observed.getVisibility());
        // The observation time is the current hour with zero minutes: for example, 14:00 at 14:37.
        assertEquals(String.format("%02d:00", LocalTime.now().getHour()), observed.getText().toString());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Forecast day labels are upper-case short weekday names, starting with tomorrow.
        assertEquals(new SimpleDateFormat("EEE").format(tomorrow.getTime()).toUpperCase(), text(shown, R.id.dayOfWeekLabel1));
        assertEquals("-7°C", text(shown, R.id.weatherTemp1));
        // The fourth day's label is only checked to be three letters long.
        assertEquals(3, text(shown, R.id.dayOfWeekLabel4).length());
        assertTrue(text(shown, R.id.weatherLastUpdatedText).startsWith(
            "Last updated: " + new SimpleDateFormat("dd MMM yyyy").format(new Date())));
        assertEquals("Demo weather, stand-in forecast computed from local data", text(shown, R.id.weatherCreditText));

        shown.findViewById(R.id.expandedWeatherCreditRow).performClick();
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/weather/forecast.xml", browser.getDataString());
        // Weather posts an empty parameter, while the product widgets post the product id.
        assertPosted("widget-Weather", "");
    }

    @Test
    public void newsShowsTodaysItemAndOpensItsProduct() throws Exception {
        NewsWidget news = start(NewsWidget.class);
        assertEquals(View.VISIBLE, news.getVisibility());
        assertEquals("Town hall open house", text(news, R.id.newsLabel));
        assertNotNull(((ImageView) news.findViewById(R.id.newsImage)).getDrawable());

        news.performClick();
        assertOpensProduct(101);
        assertPosted("widget-News", "101");

        // Items synced one after the other: each takes the product's title only when it has none.
        File served = Host.serverFile("dynapp/data/news-en.json");
        try {
            // The first item has no title, so it must take product 102's name. The second has its
            // own title, which must stay after the product is fetched.
            for (String[] item : new String[][] {{"", "Harbour View"}, {"\"title\":\"Sauna evening\",", "Sauna evening"}}) {
                Files.write(served.toPath(), ("[{\"start\":\"2020-01-01\",\"end\":\"2099-12-31\"," + item[0]
                    + "\"product\":102}]").getBytes(StandardCharsets.UTF_8));
                SyncStart.checkNow(app);
                Host.runServices();
                Host.await(() -> item[1].equals(text(news, R.id.newsLabel)));
                // Once the latch is released, the product task queued before this marker has run.
                // Idling then delivers its result to the UI, so the check below sees the label
                // after the fetch.
                CountDownLatch fetched = new CountDownLatch(1); // the product task runs before it
                AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
                fetched.await();
                Host.idle();
                assertEquals(item[1], text(news, R.id.newsLabel));
            }
        } finally {
            served.delete();
        }
    }

    @Test
    public void calendarShowsTheNextEventFromTheServer() throws Exception {
        CalendarWidget calendar = start(CalendarWidget.class);
        Host.await(() -> "Torch Walk".equals(text(calendar, R.id.calendarLabel)));
        LocalDate today = LocalDate.now();
        // The event's date range is relative to today: from 10 days back to 40 days ahead.
        assertEquals(today.minusDays(10) + " - " + today.plusDays(40), text(calendar, R.id.calendarDateLabel));

        // The tap is delivered as a bare ACTION_UP event at the origin.
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertOpensProduct(303);
        assertPosted("widget-Calendar", "303");
    }

    @Test
    public void locationShowsTheNearestProductAndPointsAtIt() throws Exception {
        LocationWidget location = start(LocationWidget.class);
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // GPS must be enabled for simulated fixes to reach the widget.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // 460 m west of "Ski season open" (65.58, 22.15), which is due east.
        shadowOf(manager).simulateLocation(fix(1));
        Host.await(() -> location.getVisibility() == View.VISIBLE);
        assertEquals("Ski season open", text(location, R.id.locationLabel));

        // A second, newer fix updates the compass needle.
        shadowOf(manager).simulateLocation(fix(2));
        Host.idle();
        Animation needle = location.findViewById(R.id.compass_needle).getAnimation();
        Transformation turned = new Transformation();
        // Asking for the state at Long.MAX_VALUE gives the animation's final transform.
        needle.getTransformation(Long.MAX_VALUE, turned);
        float[] m = new float[9];
        turned.getMatrix().getValues(m);
        // The rotation is atan2 of the skew-y and scale-x matrix entries. The target due east must
        // come out as 90°, within 1°.
        assertEquals(90, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 1);

        location.performClick();
        assertOpensProduct(401);
        assertPosted("widget-Location", "401");
    }

    /**
     * Every fix is at the same point with 5 m accuracy. Its wall time and elapsed realtime are
     * pushed ahead by the given seconds, so fix(2) is newer than fix(1).
     */
    private static Location fix(int second) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(65.58);
        fix.setLongitude(22.14);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis() + second * 1000L);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + second * 1000000000L);
        return fix;
    }

    @Test
    public void skiInfoSummarisesTheReportAndOpensItsPager() throws Exception {
        SkiInfoWidget ski = start(SkiInfoWidget.class);
        assertEquals(View.VISIBLE, ski.getVisibility());
        assertEquals("North Hill", text(ski, R.id.skiInfoLabel));

        ski.performClick();
        Intent intent = started();
        // The widget opens the pager on the first area, index 0.
        assertEquals(0, intent.getIntExtra("currentSelection", -1));
        ActivityController<SkiInfoPagerActivity> controller = Oriented.start(intent);
        SkiInfoPagerActivity pager = controller.get();
        View screen = pager.getWindow().getDecorView();
        ViewPager headers = (ViewPager) pager.findViewById(R.id.expandedSkiInfoPager);
        // The report has two areas, and the header pager chooses which area's values fill the
        // body.
        assertEquals(2, headers.getAdapter().getCount());
        assertEquals("Demo Town", text(screen, R.id.skiinfo_title_text));
        assertEquals("North Hill", text(screen, R.id.expandedSkiInfoHeaderName));
        ViewGroup body = (ViewGroup) pager.findViewById(R.id.body);
        // Body rows are compared by position: children 2 and 5 must change when the header moves
        // to area 1.
        assertEquals("80 cm", text(body.getChildAt(2), R.id.value));
        assertEquals("8/10", text(body.getChildAt(5), R.id.value));
        headers.setCurrentItem(1);
        assertEquals("50 cm", text(body.getChildAt(2), R.id.value));
        assertEquals("0/5", text(body.getChildAt(5), R.id.value));
        // Child 7 is the credit row, which opens the report's link in a browser.
        body.getChildAt(7).performClick();
        assertEquals("http://127.0.0.1:18080/skiinfo", started().getDataString());

        ImageView map = (ImageView) pager.findViewById(R.id.skiInfoMapView);
        ViewGroup picker = (ViewGroup) pager.findViewById(R.id.picker_button_frame);
        // The third picker button switches to the map: the map is shown, and the body is made
        // invisible rather than removed.
        picker.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.INVISIBLE, body.getVisibility());
        assertNotNull(map.getDrawable());
        // Full screen requests landscape. After turning, the landscape layout has no body and
        // shows only the map.
        pager.findViewById(R.id.skiInfoEnterFullScreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, pager.getRequestedOrientation());

        controller = Oriented.turn(controller);
        SkiInfoPagerActivity full = controller.get();
        assertNull(full.findViewById(R.id.body));
        assertNotNull(((ImageView) full.findViewById(R.id.skiInfoMapView)).getDrawable());
        full.findViewById(R.id.skiInfoLeaveFullScreen).performClick();
        // Leaving full screen and turning back restores the layout with the body.
        controller = Oriented.turn(controller);
        assertNotNull(controller.get().findViewById(R.id.body));
        assertPosted("widget-Skiinfo", "0");
    }

    @Test
    public void updateShowsTheNewestProductOfItsCategory() throws Exception {
        UpdateWidget update = start(UpdateWidget.class);
        Host.await(() -> update.getVisibility() == View.VISIBLE);
        assertEquals("Latest update", text(update, R.id.updateTitleLabel));
        assertEquals("Ski season open", text(update, R.id.updateLabel));

        update.performClick();
        assertOpensProduct(401);
        assertPosted("widget-Update", "401");
    }

    @Test
    public void weatherDialogShowsLowAndHighAgainForADayWithoutOneReading() throws Exception {
        WeatherWidget weather = start(WeatherWidget.class);
        Host.await(() -> weather.getVisibility() == View.VISIBLE);
        weather.performClick();
        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // While the day has a single reading, the low label stays hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.weatherLow1).getVisibility());
        // A NaN temperature makes the first day lack one reading. The second click updates the
        // same dialog view, so it must then show the low and hide the single temperature.
        weather.weather.forecasts.get(0).temp = Float.NaN;
        weather.performClick();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.weatherLow1).getVisibility());
        assertEquals("L: -7°C", text(shown, R.id.weatherLow1));
        assertEquals(View.GONE, shown.findViewById(R.id.weatherTemp1).getVisibility());
    }

    @Test
    public void skiInfoCreditsWithoutALinkInTheLanguageOpenNothing() throws Exception {
        SkiInfoWidget ski = start(SkiInfoWidget.class);
        // Edits the report stored in the app's data directory so the credit has no English link.
        File report = new File(Bootstrap.getDataDir(app), "skireport.json");
        String json = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        Files.write(report.toPath(), json.replace("\"en\": \"http://127.0.0.1:18080/skiinfo\"", "").getBytes(StandardCharsets.UTF_8));
        ski.performClick();
        SkiInfoPagerActivity pager = Host.startActivity(started());
        ((ViewGroup) pager.findViewById(R.id.body)).getChildAt(7).performClick();
        // The credit row must then start nothing.
        assertNull(started());
    }

    @Test
    public void bearingIsMeasuredClockwiseFromNorth() {
        // Moving north gives 0°, east 90° and south 180°: the bearing is measured clockwise from
        // north.
        assertEquals(0, LocationUtil.bearing(65.58, 22.15, 65.68, 22.15), 0.01);
        assertEquals(90, LocationUtil.bearing(65.58, 22.14, 65.58, 22.15), 0.1);
        assertEquals(180, LocationUtil.bearing(65.68, 22.15, 65.58, 22.15), 0.01);
    }
}
