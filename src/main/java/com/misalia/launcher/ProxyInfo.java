/*
 * Holds a proxy's type, host name, numeric address and port. It converts between Proxy objects and
 * text of the form "TYPE host:port". toString writes that form and fromString reads it back.
 * DIRECT is written as the type alone and read back as Proxy.NO_PROXY.
 */
package com.misalia.launcher;

import java.net.InetSocketAddress;
import java.net.Proxy;

final class ProxyInfo {

  private final Proxy.Type type;
  private final String host;
  private final String address;
  private final int port;

  ProxyInfo(Proxy proxy) {
    type = proxy.type();
    InetSocketAddress address = (InetSocketAddress) proxy.address();
    if (address == null) {
      host = null;
      this.address = null;
      // A port of -1 marks a proxy with no socket address.
      port = -1;
    } else {
      host = address.getHostString(); // Unresolved inetSocketAddress should have a host name.
      // An unresolved address has no numeric form, so address stays null and only host is known.
      this.address = address.isUnresolved() ? null : address.getAddress().getHostAddress();
      port = address.getPort();
    }
  }

  private ProxyInfo(String type, String host, String address, String port) {
    this.type = Proxy.Type.valueOf(type);
    this.host = host;
    this.address = address;
    // A null port maps to -1, as in the no-address case.
    this.port = port == null ? -1 : Integer.parseInt(port);
  }

  private boolean isIPv6() {
    return address != null && address.contains(":");
  }

  public Proxy.Type getType() {
    return type;
  }

  public String getHostAndPort() {
    // DIRECT returns an empty string before host, which may be null, is touched.
    if (type == Proxy.Type.DIRECT) return "";

    StringBuilder b = new StringBuilder();
    if (host.equals(address)) {
      if (isIPv6()) {
        b.append('[');
        b.append(address);
        b.append(']');
      } else {
        b.append(address);
      }
    } else {
      b.append(host);
    }
    b.append(':');
    // A negative port leaves nothing after the colon.
    b.append(port < 0 ? "" : Integer.toString(port));
    return b.toString();
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(type);
    if (type != Proxy.Type.DIRECT) {
      b.append(" ");
      b.append(getHostAndPort());
    }
    return b.toString();
  }
  
  /**
   * Inverse operation for toString()
   * 
   * @param string
   * @return MUST NOT be null.
   */
  public static Proxy fromString(String string) {
    if (string == null) return Proxy.NO_PROXY;
    if (string.trim().length() == 0) return Proxy.NO_PROXY;
    
    // Splits on single whitespace characters: "HTTP proxy:3128" gives type HTTP and "proxy:3128",
    // while a lone word such as "DIRECT" returns NO_PROXY whatever the word is.
    String[] parts = string.split("\\s");
    if (parts.length > 2) throw new IllegalArgumentException(
        "A string must consist of less than 2 parts to be interpreted as a proxy info.");
    if (parts.length == 1) return Proxy.NO_PROXY;
    
    return new Proxy(Proxy.Type.valueOf(parts[0]), parseHostAndPort(parts[1]));
  }
  
  public static InetSocketAddress parseHostAndPort(String hostAndPort) {
    // Splits at the last colon, so "proxy:3128" gives host "proxy" and port 3128.
    int separationIndex = hostAndPort.lastIndexOf(':');
    String host = hostAndPort.substring(0, separationIndex);
    String port = hostAndPort.substring(separationIndex + 1);
    return new InetSocketAddress(host, Integer.parseInt(port));
  }
  
  public Proxy toProxy() {
    if (type == Proxy.Type.DIRECT) return Proxy.NO_PROXY;
    // The address is rebuilt from the host string and port alone; the stored numeric address is
    // not used.
    return new Proxy(type, new InetSocketAddress(host, port));
  }
}
