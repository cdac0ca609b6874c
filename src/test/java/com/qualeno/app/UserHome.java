package com.qualeno.app;

import static com.qualeno.lifx.service.AppHost.waitFor;

import android.app.Application;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.Location;
import com.qualeno.core.entity.PendingResult;
import com.qualeno.core.entity.Result;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.standin.Bulb;
import com.qualeno.standin.BulbStandIn;
import com.qualeno.standin.CloudStandIn;

import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * A signed-in user at home: the app's LifxService with two stand-in bulbs, Kitchen and Desk, both
 * claimed through the cloud stand-in into the user's location "Home", group "Front". Scenes and
 * schedules belong to a location of the user, and only bulbs the user owns make one (unowned bulbs
 * stay in the Current Network), so the bulbs are claimed the way the app claims them. Signed out
 * (new UserHome(false)), the phone is at home with the app but no account: the bulbs are nobody's.
 */
public final class UserHome implements AutoCloseable {

    public final BulbStandIn bulbs;
    public final CloudStandIn cloud;
    public final Application app;
    public final ServiceController<LifxService> service;
    public Client client;
    public Location home;
    public Group front;

    public UserHome() throws Exception {
        this(true);
    }

    public UserHome(boolean signedIn) throws Exception {
        this(signedIn, bulbs -> { }, "Kitchen", "Desk");
        if (!signedIn) {
            light("Kitchen");
            light("Desk");
            return;
        }
        Light kitchen = light("Kitchen");
        result(kitchen.register(null, "Home", null, "Front", "Kitchen"));
        waitFor("the location Home", () -> home(kitchen) != null);
        home = home(kitchen);
        front = home.getGroups().get(0);
        result(light("Desk").register(home.getID(), "Home", front.getID(), "Front", "Desk"));
        waitFor("both lights at home", () -> home.getLights().size() == 2 && front.getLights().size() == 2);
    }

    /**
     * At home with these stand-in bulbs instead, nobody's, which setUp readies (e.g. an old
     * firmware) before the app discovers them; signed in, the user has an account but no lights.
     */
    public UserHome(boolean signedIn, Consumer<BulbStandIn> setUp, String... labels) throws Exception {
        bulbs = BulbStandIn.start(BulbStandIn.DEFAULT_PORT, labels);
        setUp.accept(bulbs);
        // The port of the manifest's com.qualeno.CLOUD_ENDPOINT.
        cloud = CloudStandIn.start(56780, bulbs.getPort());
        app = AppHost.onWifi();
        service = AppHost.startLifxService(app);
        client = AppHost.bind(app).client;
        if (signedIn) {
            result(client.getAuthenticationManager().signUp("ada@example.com"));
        }
    }

    private Location home(Light kitchen) {
        for (Location location : client.getLocations()) {
            if ("Home".equals(location.getName()) && location.getLights().contains(kitchen)) {
                return location;
            }
        }
        return null;
    }

    public Light light(String label) throws InterruptedException {
        LUID id = LUID.createDeviceLUIDWithDefaultSiteID(bulbs.getBulb(label).getSerial());
        waitFor("the light " + label, () -> client.getLight(id) != null
                && client.getLight(id).getReachability().isReachable());
        return client.getLight(id);
    }

    public Bulb bulb(String label) {
        return bulbs.getBulb(label);
    }

    public static <R extends Result> R result(PendingResult<R> pending) throws InterruptedException {
        AtomicReference<R> result = new AtomicReference<>();
        pending.setResultCallback(result::set);
        waitFor("a result", () -> result.get() != null);
        return result.get();
    }

    @Override
    public void close() {
        service.destroy();
        cloud.close();
        bulbs.close();
    }
}
