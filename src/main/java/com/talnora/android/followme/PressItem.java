/*
 * HTML view screen whose onCreate only defers to HTMLView, adding no behaviour of its own.
 */
package com.talnora.android.followme;

import android.os.Bundle;

public class PressItem extends HTMLView {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
