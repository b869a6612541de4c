/*
 * Robolectric tests that open the registration screen through its launcher intent, fill the form
 * and click the add button. They then check the permission request, field errors, toasts, dialogs,
 * snackbar and what a local registration server received. Each test starts a fresh server on a
 * free port and points showmap.url at it before the screen is opened. The Geocoder shadow's static
 * flags are also reset, because they outlive a test. The lookup and the post run off the main
 * thread, so tests poll the main looper with await instead of idling it once.
 */
package com.example.showmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import registration.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Find_locationTest.GeocoderAnswer.class)
public class Find_locationTest {

    /**
     * Answers every reverse lookup with one place: Cairo, Cairo Governorate, Egypt, at 30.05, 31.25; or with
     * none when findsNoPlace is set. Notes whether a lookup ran on the main thread.
     */
    @Implements(Geocoder.class)
    public static class GeocoderAnswer {
        /**
         * Static, so a test can set it without reaching the shadow instance; startServer clears
         * both flags before every test.
         */
        static boolean findsNoPlace;
        static boolean lookedUpOnMainThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // OR-assignment keeps the flag set once any lookup has run on the main thread, even if
            // later lookups run elsewhere.
            lookedUpOnMainThread |= Looper.getMainLooper().isCurrentThread();
            Address address = new Address(Locale.US);
            // These values, not the fix at 30.0, 31.2 that locate sets, are what the server must
            // record as Latitude and Longitude.
            address.setLatitude(30.05);
            address.setLongitude(31.25);
            address.setLocality("Cairo");
            address.setAdminArea("Cairo Governorate");
            address.setCountryName("Egypt");
            return findsNoPlace ? List.of() : List.of(address);
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();
    private RegistrationServer registrationServer;

    @Before
    public void startServer() throws Exception {
        GeocoderAnswer.findsNoPlace = false;
        GeocoderAnswer.lookedUpOnMainThread = false;
        // Port 0 lets the system choose a free port, so tests never clash with a server already on
        // 8080; the chosen port is read back to build the URL.
        registrationServer = new RegistrationServer(0);
        System.setProperty("showmap.url", "http://localhost:" + registrationServer.server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        // Stopping at once and clearing the property keep one test's server and URL from reaching
        // the next test.
        registrationServer.server.stop(0);
        System.clearProperty("showmap.url");
    }

    /** Opens the screen as the launcher does, through the manifest. */
    private Find_location open() {
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // setup runs create, start and resume, so the views and the click listener exist before
        // fill and click use them.
        return Robolectric.buildActivity(Find_location.class, launch).setup().get();
    }

    /** Grants the location permission and gives the device a last known fix. */
    private void locate() {
        // Without this grant, a click only requests the permission, as
        // clickWithoutPermissionAsksForItAndDoesNothingElse shows.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.0);
        fix.setLongitude(31.2);
        // The fix is set for GPS only; the location client takes the newest last known fix over
        // all providers, so this one is returned.
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Sets all five form fields, with property, block and district fixed, and returns the name
     * field so a test can read its error.
     */
    private EditText fill(Find_location screen, String name, String phoneNo) {
        ((EditText) screen.findViewById(R.id.name)).setText(name);
        ((EditText) screen.findViewById(R.id.phoneNo)).setText(phoneNo);
        ((EditText) screen.findViewById(R.id.property)).setText("17");
        ((EditText) screen.findViewById(R.id.block)).setText("B4");
        ((EditText) screen.findViewById(R.id.district)).setText("Nasr City");
        return screen.findViewById(R.id.name);
    }

    private void click(Find_location screen) {
        screen.findViewById(R.id.Add_loc).performClick();
        // One idle runs what the click queued on the main thread, such as the permission request
        // or an immediate toast; results posted later from worker threads need await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the screen shows what is awaited, as the lookup and the post run on worker threads. */
    private void await(BooleanSupplier shown) throws InterruptedException {
        // The condition is checked before each idle, so nothing runs if the awaited state is
        // already there. Between checks the loop sleeps 10 ms to let worker threads progress.
        // After 10 seconds the assertion fails the test.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); !shown.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AlertDialog dialogSaying(String message) {
        // getShownDialogs keeps every dialog shown during the test, so a dialog that was later
        // dismissed can still be found here.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing message into the text null, so a dialog without a
            // message never matches a real message.
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void opensTheFormWithTheLocationFieldsHidden() {
        Find_location screen = open();
        for (int id : new int[] {R.id.name, R.id.phoneNo, R.id.property, R.id.block, R.id.district, R.id.Add_loc}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.state, R.id.city, R.id.Latitude, R.id.Longitude}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
    }

    @Test
    public void clickWithoutPermissionAsksForItAndDoesNothingElse() {
        Find_location screen = open();
        click(screen);
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(44, request.requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(request.requestedPermissions));
        // No toast and no dialog show that the click stopped after the request, without reading
        // the location or posting.
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void noLastKnownFixShowsLocationNullError() throws Exception {
        // The permission is granted but no fix exists, so the last location is null and the toast
        // is already there after the single idle in click.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Find_location screen = open();
        fill(screen, "Ali", "0123456789");
        click(screen);
        assertEquals("Location null error", ShadowToast.getTextOfLatestToast());

        // A fix for which the Geocoder finds no place.
        locate();
        // On the second click a fix exists, but the lookup returns no address. The screen reports
        // that with the same toast after the lookup finishes, so the test waits for the toast
        // count to reach 2.
        GeocoderAnswer.findsNoPlace = true;
        click(screen);
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Location null error", ShadowToast.getTextOfLatestToast());
        // Neither failure reaches the server.
        assertTrue(registrationServer.registrations.isEmpty());
    }

    @Test
    public void invalidFieldsAreMarkedAndNothingIsPosted() throws Exception {
        locate();
        Find_location screen = open();
        // An empty name and a dashed phone number fail their patterns, while block keeps B4, which
        // passes and so stays without an error.
        EditText name = fill(screen, "", "012-345-6789");
        click(screen);
        // The errors are awaited rather than read at once, since they may be set only after work
        // that the click started.
        await(() -> name.getError() != null);
        assertEquals(screen.getString(R.string.invalid_name), String.valueOf(name.getError()));
        assertEquals(screen.getString(R.string.invalid_mopile),
                String.valueOf(((EditText) screen.findViewById(R.id.phoneNo)).getError()));
        assertNull(((EditText) screen.findViewById(R.id.block)).getError());
        assertTrue(registrationServer.registrations.isEmpty());
        // No dialog means the loading spinner never came up, because the form did not pass
        // validation.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void registersTheFormWithItsPlaceAndConfirms() throws Exception {
        locate();
        Find_location screen = open();
        // Arabic text and a leading plus sign check that the form encoding carries them to the
        // server unchanged; an unencoded plus would arrive as a space.
        fill(screen, "علي حسن", "+201001234567");
        click(screen);
        await(() -> dialogSaying("تم التسجيل بنجاح") != null);

        // State, city and coordinates come from GeocoderAnswer, not from the device fix. The
        // registration is looked up by phone number because the server keys registrations by it.
        assertEquals(Map.of("name", "علي حسن", "phoneNo", "+201001234567", "property", "17", "block", "B4",
                        "district", "Nasr City", "state", "Cairo Governorate", "city", "Cairo", "Latitude", "30.05", "Longitude", "31.25"),
                registrationServer.registrations.get("+201001234567"));
        assertFalse(GeocoderAnswer.lookedUpOnMainThread);
        AlertDialog success = dialogSaying("تم التسجيل بنجاح");
        // The last dialog shown is not the success dialog; it stays up until the looper's clock
        // advances 5 seconds, which bounds the screen's delayed dismissal.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(success.isShowing());
        assertTrue(loading != success && loading.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(loading.isShowing());

        // The OK button starts Find_location again and closes the success dialog.
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Find_location.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(success.isShowing());
    }

    @Test
    public void theClickReturnsWhileTheServerIsSlowToAnswer() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch letAnswer = new CountDownLatch(1);
        // This context holds its answer until the latch opens or 5 seconds pass, so the test can
        // look at the screen while the post is in flight.
        registrationServer.server.createContext("/slow/find_location", exchange -> {
            requested.countDown();
            try {
                letAnswer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] reply = "{\"responseCode\":\"1000\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // Appending slow/ to the base URL sends the screen's post to the holding context instead
        // of the normal registration handler.
        System.setProperty("showmap.url", System.getProperty("showmap.url") + "slow/");
        locate();
        Find_location screen = open();
        fill(screen, "Ali", "0123456789");
        click(screen);
        await(() -> requested.getCount() == 0);
        // If the post ran on the main thread, click would block until the 5-second timeout
        // released the reply. The success dialog would then already be showing, and this assertion
        // would fail.
        assertNull(dialogSaying("تم التسجيل بنجاح"));
        letAnswer.countDown();
        await(() -> dialogSaying("تم التسجيل بنجاح") != null);
    }

    @Test
    public void registeringThePhoneNumberAgainSaysItExists() throws Exception {
        locate();
        Find_location screen = open();
        fill(screen, "Ali", "0123456789");
        click(screen);
        await(() -> dialogSaying("تم التسجيل بنجاح") != null);
        assertNull(dialogSaying("هذا المستخدم موجود مسبق"));
        // The second post carries the same phone number, so the server keeps the first
        // registration and answers 0, which the screen shows as the exists dialog.
        click(screen);
        await(() -> dialogSaying("هذا المستخدم موجود مسبق") != null);
        AlertDialog exists = dialogSaying("هذا المستخدم موجود مسبق");
        assertTrue(exists.isShowing());
        // Here the OK button only closes the dialog; it starts nothing.
        exists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(exists.isShowing());
    }

    @Test
    public void unreachableServerAndNoNetworkAreReportedWithoutDialogs() throws Exception {
        // The stopped server makes the connection fail, and the null active network makes the
        // screen show the no-internet snackbar.
        registrationServer.server.stop(0);
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        locate();
        Find_location screen = open();
        fill(screen, "Ali", "0123456789");
        click(screen);
        // The snackbar text view exists only once a snackbar has been shown, so its presence is
        // what the test waits for.
        await(() -> screen.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertTrue(ShadowToast.showedToast("Connection fail"));
        // The leading space belongs to the expected text, since showedToast compares the whole
        // string.
        assertTrue(ShadowToast.showedToast(" Input reading fail"));
        // No dialog at all means a failed post shows neither the spinner nor a result dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals("No internet connection.",
                ((TextView) screen.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertEquals(screen.getString(R.string.try_again),
                ((TextView) screen.findViewById(com.google.android.material.R.id.snackbar_action)).getText().toString());
    }
}
