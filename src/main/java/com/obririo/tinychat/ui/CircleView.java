/*
 * Draws from three fields each frame; each setter changes one field and calls invalidate, so the
 * next onDraw uses it.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.obririo.tinychat.os.AppUtils;

/**
 * A filled circle with a short title, such as initials, in its middle. While the subtitle line is
 * shown, the title moves up to leave room for it.
 */
public class CircleView extends View {
	private Paint fillPaint;
	private Paint titlePaint;
	private String titleText = "";
	/**
	 * Starts true, so the title sits raised until setShowSubtitle(false) is called.
	 */
	private boolean showSubtitle = true;

	public CircleView(Context context) {
		super(context);

		init();
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public CircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	/**
	 * All three constructors call this, so the paints are built once and not in onDraw.
	 */
	private void init() {
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(AppUtils.getColorResource(R.color.primary));

		titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setColor(Color.WHITE);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public void setFillColor(int color) {
		fillPaint.setColor(color);
		invalidate();
	}

	/**
	 * Null is shown as no title.
	 */
	public void setTitleText(String text) {
		// Keeping titleText non-null lets onDraw call isEmpty without a null check.
		titleText = text != null ? text : "";
		invalidate();
	}

	public void setShowSubtitle(boolean show) {
		showSubtitle = show;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The radius comes from the shorter side, so the circle fits; a 100×60 view gives center
		// (50, 30) and radius 30.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(cx, cy, radius, fillPaint);

		if (titleText.isEmpty()) {
			return;
		}
		// The text is sized from the circle, so two initials fit inside it.
		titlePaint.setTextSize(radius * 0.8f);
		// With radius 30 the text size is 24, and a shown subtitle raises the title's center from
		// 30 to 24.
		float centerY = showSubtitle ? cy - radius * 0.2f : cy;
		// ascent is negative and descent positive, so subtracting half their sum puts the glyphs'
		// vertical middle on centerY.
		float baseline = centerY - (titlePaint.ascent() + titlePaint.descent()) / 2f;
		canvas.drawText(titleText, cx, baseline, titlePaint);
	}
}
