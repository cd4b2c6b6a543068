package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of one list row, kept in the row's tag so that a recycled row is not searched again.
 */
public class ListViewHolder {
	/**
	 * Every field starts null; nothing in this class fills them.
	 */
	public TextView listTitle;
	public TextView listCaption;
	public ImageView listImage;
	public ImageView listImage2;
	public ImageView adornmentPdf;
	public ImageView adornmentVideo;
	public ImageView adornmentNotes;
	public ProgressBar progressBar;
}
