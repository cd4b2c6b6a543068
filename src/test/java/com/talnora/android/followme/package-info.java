/**
 * The tests reach the stub server over HTTPS with the JDK's TLS, which trusts the stub's
 * certificate through javax.net.ssl.trustStore; Robolectric's Conscrypt provider is left out.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.talnora.android.followme;

import org.robolectric.annotation.ConscryptMode;
