// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served):
// the type of onConnectionFailed's argument; the fused-location stand-in never fails to connect.
package com.google.android.gms.common;

public final class ConnectionResult {
}
