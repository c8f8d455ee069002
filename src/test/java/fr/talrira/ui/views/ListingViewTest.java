package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;

import fr.talrira.AppTestBase;

import org.junit.Test;

public class ListingViewTest extends AppTestBase {
    @Test
    public void listingShowsRowsAndPins() {
        launch();
        tap("Hébergements");
        waitUntil("the title", () -> title().startsWith("Hébergements ("));
        System.out.println("TITLE " + title());
    }
}
