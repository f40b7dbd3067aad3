package fr.elrera.com.printer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does Capacitor's part for one call of the plug-in, on a phone that Robolectric plays.
 * System properties: method (the @PluginMethod), call (the call's JSON) or callFile (a file that
 * holds it), paired (the paired printers, as address=name pairs separated by commas), allow
 * (whether the user allows the Bluetooth permission request; true unless "false") and out (where
 * the bytes that the Bluetooth printer received are written).
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Test
    public void run() throws Exception {
        String json = System.getProperty("callFile") != null
                ? new String(Files.readAllBytes(Paths.get(System.getProperty("callFile"))), "UTF-8")
                : System.getProperty("call", "{}");
        BluetoothPrinter printer = setUpPhone(System.getProperty("paired", ""), !"false".equals(System.getProperty("allow")));
        PluginCall call = invoke(System.getProperty("method"), json);
        System.out.println("answer: " + call.awaitAnswer(120));
        System.out.println("toasts shown: " + ShadowToast.shownToastCount() + ", the latest: " + ShadowToast.getTextOfLatestToast());
        Path out = Paths.get(System.getProperty("out", "target/bluetooth-printer.bin")).toAbsolutePath();
        byte[] received = printer.received();
        Files.write(out, received);
        System.out.println("the Bluetooth printer received " + received.length + " bytes: " + out);
    }

    /**
     * Turns the Bluetooth adapter on, pairs the printers given as "address=name,..." and, when the
     * user allows it, grants the Bluetooth permissions. What the printers receive can be read
     * from the result.
     */
    public static BluetoothPrinter setUpPhone(String paired, boolean allow) throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (String pair : paired.split(",")) {
            if (!pair.isEmpty()) {
                String[] addressAndName = pair.split("=", 2);
                BluetoothDevice device = ShadowBluetoothDevice.newInstance(addressAndName[0].trim());
                shadowOf(device).setName(addressAndName[1].trim());
                devices.add(device);
            }
        }
        shadowOf(adapter).setBondedDevices(devices);
        if (!allow) {
            return new BluetoothPrinter(null);
        }
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Every paired device gives the same socket, so one sink holds what each printer received.
        return new BluetoothPrinter(devices.isEmpty() ? null
                : shadowOf(devices.iterator().next().createRfcommSocketToServiceRecord(SERIAL_PORT)).getOutputStreamSink());
    }

    /** Loads PrinterPlugin, as Capacitor does, and makes one call of it. */
    public static PluginCall invoke(String method, String json) throws Exception {
        PrinterPlugin plugin = new PrinterPlugin();
        plugin.setContext(RuntimeEnvironment.getApplication());
        return invoke(plugin, method, json);
    }

    /**
     * Calls the loaded plug-in's @PluginMethod of that name with the JSON data, as Capacitor does;
     * then waits for the plug-in's background work and runs the main looper.
     */
    public static PluginCall invoke(PrinterPlugin plugin, String method, String json) throws Exception {
        PluginCall call = new PluginCall(new JSObject(json));
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Method pluginMethod = PrinterPlugin.class.getMethod(method, PluginCall.class);
        if (!pluginMethod.isAnnotationPresent(PluginMethod.class)) {
            throw new IllegalArgumentException(method + " is not a @PluginMethod");
        }
        pluginMethod.invoke(plugin, call);
        background.shutdown();
        background.awaitTermination(120, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    /** Reads what the paired printer receives, all along, so that the sender never blocks. */
    public static class BluetoothPrinter {
        private final InputStream sink;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        BluetoothPrinter(InputStream sink) {
            this.sink = sink;
            if (sink != null) {
                Thread reader = new Thread(() -> {
                    try {
                        while (true) {
                            readAvailable();
                            Thread.sleep(1);
                        }
                    } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                    }
                });
                reader.setDaemon(true);
                reader.start();
            }
        }

        private synchronized void readAvailable() throws IOException {
            byte[] buffer = new byte[1024];
            for (int n = sink.available(); n > 0; n = sink.available()) {
                received.write(buffer, 0, sink.read(buffer, 0, Math.min(n, buffer.length)));
            }
            // A writer that found the pipe full waits up to a second unless it is woken.
            synchronized (sink) {
                sink.notifyAll();
            }
        }

        public synchronized byte[] received() throws IOException {
            if (sink != null) {
                readAvailable();
            }
            return received.toByteArray();
        }
    }
}
