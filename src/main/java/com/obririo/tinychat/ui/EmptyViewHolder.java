/*
 * Minimal RecyclerView holder that only wraps a view, binding no data.
 */
package com.obririo.tinychat.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyViewHolder extends RecyclerView.ViewHolder {
	public EmptyViewHolder(View view) {
		super(view);
	}
}
