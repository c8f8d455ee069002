package fr.talrira;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest extends AppTestBase {
    @Test
    public void firstEntryOfTheMenuOpens() {
        launch();
        waitUntil("the title", () -> !title().isEmpty());
        assertEquals("Accueil", title());
    }
}
