/*
 * Robolectric tests that call the plug-in through PrinterExample's setUpPhone and invoke, then
 * compare what the Bluetooth printer or local TCP listeners received with bytes built
 * independently: Star documents from StarIoExt's command builder, or ESC/POS raster headers
 * checked byte by byte. Before each test a local HTTP server starts serving a small PNG, and the
 * expected printed bitmap is derived from it; after each test the server stops. Paired devices,
 * the permission answer and printer reachability are set per test with setUpPhone and
 * switchThePrintersOff. Error paths are checked through the answer text and ShadowToast's count
 * and latest text.
 */
package fr.elrera.com.printer;

import static fr.elrera.com.printer.PrinterExample.invoke;
import static fr.elrera.com.printer.PrinterExample.setUpPhone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnections;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;
import com.sun.net.httpserver.HttpServer;

import fr.elrera.com.printer.PrinterExample.BluetoothPrinter;
import fr.elrera.com.printer.tikets.EscPosPrint;
import fr.elrera.com.printer.tikets.InvoiceGenerator;
import fr.elrera.com.printer.tikets.StartPrint;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrinterPluginTest {
    /**
     * STAR is the device the Star tests print to; its name carries "StarPRNT mC-Print3".
     */
    private static final String STAR = "00:11:22:33:44:55";
    private static final String OTHER = "66:77:88:99:AA:BB";
    /**
     * Uses setUpPhone's "address=name" format, so both printers are paired.
     */
    private static final String PAIRED = STAR + "=StarPRNT mC-Print3," + OTHER + "=Generic";

    private HttpServer web;
    /**
     * The image the plug-in is expected to print, compared pixel for pixel through the Star
     * builder output.
     */
    private Bitmap printed;

    /** Serves a 57x40 image with a black square; the plug-in prints it scaled to 570x400. */
    @Before
    public void serveImage() throws IOException {
        Bitmap image = Bitmap.createBitmap(57, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // The square covers x and y from 10 to 30. After the tenfold scaling it covers 100 to 300,
        // which the raster test probes.
        new Canvas(image).drawRect(10, 10, 30, 30, black);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        // Decodes the PNG instead of reusing image, so the expected pixels come from the same
        // bytes the plug-in downloads. With filter false each source pixel becomes a 10x10 block,
        // so there are no grey edges.
        printed = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), 570, 400, false);
        // Port 0 lets the system choose a free port.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/ticket.png", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        web.start();
    }

    @After
    public void stopWeb() {
        web.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + web.getAddress().getPort() + "/ticket.png";
    }

    /**
     * Built once and emitted copies times, so the expected bytes for two tickets are two identical
     * documents back to back.
     */
    private static byte[] starDocuments(StarIoExt.Emulation emulation, Bitmap bitmap, int copies) {
        ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);
        builder.beginDocument();
        builder.appendBitmap(bitmap, false);
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        builder.endDocument();
        ByteArrayOutputStream documents = new ByteArrayOutputStream();
        for (int i = 0; i < copies; i++) {
            documents.writeBytes(builder.getCommands());
        }
        return documents.toByteArray();
    }

    /** Checks an ESC/POS raster (GS v 0) 570 dots wide at the start of the bytes; gives its height. */
    private static int rasterHeight(byte[] bytes, int start) {
        // GS v 0 with mode 0 and a row width of 72 bytes (xL 72, xH 0), since (570 + 7) / 8 = 72.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 72, 0}, Arrays.copyOfRange(bytes, start, start + 6));
        // The height is little-endian. For 400, byte 6 is 144 and byte 7 is 1, and 144 + 1 * 256 =
        // 400.
        return (bytes[start + 6] & 0xFF) + (bytes[start + 7] & 0xFF) * 256;
    }

    /** Every paired printer shares one socket: once it is closed, none can be connected. */
    private static void switchThePrintersOff() throws IOException {
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(STAR).createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
    }

    private static JSONObject order() throws Exception {
        // Read relative to the working directory. The tests use its "message" object (with an
        // "orders" array) and its "printer" object.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("example/order.json")), "UTF-8"));
    }

    @Test
    public void printerListAsksForThePermissionThenListsThePairedPrinters() throws Exception {
        // With allow false no permission is granted, so printerList rejects with the plug-in's
        // message.
        setUpPhone(PAIRED, false);
        assertEquals("rejected: Permission is required to PRINT", invoke("printerList", "{}").awaitAnswer(5));

        // The same phone is set up again, now with the permissions granted. The answer maps each
        // paired address to its name.
        setUpPhone(PAIRED, true);
        JSONObject printers = new JSONObject(invoke("printerList", "{}").awaitAnswer(5));
        assertEquals(2, printers.length());
        assertEquals("StarPRNT mC-Print3", printers.getString(STAR));
        assertEquals("Generic", printers.getString(OTHER));
    }

    @Test
    public void connectedDevicesListsThePairedPrinters() throws Exception {
        setUpPhone(OTHER + "=Generic", true);
        assertEquals("{\"" + OTHER + "\":\"Generic\"}", invoke("connectedDevices", "{}").awaitAnswer(5));

        // Once Bluetooth is reported unsupported, connectedDevices answers an empty object.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("{}", invoke("connectedDevices", "{}").awaitAnswer(5));
    }

    @Test
    public void printFromUrlPrintsEachTicketOnTheStarPrinter() throws Exception {
        BluetoothPrinter printer = setUpPhone(PAIRED, true);
        // nbTiket 2 asks for two copies on the Star device.
        invoke("printFromUrl", "{\"printer\":{\"mac\":\"" + STAR + "\",\"nbTiket\":2},\"url\":\"" + url() + "\"}");
        assertArrayEquals(starDocuments(StarIoExt.Emulation.StarPRNT, printed, 2), printer.received());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void printFromUrlPrintsAnEscPosRasterOnOtherPrinters() throws Exception {
        BluetoothPrinter printer = setUpPhone(PAIRED, true);
        invoke("printFromUrl", "{\"printer\":{\"mac\":\"" + OTHER + "\"},\"url\":\"" + url() + "\"}");
        byte[] received = printer.received();
        // 400 rows of 72 bytes: 8 + 72 * 400 = 28808 bytes in all. No reset, feed or cut surrounds
        // the raster here.
        assertEquals(400, rasterHeight(received, 0));
        assertEquals(8 + 72 * 400, received.length);
        // Row 0, byte 0 lies outside the square, so it is white.
        assertEquals(0, received[8]);
        // Row 150, byte 20 covers dots 160 to 167. These lie inside the scaled square (100 to
        // 300), so all eight bits are set.
        assertEquals((byte) 0xFF, received[8 + 150 * 72 + 20]);
    }

    @Test
    public void printFromUrlHtmlPrintsOneTicket() throws Exception {
        BluetoothPrinter printer = setUpPhone(PAIRED, true);
        // printFromUrlHTML takes the URL from "message" and prints one copy.
        invoke("printFromUrlHTML", "{\"printer\":{\"mac\":\"" + STAR + "\"},\"message\":\"" + url() + "\"}");
        assertArrayEquals(starDocuments(StarIoExt.Emulation.StarPRNT, printed, 1), printer.received());
    }

    @Test
    public void failedDownloadsShowTheirToast() throws Exception {
        setUpPhone(PAIRED, true);
        // The server has no context for /missing.png, so the download fails and the Bluetooth
        // toast is shown.
        invoke("printFromUrl", "{\"printer\":{\"mac\":\"" + STAR + "\"},\"url\":\"" + url().replace("ticket", "missing") + "\"}");
        assertEquals("Check your bluetooth device", ShadowToast.getTextOfLatestToast());
        // Same missing URL over TCP: a different toast text.
        invoke("printTCPFromUrl", "{\"isAutoPrint\":true,\"url\":\"" + url().replace("ticket", "missing") + "\",\"printers\":[{\"ip\":\"127.0.0.1\"}]}");
        assertEquals("Check your TCP device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printOrderJsonContentDrawsTheReceiptForTheStarPrinter() throws Exception {
        BluetoothPrinter printer = setUpPhone(PAIRED, true);
        JSONObject order = order();
        // The answer is an empty object. The expected bytes come from drawing the same message
        // again at width 570.
        assertEquals("{}", invoke("printOrderJsonContent", order.toString()).awaitAnswer(5));
        Context context = RuntimeEnvironment.getApplication();
        Bitmap receipt = new InvoiceGenerator(context, 570).getInvoice(context, order.getJSONObject("message"));
        assertArrayEquals(starDocuments(StarIoExt.Emulation.StarPRNT, receipt, 1), printer.received());
    }

    @Test
    public void theReceiptShowsTheItemPrices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject message = order().getJSONObject("message");
        Bitmap receipt = new InvoiceGenerator(context, 570).getInvoice(context, message);
        // Changes the second order's price. The redrawn receipt must differ, which proves that
        // prices are drawn.
        message.getJSONArray("orders").getJSONObject(1).put("price", "4");
        assertFalse(receipt.sameAs(new InvoiceGenerator(context, 570).getInvoice(context, message)));
    }

    @Test
    public void printOrderJsonContentPrintsTheDrawnReceiptAsAnEscPosRaster() throws Exception {
        BluetoothPrinter printer = setUpPhone(PAIRED, true);
        JSONObject order = order();
        order.getJSONObject("printer").put("mac", OTHER);
        invoke("printOrderJsonContent", order.toString());
        byte[] received = printer.received();
        // ESC @ comes first, so the raster header starts at offset 2 and its data at offset 10.
        assertArrayEquals(new byte[]{0x1B, 0x40}, Arrays.copyOf(received, 2));
        int height = rasterHeight(received, 2);
        // The first byte after the raster: data start 10 plus 72 bytes per row.
        int end = 10 + 72 * height;
        // Taller than 500 rows, a real receipt rather than the small test image.
        assertTrue(height > 500);
        boolean dark = false;
        for (int i = 10; i < end; i++) {
            // At least one set bit means something was drawn.
            dark |= received[i] != 0;
        }
        assertTrue(dark);
        // The tail is exactly ESC J 150 (one feed step) and GS V 1 (a partial cut), with nothing
        // after it.
        assertArrayEquals(new byte[]{0x1B, 0x4A, (byte) 150, 0x1D, 0x56, 1}, Arrays.copyOfRange(received, end, received.length));
    }

    @Test
    public void printOrderJsonContentWithAnUnknownPrinterShowsAToastAndResolves() throws Exception {
        BluetoothPrinter printer = setUpPhone(PAIRED, true);
        // One plug-in instance is kept for both calls, so the second call runs after a successful
        // print.
        PrinterPlugin plugin = new PrinterPlugin();
        plugin.setContext(RuntimeEnvironment.getApplication());
        JSONObject order = order();
        invoke(plugin, "printOrderJsonContent", order.toString());
        // Records the byte count after the first print; the unknown address must add nothing to
        // it.
        int printedBefore = printer.received().length;
        order.getJSONObject("printer").put("mac", "AA:AA:AA:AA:AA:AA");
        assertEquals("{}", invoke(plugin, "printOrderJsonContent", order.toString()).awaitAnswer(5));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(printedBefore, printer.received().length);
    }

    @Test
    public void printOrderJsonContentOnAnUnreachableEscPosPrinterShowsWhy() throws Exception {
        setUpPhone(PAIRED, true);
        // Done before the call, so the ESC/POS connection fails. Its message is shown as a toast
        // while the call still resolves.
        switchThePrintersOff();
        JSONObject order = order();
        order.getJSONObject("printer").put("mac", OTHER);
        assertEquals("{}", invoke("printOrderJsonContent", order.toString()).awaitAnswer(5));
        assertEquals("Unable to connect to bluetooth device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copiesThatCannotBePrintedShowOneToast() throws Exception {
        setUpPhone(PAIRED, true);
        Context context = RuntimeEnvironment.getApplication();
        // connect returns itself without opening a socket. Each of the four Star print methods
        // below must fail and show exactly one toast.
        StartPrint neverConnects = new StartPrint(new BluetoothConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(STAR)) {
            @Override
            public BluetoothConnection connect() {
                return this;
            }
        });
        neverConnects.printStarGraphic(context, printed, 1);
        neverConnects.printStarLine(context, printed, 1);
        neverConnects.printStarDotImpact(context, printed, 1);
        neverConnects.printStartPRNT(context, printed, 1);
        assertEquals(4, ShadowToast.shownToastCount());

        // The toast count carries over from above, so this failed printFromUrlHTML call must add
        // exactly one toast: 5.
        setUpPhone(STAR + "=SM-S210i", true);
        switchThePrintersOff();
        assertEquals("{}", invoke("printFromUrlHTML", "{\"printer\":{\"mac\":\"" + STAR + "\"},\"message\":\"" + url() + "\"}").awaitAnswer(5));
        assertEquals(5, ShadowToast.shownToastCount());
    }

    @Test
    public void theTextTicketCountsTheProductsAndShowsTheTel() throws Exception {
        BluetoothPrinter printer = setUpPhone(OTHER + "=Generic", true);
        // Only OTHER is paired here, so the first listed connection is that printer.
        new EscPosPrint(order().getJSONObject("message")).print(new BluetoothConnections().getList()[0]);
        String ticket = new String(printer.received(), StandardCharsets.UTF_8);
        // (?s) lets .* span lines. The lines are padded with spaces between the label and the
        // value.
        assertTrue(ticket, ticket.matches("(?s).*\nNombres de produit +3\n.*\nTel +0600000000\n.*"));

        switchThePrintersOff();
        try {
            // With the shared socket closed, print must throw RuntimeException with the connection
            // message.
            new EscPosPrint(order().getJSONObject("message")).print(new BluetoothConnections().getList()[0]);
            throw new AssertionError("printed on a printer that is off");
        } catch (RuntimeException expected) {
            assertEquals("Unable to connect to bluetooth device.", expected.getMessage());
        }
    }

    @Test
    public void networkPrintersListFindsTheListenerOnTheLocalSubnet() throws Exception {
        try (TcpPrinter printer = new TcpPrinter("127.0.9.1")) {
            // Each of the local subnet's 254 addresses is tried with a 100 ms timeout, hence the
            // 60 s wait. The answer lists only the listener.
            assertEquals("{\"printers\":[{\"ip\":\"127.0.9.1\"}]}", invoke("networkPrintersList", "{\"timeout\":100}").awaitAnswer(60));
        }
    }

    @Test
    public void isConnectedTcpDeviceTellsWhetherThePrinterListens() throws Exception {
        try (TcpPrinter printer = new TcpPrinter("127.0.0.1")) {
            assertEquals("{\"isActive\":true}", invoke("isConnectedTCPDevice", "{\"ip\":\"127.0.0.1\"}").awaitAnswer(5));
        }
        assertEquals("{\"isActive\":false}", invoke("isConnectedTCPDevice", "{\"ip\":\"127.0.0.3\"}").awaitAnswer(5));
    }

    @Test
    public void printTcpFromUrlPrintsTheTicketCountsOnlyWithAutoPrint() throws Exception {
        // %s fills in the second printer's name. It is a Star model in the first run and Generic
        // in the second.
        String printers = "[{\"ip\":\"127.0.0.1\",\"name\":\"TSP100\",\"numberOfTickets\":2},"
                + "{\"ip\":\"127.0.0.2\",\"name\":\"%s\",\"numberOfTickets\":1,\"processingChunkSize\":3}]";
        try (TcpPrinter first = new TcpPrinter("127.0.0.1"); TcpPrinter second = new TcpPrinter("127.0.0.2")) {
            invoke("printTCPFromUrl", "{\"isAutoPrint\":true,\"url\":\"" + url() + "\",\"printers\":" + String.format(printers, "mC-Print3") + "}");
            // The TSP100 gets StarGraphic documents, one per ticket, each over its own connection.
            assertArrayEquals(starDocuments(StarIoExt.Emulation.StarGraphic, printed, 2), first.await(2));
            // With auto print, the mC-Print3 with chunk size 3 receives three StarPRNT documents
            // over three connections, despite numberOfTickets 1.
            assertArrayEquals(starDocuments(StarIoExt.Emulation.StarPRNT, printed, 3), second.await(3));
        }
        try (TcpPrinter first = new TcpPrinter("127.0.0.1"); TcpPrinter second = new TcpPrinter("127.0.0.2")) {
            invoke("printTCPFromUrl", "{\"isAutoPrint\":false,\"url\":\"" + url() + "\",\"printers\":" + String.format(printers, "Generic") + "}");
            // Without auto print, each printer gets a single ticket.
            assertArrayEquals(starDocuments(StarIoExt.Emulation.StarGraphic, printed, 1), first.await(1));
            // The Generic printer gets a bare ESC/POS raster of the 570x400 image.
            byte[] raster = second.await(1);
            assertEquals(400, rasterHeight(raster, 0));
            assertEquals(8 + 72 * 400, raster.length);
        }
        // No toast is shown across both runs.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** A network printer on ip:9100: keeps what each connection sent, one connection after another. */
    private static class TcpPrinter implements Closeable {
        private final ServerSocket server = new ServerSocket();
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * One permit for each connection fully read, released after its bytes are stored.
         */
        private final Semaphore connections = new Semaphore(0);
        private final Thread listener;

        TcpPrinter(String ip) throws IOException {
            server.bind(new InetSocketAddress(ip, 9100));
            listener = new Thread(() -> {
                try {
                    while (true) {
                        // Connections are served one after another, so bytes are appended in the
                        // order they were accepted.
                        try (Socket connection = server.accept()) {
                            // readAllBytes returns only when the sender closes its side.
                            byte[] bytes = connection.getInputStream().readAllBytes();
                            synchronized (received) {
                                received.writeBytes(bytes);
                            }
                            connections.release();
                        }
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            });
            listener.start();
        }

        byte[] await(int count) throws InterruptedException {
            // Waits at most 30 s for count connections, then returns whatever arrived. A missing
            // connection then shows up as a byte mismatch instead of a hang.
            connections.tryAcquire(count, 30, TimeUnit.SECONDS);
            synchronized (received) {
                return received.toByteArray();
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the server makes accept throw, which ends the listener loop.
            server.close();
            try {
                // Joining ensures the listener has stopped before the next test binds the same ip
                // and port 9100 again.
                listener.join();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }
}
