// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Names an API a client uses;
// the stand-in's APIs need no service connection, so it carries nothing.
package com.google.android.gms.common.api;

public final class Api {
}
