/*
 * Sends order tickets to ESC/POS printers in three ways: as a bitmap drawn by InvoiceGenerator and
 * pushed through EscPosPrinterCommands, as formatted markup text built from the order JSON and
 * printed by EscPosPrinter, or as raw image bytes over a Bluetooth link or a TCP socket. Each
 * constructor fills one piece of state. The JSON data feeds print and the Context overload of
 * printBitmap, while the stored Bluetooth connection feeds printImageWithWrite and printImage.
 * Library errors are rethrown as RuntimeException, the Bluetooth write path shows them in a Toast,
 * and the TCP path throws them to the caller.
 */
package fr.elrera.com.printer.tikets;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.EscPosPrinterCommands;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class EscPosPrint {
    /**
     * Order JSON read by print and by the Context overload of printBitmap. It stays null under the
     * other constructors, so those methods then throw on the first field lookup.
     */
    private JSONObject data;

    /**
     * Set only by the BluetoothConnection constructor. printImageWithWrite and printImage both
     * depend on it.
     */
    private BluetoothConnection bluetoothConnected;


    public EscPosPrint(JSONObject data) {
        this.data = data;
    }

    public EscPosPrint() {
    }

    public EscPosPrint(BluetoothConnection bluetoothConnection) {
        this.bluetoothConnected = bluetoothConnection;
    }

    public void printBitmap(Context con, DeviceConnection printerConnection){
        // Per the InvoiceGenerator constructor's parameter order, this means width 570, bottom
        // margin 70 and top margin 0.
        InvoiceGenerator invoiceGenerator = new InvoiceGenerator(con, 570, 70, 0);
        Bitmap receipt = invoiceGenerator.getInvoice(con, data);
        getAsyncEscPosPrinterBimap(printerConnection, receipt);
    }

    public void printBitmap(DeviceConnection printerConnection, Bitmap receipt){
        getAsyncEscPosPrinterBimap(printerConnection, receipt);
    }

    public void print(DeviceConnection printerConnection){
        getAsyncEscPosPrinter(printerConnection);
    }

    /**
     * Connects, queues the image qty times, then sends and disconnects. A qty of zero or less
     * prints nothing but still opens and closes the link. Any exception ends up as a Toast holding
     * its message and is not rethrown.
     */
    public void printImageWithWrite(Context context, Bitmap image,int qty) {
            try {
                bluetoothConnected.connect();
                if(bluetoothConnected.isConnected()){
                    for (int i=0;i<qty ;i++){
                        // The bitmap is converted again on every pass, so large images multiply
                        // the conversion cost by qty.
                        bluetoothConnected.write(EscPosPrinterCommands.bitmapToBytes(image, false));
                        bluetoothConnected.write(new byte[]{});
                        bluetoothConnected.write(new byte[]{});
                    }
                    // All copies queued by write go out together in this single send, before the
                    // link is closed.
                    bluetoothConnected.send();
                    bluetoothConnected.disconnect();
                }else{
                    Toast.makeText(context, "Please check your bluetooth connection",Toast.LENGTH_LONG).show();
                }

            }catch (Exception e){
                Toast.makeText(context, e.getMessage(),Toast.LENGTH_LONG).show();

            }


    }

    /**
     * Opens a socket to port 9100, the usual raw printing port, writes the whole job, waits, then
     * flushes. Try-with-resources closes the socket on both success and failure.
     */
    private void printCommandWithTCPConnection(byte[] receipt, String ipAdress, Boolean retry, int delayDivisor) throws Exception {
        try (Socket connection = new Socket(ipAdress, 9100)) {
            OutputStream printerConnection = connection.getOutputStream();
            printerConnection.write(receipt);
            printerConnection.write(new byte[]{});
            printerConnection.write(new byte[]{});

            // The wait is sized to the job by integer division. For example, 48000 bytes with a
            // divisor of 100 waits 480 ms before the flush. A divisor larger than the length gives
            // 0 and no wait, and a divisor of 0 throws ArithmeticException, which takes the retry
            // path.
            int delay = receipt.length / delayDivisor;
            if (delay > 0) {
                Thread.sleep(delay);
            }
            printerConnection.flush();
            printerConnection.close();
        } catch (Exception e) {
            // one retry (none after an interrupted wait), then the original failure is still reported
            if (retry && !(e instanceof InterruptedException)) {
                printCommandWithTCPConnection(receipt, ipAdress, false, delayDivisor);
            }
            throw e;
        }
    }

    /**
     * Converts the bitmap once and hands the bytes over with one retry allowed. Any remaining
     * failure reaches the caller.
     */
    public void printImageUsingTCP(Bitmap image, String ipAdress, int delayDivisor) throws Exception {

            byte[] receipt = EscPosPrinterCommands.bitmapToBytes(image, false);
            printCommandWithTCPConnection(receipt, ipAdress, true, delayDivisor);

    }

    /**
     * Uses the same reset, feed and cut sequence as printBitmap, through the stored Bluetooth
     * connection.
     */
    public void printImage(Bitmap image) {

            getAsyncEscPosPrinterBimap(bluetoothConnected, image);

    }

    /**
     * Builds DantSu formatted text, where [C], [L] and [R] set alignment and tags set font style,
     * then prints it and cuts. The printer is set up as 203 dpi, 120 mm wide and 32 characters per
     * line. Every failure, including a missing JSON key, comes out as a RuntimeException.
     */
    public EscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection) {
        try {
        SimpleDateFormat format = new SimpleDateFormat("'on' yyyy-MM-dd 'at' HH:mm:ss");
        EscPosPrinter printer = new EscPosPrinter(printerConnection, 203, 120f, 32);
        Charset charset = Charset.forName("UTF-8");
        // Every header key must exist, because JSONObject.get throws JSONException on a missing
        // key. Values are joined through their toString, so a JSON null prints as "null".
        StringBuilder textToPrint = new StringBuilder(new String((
                    "[C]<font color='bg-black' size='tall'>"+data.get("platform")+"</font>\n" +
                    "[L]\n" +
                        "[C]<font size='tall'>"+data.get("restaurant")+"</font>\n" +
                        "\n" +
                        "[C]<font size='big'>"+data.get("num")+"</font>\n" +
                        "[C]<font color='bg-black' size='tall'>"+data.get("fulfillmentType")+"</font>\n"+

                        " \n"+
                        "[C]<font size= size='wide'>"+data.get("createdAt")+"</font>\n" +
                        "[C]<b size= size='wide'>"+data.get("livredAt")+""+
                data.get("client")+""
        ).getBytes(charset), Charset.forName("UTF-8")));
            JSONArray orders = (JSONArray) data.get("orders");
            int productCount = 0;
            // Each order line adds its quantity to productCount. cost is price times quantity as a
            // Float: price "4.5" with quantity "2" prints "9.0". A quantity that is not an integer
            // string throws NumberFormatException.
            for (int i = 0; i < orders.length(); i++) {
                productCount += Integer.parseInt(orders.getJSONObject(i).get("quantity").toString());
                Float cost = Float.parseFloat(orders.getJSONObject(i).get("price").toString())* Integer.parseInt(orders.getJSONObject(i).get("quantity").toString());
                textToPrint.append(addOption("--","--"));
                textToPrint.append(addItem(orders.getJSONObject(i).get("quantity").toString(), orders.getJSONObject(i).get("title").toString(), cost +""));
                JSONArray customisations = (JSONArray) orders.getJSONObject(i).get("customisations");
                // Only customisations and their direct options are printed here, two levels deep.
                // Any deeper options are not read.
                for (int ix = 0; ix < customisations.length(); ix++) {
                    textToPrint.append(addOption("  "+customisations.getJSONObject(ix).get("customisation").toString(),"--"));
                    JSONArray options = (JSONArray) customisations.getJSONObject(ix).get("options");
                    for (int ix2 = 0; ix2 < options.length(); ix2++) {
                        Float cost2 = Float.parseFloat(options.getJSONObject(ix2).get("price").toString())* Integer.parseInt(options.getJSONObject(ix2).get("quantity").toString());
                        textToPrint.append(add2Item(options.getJSONObject(ix2).get("quantity").toString(), options.getJSONObject(ix2).get("title").toString(), cost2 +""));
                    }
                }
            }
                textToPrint.append(
                    "");


        // Footer rows read their values from data, except the product count, which is the sum
        // computed in the loop above.
        textToPrint.append("[L]<u type='double' size='normal'>"+"Sous Total"+" [R]"+data.get("subtotal") +"€</u>\n" +
                "[L]<u type='double' size='normal'>"+"Remise"+" [R]"+data.get("promo")+"€</u>\n" +
                "[L]<u type='double' size='normal'>"+"Nombres de produit"+" [R]"+productCount+"</u>\n" +
                "[L]<u type='double' size='normal'>"+"Total"+" [R]"+data.get("total") +"€\n" +
                "[L]<u type='double' size='wide'>"+"Méthode de payment"+" [R]"+data.get("paymentMethod")+"\n"+
                "[L]<u type='double' size='wide'>"+"Tel"+" [R]"+
                data.get("tel"));

        // Prints and cuts in one call, and returns the printer object.
        return printer.printFormattedTextAndCut(textToPrint.toString());
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Connects, resets the printer state, prints the image, feeds 150 and cuts. Connection errors
     * become RuntimeException. The connection is not closed here, and the method returns null on
     * every path.
     */
    public EscPosPrinter getAsyncEscPosPrinterBimap(DeviceConnection printerConnection, Bitmap image) {
        EscPosPrinterCommands printerComands = new EscPosPrinterCommands( printerConnection);
            try {
                printerComands.connect();
                printerComands.reset();
                printerComands.printImage(EscPosPrinterCommands.bitmapToBytes(image, false));
                printerComands.feedPaper(150);
                printerComands.cutPaper();
            } catch (EscPosConnectionException e) {
                throw new RuntimeException(e.getMessage(), e);
            }

        return null;
    }

    /**
     * Joins the parts with no separator. For example, "2", "Pizza" and "9.0" give "[L]<b
     * size='tall'>2Pizza9.0".
     */
    private String addItem(String quantity,String name,String total) {
        String bodyStr ="";
                bodyStr+="[L]<b size='tall'>"+quantity+""+name+""+total+"";
        return bodyStr;
    }

    /**
     * Joins name and total and ends the line. The "--","--" call used as a separator yields
     * "----\n".
     */
    private String addOption(String name,String total) {
        String bodyStr ="";
        bodyStr+=""+name+""+total+"\n";
        return bodyStr;
    }

    /**
     * Plain join, with no markup and no newline, so the next appended text continues on the same
     * line.
     */
    private String add2Item(String quantity,String name,String total) {
        String bodyStr ="";
            bodyStr+=""+quantity+""+name+""+total+"";
        return bodyStr;
    }

    private String add3Item(String quantity,String name,String total) {
        String bodyStr ="";
        bodyStr+=""+quantity+""+name+""+total+"";
        return bodyStr;
    }

    private String add4Item(String quantity,String name,String total) {
        String bodyStr ="";
        bodyStr+=""+quantity+""+name+""+total+"";
        return bodyStr;
    }
}
