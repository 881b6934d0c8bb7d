/*
 * Wraps another okhttp3 Dns so that a lookup fails with UnknownHostException when NetworkGuard
 * judges the host name, or any address the delegate returns, to be private. The one exception is a
 * host that NetworkGuard.isLocalHost accepts while allowPrivate is set: that host goes straight to
 * the delegate, and its addresses are not checked.
 */
package com.zalveria.source.rule;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/** DNS resolver that rejects private-network hosts and resolved addresses. */
public final class PrivateNetworkDns implements Dns {
    public final boolean allowPrivate;
    public final Dns delegate;

    public PrivateNetworkDns(boolean allowPrivate, Dns delegate) {
        this.allowPrivate = allowPrivate;
        this.delegate = delegate;
    }

    @Override public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        String normalized = app.ui.ImageLoader.normalizeHost(hostname);
        if (allowPrivate && NetworkGuard.isLocalHost(normalized)) {
            // The normalized name is used only for the checks, and the delegate still receives the
            // hostname as given.
            return delegate.lookup(hostname);
        }
        if (NetworkGuard.isPrivateHost(normalized)) {
            throw new UnknownHostException("RULE_PRIVATE_NETWORK");
        }
        List<InetAddress> addresses = delegate.lookup(hostname);
        if (addresses == null || addresses.isEmpty()) {
            throw new UnknownHostException("Unable to resolve host: " + hostname);
        }
        for (InetAddress address : addresses) {
            // One private or null entry rejects the whole list rather than being filtered out.
            if (address == null || NetworkGuard.isPrivateAddress(address)) {
                throw new UnknownHostException("RULE_PRIVATE_NETWORK");
            }
        }
        return addresses;
    }
}
