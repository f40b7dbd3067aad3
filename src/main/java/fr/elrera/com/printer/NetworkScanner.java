package fr.elrera.com.printer;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Finds the network printers of the local /24: every address that accepts a connection on the
 * print port 9100.
 */
public class NetworkScanner {
    private static final int PRINTER_PORT = 9100;

    /**
     * Starts the scan and returns at once. Each address is tried with the given timeout in
     * milliseconds, on at most maxThreads threads (ioThreadFactor per core); onDone runs once, when
     * every try has ended or maxWaitTimeInSeconds has passed.
     */
    public static void scanPrinters(int timeout, int maxWaitTimeInSeconds, JSArray printers, int maxThreads, int ioThreadFactor, Runnable onDone) {
        int threads = Math.min(maxThreads, Runtime.getRuntime().availableProcessors() * ioThreadFactor);
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        try {
            String prefix = localAddress().replaceAll("\\d+$", "");
            for (int host = 1; host <= 254; host++) {
                String ip = prefix + host;
                pool.execute(() -> {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(ip, PRINTER_PORT), timeout);
                        synchronized (printers) {
                            printers.put(new JSObject().put("ip", ip));
                        }
                    } catch (IOException e) {
                        // nothing listens there
                    }
                });
            }
        } catch (SocketException e) {
            Log.d("NetworkScanner", e.toString());
        }
        pool.shutdown();
        new Thread(() -> {
            try {
                pool.awaitTermination(maxWaitTimeInSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            onDone.run();
        }).start();
    }

    /** The IPv4 address of the first interface that is up and is not a loopback interface. */
    private static String localAddress() throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        }
        throw new SocketException("No network interface is up");
    }
}
