/*
 * Stand-in for the Maps SDK utility library's icon generator: draws a text on a coloured bubble
 * into a bitmap.
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

public class IconGenerator {

    private final TextView textView;
    private int rotation;
    private int contentRotation;
    private int color = Color.WHITE;

    public IconGenerator(Context context) {
        textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setContentRotation(int contentRotation) {
        this.contentRotation = contentRotation;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTextAppearance(int resId) {
        TextViewCompat.setTextAppearance(textView, resId);
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        textView.setPadding(left, top, right, bottom);
    }

    /**
     * The bubble is turned by the rotation and the text by both rotations, about the centre.
     */
    public Bitmap makeIcon(CharSequence text) {
        textView.setText(text);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(unspecified, unspecified);
        int width = Math.max(textView.getMeasuredWidth(), 1);
        int height = Math.max(textView.getMeasuredHeight(), 1);
        textView.layout(0, 0, width, height);
        // The bitmap keeps the text's size at any rotation and is filled edge to edge, whereas the
        // library swaps width and height for quarter turns and draws a bubble shape.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.rotate(rotation, width / 2f, height / 2f);
        canvas.drawColor(color);
        canvas.rotate(contentRotation, width / 2f, height / 2f);
        textView.draw(canvas);
        return bitmap;
    }
}
