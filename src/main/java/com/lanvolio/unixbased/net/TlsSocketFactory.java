/*
 * Provides one shared SSLSocketFactory built on a TLS SSLContext. The factory limits every socket
 * to a protocol list and a cipher list that are computed once, at construction. Building it also
 * installs it as HttpsURLConnection's default factory, so connections use it only after the first
 * getInstance call. Each createSocket overload delegates to the context's own factory and then
 * applies both lists.
 */
package com.lanvolio.unixbased.net;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.lanvolio.unixbased.common.AppConfig;

public class TlsSocketFactory extends SSLSocketFactory {
  private SSLContext sslContext;
  private String[] enabledProtocols;
  private String[] enabledCipherSuites;

  /**
   * Created on the first getInstance call and reused for every later one.
   */
  private static TlsSocketFactory instance = null;

  private TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
    sslContext = SSLContext.getInstance("TLS");
    // Null trust managers: the platform's default trust store checks server certificates.
    sslContext.init(null, null, new SecureRandom());
    // Must run after sslContext.init, because both loaders use the context's socket factory.
    enabledProtocols = loadProtocols();
    enabledCipherSuites = loadCipherSuites();
    // Replaces the process-wide default for every HttpsURLConnection created afterward.
    HttpsURLConnection.setDefaultSSLSocketFactory(this);
  }

  /**
   * Copies the context's default cipher suites unchanged, so the enabled set equals the platform
   * default. In debug builds it logs each suite.
   */
  private String[] loadCipherSuites() {
    List<String> list = new ArrayList<>();

    final String[] device = sslContext.getSocketFactory().getDefaultCipherSuites();
    for (String name : device) {
      if ( AppConfig.debug == true) {
        Log.v("CipherSuite type: ", name);
      }
      list.add(name);
    }

    return list.toArray(new String[0]);
  }

  /**
   * Keeps the desired protocols that the platform supports, in the desired order. For example,
   * supported {"SSLv3","TLSv1","TLSv1.1","TLSv1.2"} gives {"TLSv1","TLSv1.1","TLSv1.2"}. If the
   * probe socket cannot be created, the result is just {"TLSv1"}.
   */
  private String[] loadProtocols() {
    String[] desiredProtocols = {"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};
    String[] devProtocols = {"TLSv1"};
    SSLSocket socket = null;
    try {
      // An unconnected socket, created only to ask which protocols are supported. The finally
      // block closes it on every path, including the early return in catch.
      socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
      devProtocols = socket.getSupportedProtocols();
    } catch (Exception e) {
      e.printStackTrace();
      return devProtocols;
    } finally {
      if ( socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    List<String> list = new ArrayList<>();
    for (String name : desiredProtocols) {
      if (Arrays.asList(devProtocols).contains(name)) {
        if ( AppConfig.debug == true) {
          Log.v("DS_NetConnect", "Protocol: "+name);
        }
        list.add(name);
      }
    }
    return list.toArray(new String[0]);
  }

  /**
   * If construction throws, instance stays null and the exception reaches the caller, so a later
   * call tries again.
   */
  public static SSLSocketFactory getInstance()  throws KeyManagementException, NoSuchAlgorithmException {
    if ( instance == null)
      instance = new TlsSocketFactory();
    return instance;
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    SSLSocketFactory factory = sslContext.getSocketFactory();
    SSLSocket socket = (SSLSocket)factory.createSocket(s, host, port, autoClose);
    socket.setEnabledProtocols(enabledProtocols);
    socket.setEnabledCipherSuites(enabledCipherSuites);
    return socket;
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return enabledCipherSuites;
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return enabledCipherSuites;
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    SSLSocketFactory factory = sslContext.getSocketFactory();
    SSLSocket socket = (SSLSocket)factory.createSocket(host, port);
    socket.setEnabledProtocols(enabledProtocols);
    socket.setEnabledCipherSuites(enabledCipherSuites);
    return socket;
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    SSLSocketFactory factory = sslContext.getSocketFactory();
    SSLSocket socket = (SSLSocket)factory.createSocket(host, port, localHost, localPort);
    socket.setEnabledProtocols(enabledProtocols);
    socket.setEnabledCipherSuites(enabledCipherSuites);
    return socket;
  }

  @Override
  public Socket createSocket(InetAddress address, int port) throws IOException {
    SSLSocketFactory factory = sslContext.getSocketFactory();
    SSLSocket socket = (SSLSocket)factory.createSocket(address, port);
    socket.setEnabledProtocols(enabledProtocols);
    socket.setEnabledCipherSuites(enabledCipherSuites);
    return socket;
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    SSLSocketFactory factory = sslContext.getSocketFactory();
    SSLSocket socket = (SSLSocket)factory.createSocket(address, port, localAddress, localPort);
    socket.setEnabledProtocols(enabledProtocols);
    socket.setEnabledCipherSuites(enabledCipherSuites);
    return socket;
  }
}
