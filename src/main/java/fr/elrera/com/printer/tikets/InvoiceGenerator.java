/*
 * Draws an order JSON into a receipt Bitmap using the ReceiptBuilder drawing library. getInvoice
 * first draws a centred header. It then walks the order lines and their nested customisations down
 * to six option levels, each level indented further and drawn smaller, and ends with a totals
 * footer and a closing line. Every helper sets alignment, size and sometimes typeface on the
 * shared builder before adding text, so those settings carry into whatever is drawn next. Item
 * prices pass through calculPrice, which multiplies by quantity and drops a ".00" ending.
 */
package fr.elrera.com.printer.tikets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.github.danielfelgar.drawreceiptlib.ReceiptBuilder;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceGenerator {

  /**
   * Created in the constructor and shared by every helper. Nothing here resets it, so a second
   * getInvoice call on the same instance draws onto the same builder.
   */
  private ReceiptBuilder receipt;
  private Context con;
  /**
   * Bottom and top margins handed to setMarginBottom and setMarginTop in getInvoice.
   */
  private int margeBottom=0;
  private int margeTop=0;
  /**
   * Leaves the builder null, so getInvoice needs one of the other constructors.
   */
  public InvoiceGenerator() {
  }

  /**
   * Same as the four-argument constructor, with both margins zero.
   */
  public InvoiceGenerator(Context con, int width) {
    this.receipt = new ReceiptBuilder(width);
    this.con=con;
      this.margeBottom=0;
      this.margeTop=0;
  }

    public InvoiceGenerator(Context con, int width, int margeBottom, int margeTop) {
        this.receipt = new ReceiptBuilder(width);
        this.con=con;
        this.margeBottom=margeBottom;
        this.margeTop=margeTop;
    }


  /**
   * The header uses the con parameter for typefaces, while the item helpers use the con field set
   * by the constructor.
   */
  public Bitmap getInvoice(Context con, JSONObject data) {
      try {
          // Long names get smaller text. A platform name over 28 characters is drawn at 30 instead
          // of 82, and a restaurant name over 28 at 20 instead of 30. "isSingleUseItemsIncluded"
          // is printed as is, for example "Vaisselle: true". Each key read here must exist, or
          // JSONException is thrown.
          receipt.setMarginTop(margeTop)
                  .setMarginBottom(margeBottom)
                  .setAlign(Paint.Align.CENTER)
                  .setColor(Color.BLACK)
                  .setTextSize(data.get("platform").toString().length() > 28 ? 30 : 82)
                  .setTypeface(con, "fonts/RobotoMono-Bold.ttf")
                  .addText(data.get("platform").toString())
                  .setTextSize(data.get("restaurant").toString().length() > 28 ? 20 : 30)
                  .addBlankSpace(15)
                  .setTypeface(con, "fonts/RobotoMono-Medium.ttf")
                  .addText(data.get("restaurant").toString())
                  .addBlankSpace(10)
                  .setTypeface(con, "fonts/RobotoMono-Bold.ttf")
                  .setTextSize(70)
                  .addText("#" + data.get("num"))
                  .addBlankSpace(10)
                  .setTypeface(con, "fonts/RobotoMono-Medium.ttf")
                  .setTextSize(28)
                  .addText(data.get("fulfillmentType").toString())
                  .addBlankSpace(15)
                  .setTextSize(22)
                  .setTypeface(con, "fonts/RobotoMono-Regular.ttf")
                  .addText(data.get("createdAt").toString())
                  .addBlankSpace(5)
                  .setTypeface(con, "fonts/RobotoMono-Bold.ttf")
                  .addText((data.get("livredAt")
                          .toString()))
                  .addBlankSpace(15)
                  .setTextSize(42)
                  .setAlign(Paint.Align.CENTER)
                  .setTypeface(con, "fonts/RobotoMono-Bold.ttf")
                  .addText(data.get("client").toString())
                  .addBlankSpace(12)
                  .setTextSize(30)
                  .addText("Vaisselle: "+data.get("isSingleUseItemsIncluded"))
                  .addBlankSpace(15)
                  .setAlign(Paint.Align.LEFT)
                  .setTypeface(con, "fonts/RobotoMono-Regular.ttf")
                  .setTextSize(30);


          // Counts only top-level order quantities. Option quantities are drawn on the receipt but
          // not added here.
          int productCount=0;
          //orders cart
          JSONArray orders = (JSONArray) data.get("orders");
          // Every option object at each level must carry an "options" array, even if it is empty.
          // A missing key throws JSONException, which is wrapped below. A value that is not an
          // array, or a quantity that is not an integer, throws an unchecked exception that is not
          // caught here.
          for (int i = 0; i < orders.length(); i++) {
              // Draws a "--" / "--" row before every order line, so lines stay separated even
              // without customisations.
              addOption(receipt, "--", "--");
              productCount=productCount+Integer.parseInt(orders.getJSONObject(i).get("quantity").toString());
              addItem(receipt, orders.getJSONObject(i).get("quantity").toString(), orders.getJSONObject(i).get("title").toString(), orders.getJSONObject(i).get("price").toString());
              JSONArray customisations = (JSONArray) orders.getJSONObject(i).get("customisations");
              for (int ix = 0; ix < customisations.length(); ix++) {
                  addOption(receipt,"  "+customisations.getJSONObject(ix).get("customisation").toString(), "--");
                  JSONArray options = (JSONArray) customisations.getJSONObject(ix).get("options");
                  for (int ix2 = 0; ix2 < options.length(); ix2++) {
                      add2Item(receipt, options.getJSONObject(ix2).get("quantity").toString(), options.getJSONObject(ix2).get("title").toString(), options.getJSONObject(ix2).get("price").toString());
                      // Levels alternate from here down. Customisation headings go through
                      // addOption, and the items under them go through addNItem helpers whose
                      // indent grows and text size shrinks with depth.
                      JSONArray options2 = (JSONArray) options.getJSONObject(ix2).get("options");
                      for (int ix3 = 0; ix3 < options2.length(); ix3++) {
                          addOption(receipt,"     "+options2.getJSONObject(ix3).get("customisation").toString(), "--");
                          JSONArray options3 = (JSONArray) options2.getJSONObject(ix3).get("options");
                          for (int ix4 = 0; ix4 < options3.length(); ix4++) {
                              add3Item(receipt,  options3.getJSONObject(ix4).get("quantity").toString(), options3.getJSONObject(ix4).get("title").toString(), options3.getJSONObject(ix4).get("price").toString());
                              // Writes each third-level option object to the debug log under the
                              // tag "cost22".
                              Log.d("cost22", String.valueOf(options3.getJSONObject(ix4)));
                              JSONArray options4 = (JSONArray) options3.getJSONObject(ix4).get("options");
                              for (int ix5 = 0; ix5 < options4.length(); ix5++){
                                  addOption(receipt,"      "+options4.getJSONObject(ix5).get("customisation").toString(), "--");
                                  JSONArray options5 = (JSONArray) options4.getJSONObject(ix5).get("options");
                                  for (int ix6 = 0; ix6 < options5.length(); ix6++){
                                      add4Item(receipt, options5.getJSONObject(ix6).get("quantity").toString(), options5.getJSONObject(ix6).get("title").toString(), options5.getJSONObject(ix6).get("price").toString());
                                      JSONArray options6 = (JSONArray) options5.getJSONObject(ix6).get("options");
                                      for (int ix7 = 0; ix7 < options6.length(); ix7++){
                                          addOption(receipt,"       "+options6.getJSONObject(ix7).get("customisation").toString(), "--");
                                          JSONArray options7 = (JSONArray) options6.getJSONObject(ix7).get("options");
                                          for (int ix8 = 0; ix8 < options7.length(); ix8++){
                                              add5Item(receipt, options7.getJSONObject(ix8).get("quantity").toString(), options7.getJSONObject(ix8).get("title").toString(), options7.getJSONObject(ix8).get("price").toString());
                                              JSONArray options8 = (JSONArray) options7.getJSONObject(ix8).get("options");
                                              for (int ix9 = 0; ix9 < options8.length(); ix9++){
                                                  addOption(receipt,"        "+options8.getJSONObject(ix9).get("customisation").toString(), "--");
                                                  JSONArray options9 = (JSONArray) options8.getJSONObject(ix9).get("options");
                                                  for (int ix10 = 0; ix10 < options9.length(); ix10++){
                                                      add5Item(receipt, options9.getJSONObject(ix10).get("quantity").toString(), options9.getJSONObject(ix10).get("title").toString(), options9.getJSONObject(ix10).get("price").toString());
                                                      JSONArray options10 = (JSONArray) options9.getJSONObject(ix10).get("options");
                                                      for (int ix11 = 0; ix11 < options10.length(); ix11++){
                                                          addOption(receipt,"         "+options10.getJSONObject(ix11).get("customisation").toString(), "--");
                                                          JSONArray options11 = (JSONArray) options10.getJSONObject(ix11).get("options");
                                                          for (int ix12 = 0; ix12 < options11.length(); ix12++){
                                                              // This is the innermost level read, so any "options"
                                                              // nested below it are ignored.
                                                              add6Item(receipt, options11.getJSONObject(ix12).get("quantity").toString(), options11.getJSONObject(ix12).get("title").toString(), options11.getJSONObject(ix12).get("price").toString());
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
          // Centres the output and draws a rule with spacing between the item list and the footer.
          receipt
                  .setAlign(Paint.Align.CENTER)
                  .setTextSize(22)
                  .addBlankSpace(20)
                  .addLine()
                  .addBlankSpace(10);
          // Values are built by string concatenation, so a JSON null shows as "null" rather than
          // failing.
          addFooter(receipt, "Ventes", data.get("subtotal")+"");
          addFooter(receipt, "Remise", data.get("promo")+"");
          addFooter(receipt, "Nombres de produits", String.valueOf(productCount));
          addFooter(receipt, "Total", data.get("total")+"");
          addFooter(receipt, "Méthode de payment", data.get("paymentMethod")+"");
          // The empty key leaves the phone number alone at the right edge.
          addFooter(receipt, "", data.get("tel")+"");

          receipt
              .addLine();

          receipt
                  .setAlign(Paint.Align.CENTER)
                  .addBlankSpace(30)
                  .setTypeface(con, "fonts/RobotoMono-Bold.ttf")
                  .setTextSize(20)
                  .addText("Powered by TICKETHOUSE.EXAMPLE");

      } catch (JSONException e) {
          // Only JSONException is wrapped here. Number parsing and cast errors propagate
          // unchanged.
          throw new RuntimeException(e);
      }
      // Renders everything added to the builder into a single Bitmap.
      return receipt.build();
  }

  private Bitmap invertText(Context con, String data) {
    ReceiptBuilder receipt1 = new ReceiptBuilder(data.length()*25);
    receipt1
        .setMargin(2,0)
        .setAlign(Paint.Align.CENTER)
        .setBackgroudColor(Color.BLACK)
        .setColor(Color.WHITE)
        .setTextSize(42)
        .setTypeface(con, "fonts/RobotoMono-Bold.ttf")
        .addText(data);
    return receipt1.build();
  }

  /**
   * Passing false keeps the key's row open, so the right-aligned value is drawn on the same row.
   * Seven units of space follow.
   */
  private void addFooter(ReceiptBuilder receipt, String KEY, String VALUE) {
    receipt
        .setAlign(Paint.Align.LEFT)
        .addText(KEY, false)
        .setAlign(Paint.Align.RIGHT)
        .addText(VALUE)
        .addBlankSpace(7);

  }
  /**
   * The quantity is glued to the uppercased title, so "2" and "pizza" give "2PIZZA". Over 25
   * characters, addParagraph pushes the price to its own row. The typeface is switched back to
   * regular at the end, so nested rows drawn next are not bold.
   */
  private void addItem(ReceiptBuilder receipt, String quantity,String order,String price) {
      order=quantity+""+order.toUpperCase(Locale.ROOT);
      receipt
              .setTypeface(con, "fonts/RobotoMono-Bold.ttf")
              .setAlign(Paint.Align.LEFT)
              .setTextSize(30)
              .addText(order, false);
      if (order.length()>25) receipt.addParagraph();
      receipt.setAlign(Paint.Align.RIGHT)
              .addText(calculPrice(price,quantity)+"")
              .addBlankSpace(7)
              .setTypeface(con, "fonts/RobotoMono-Regular.ttf");
  }

  /**
   * The third argument is drawn as right-column text. Every caller passes "--".
   */
  private void addOption(ReceiptBuilder receipt, String Title, String quantity) {
      receipt
              .setTextSize(22)
              .setAlign(Paint.Align.LEFT)
              .addText(Title,false)
              .setAlign(Paint.Align.RIGHT)
              .addText(quantity)
              .addBlankSpace(5);
  }

  /**
   * The three-space indent counts toward the 25-character limit: quantity "1" with "Sauce" makes "
   * 1Sauce", which is 9 characters.
   */
  private void add2Item(ReceiptBuilder receipt, String quantity,String order,String price) {
      order="   "+quantity+""+order;
      receipt
              .setTextSize(26)
              .setAlign(Paint.Align.LEFT)
              .addText(order,false);
      if (order.length()>25) receipt.addParagraph();
      receipt.setAlign(Paint.Align.RIGHT)
              .addText(calculPrice(price,quantity)+"")
              .addBlankSpace(7);
  }

    /**
     * Same layout as add2Item, with a five-space indent and size 25.
     */
    private void add3Item(ReceiptBuilder receipt, String quantity,String order,String price) {
        order="     "+quantity+""+order;
        receipt
                .setTextSize(25)
                .setAlign(Paint.Align.LEFT)
                .addText(order,false);
        if (order.length()>25) receipt.addParagraph();
        receipt.setAlign(Paint.Align.RIGHT)
                .addText(calculPrice(price,quantity)+"")
                .addBlankSpace(7);
    }

    /**
     * Six-space indent at size 24, used for the third level of option items.
     */
    private void add4Item(ReceiptBuilder receipt, String quantity,String order,String price) {
        order="      "+quantity+""+order;
        receipt
                .setTextSize(24)
                .setAlign(Paint.Align.LEFT)
                .addText(order,false);
        if (order.length()>25) receipt.addParagraph();
        receipt.setAlign(Paint.Align.RIGHT)
                .addText(calculPrice(price,quantity)+"")
                .addBlankSpace(7);
    }

    /**
     * Seven-space indent at size 23, shared by the fourth and fifth option levels.
     */
    private void add5Item(ReceiptBuilder receipt, String quantity,String order,String price) {
        order="       "+quantity+""+order;
        receipt
                .setTextSize(23)
                .setAlign(Paint.Align.LEFT)
                .addText(order,false);
        if (order.length()>25) receipt.addParagraph();
        receipt.setAlign(Paint.Align.RIGHT)
                .addText(calculPrice(price,quantity)+"")
                .addBlankSpace(7);
    }

    /**
     * Nine-space indent at size 22, for the innermost option items.
     */
    private void add6Item(ReceiptBuilder receipt, String quantity,String order,String price) {
        order="         "+quantity+""+order;
        receipt
                .setTextSize(22)
                .setAlign(Paint.Align.LEFT)
                .addText(order,false);
        if (order.length()>25) receipt.addParagraph();
        receipt.setAlign(Paint.Align.RIGHT)
                .addText(calculPrice(price,quantity)+"")
                .addBlankSpace(7);
    }


  /**
   * A JSON null reaches here as the string "null" and gives 0, printed as "0". Otherwise the
   * result is unit price times quantity: "2.5" times "2" formats as "5.00" and is trimmed to "5",
   * while "1.25" times "3" stays "3.75". The format uses the default locale, so "12,00" is trimmed
   * the same way. A quantity that is not an integer throws NumberFormatException.
   */
  private String calculPrice(String unitPrice,String qty){
      float total =0f;
               if (!unitPrice.equals("null") && !qty.equals("null"))
                   total=Float.parseFloat(unitPrice) * Integer.parseInt(qty) ;

      String priceString = String.format("%.2f", total);

      if (priceString.endsWith("00")) {
          priceString = priceString.substring(0, priceString.length() - 3);
      }
      return priceString;
  }
}
