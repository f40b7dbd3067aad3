// Replaces the receipt drawing library com.github.danielfelgar.drawreceiptlib, which no registry
// reachable here serves.
package com.github.danielfelgar.drawreceiptlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Draws a receipt from top to bottom: texts, blank spaces and lines, each in the style set before
 * it. build() gives a bitmap of the given width and the height that the content takes.
 */
public class ReceiptBuilder {
    private final int width;
    private final List<Consumer<Canvas>> drawings = new ArrayList<>();
    private int marginTop;
    private int marginBottom;
    private int marginLeftRight;
    private Paint.Align align = Paint.Align.LEFT;
    private int color = Color.BLACK;
    private int backgroundColor = Color.WHITE;
    private float textSize = 20;
    private Typeface typeface = Typeface.DEFAULT;
    private float y;
    private float lineHeight;

    public ReceiptBuilder(int width) {
        this.width = width;
    }

    public ReceiptBuilder setMarginTop(int marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    public ReceiptBuilder setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
        return this;
    }

    /** The left and right margin, then the top and bottom margin. */
    public ReceiptBuilder setMargin(int leftRight, int topBottom) {
        marginLeftRight = leftRight;
        marginTop = topBottom;
        marginBottom = topBottom;
        return this;
    }

    public ReceiptBuilder setAlign(Paint.Align align) {
        this.align = align;
        return this;
    }

    public ReceiptBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public ReceiptBuilder setBackgroudColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public ReceiptBuilder setTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    /** A font file in the app's assets, such as "fonts/RobotoMono-Bold.ttf". */
    public ReceiptBuilder setTypeface(Context context, String assetPath) {
        typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
        return this;
    }

    public ReceiptBuilder addText(String text) {
        return addText(text, true);
    }

    /** With newLine false the next text goes on the same line. */
    public ReceiptBuilder addText(String text, boolean newLine) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        paint.setTextAlign(align);
        float x = align == Paint.Align.LEFT ? marginLeftRight
                : align == Paint.Align.CENTER ? width / 2f : width - marginLeftRight;
        float baseline = y - paint.ascent();
        drawings.add(canvas -> canvas.drawText(text, x, baseline, paint));
        lineHeight = paint.descent() - paint.ascent();
        if (newLine) {
            addParagraph();
        }
        return this;
    }

    /** Goes on to the next line. */
    public ReceiptBuilder addParagraph() {
        y += lineHeight;
        lineHeight = 0;
        return this;
    }

    public ReceiptBuilder addBlankSpace(int height) {
        y += height;
        return this;
    }

    /** A rule across the width, in the text colour. */
    public ReceiptBuilder addLine() {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(2);
        float lineY = y + 1;
        drawings.add(canvas -> canvas.drawLine(marginLeftRight, lineY, width - marginLeftRight, lineY, paint));
        y += 2;
        return this;
    }

    public Bitmap build() {
        Bitmap bitmap = Bitmap.createBitmap(width, (int) Math.ceil(marginTop + y + lineHeight + marginBottom), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        canvas.translate(0, marginTop);
        for (Consumer<Canvas> drawing : drawings) {
            drawing.accept(canvas);
        }
        return bitmap;
    }
}
