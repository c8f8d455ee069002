package fr.talrira.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.AppTestBase;

import org.junit.Test;

public class SheetViewTest extends AppTestBase {
    @Test
    public void explore() {
        launch();
        tap("Hébergements");
        waitUntil("the title", () -> title().startsWith("Hébergements ("));
        tap("Hôtel des Embruns");
        waitUntil("sheet", () -> activity.findViewById(fr.talrira.ui.R.id.sheet) != null);
        dump(activity.findViewById(fr.talrira.ui.R.id.sheet), "");
    }

    static void dump(View v, String indent) {
        String s = indent + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + (v.isClickable() ? " clickable" : "");
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
