/*
 * Draws a horizontal row of num_indicators rounded squares and colours the one at position as
 * active. Padding and size are in dp, and dpi converts them to pixels in both measuring and
 * drawing.
 */
package se.norrotec.mobil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View {

	private int num_indicators = 1;
	
	private int position = 0;
	
	private int padding = 20;
	
	private int size = 8;
	
	private float dpi;
	
	private Paint indicatorPaint;
	
	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		dpi = getResources().getDisplayMetrics().density;
		
		indicatorPaint = new Paint();
		indicatorPaint.setDither(true);
		indicatorPaint.setAntiAlias(true);
	}
	
	public void setNumIndicators(int num) {
		
		num_indicators = num;
		// The width depends on the count, so the view is measured again.
		requestLayout();
		invalidate();
	}
	
	public void setIndicatorsPosition(int position) {
		
		// A position that is not below the current count is ignored and leaves the old highlight.
		if (position < num_indicators) {
			this.position = position;
			invalidate();
		}
	}

	public void setPadding(int pixels) {
		
		this.padding = pixels;
	}
	
	public void setIndicatorSize(int size) {
		
		this.size = size;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {

		// The last indicator starts at padding * (num_indicators - 1) and is size wide.
		setMeasuredDimension((int)((((num_indicators - 1) * padding) + size) * dpi), (int)(size * dpi));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		for (int i = 0; i < num_indicators; i++) {
			
			if (i == position) {
				indicatorPaint.setColor(getResources().getColor(R.color.pageindicator_on));
			}
			else {
				indicatorPaint.setColor(getResources().getColor(R.color.pageindicator_off));
			}
			
			// Indicator i starts padding * i dp from the left; for example, i = 2 at density 2
			// starts at 80 px.
			int pos = (int)((padding * i) * dpi);
			RectF rect = new RectF(pos, 0, pos + (size * dpi), size * dpi);
			
			canvas.drawRoundRect(rect, 5 * dpi, 5 * dpi, indicatorPaint);

		}

		super.onDraw(canvas);
	}
}
