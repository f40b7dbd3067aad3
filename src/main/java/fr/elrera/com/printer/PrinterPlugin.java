/*
 * Exposes Bluetooth and network receipt printing to a Capacitor web app. Bluetooth calls list
 * paired devices, pick the one whose address equals the request's printer "mac", and hand a JSON
 * message or a downloaded image to a printer helper chosen by keywords in the device name. TCP
 * calls scan for network printers, probe port 9100, or download one image and print it to each
 * listed IP address. The selected device and the device list are instance fields shared by all
 * calls and their background tasks. Most print methods resolve the JavaScript call right away and
 * report failures only through a toast or the log.
 */
package fr.elrera.com.printer;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnections;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import fr.elrera.com.printer.tikets.EscPosPrint;
import fr.elrera.com.printer.tikets.StartPrint;
import fr.elrera.com.printer.tikets.StartPrintTCP;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the plugin under the name "Printer" and groups the scan, connect and coarse location
 * permissions under the alias "BLUETOOTH", which every getPermissionState and
 * requestPermissionForAlias call below uses.
 */
@CapacitorPlugin(
    name = "Printer",
    permissions = {
        @Permission(
            alias = "BLUETOOTH",
            strings = {
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        )
    }
)
public class PrinterPlugin extends Plugin {
    // Shared by all calls and background tasks; each Bluetooth print call clears it, then sets it
    // to the device whose address matches its request.
    protected BluetoothConnection selectedDevice;
    protected String printerModel = "StarPRNT";

    private static final int RECEIPT_LINE_LENGTH = 30;
    private static final int REQUEST_PRINTER = 20315;

    // Refilled from the paired-device list by every Bluetooth call and by connectedDevices; the
    // background task in printFromUrl walks whatever array the field holds when that task runs.
    protected BluetoothConnection[] bluetoothDevicesList = null;

    private static final long DISCONNECT_INTERVAL = 500;

    // Capacitor finds this method by the string name passed in printerList, so renaming it without
    // changing that string breaks the permission flow.
    @PermissionCallback
    private void checkPermissionCallback(PluginCall call) {
        // The device list is loaded only after all permissions in the alias are granted; a denial
        // rejects the call instead of resolving it with an empty map.
        if (getPermissionState("BLUETOOTH") == PermissionState.GRANTED) {
            loadPrinters(call);
        } else {
            call.reject("Permission is required to PRINT");
        }
    }

    @PluginMethod
    public void printerList(final PluginCall call) {
        // The request is made only on API level 31 and above, where Bluetooth scan and connect
        // became runtime permissions; older devices load the list directly even when the state is
        // not GRANTED.
        if (getPermissionState("BLUETOOTH") != PermissionState.GRANTED && Build.VERSION.SDK_INT >= 31) {
            requestPermissionForAlias("BLUETOOTH", call, "checkPermissionCallback");
        } else {
            loadPrinters(call);
        }
    }

    // Builds a map from Bluetooth address to device name, so two entries with the same address
    // keep only the last name.
    public void loadPrinters(final PluginCall call) {
        JSObject devices = new JSObject();
        try {
            BluetoothConnections bluetoothConnections = new BluetoothConnections();
            BluetoothConnection[] bluetoothDevices = bluetoothConnections.getList();

            if (bluetoothDevices != null) {
                for (BluetoothConnection device : bluetoothDevices) {
                    devices.put(device.getDevice().getAddress(), device.getDevice().getName());
                }
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "Please check your bluetooth connection " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        call.resolve(devices);
    }

    @PluginMethod
    public void printOrderJsonContent(PluginCall call) throws JSONException {
        // Resolves in every case, even when no device matches or printing throws, so the
        // JavaScript side cannot tell success from failure through this call.
        bluetoothDevicesList = new BluetoothConnections().getList();
        // The request body is reparsed as a plain JSONObject so that "printer" and "message" can
        // be cast to nested JSONObjects.
        JSONObject msg = new JSONObject(call.getData().toString());
        JSONObject mainJSONObject;
        final JSONObject message;

        mainJSONObject = (JSONObject) msg.get("printer");
        String printerMac = "";

        try {
            if (bluetoothDevicesList.length > 0) {
                selectedDevice = null;
                for (BluetoothConnection bluetoothDevice : bluetoothDevicesList) {

                    // When no address matches, selectedDevice stays null, so the next line throws
                    // and only a toast is shown.
                    if (bluetoothDevice.getDevice().getAddress().equals(mainJSONObject.get("mac"))) {
                        selectedDevice = bluetoothDevice;
                    }
                }

                Log.d("isConnected", String.valueOf(selectedDevice.isConnected()));
                Log.d("isConnected", String.valueOf(selectedDevice.getDevice()));

                // The device name, not the address, decides which printing routine printData uses.
                String name = selectedDevice.getDevice().getName();
                Log.d("name", String.valueOf(name.contains("StarPRNT")));
                message = (JSONObject) msg.get("message");
                // This is the whole "printer" object serialized to text, used only for logging.
                printerMac = msg.get("printer").toString();
                Log.d("printerMaccc", printerMac);
                printData(name, message);
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        call.success();
    }

    @PluginMethod
    public void printFromUrl(final PluginCall call) throws JSONException {
        // The download and print run on an AsyncTask worker thread, while the call itself is
        // resolved at the end of this method before printing finishes.
        try {
            bluetoothDevicesList = new BluetoothConnections().getList();
            if (bluetoothDevicesList.length > 0) {
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {

                        boolean res = false;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        JSONObject msg = null;
                        try {
                            Log.d("printing", "recive print");
                            msg = new JSONObject(call.getData().toString());
                            JSONObject mainJSONObject = (JSONObject) msg.get("printer");
                            // The default copy count is the text "1", which is parsed below into a
                            // single ticket unless the matching printer carries "nbTiket".
                            String numberOfTickets = String.valueOf('1');
                            Log.d("isConnected", mainJSONObject.get("mac").toString());

                            // Clearing first means a request whose MAC matches no paired device
                            // leaves the field null, so the name lookup below throws and the task
                            // returns false.
                            selectedDevice = null;
                            for (BluetoothConnection bluetoothDevice : bluetoothDevicesList) {
                                Log.d("selectedDivice", String.valueOf(bluetoothDevice.getDevice().getAddress()));
                                Log.d("selectedDivice2", String.valueOf(mainJSONObject.get("mac")));
                                if (bluetoothDevice.getDevice().getAddress().equals(mainJSONObject.get("mac"))) {
                                    selectedDevice = bluetoothDevice;
                                    // The ticket count is taken only from the printer entry whose
                                    // address matched, so "nbTiket" has no effect when no address
                                    // matches.
                                    if (mainJSONObject.has("nbTiket")) {
                                        numberOfTickets = mainJSONObject.get("nbTiket").toString();
                                    }
                                }
                            }
                            Log.d("printing", "have printer");
                            Log.d("selectedDivice", String.valueOf(selectedDevice.getDevice().getName()));
                            selectedDevice.connect();
                            // If connect() returns without a live connection, nothing is
                            // downloaded and res stays false, which triggers the toast in
                            // onPostExecute.
                            if (selectedDevice.isConnected()) {
                                String name = selectedDevice.getDevice().getName();

                                int nbTicket = Integer.parseInt(numberOfTickets);
                                Log.d("printing", "start stream");
                                Log.d("status", msg.get("url").toString());
                                options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
                                options.outWidth = 37;
                                options.inJustDecodeBounds = false;
                                // Define URL
                                String url = msg.get("url").toString();
                                URL imageUrl = new URL(url);
                                // Create an HTTP connection
                                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                                InputStream inputStream = conn.getInputStream();
                                // Decode the bitmap from the input stream
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, new Rect(-1, -1, -1, -1), options);
                                // Close the connection and input stream
                                conn.disconnect();
                                inputStream.close();
                                // The image is resized to 570 pixels wide, with the height scaled
                                // by the same ratio and computed in integer arithmetic: 1140 by
                                // 800 becomes 570 by 800*570/1140 = 400. Passing false skips
                                // filtering.
                                bitmap = Bitmap.createScaledBitmap(bitmap, 570, bitmap.getHeight() * 570 / bitmap.getWidth(), false);

                                Log.d("printing", "have image send to print");
                                Log.d("printing", name);
                                // res becomes true only if printDataImage returns without
                                // throwing.
                                printDataImage(name, bitmap, nbTicket);
                                Log.d("printing", "end printing");
                                res = true;
                            }
                        } catch (IOException | JSONException e) {
                            Log.d("selectedDivice", e.getMessage());
                            e.printStackTrace();
                        } catch (Exception e) {
                            Log.d("selectedDivice", e.toString());
                        }
                        return res;
                    }

                    @Override
                    protected void onPostExecute(Boolean response) {
                        super.onPostExecute(response);
                        if (!response) {
                            Toast.makeText(getContext(), "Check your bluetooth device", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        call.success();
    }

    @PluginMethod
    public void printFromUrlHTML(final PluginCall call) throws JSONException {
        bluetoothDevicesList = new BluetoothConnections().getList();
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            JSONObject msg = new JSONObject(call.getData().toString());
            JSONObject mainJSONObject = (JSONObject) msg.get("printer");
            // With no paired devices, nothing is downloaded or printed and the call still
            // succeeds.
            if (bluetoothDevicesList.length > 0) {
                selectedDevice = null;
                for (BluetoothConnection bluetoothDevice : bluetoothDevicesList) {
                    if (bluetoothDevice.getDevice().getAddress().equals(mainJSONObject.get("mac"))) {
                        selectedDevice = bluetoothDevice;

                    }
                }

                String name = selectedDevice.getDevice().getName();
                options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
                options.outWidth = 37;
                options.inJustDecodeBounds = false;
                // Define URL
                String url = msg.get("message").toString();
                URL imageUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                InputStream inputStream = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, new Rect(-1, -1, -1, -1), options);
                conn.disconnect();
                inputStream.close();
                bitmap = Bitmap.createScaledBitmap(bitmap, 570, bitmap.getHeight() * 570 / bitmap.getWidth(), false);
                printDataImage(name, bitmap, 1);
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        call.success();
    }

    @PluginMethod
    public void connectedDevices(final PluginCall call) {
        JSObject devices = new JSObject();
        BluetoothConnections bluetoothConnections = new BluetoothConnections();
        bluetoothDevicesList = bluetoothConnections.getList();

        if (bluetoothDevicesList != null) {
            for (BluetoothConnection device : bluetoothDevicesList) {
                devices.put(device.getDevice().getAddress(), device.getDevice().getName());
            }
        }
        call.resolve(devices);
    }

    // Tests are made in order and the first keyword found in the device name wins. A name with
    // "TSP100" goes to printStarGraphic, and any name with no known keyword falls back to ESC/POS
    // bitmap printing. The selectedDevice field must be set before this is called.
    private void printData(String name, JSONObject message) {
        if (name.contains("mC-Print") || name.contains("mPOP")) {
            new StartPrint(selectedDevice, message).printStartPRNT(getContext());
        } else if (name.contains("StarGraphic") || name.contains("TSP100")) {
            new StartPrint(selectedDevice, message).printStarGraphic(getContext());
        } else if (name.contains("StarLine") || name.contains("TSP650") || name.contains("FVP10") ||
            name.contains("TSP700") || name.contains("TSP800") || name.contains("TUP500")) {
            new StartPrint(selectedDevice, message).printStarLine(getContext());
        } else if (name.contains("StarDotImpact") || name.contains("SP700")) { // Dot Impact Mode
            new StartPrint(selectedDevice, message).printStarDotImpact(getContext());

        } else if (name.contains("EscPosMobile") || name.contains("SM-S2") || name.contains("SM-T300")) { // ESC/POS Mobile Mode
            new StartPrint(selectedDevice, message).printStarEscPosMobile(getContext());
        } else {
            new EscPosPrint(message).printBitmap(getContext(), selectedDevice);
        }
    }

    // Uses the same keyword order as printData, but passes a ready bitmap and a copy count.
    // Repeating the copies is left to the StartPrint and EscPosPrint methods.
    private void printDataImage(String name, Bitmap bitmap, int nbTicket) {
        if ((name.contains("mC-Print") || name.contains("mPOP"))) {
            new StartPrint(selectedDevice).printStartPRNT(getContext(), bitmap, nbTicket);
        } else if (name.contains("StarGraphic") || name.contains("TSP100")) {
            new StartPrint(selectedDevice).printStarGraphic(getContext(), bitmap, nbTicket);
        } else if (name.contains("StarLine") || name.contains("TSP650") || name.contains("FVP10") ||
            name.contains("TSP700") || name.contains("TSP800") || name.contains("TUP500")) {
            new StartPrint(selectedDevice).printStarLine(getContext(), bitmap, nbTicket);
        } else if (name.contains("StarDotImpact") || name.contains("SP700")) {
            new StartPrint(selectedDevice).printStarDotImpact(getContext(), bitmap, nbTicket);
        } else if (name.contains("EscPosMobile") || name.contains("SM-S2") || name.contains("SM-T300")) {
            new StartPrint(selectedDevice).printStarEscPosMobile(getContext(), bitmap, nbTicket);
        } else {
            new EscPosPrint(selectedDevice).printImageWithWrite(getContext(), bitmap, nbTicket);
        }
    }

    @PluginMethod
    public void networkPrintersList(final PluginCall call){
        JSONObject msg = null;
        JSArray printers = new JSArray();
        try {
            msg = new JSONObject(call.getData().toString());
            // Extract each property
            final int timeout = msg.has("timeout") ? Integer.parseInt(msg.getString("timeout")) : 100;
            final int port = msg.has("port") ? Integer.parseInt(msg.getString("port")) : 9100;
            final int ioThreadFactor = msg.has("ioThreadFactor") ? Integer.parseInt(msg.getString("ioThreadFactor")) : port;
            final int maxWaitTimeInSeconds = msg.has("maxWaitTimeInSeconds") ? Integer.parseInt(msg.getString("maxWaitTimeInSeconds")) : ioThreadFactor;

            // The call is resolved only from this callback, with the printers array wrapped as {
            // printers: [...] }, so the JavaScript promise settles only when the scanner invokes
            // the callback.
            NetworkScanner.scanPrinters(timeout, maxWaitTimeInSeconds, printers, 64, 10, () -> {
                JSObject result = new JSObject().put("printers", printers);
                call.resolve(result);
            });

        } catch (JSONException e) {
            // A malformed body surfaces as an unchecked exception rather than a rejection of the
            // call.
            throw new RuntimeException(e);
        }
    }

    @PluginMethod
    public  void isConnectedTCPDevice( PluginCall call){
        JSObject result = new JSObject();
        boolean isActive = false;

        try {
            JSONObject msg = new JSONObject(call.getData().toString());
            String ip = msg.get("ip").toString();

            Socket socket = new Socket(ip, 9100);
            isActive = true; // Appareil connecté
            socket.close(); // Ferme la connexion si elle a réussi
        } catch (IOException e) {
            isActive = false; // Appareil non accessible
        } catch (Exception e) {
            e.printStackTrace(); // Erreur générale
        } finally {
            // Envoie la réponse finale après la tentative de connexion
            result.put("isActive", isActive);
            call.resolve(result);
        }
    }

    @PluginMethod
    public void printTCPFromUrl(final PluginCall call) throws JSONException {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    JSObject parameters = call.getData();
                    // Boolean.valueOf yields true only for the text "true", ignoring case, so any
                    // other value turns auto-print off and every printer gets one copy. A missing
                    // key fails on toString and ends the task with false.
                    Boolean isAutoPrint = Boolean.valueOf(parameters.get("isAutoPrint").toString());
                    JSONArray printers = new JSONArray(parameters.get("printers").toString());
                    String url = parameters.get("url").toString();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
                    options.outWidth = 37;
                    options.inJustDecodeBounds = false;
                    // Define URL
                    URL imageUrl = new URL(url);
                    // Create an HTTP connection
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    InputStream inputStream = conn.getInputStream();
                    // Decode the bitmap from the input stream
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, new Rect(-1, -1, -1, -1), options);
                    // Close the connection and input stream
                    conn.disconnect();
                    inputStream.close();
                    // Scaled once to 570 pixels wide, so every printer in the loop receives the
                    // same bitmap.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 570, bitmap.getHeight() * 570 / bitmap.getWidth(), false);
                    // Define parameters
                    int delayDivisor = 32;
                    for(int i =0; i < printers.length();i++){
                        JSONObject printerJSON = printers.getJSONObject(i);
                        // Entries without a "name" are treated as mC-Print models and take the
                        // StarPRNT path in printImageTCP.
                        String printerName = "mC-Print";
                        int numberOfTickets = 1;

                        if(printerJSON.has("name")){
                            printerName = printerJSON.getString("name");

                        }

                        // Copy counts are read only when auto-print is on. When both keys are
                        // present, the value from "processingChunkSize" is used because it is read
                        // second.
                        if(printerJSON.has("numberOfTickets") && isAutoPrint){
                            numberOfTickets = Integer.parseInt(printerJSON.getString("numberOfTickets"));
                        }

                        if(printerJSON.has("processingChunkSize") && isAutoPrint){
                            numberOfTickets = Integer.parseInt(printerJSON.getString("processingChunkSize"));
                        }

                        // An entry without "ip", or a print error, throws out of the loop, so
                        // later printers in the array are skipped and the task returns false.
                        String printerIP = printerJSON.getString("ip");
                        printImageTCP(printerName, bitmap, numberOfTickets, printerIP, delayDivisor);
                    }

                    return true;
                } catch (Exception e) {
                    Log.d("Error Parse", e.toString());
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean response) {
                super.onPostExecute(response);
                if (!response) {
                    Toast.makeText(getContext(), "Check your TCP device", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();

        call.success();
    }

    // Uses the same name-keyword order as printDataImage, but repeats each print itself nbTicket
    // times, so a count of zero or less prints nothing. Exceptions from any print go back to the
    // caller's loop.
    private void printImageTCP(String name, Bitmap bitmap, int nbTicket, String ip, int delayDivisor) throws Exception {
        // One StartPrintTCP instance is reused for every copy sent to this IP.
        StartPrintTCP startPrintObj = new StartPrintTCP();

        if ((name.contains("mC-Print") || name.contains("mPOP"))) {
            for (int i = 0; i < nbTicket; i++) {
                startPrintObj.printStartPRNT(bitmap, ip,delayDivisor);
            }
        } else if (name.contains("StarGraphic") || name.contains("TSP100")) {
            for (int i = 0; i < nbTicket; i++) {
                startPrintObj.printStarGraphic(bitmap, ip,delayDivisor);
            }
        } else if (name.contains("StarLine") || name.contains("TSP650") || name.contains("FVP10") ||
            name.contains("TSP700") || name.contains("TSP800") || name.contains("TUP500")) {
            for (int i = 0; i < nbTicket; i++) {
                startPrintObj.printStarLine(bitmap, ip,delayDivisor);
            }
        } else if (name.contains("StarDotImpact") || name.contains("SP700")) {
            for (int i = 0; i < nbTicket; i++) {
                startPrintObj.printStarDotImpact(bitmap, ip,delayDivisor);
            }
        } else if (name.contains("EscPosMobile") || name.contains("SM-S2") || name.contains("SM-T300")) {
            for (int i = 0; i < nbTicket; i++) {
                startPrintObj.printStarEscPosMobile(bitmap, ip,delayDivisor);
            }
        } else {
            // The ESC/POS fallback is built with whatever device the last Bluetooth call left in
            // selectedDevice, but each copy is sent to the given IP address.
            EscPosPrint escPosPrint = new EscPosPrint(selectedDevice);
            for (int i = 0; i < nbTicket; i++) {
                escPosPrint.printImageUsingTCP(bitmap, ip,delayDivisor);
            }
        }
    }

}
