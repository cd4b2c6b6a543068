/*
 * Gives a Button white text on a solid-colour background with rounded corners; setButtonColor
 * replaces the background whenever the colour changes.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The launcher's button: white text on a colour with rounded corners (ShowDetail's Open /
 * Download / Coming Soon).
 */
public class CustomButton extends Button {

	private static final int DEFAULT_COLOR = Color.parseColor("#3388cc");

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextColor(Color.WHITE);
		setButtonColor(DEFAULT_COLOR);
	}

	public void setButtonColor(int color) {
		float r = Utils.dpToPx(getContext(), 8);
		// RoundRectShape takes eight outer radii, an x and a y for each of the four corners, so
		// all corners get the same radius r; the null inset and inner radii make a filled shape.
		ShapeDrawable background = new ShapeDrawable(new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null, null));
		background.getPaint().setColor(color);
		setBackgroundDrawable(background);
	}
}
