// Part of the replacement server: a stand-in for the app's geo-notification server
// (notif.prod.example, notif.preprod.example), which cannot be had here. POST
// /notifications.php?app=<src>&lang=&device=&version= answers {"notifications":[...]} with the
// data set's list for that source, "today[+-n]" dates resolved (protocol.md 2.4).
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationsHandler implements Handler {

    private final DemoData mData;

    NotificationsHandler(DemoData data) {
        mData = data;
    }

    @Override
    public void handle(Exchange e) throws Exception {
        if (!e.path().endsWith("/notifications.php")) {
            return;
        }
        JSONArray list;
        synchronized (mData) {
            list = mData.notifications().optJSONArray(String.valueOf(e.query("app")));
            list = list == null ? new JSONArray() : new JSONArray(list.toString());
        }
        e.json(new JSONObject().put("notifications", DemoData.resolveDates(list)));
    }
}
