/*
 * Defines the TLS connection policies for an OkHttp client and collects them into one immutable
 * list. The list holds modern TLS, then compatible TLS, each allowing every cipher suite the
 * socket enables, then cleartext.
 */
package it.ixnenex.tdownloader.browser;

import java.util.List;

import okhttp3.ConnectionSpec;
import okhttp3.internal.Util;

public class ConnectionSpecs {
    public static final ConnectionSpec modernSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).allEnabledCipherSuites().build();
    public static final ConnectionSpec compatibleSpec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS).allEnabledCipherSuites().build();

    public static final List<ConnectionSpec> specs = Util.immutableList(modernSpec, compatibleSpec, ConnectionSpec.CLEARTEXT);
}
