/*
 * Draws a filled, anti-aliased circle in a single colour, taken from the circleColor styled
 * attribute, or the app's primary colour when no attributes are given.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obririo.tinychat.os.AppUtils;

public class CircleColoredView extends View {
	private int color;
	private Paint paint;

	public CircleColoredView(Context context) {
		super(context);

		initAttributes(null, 0);
	}

	public CircleColoredView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttributes(attrs, 0);
	}

	public CircleColoredView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttributes(attrs, defStyle);
	}

	/**
	 * Shared by every constructor; defStyle is passed on to obtainStyledAttributes.
	 */
	private void initAttributes(AttributeSet attrs, int defStyle) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);

		if (attrs != null) {
			final TypedArray a = getContext().obtainStyledAttributes(
					attrs, com.obririo.tinychat.R.styleable.CircleColoredView, defStyle, 0);

			// Without a circleColor attribute the primary colour is used.
			color = a.getColor(com.obririo.tinychat.R.styleable.CircleColoredView_circleColor,
					AppUtils.getColorResource(R.color.primary));
			a.recycle();
		} else {
			color = AppUtils.getColorResource(R.color.primary);
		}

		paint.setColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Called on every draw, so the view stays non-clickable.
		setClickable(false);
		// Centre and radius come from the width alone for the radius: a 48×48 view draws at (24,
		// 24) with radius 24.
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, (float) (getWidth() / 2d), paint);
	}
}
