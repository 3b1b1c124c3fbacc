/*
 * Draws a gray rounded-rectangle frame inset by a sixth of the view on each side, then clears two
 * bands through the centre so that only the frame's four corners remain as a scanning guide.
 */
package nl.jalsatia.social.custom.viewtopay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BarcodeScannerHudView extends View {

	private Paint mPaint = new Paint();

	public BarcodeScannerHudView(Context context) {
		super(context);
		mPaint.setAntiAlias(true);
	}

	public BarcodeScannerHudView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The paint is reused across draws, so the CLEAR mode left from the previous frame must be
		// removed before the outline is stroked.
		mPaint.setXfermode(null);
		mPaint.setColor(Color.GRAY);
		mPaint.setStrokeWidth(15f);
		mPaint.setStyle(Style.STROKE);
		int w = this.getWidth();
		int h = this.getHeight();
		// The bounds come from integer division; for example, w=600 and h=900 give 100,150 to
		// 500,750 with a corner radius of 60.
		canvas.drawRoundRect(new RectF(w/6, h/6, w*5/6, h*5/6), w/10, w/10,  mPaint);
		
		// clear the middle of each side, leaving only the corners
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mPaint.setStyle(Style.FILL);
		// With h=900 this band runs from y=270 to 630; the next band, with w=600, runs from x=180
		// to 420. Together they cut each side of the frame in the middle.
		canvas.drawRect(0f, h/2 - h/5, w, h/2 + h/5,  mPaint);
		canvas.drawRect(w/2 - w/5, 0f, w/2 + w/5, h,  mPaint);
	}
}
