/*
 * Runs a blocking accept loop on its own thread and hands each accepted socket to a worker on a
 * cached thread pool. run first calls setUp, which opens the server socket and builds one
 * HttpService. Its response interceptors add date, server, content and connection headers, and its
 * registry sends every path to a single FileRequestHandler. Each connection is bound with the
 * shared params, which include a 5-second socket timeout, and is run by HttpConnectionWorker.
 * destroy closes the socket, which makes a blocked accept throw so the loop interrupts itself and
 * ends, and shuts down the pool.
 */
package com.zalmeren.bilibilidownloadtransfer.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class ServerThread extends Thread {

    private static final String TAG = ServerThread.class.getSimpleName();

    private int port;
    private ServerSocket serverSocket;  // 服务器Socket
    private ExecutorService executor;   // 线程池
    private HttpParams params;          // HTTP参数
    private HttpService httpService;    // HTTP服务

    /**
     * The pool is created here but the socket only in setUp, so no port is bound until the thread
     * starts.
     */
    public ServerThread(int port) {
        this.port = port;
        executor = Executors.newCachedThreadPool();
    }

    private void setUp() {
        try {
            serverSocket = new ServerSocket(port);
            serverSocket.setReuseAddress(true); //重用地址
            params = new BasicHttpParams();
            params
                    .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                    .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
                    .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                    .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                    .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");

            // 设置响应拦截器
            BasicHttpProcessor requestProcessor = new BasicHttpProcessor();
            requestProcessor.addInterceptor(new ResponseDate());
            requestProcessor.addInterceptor(new ResponseServer());
            requestProcessor.addInterceptor(new ResponseContent());
            requestProcessor.addInterceptor(new ResponseConnControl());

            // 设置请求处理器
            HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
            // A single handler instance serves all concurrent connections, and it reads the
            // storage preferences only once, here.
            FileRequestHandler fileRequestHandler = new FileRequestHandler();
            // 设置请求所有请求都由该处理器负责处理
            registry.register("*", fileRequestHandler);

            // 设置HTTP服务
            httpService = new HttpService(requestProcessor, new DefaultConnectionReuseStrategy(),
                    new DefaultHttpResponseFactory());
            httpService.setParams(params);
            httpService.setHandlerResolver(registry);

        } catch (IOException e) {
            e.printStackTrace();
            // Interrupting itself makes the loop in run exit before its first accept, leaving
            // serverSocket null when opening it failed.
            interrupt();
        }
    }


    public void destroy() {
        try {
            serverSocket.close();
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        setUp();
        while (!Thread.interrupted()) {
            try {
                // 设置HTTP连接
                Socket socket = serverSocket.accept();
                DefaultHttpServerConnection connection = new DefaultHttpServerConnection();
                try {
                    connection.bind(socket, params);
                } catch (IOException e) {
                    // 这个连接出错，关闭它，继续接受其他连接
                    e.printStackTrace();
                    socket.close();
                    continue;
                }

                // 开始工作
                Thread worker = new HttpConnectionWorker(httpService, connection);
                worker.setDaemon(true);
                // The Thread object is used only as a Runnable here: a pool thread calls its run
                // method.
                executor.execute(worker);
            } catch (IOException e) {
                e.printStackTrace();
                // Any accept failure, including the one caused by destroy closing the socket, sets
                // the interrupt flag, which Thread.interrupted reads and clears to end the loop.
                interrupt();
            }
        }
    }
}
