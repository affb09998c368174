/*
 * Serves one HTTP server connection on its own thread. Requests on that connection go one after
 * another to the shared HttpService, all with one BasicHttpContext, until the connection closes,
 * the thread is interrupted or an HttpException or IOException ends the loop.
 */
package com.zalmeren.bilibilidownloadtransfer.server;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpService;

/**
 * Servicing thread for a single {@link HttpServerConnection}.
 */
public class HttpConnectionWorker extends Thread {

  private final HttpService httpService;
  private final HttpServerConnection conn;

  public HttpConnectionWorker(
      final HttpService httpService, final HttpServerConnection conn) {
    super();
    this.httpService = httpService;
    this.conn = conn;
  }

  @Override
  public void run() {

    final BasicHttpContext context = new BasicHttpContext();
    try {
      while (!Thread.interrupted() && this.conn.isOpen()) {
        this.httpService.handleRequest(this.conn, context);
      }
    } catch (final HttpException ex) {
      ex.printStackTrace();
      interrupted();
    } catch (final IOException ex) {
      ex.printStackTrace();
      interrupted();
    } finally {
      // Runs on every exit path, so the connection is shut down whether the loop ended normally or
      // through an exception.
      try {
        this.conn.shutdown();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

}
