package fr.talrira.ui.activities;

import fr.talrira.AppTestBase;
import fr.talrira.core.App;
import fr.talrira.core.Locations;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartupJobsTest extends AppTestBase {
    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        launch();
        waitUntil("the title", () -> !title().isEmpty());
        System.out.println("TITLE " + title());
        System.out.println("LOC " + Locations.LISTENER.getLocationOrOverride());
        System.out.println("ZONES " + App.Sources.ZONES.get().length + " " + App.Sources.ZONES.getSourceFromLocation());
        for (replacement.Exchange.Record r : server.requests()) System.out.println("REQ " + r);
    }
}
