/*
 * Turns an order into Star printer command bytes and sends them over a Bluetooth connection held
 * by the instance. Two routes exist: one rasterises the order into a bitmap (built here by
 * InvoiceGenerator from the stored JSON, or passed in by the caller with a copy count) and wraps
 * it in a document for a chosen Star emulation. The other, printStartPRNTText, writes a StarPRNT
 * text receipt line by line from the same JSON using private helpers. Every route builds the whole
 * command buffer before connecting, and every failure ends in a Toast instead of an exception.
 */
package fr.elrera.com.printer.tikets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartPrint {

    /**
     * Order JSON read by the methods that take no bitmap; it is set by the two-argument
     * constructor or setData and stays null otherwise.
     */
    private JSONObject data;
    /**
     * Connection every print method uses; with the no-argument constructor it stays null, so any
     * print call throws inside its try block and only shows a Toast.
     */
    private BluetoothConnection bluetoothConnected;
    public StartPrint(){}
    public StartPrint(BluetoothConnection bluetoothConnected){
        this.bluetoothConnected = bluetoothConnected;
    }
    /**
     * Stores both the connection and the order payload, so the parameterless print methods can run
     * without a later setData call.
     */
    public StartPrint(BluetoothConnection bluetoothConnected, JSONObject data){
        this.data = data;
        Log.d("te", String.valueOf(data));
        this.bluetoothConnected = bluetoothConnected;
    }


    // Print with Star Graphic
    public void printStarGraphic(final Context _context) {
        try {
            // The bitmap comes from InvoiceGenerator's rendering of the stored data; no error is
            // caught before the outer catch, so a failed render aborts the print with a Toast.
            InvoiceGenerator invoiceGenerator = new InvoiceGenerator(_context, 570);
            Bitmap printImage = invoiceGenerator.getInvoice(_context, data);
            ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarGraphic);
            builder.beginDocument();
            builder.appendBitmap(printImage, false);
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
            builder.endDocument();
            // Commands are read only after endDocument, so the byte array holds the complete
            // document: bitmap, then a partial cut with paper feed.
            byte[] commands = builder.getCommands();
            // Connecting happens after the buffer is built, so a malformed bitmap or builder error
            // never opens the Bluetooth link. The connection stays open after send here, while the
            // copies overloads disconnect.
            bluetoothConnected.connect();
            // If connect returns without throwing but the link is still down, nothing is written
            // and the user is told to check Bluetooth.
            if (bluetoothConnected.isConnected()) {
                bluetoothConnected.write(commands);
                bluetoothConnected.send();
            }  else{
                Toast.makeText(_context, "Please check your bluetooth connection", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception from rendering, building, connecting or writing lands here; its
            // message becomes the Toast text, and the method returns normally.
            Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Same document as the parameterless version, but the caller supplies the image and a copy
     * count, and the stored data field is not read.
     */
    public void printStarGraphic(final Context _context, Bitmap printImage, int copies) {
        try {
            ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarGraphic);
            builder.beginDocument();
            builder.appendBitmap(printImage, false);
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
            builder.endDocument();
            byte[] commands = builder.getCommands();
            bluetoothConnected.connect();
            if (bluetoothConnected.isConnected()) {
                // The same command bytes are queued copies times before one send. With copies 3,
                // three identical documents, each ending in its own cut, go out in one
                // transmission. With copies 0 or less, nothing is queued, yet send and disconnect
                // still run.
                for(int i = 0 ; i < copies ; i++)
                  bluetoothConnected.write(commands);
                bluetoothConnected.send();
                // This overload closes the link once the batch is sent, so each call connects
                // anew.
                bluetoothConnected.disconnect();
            } else{
                Toast.makeText(_context, "Please check your bluetooth connection", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Print with Star Line
    public void printStarLine(final Context _context) {
        // Same flow as printStarGraphic, with only the emulation changed to StarLine.
        try {
            InvoiceGenerator invoiceGenerator = new InvoiceGenerator(_context, 570);
            Bitmap printImage = invoiceGenerator.getInvoice(_context, data);
            ICommandBuilder builder = StarIoExt.createCommandBuilder(
                    StarIoExt.Emulation.StarLine
            );
            builder.beginDocument();
            builder.appendBitmap(printImage, false);
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
            builder.endDocument();
            byte[] commands = builder.getCommands();
            bluetoothConnected.connect();
            if (bluetoothConnected.isConnected()) {
                bluetoothConnected.write(commands);
                bluetoothConnected.send();
            } else {
                Toast.makeText(_context, "Please check your bluetooth connection", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Caller-supplied bitmap with copies, in StarLine emulation; copy, send and disconnect behave
     * as in the StarGraphic overload.
     */
    public void printStarLine(final Context _context, Bitmap printImage, int copies) {
        try {
            ICommandBuilder builder = StarIoExt.createCommandBuilder(
                    StarIoExt.Emulation.StarLine
            );
            builder.beginDocument();
            builder.appendBitmap(printImage, false);
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
            builder.endDocument();
            byte[] commands = builder.getCommands();
            bluetoothConnected.connect();
            if (bluetoothConnected.isConnected()) {
                for(int i = 0 ; i < copies ; i++)
                    bluetoothConnected.write(commands);
                bluetoothConnected.send();
                bluetoothConnected.disconnect();
            } else {
                Toast.makeText(_context, "Please check your bluetooth connection", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void printStarDotImpact(final Context _context) {
        // Bitmap route for StarDotImpact emulation, rendered from the stored data and left
        // connected after send.
        try {
            InvoiceGenerator invoiceGenerator = new InvoiceGenerator(_context, 570);
            Bitmap printImage = invoiceGenerator.getInvoice(_context, data);
            ICommandBuilder builder = StarIoExt.createCommandBuilder(
                    StarIoExt.Emulation.StarDotImpact
            );
            builder.beginDocument();
            builder.appendBitmap(printImage,false);
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
            builder.endDocument();
            byte[] commands = builder.getCommands();
            bluetoothConnected.connect();
            if (bluetoothConnected.isConnected()) {
                bluetoothConnected.write(commands);
                bluetoothConnected.send();
            } else {
                Toast.makeText(_context, "Please check your bluetooth connection", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void printStarDotImpact(final Context _context, Bitmap printImage, int copies) {
        // StarDotImpact variant of the copies overload. The loop body is only the write line,
        // despite the indentation; send and disconnect run once after it.
        try {
            ICommandBuilder builder = StarIoExt.createCommandBuilder(
                    StarIoExt.Emulation.StarDotImpact
            );
            builder.beginDocument();
            builder.appendBitmap(printImage,false);
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
            builder.endDocument();
            byte[] commands = builder.getCommands();
            bluetoothConnected.connect();
            if (bluetoothConnected.isConnected()) {
                for(int i = 0 ; i < copies ; i++)
                            bluetoothConnected.write(commands);
                   bluetoothConnected.send();
                   bluetoothConnected.disconnect();
            } else {
                Toast.makeText(_context, "Please check your bluetooth connection", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void printStarEscPosMobile(final Context _context) {
        // Bitmap route for EscPosMobile emulation, built from the stored data.
        try {
            InvoiceGenerator invoiceGenerator = new InvoiceGenerator(_context, 570);
            Bitmap printImage = invoiceGenerator.getInvoice(_context, data);
            ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.EscPosMobile);
            builder.beginDocument();
            builder.appendBitmap(printImage, false);
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
            builder.endDocument();
            byte[] commands = builder.getCommands();
            bluetoothConnected.connect();
            if (bluetoothConnected.isConnected()) {
                bluetoothConnected.write(commands);
                bluetoothConnected.send();
            } else {
                Toast.makeText(_context, "Please check your bluetooth connection", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void printStarEscPosMobile(final Context _context, Bitmap printImage, int copies) {
        // EscPosMobile with a caller-supplied bitmap; copies are queued, then sent once and the
        // link closed.
        try {
            ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.EscPosMobile);
            builder.beginDocument();
            builder.appendBitmap(printImage, false);
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
            builder.endDocument();
            byte[] commands = builder.getCommands();
            bluetoothConnected.connect();
            if (bluetoothConnected.isConnected()) {
                for(int i = 0 ; i < copies ; i++)
                     bluetoothConnected.write(commands);
                bluetoothConnected.send();
                bluetoothConnected.disconnect();
            } else {
                Toast.makeText(_context, "Please check your bluetooth connection", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    // Print with  StarPRNT
    public void printStartPRNT(final Context _context) {
        try {
            // Bitmap route for StarPRNT emulation from the stored data; the text receipt for the
            // same emulation is printStartPRNTText.
            InvoiceGenerator invoiceGenerator = new InvoiceGenerator(_context, 570);
            Bitmap printImage = invoiceGenerator.getInvoice(_context, data);

            ICommandBuilder builder = StarIoExt.createCommandBuilder(
                    StarIoExt.Emulation.StarPRNT
            );

            builder.beginDocument();
            builder.appendBitmap(printImage, false);
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
            builder.endDocument();
            byte[] commands = builder.getCommands();
            bluetoothConnected.connect();
            if (bluetoothConnected.isConnected()) {
                bluetoothConnected.write(commands);
                bluetoothConnected.send();
            } else {
                Toast.makeText(_context, "Please check your bluetooth connection", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    public void printStartPRNT(final Context _context, Bitmap printImage, int copies) {
        // StarPRNT with a caller-supplied bitmap and copy count.
        try {
            ICommandBuilder builder = StarIoExt.createCommandBuilder(
                    StarIoExt.Emulation.StarPRNT
            );

            builder.beginDocument();
            builder.appendBitmap(printImage, false);
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
            builder.endDocument();
            byte[] commands = builder.getCommands();
            bluetoothConnected.connect();
            if (bluetoothConnected.isConnected()) {
                for(int i = 0 ; i < copies ; i++)
                   bluetoothConnected.write(commands);
                bluetoothConnected.send();
                bluetoothConnected.disconnect();
            } else {
                Toast.makeText(_context, "Please check your bluetooth connection", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    public void printStartPRNTText(final Context _context){
        // Builds a text receipt directly from the stored JSON instead of a bitmap. Each data.get
        // throws on a missing key, so a payload without any of the keys read here aborts the whole
        // print with a Toast before anything is sent.
        try {
            ICommandBuilder builder = StarIoExt.createCommandBuilder(
                    StarIoExt.Emulation.StarPRNT
            );
            builder.beginDocument();
            // Header settings for the international character set, spacing, alignment and UTF-8
            // code page; they come before any text, so every following line is encoded and centred
            // with them.
            builder.appendInternational(ICommandBuilder.InternationalType.France);
            builder.appendCharacterSpace(0); // Sets the amount of the space between characters
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
            builder.appendCodePage(ICommandBuilder.CodePageType.UTF8);
            builder.appendInternational(ICommandBuilder.InternationalType.France); //Sets the international font for printing.
            builder.appendCharacterSpace(0); // Sets the amount of the space between characters
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
            builder.appendFontStyle(ICommandBuilder.FontStyleType.A);
            // Platform name is printed at double width and height, inverted and emphasised. Both
            // effects are switched off right after, so only this line carries them.
            builder.appendMultiple(2, 2);
            builder.appendInvert(true);
            builder.appendEmphasis(true);
            builder.append((data.get("platform")+"\n").getBytes(Charset.forName("UTF-8")));
            builder.appendEmphasis(false);
            builder.appendInvert(false);
            builder.append((data.get("restaurant")+"\n").getBytes(Charset.forName("UTF-8")));
            // Order number at 4x width and 3x height, then the fulfilment type back at 2x2 with
            // inversion. The inversion is turned off and size reset to 1x1 before the timestamps.
            builder.appendMultiple(4, 3);
            builder.append(("#"+data.get("num")+"\n").getBytes(Charset.forName("UTF-8")));
            builder.appendInvert(true);
            builder.appendMultiple(2, 2);
            builder.append((data.get("fulfillmentType")+"\n").getBytes(Charset.forName("UTF-8")));
            builder.appendInvert(false);
            builder.appendMultiple(1, 1);
            builder.append((data.get("createdAt")+"\n").getBytes(Charset.forName("UTF-8")));
            // Emphasis switched on here stays on through the delivery time, the dish line and the
            // client line, and is only cleared after the client name.
            builder.appendEmphasis(true);
            builder.append((data.get("livredAt")+"\n").getBytes(Charset.forName("UTF-8")));
            builder.append(("Vaisselle: ").getBytes(Charset.forName("UTF-8")));
            // Only the value after "Vaisselle: " is inverted, since inversion is enabled between
            // the label and the value on the same line.
            builder.appendInvert(true);
            builder.append((data.get("isSingleUseItemsIncluded")+"\n").getBytes(Charset.forName("UTF-8")));
            builder.appendInvert(false);
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
            // The client name uses the one-shot appendMultiple form at 2x2, which scales just
            // these bytes, and alignment has already moved to left for the item list.
            builder.appendMultiple((data.get("client")+"\n").getBytes(Charset.forName("UTF-8")),2,2);
            builder.appendEmphasis(false);
            // Total of top-level order quantities only; nested option quantities are not counted.
            // With orders of quantity 2 and 1 the footer shows 3.
            int productCount = 0 ;
            // The value must be a JSON array or the cast throws and the print is aborted; an empty
            // array prints no item lines and a count of 0.
            JSONArray orders = (JSONArray)data.get("orders");
            for(int i = 0 ; i < orders.length() ; i++) {
                // A "--" separator row comes before each order so consecutive items are visually
                // split.
                addOption(builder,"--","--");
                // parseInt on the quantity text means a quantity of null or a non-integer aborts
                // the whole receipt, unlike addItem, which prints 0 for null.
                productCount = productCount + Integer.parseInt((orders.getJSONObject(i).get("quantity")).toString());
                addItem(builder, orders.getJSONObject(i).get("quantity").toString(), orders.getJSONObject(i).get("title").toString(),orders.getJSONObject(i).get("price").toString());
                // Every order, customisation and option object must carry its nested array key
                // ("customisations" or "options"), even if empty. A missing key throws and stops
                // the print.
                JSONArray customisations = (JSONArray) orders.getJSONObject(i).get("customisations");
                // Each nesting level alternates a customisation header row from addOption with
                // priced option rows from the addNItem helpers. The leading spaces grow with depth
                // so deeper choices print further right.
                for(int j=0; j < customisations.length() ; j ++ ){
                    addOption(builder,"  "+customisations.getJSONObject(j).get("customisation").toString(),"--");
                    JSONArray options = (JSONArray) customisations.getJSONObject(j).get("options");
                    for(int k=0; k < options.length() ; k ++ ){
                         add2Item(builder,options.getJSONObject(k).get("quantity").toString(), options.getJSONObject(k).get("title").toString(), options.getJSONObject(k).get("price").toString());
                        JSONArray options2 = (JSONArray) options.getJSONObject(k).get("options");
                        for(int k2=0; k2 < options2.length();k2++){
                            addOption(builder,"    "+" "+options2.getJSONObject(k2).get("customisation").toString(),"--");
                            JSONArray options3 = (JSONArray) options2.getJSONObject(k2).get("options");
                            for (int k3=0; k3 < options3.length(); k3++){
                                add3Item(builder,options3.getJSONObject(k3).get("quantity").toString(),options3.getJSONObject(k3).get("title").toString(),options3.getJSONObject(k3).get("price").toString());
                                JSONArray options4 = (JSONArray) options3.getJSONObject(k3).get("options");
                                for(int k4=0;k4<options4.length();k4++){
                                    addOption(builder,"      "+options4.getJSONObject(k4).get("customisation").toString(),"--");
                                    JSONArray options5 = (JSONArray) options4.getJSONObject(k4).get("options");
                                    for(int k5 = 0 ; k5 < options5.length() ; k5++){
                                        add4Item(builder,options5.getJSONObject(k5).get("quantity").toString(),options5.getJSONObject(k5).get("title").toString(),options5.getJSONObject(k5).get("price").toString());
                                        JSONArray options6= (JSONArray) options5.getJSONObject(k5).get("options");
                                        for(int k6 = 0 ; k6 < options6.length();k6++){
                                            addOption(builder,"       "+options6.getJSONObject(k6).get("customisation").toString(),"--");
                                            JSONArray options7 = (JSONArray) options6.getJSONObject(k6).get("options");
                                            for(int k7=0;k7<options7.length();k7++){
                                                add5Item(builder,options7.getJSONObject(k7).get("quantity").toString(),options7.getJSONObject(k7).get("title").toString(),options7.getJSONObject(k7).get("price").toString());
                                                JSONArray options8= (JSONArray) options7.getJSONObject(k7).get("options");
                                                for(int k8 = 0 ; k8 < options8.length();k8++){
                                                    addOption(builder,"        "+options8.getJSONObject(k8).get("customisation").toString(),"--");
                                                    JSONArray options9 = (JSONArray) options8.getJSONObject(k8).get("options");
                                                    // Priced rows at this depth reuse add5Item, so they
                                                    // print with the same indentation as the level
                                                    // above. The walk stops at options11; deeper arrays
                                                    // in the JSON are ignored.
                                                    for(int k9=0;k9<options9.length();k9++){
                                                        add5Item(builder,options9.getJSONObject(k9).get("quantity").toString(),options9.getJSONObject(k9).get("title").toString(),options9.getJSONObject(k9).get("price").toString());
                                                         JSONArray options10 = (JSONArray) options9.getJSONObject(k9).get("options");
                                                         for(int k10 = 0 ; k10 < options10.length() ; k10++){
                                                             addOption(builder,"         "+options10.getJSONObject(k10).get("customisation").toString(),"--");
                                                             JSONArray options11= (JSONArray) options10.getJSONObject(k10).get("options");
                                                             for(int k11= 0 ; k11 < options11.length();k11++){
                                                                add6Item(builder,options11.getJSONObject(k11).get("quantity").toString(),options11.getJSONObject(k11).get("title").toString(),options11.getJSONObject(k11).get("price").toString());
                                                            }
                                                         }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A centred dashed rule separates items from the totals; appendRaw writes the bytes
            // with no added formatting.
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
            builder.appendRaw("\n-----------------------------\n".getBytes(Charset.forName("UTF-8")));
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
            // Footer values are printed as given by the JSON with "€" appended, with no rounding.
            // A JSON null prints as "null€".
            addFooterItem(builder, "Sous total",data.get("subtotal")+"€");
            addFooterItem(builder, "Remise",data.get("promo")+"€");
            addFooterItem(builder, "Nombres de produit",String.valueOf(productCount));
            addFooterItem(builder,"Total" ,data.get("total")+"€" );
            // The empty-string prefix turns any JSON value, including null, into text for the
            // footer row.
            addFooterItem(builder,"Méthode de payment",""+data.get("paymentMethod"));
            addFooterItem(builder,"Tel",""+data.get("tel"));
            // The cut is the last command before endDocument, so it follows the phone number row.
            // Sending then mirrors the bitmap methods and leaves the link open.
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
            builder.endDocument();
            byte[] commands = builder.getCommands();
            bluetoothConnected.connect();
            if (bluetoothConnected.isConnected()) {
                bluetoothConnected.write(commands);
                bluetoothConnected.send();
            } else {
                Toast.makeText(_context, "Please check your bluetooth connection", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Prints one top-level order row: quantity, upper-cased title and line total, emphasised and
     * at double height. The title is upper-cased with Locale.ROOT so the result does not depend on
     * the device language.
     */
    private  void addItem(ICommandBuilder builder, String quantity, String name,String amount){
        String priceString ;
        float price ;
        // A "null" text in either field gives a total of 0 instead of a parse error. Other
        // non-numeric text still throws NumberFormatException to the caller's catch.
        if((!amount.equals("null") && !quantity.equals("null")) )
            price = Float.parseFloat(amount)* Integer.parseInt(quantity);
            else
          price = 0 ;
        // The total is unit price times quantity, formatted to two decimals in the default locale.
        // Amount "3.5" with quantity "2" gives 7.0, then "7.00".
        priceString = String.format("%.2f",price);
        // Whole amounts drop their decimal separator and zeros: "7.00" becomes "7" and "0.00"
        // becomes "0", while "7.50" is kept as is.
        if(priceString.endsWith("00")){
            priceString =  priceString.substring(0,priceString.length() - 3 );
        }

        byte[] item = (quantity +"x "+name.toUpperCase(Locale.ROOT)+"\t"+priceString+"€\n").getBytes();
        // The tab stop is set so price plus "€" ends just before column 48. For "7", the stop is
        // 46 and "7€" fills 46 to 47; for "12.50", it is 42. appendMultipleHeight only scales
        // height, so the column count still holds.
        builder.appendHorizontalTabPosition(new int[]{47-priceString.length()});
        builder.appendEmphasis(true);
        builder.appendMultipleHeight(item, 2);
        builder.appendEmphasis(false);
    }
    /**
     * Prints a footer label with its value aligned right. The value already includes any "€", so
     * the stop is 48 minus its length: "12.5€" puts the stop at 43.
     */
    private  void addFooterItem(ICommandBuilder builder, String itemName, String price){
        builder.appendHorizontalTabPosition(new int[]{48-price.length()});
        builder.append((itemName+"\t"+price+"\n").getBytes());
    }
    /**
     * Prints a customisation header at normal size, with the second argument placed at a tab stop
     * 47 minus its length. With "--", that is column 45.
     */
    private  void addOption(ICommandBuilder builder, String option, String emptyString){
        builder.appendHorizontalTabPosition(new int[]{47-emptyString.length()});
        builder.appendMultiple((option+"\t"+emptyString+"\n").getBytes(),1,1);
    }
    /**
     * Second-level priced row: same price computation and trimming as addItem, but the title keeps
     * its case, carries no emphasis and is indented by two spaces.
     */
    private void add2Item(ICommandBuilder builder, String quantity, String name,String amount){
        String priceString ;
        float price ;
        if((!amount.equals("null") && !quantity.equals("null")) )
            price = Float.parseFloat(amount)* Integer.parseInt(quantity);
        else
            price = 0 ;
        priceString = String.format("%.2f",price);
        if(priceString.endsWith("00")){
            priceString =  priceString.substring(0,priceString.length() - 3 );
        }
        byte[] item = ("  "+quantity +"x "+name+"\t"+priceString+"€\n").getBytes();
        builder.appendHorizontalTabPosition(new int[]{47-priceString.length()});
        builder.appendMultipleHeight(item, 2);
    }
    /**
     * Third-level priced row, indented by five spaces; price rules and tab stop match addItem.
     */
    private void add3Item(ICommandBuilder builder, String quantity, String name,String amount){
        String priceString ;
        float price ;
        if((!amount.equals("null") && !quantity.equals("null")) )
            price = Float.parseFloat(amount)* Integer.parseInt(quantity);
        else
            price = 0 ;
        priceString = String.format("%.2f",price);
        if(priceString.endsWith("00")){
            priceString =  priceString.substring(0,priceString.length() - 3 );
        }
        byte[] item = ("     "+quantity +"x "+name+"\t"+priceString+"€\n").getBytes();
        builder.appendHorizontalTabPosition(new int[]{47-priceString.length()});
        builder.appendMultipleHeight(item, 2);
    }
    /**
     * Fourth-level priced row with six leading spaces; otherwise identical to add3Item.
     */
    private void add4Item(ICommandBuilder builder, String quantity, String name,String amount){
        String priceString ;
        float  price;
        if((!amount.equals("null") && !quantity.equals("null")) )
            price = Float.parseFloat(amount)* Integer.parseInt(quantity);
        else
            price = 0 ;
        priceString = String.format("%.2f",price);
        if(priceString.endsWith("00")){
            priceString =  priceString.substring(0,priceString.length() - 3 );
        }
        byte[] item = ("      "+quantity +"x "+name+"\t"+priceString+"€\n").getBytes();
        builder.appendHorizontalTabPosition(new int[]{47-priceString.length()});
        builder.appendMultipleHeight(item, 2);
    }
    /**
     * Fifth-level priced row with seven leading spaces, used for two nesting depths in
     * printStartPRNTText.
     */
    private void add5Item(ICommandBuilder builder, String quantity, String name,String amount){
        String priceString ;
        float price ;
        if((!amount.equals("null") && !quantity.equals("null")) )
            price = Float.parseFloat(amount)* Integer.parseInt(quantity);
        else
            price = 0 ;
        priceString = String.format("%.2f",price);
        if(priceString.endsWith("00")){
            priceString =  priceString.substring(0,priceString.length() - 3 );
        }
        byte[] item = ("       "+quantity +"x "+name+"\t"+priceString+"€\n").getBytes();
        builder.appendHorizontalTabPosition(new int[]{47-priceString.length()});
        builder.appendMultipleHeight(item, 2);
    }
    /**
     * Deepest priced row with nine leading spaces; it ends the nested walk.
     */
    private void add6Item(ICommandBuilder builder, String quantity, String name,String amount){
        String priceString ;
        float price ;
        if((!amount.equals("null") && !quantity.equals("null")) )
            price = Float.parseFloat(amount)* Integer.parseInt(quantity);
        else
            price = 0 ;
        priceString = String.format("%.2f",price);
        if(priceString.endsWith("00")){
            priceString =  priceString.substring(0,priceString.length() - 3 );
        }
        byte[] item = ("         "+quantity +"x "+name+"\t"+priceString+"€\n").getBytes();
        builder.appendHorizontalTabPosition(new int[]{47-priceString.length()});
        builder.appendMultipleHeight(item, 2);
    }

    /**
     * Replaces the payload read by the parameterless print methods; later calls use the new
     * object.
     */
    public void setData(JSONObject data) {
        this.data = data;
    }
    public JSONObject getData(){
        return data;
    }
}
