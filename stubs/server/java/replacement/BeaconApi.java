// Part of the replacement server: a stand-in for the beacon list API (api.beacon.orange.fr, which
// the app asks over https: see Tunnel), which cannot be had here. Written from its caller
// (BeaconService.onStartCommand): GET /v1/ibeacons with the app's Basic auth answers
// {"array":[...]}, the data set's beacons and their actions (data/beacons.json); other
// credentials get 401.
package replacement;

import org.json.JSONObject;

final class BeaconApi implements Handler {

    private final DemoData mData;

    BeaconApi(DemoData data) {
        mData = data;
    }

    @Override
    public void handle(Exchange e) throws Exception {
        if (!"/v1/ibeacons".equals(e.path())) {
            return;
        }
        String auth = e.header("Authorization");
        String pair = auth != null && auth.startsWith("Basic ") ? Exchange.b64(auth.substring(6)) : "";
        int colon = pair.indexOf(':');
        JSONObject beacons = mData.beacons();
        if (colon == -1 || !pair.substring(colon + 1).equals(beacons.getJSONObject("accounts").optString(pair.substring(0, colon), null))) {
            e.json(401, new JSONObject().put("error", "bad credentials"));
            return;
        }
        e.json(new JSONObject().put("array", beacons.getJSONArray("ibeacons")));
    }
}
