package fr.talrira;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import fr.talrira.ui.R;

import org.junit.Test;

public class StartupTest extends AppTestBase {
    @Test
    public void firstEntryOfTheMenuOpens() {
        launch();
        final TextView title = activity.findViewById(R.id.action_bar_title);
        waitUntil("the title", () -> title.getText().length() > 0);
        System.out.println("TITLE " + title.getText());
    }
}
