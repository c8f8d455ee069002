package fr.talrira.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import replacement.Exchange;

public class SearchJobsTest extends AppTestBase {
    void dumpRequests() {
        for (Exchange.Record r : server.requests()) {
            if (r.host.startsWith("prod"))
            System.out.println("REQ " + r.status + " " + r.method + " " + r.host + r.path + " start=" + r.field("start") + " search=" + r.b64Field("search") + " facets=" + r.b64Field("facets"));
        }
        server.clearRequests();
    }

    static TextView byHint(View v, String hint) {
        if (v instanceof TextView && ((TextView) v).getHint() != null && hint.contentEquals(((TextView) v).getHint())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = byHint(((ViewGroup) v).getChildAt(i), hint);
            if (t != null) return t;
        }
        return null;
    }

    void settle() {
        for (int i = 0; i < 30; i++) waitUntil("x", () -> true);
    }

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        launch();
        TextView box = byHint(activity.getWindow().getDecorView(), "Rechercher");
        System.out.println("BOX " + box);
        box.setText("phare");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("search title", () -> title().startsWith("Rechercher"));
        System.out.println("TITLE " + title());
        dumpRequests();
        TextView field = activity.findViewById(R.id.search_query_field);
        System.out.println("FIELD " + field + " " + (field == null ? null : field.getText()));
        field.setText("plage");
        activity.findViewById(R.id.search_query_button).performClick();
        waitUntil("search request", () -> server.requests().stream().anyMatch(r -> "plage".equals(r.b64Field("search")) && r.status != 0));
        settle();
        System.out.println("TITLE after in-listing " + title());
        dumpRequests();
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        System.out.println("TITLE after empty " + title());
        dumpRequests();
        box = byHint(activity.getWindow().getDecorView(), "Rechercher");
        box.setText("");
        ((ViewGroup) box.getParent()).performClick();
        settle();
        System.out.println("TITLE after menu empty " + title());
        dumpRequests();
    }
}
