// A stand-in for Google Play services, which is not served in a usable form.
package com.google.android.gms.common.api;

/** Names an API a client is built with; the stand-in's APIs need no options. */
public final class Api {
}
