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

  private ReceiptBuilder receipt;
  private Context con;
  private int margeBottom=0;
  private int margeTop=0;
  public InvoiceGenerator() {
  }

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


  public Bitmap getInvoice(Context con, JSONObject data) {
      try {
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


          int ttl=0;
          //orders cart
          JSONArray order = (JSONArray) data.get("orders"); //orders
          for (int i = 0; i < order.length(); i++) {
              addOption(receipt, "--", "--");
              ttl=ttl+Integer.parseInt(order.getJSONObject(i).get("quantity").toString());
              addItem(receipt, order.getJSONObject(i).get("quantity").toString(), order.getJSONObject(i).get("title").toString(), order.getJSONObject(i).get("price").toString());
              JSONArray order1 = (JSONArray) order.getJSONObject(i).get("customisations");//customisations
              for (int ix = 0; ix < order1.length(); ix++) {
                  addOption(receipt,"  "+order1.getJSONObject(ix).get("customisation").toString(), "--");
                  JSONArray order2 = (JSONArray) order1.getJSONObject(ix).get("options");//options
                  for (int ix2 = 0; ix2 < order2.length(); ix2++) {
                      add2Item(receipt, order2.getJSONObject(ix2).get("quantity").toString(), order2.getJSONObject(ix2).get("title").toString(), order2.getJSONObject(ix2).get("price").toString());
                      JSONArray order3 = (JSONArray) order2.getJSONObject(ix2).get("options");//options
                      for (int ix3 = 0; ix3 < order3.length(); ix3++) {
                          addOption(receipt,"     "+order3.getJSONObject(ix3).get("customisation").toString(), "--");
                          JSONArray order4 = (JSONArray) order3.getJSONObject(ix3).get("options");//options
                          for (int ix4 = 0; ix4 < order4.length(); ix4++) {
                              add3Item(receipt,  order4.getJSONObject(ix4).get("quantity").toString(), order4.getJSONObject(ix4).get("title").toString(), order4.getJSONObject(ix4).get("price").toString());
                              Log.d("cost22", String.valueOf(order4.getJSONObject(ix4)));
                              JSONArray order5 = (JSONArray) order4.getJSONObject(ix4).get("options");//options
                              for (int ix5 = 0; ix5 < order5.length(); ix5++){
                                  addOption(receipt,"      "+order5.getJSONObject(ix5).get("customisation").toString(), "--");
                                  JSONArray order6 = (JSONArray) order5.getJSONObject(ix5).get("options");//options
                                  for (int ix6 = 0; ix6 < order6.length(); ix6++){
                                      add4Item(receipt, order6.getJSONObject(ix6).get("quantity").toString(), order6.getJSONObject(ix6).get("title").toString(), order6.getJSONObject(ix6).get("price").toString());
                                      JSONArray order7 = (JSONArray) order6.getJSONObject(ix6).get("options");
                                      for (int ix7 = 0; ix7 < order7.length(); ix7++){
                                          addOption(receipt,"       "+order7.getJSONObject(ix7).get("customisation").toString(), "--");
                                          JSONArray order8 = (JSONArray) order7.getJSONObject(ix7).get("options");
                                          for (int ix8 = 0; ix8 < order8.length(); ix8++){
                                              add5Item(receipt, order8.getJSONObject(ix8).get("quantity").toString(), order8.getJSONObject(ix8).get("title").toString(), order8.getJSONObject(ix8).get("price").toString());
                                              JSONArray order9 = (JSONArray) order8.getJSONObject(ix8).get("options");
                                              for (int ix9 = 0; ix9 < order9.length(); ix9++){
                                                  addOption(receipt,"        "+order9.getJSONObject(ix9).get("customisation").toString(), "--");
                                                  JSONArray order10 = (JSONArray) order9.getJSONObject(ix9).get("options");
                                                  for (int ix10 = 0; ix10 < order10.length(); ix10++){
                                                      add5Item(receipt, order10.getJSONObject(ix10).get("quantity").toString(), order10.getJSONObject(ix10).get("title").toString(), order10.getJSONObject(ix10).get("price").toString());
                                                      JSONArray order11 = (JSONArray) order10.getJSONObject(ix10).get("options");
                                                      for (int ix11 = 0; ix11 < order11.length(); ix11++){
                                                          addOption(receipt,"         "+order11.getJSONObject(ix11).get("customisation").toString(), "--");
                                                          JSONArray order12 = (JSONArray) order11.getJSONObject(ix11).get("options");
                                                          for (int ix12 = 0; ix12 < order12.length(); ix12++){
                                                              add6Item(receipt, order12.getJSONObject(ix12).get("quantity").toString(), order12.getJSONObject(ix12).get("title").toString(), order12.getJSONObject(ix12).get("price").toString());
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
          receipt
                  .setAlign(Paint.Align.CENTER)
                  .setTextSize(22)
                  .addBlankSpace(20)
                  .addLine()
                  .addBlankSpace(10);
          addFooter(receipt, "Ventes", data.get("subtotal")+"");
          addFooter(receipt, "Remise", data.get("promo")+"");
          addFooter(receipt, "Nombres de produits", String.valueOf(ttl));
          addFooter(receipt, "Total", data.get("total")+"");
          addFooter(receipt, "Méthode de payment", data.get("paymentMethod")+"");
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
          throw new RuntimeException(e);
      }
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

  private void addFooter(ReceiptBuilder receipt, String KEY, String VALUE) {
    receipt
        .setAlign(Paint.Align.LEFT)
        .addText(KEY, false)
        .setAlign(Paint.Align.RIGHT)
        .addText(VALUE)
        .addBlankSpace(7);

  }
  private void addItem(ReceiptBuilder receipt, String priceToPay,String order,String price) {
      order=priceToPay+""+order.toUpperCase(Locale.ROOT);
      receipt
              .setTypeface(con, "fonts/RobotoMono-Bold.ttf")
              .setAlign(Paint.Align.LEFT)
              .setTextSize(30)
              .addText(order, false);
      if (order.length()>25) receipt.addParagraph();
      receipt.setAlign(Paint.Align.RIGHT)
              .addText(calculPrice(price,priceToPay)+"")
              .addBlankSpace(7)
              .setTypeface(con, "fonts/RobotoMono-Regular.ttf");
  }

  private void addOption(ReceiptBuilder receipt, String Title, String quantity) {
      receipt
              .setTextSize(22)
              .setAlign(Paint.Align.LEFT)
              .addText(Title,false)
              .setAlign(Paint.Align.RIGHT)
              .addText(quantity)
              .addBlankSpace(5);
  }

  private void add2Item(ReceiptBuilder receipt, String priceToPay,String order,String price) {
      order="   "+priceToPay+""+order;
      receipt
              .setTextSize(26)
              .setAlign(Paint.Align.LEFT)
              .addText(order,false);
      if (order.length()>25) receipt.addParagraph();
      receipt.setAlign(Paint.Align.RIGHT)
              .addText(calculPrice(price,priceToPay)+"")
              .addBlankSpace(7);
  }

    private void add3Item(ReceiptBuilder receipt, String priceToPay,String order,String price) {
        order="     "+priceToPay+""+order;
        receipt
                .setTextSize(25)
                .setAlign(Paint.Align.LEFT)
                .addText(order,false);
        if (order.length()>25) receipt.addParagraph();
        receipt.setAlign(Paint.Align.RIGHT)
                .addText(calculPrice(price,priceToPay)+"")
                .addBlankSpace(7);
    }

    private void add4Item(ReceiptBuilder receipt, String priceToPay,String order,String price) {
        order="      "+priceToPay+""+order;
        receipt
                .setTextSize(24)
                .setAlign(Paint.Align.LEFT)
                .addText(order,false);
        if (order.length()>25) receipt.addParagraph();
        receipt.setAlign(Paint.Align.RIGHT)
                .addText(calculPrice(price,priceToPay)+"")
                .addBlankSpace(7);
    }

    private void add5Item(ReceiptBuilder receipt, String priceToPay,String order,String price) {
        order="       "+priceToPay+""+order;
        receipt
                .setTextSize(23)
                .setAlign(Paint.Align.LEFT)
                .addText(order,false);
        if (order.length()>25) receipt.addParagraph();
        receipt.setAlign(Paint.Align.RIGHT)
                .addText(calculPrice(price,priceToPay)+"")
                .addBlankSpace(7);
    }

    private void add6Item(ReceiptBuilder receipt, String priceToPay,String order,String price) {
        order="         "+priceToPay+""+order;
        receipt
                .setTextSize(22)
                .setAlign(Paint.Align.LEFT)
                .addText(order,false);
        if (order.length()>25) receipt.addParagraph();
        receipt.setAlign(Paint.Align.RIGHT)
                .addText(calculPrice(price,priceToPay)+"")
                .addBlankSpace(7);
    }


  private String calculPrice(String unitPrice,String qty){
      float md =0f;
               if (!unitPrice.equals("null") && !qty.equals("null"))
                   md=Float.parseFloat(unitPrice) * Integer.parseInt(qty) ;

      String position = String.format("%.2f", md);

      if (position.endsWith("00")) {
          position = position.substring(0, position.length() - 3);
      }
      return position;
  }
}
