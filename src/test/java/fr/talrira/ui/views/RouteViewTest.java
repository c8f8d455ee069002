package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import fr.talrira.AppTestBase;

import org.junit.Test;

public class RouteViewTest extends AppTestBase {
    @Test
    public void routeOpens() {
        launch();
        tap("Sentier du littoral");
        waitUntil("the route", () -> activity.findViewById(fr.talrira.ui.R.id.route) != null);
        assertNotNull(findText("Le phare"));
    }
}
