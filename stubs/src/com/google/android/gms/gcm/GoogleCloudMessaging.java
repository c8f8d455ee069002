// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Hands out a registration id
// made from the app install and the sender ids, and reads message types from the intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public final class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * The same install and senders always get the same id; a new install gets a new one.
     */
    public String register(String... senderIds) throws IOException {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String seed = info.packageName + "/" + info.firstInstallTime + "/" + TextUtils.join(",", senderIds);
            return UUID.nameUUIDFromBytes(seed.getBytes("UTF-8")).toString();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
