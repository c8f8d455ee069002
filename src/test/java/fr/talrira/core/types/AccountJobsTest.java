package fr.talrira.core.types;

import static org.junit.Assert.assertEquals;

import fr.talrira.AppTestBase;

import org.junit.Test;

public class AccountJobsTest extends AppTestBase {

    @Test
    public void logInFromTheAccountEntryStoresTheUser() {
        launch();
        Login.logIn(activity, "marie@demo.example", "marie2015");
        assertEquals("1001", Account.Connection.MANAGER.getUser().id);
        waitUntil("the dialog closes", () -> Login.dialog(activity) == null);
    }
}
