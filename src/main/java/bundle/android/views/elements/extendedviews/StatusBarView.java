/*
 * Draws a four-segment bar showing a request's progress from submitted to completed.
 * setRequestStatus maps a lowercase word to an enum whose position counts how many segments from
 * the left are painted green. The remaining segments are gray with a transparent fill. Each onDraw
 * pass lays out borders, fills, labels and separator images from the current width and height, and
 * sizes the text with fitTextSize.
 */
package bundle.android.views.elements.extendedviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.raltanex.plainview_tx.R;

public class StatusBarView extends View {

	/**
	 * This view's own context, set by each constructor.
	 */
	Context context;
	/**
	 * Defaults to submitted, so the first segment is green before any status is set.
	 */
	private CURRENT_STATUS currentStatus = CURRENT_STATUS.STATUS_SUBMITTED;
	private String submittedString = "Submitted";
	private String receivedString="Received";
	private String inProgressString="In progress";
	private String completedString="Completed";
	
	/**
	 * Position runs from 1 to 4 and is the number of green segments. The segment at index position
	 * - 1 gets the bold label.
	 */
	enum CURRENT_STATUS {
		STATUS_SUBMITTED(1), STATUS_RECEIVED(2), STATUS_IN_PROGRESS(3), STATUS_COMPLETED(4);
		int position;
		CURRENT_STATUS(int i)
		{
			this.position=i;
		}

	}
	
	private Paint strokePaint, fillPaint, textPaint, bitmapPaint;
	
	private Bitmap greenSeparator , graySeparator;
	
	public StatusBarView(Context c) {
		super(c);
		context=c;
		
		greenSeparator = BitmapFactory.decodeResource(getResources(), R.drawable.greenseparator);
		graySeparator = BitmapFactory.decodeResource(getResources(), R.drawable.grayseparator);
	}
	
	public StatusBarView(Context c, AttributeSet a) {
		super(c, a);
		context=c;
		
		greenSeparator = BitmapFactory.decodeResource(getResources(), R.drawable.greenseparator);
		graySeparator = BitmapFactory.decodeResource(getResources(), R.drawable.grayseparator);
	}
	


	public void setRequestStatus(String status)
	{
		// Matching is exact and case-sensitive. An unknown word keeps the previous status but
		// still triggers a redraw, and a null status throws NullPointerException.
		if (status.contentEquals("submitted"))
			currentStatus = CURRENT_STATUS.STATUS_SUBMITTED;
		else if (status.contentEquals("received"))
			currentStatus = CURRENT_STATUS.STATUS_RECEIVED;
		else if (status.contentEquals("in progress"))
			currentStatus = CURRENT_STATUS.STATUS_IN_PROGRESS;
		else if (status.contentEquals("completed"))
			currentStatus = CURRENT_STATUS.STATUS_COMPLETED;
		invalidate();
	}
	
	/**
	 * The label setters don't call invalidate, so a new label shows only on the next redraw.
	 */
	public void setSubmittedString(String s)
	{
		this.submittedString = s;
	}
	public void setReceivedString(String s)
	{
		this.receivedString = s;
	}
	
	public void setInProgressString(String s)
	{
		this.inProgressString = s;
	}
	
	public void setCompletedString(String s)
	{
		this.completedString = s;
	}
	
	

	@Override
	protected void onDraw(Canvas canvas) {
		// Integer division drops the remainder. For example, a view 403 pixels wide gets a step of
		// 100, leaving 3 pixels past the final border.
		int step = getWidth() / 4;
		int rightInset = 2;
		
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(getResources().getColor(
				R.color.request_public_green));
		strokePaint.setStrokeWidth(4);


		fillPaint = new Paint();
		fillPaint.setColor(getResources().getColor(R.color.status_view_green));

		textPaint = new Paint(Paint.LINEAR_TEXT_FLAG
				| Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(fitTextSize(step));
		
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);

		// draw separators and colored sections and text
		for (int i = 0; i < 4; i++) {
			if (i < currentStatus.position) {
				strokePaint.setColor(getResources().getColor(
						R.color.request_public_green));
				fillPaint.setColor(getResources().getColor(
						R.color.status_view_green));
				textPaint.setColor(getResources().getColor(
						R.color.request_public_green));
			}

			else {
				strokePaint.setColor(getResources().getColor(
						R.color.light_gray));
				fillPaint.setColor(getResources().getColor(R.color.transparent));
				textPaint.setColor(getResources().getColor(R.color.v3_text));
			}


			// draw stroke for top and bottom of row
			canvas.drawLine(i * step + 0, 0, i * step + step, 0, strokePaint);
			// The 4-pixel strokes are centered on y = 0 and y = getHeight(), so only 2 pixels of
			// each are visible. The fill therefore spans from 2 to getHeight() - 2, and with
			// rightInset 2 its right edge lands at (i + 1) * step.
			canvas.drawLine(i * step + 0, getHeight(), i * step + step, getHeight(), strokePaint);

			// draw colored or transparent section
			canvas.drawRect(i * step + 0, 2, (step - 2) + i * step + rightInset, getHeight() - 2,
					fillPaint);

			// draw left hand stroke
			if (i == 1) {
				strokePaint.setColor(getResources().getColor(
						R.color.request_public_green));
				// Position is at least 1, so segment 0 is always green and this left border is
				// too.
				canvas.drawLine(0, 0, 0, getHeight(), strokePaint);
			}
			if (i == 3) {
				// draw final right stroke
				int finalStrokeColor = R.color.light_gray;
				
				if (currentStatus.position == 4)
					finalStrokeColor = R.color.request_public_green;
				else
					finalStrokeColor = R.color.light_gray;
				strokePaint.setColor(getResources().getColor(finalStrokeColor));
				canvas.drawLine((i + 1) * step, 0, (i + 1) * step,
						getHeight(), strokePaint);
				rightInset = 0;
			}

			// determine text style
			if (i == currentStatus.position - 1) {
				// Only the current status gets a bold label. The second setTypeface call replaces
				// the first.
				textPaint.setTypeface(Typeface.SANS_SERIF);
				textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			} else {
				textPaint.setTypeface(Typeface.SANS_SERIF);
			}

			// Computes a baseline that centers the text vertically, since ascent is negative. For
			// example, height 40, ascent -15 and descent 5 give 20 - (-10 / 2) = 25.
			int height = (int) ((getHeight() / 2) - ((textPaint.descent() + textPaint
					.ascent()) / 2));

			// draw text, offset by the width of the default English label
			if (i == 0) {
				// Centering uses the width of the fixed English word, not of the stored label.
				// Segments after the first are shifted a further 9 pixels right.
				float textWidth = textPaint.measureText("Submitted");
				int width = (int) ((step - textWidth) / 2);
				canvas.drawText(submittedString, width, height, textPaint);
			} else if (i == 1) {
				float textWidth = textPaint.measureText("Received");
				int width = (int) ((step - textWidth) / 2);
				canvas.drawText(receivedString, width + i * step + 9, height, textPaint);
			} else if (i == 2) {
				float textWidth = textPaint.measureText("In progress");
				int width = (int) ((step - textWidth) / 2);
				canvas.drawText(inProgressString, width + i * step + 9, height, textPaint);
			} else if (i == 3) {
				float textWidth = textPaint.measureText("Completed");
				int width = (int) ((step - textWidth) / 2);
				canvas.drawText(completedString, width + i * step + 9, height, textPaint);
			}

			// draw separators
			if (i > 0) {
				// Each separator spans x = i * step - 1 to i * step + 18 across the border between
				// segments i - 1 and i, and it is green when segment i - 1 is green. For example,
				// with position 2, borders 1 and 2 are green and border 3 is gray.
				Rect rect = new Rect(step - 1 + ((i - 1) * step), 0, step + 18
						+ ((i - 1) * step), (getHeight()));
				if (i-1 < currentStatus.position)
					canvas.drawBitmap(greenSeparator, null, rect, bitmapPaint);
				else
					canvas.drawBitmap(graySeparator, null, rect, bitmapPaint);
			}

		}
	}

	// smallest text size at which "In progress" fills about two thirds of the given width
	private static int fitTextSize(int targetWidth) {
		boolean tryNext = true;
		int textSize = 1;
		Rect textBound = new Rect();
		Paint tempPaint = new Paint(Paint.LINEAR_TEXT_FLAG
				| Paint.ANTI_ALIAS_FLAG);
		// Reduces the target by the floor of 34 percent. For example, a step of 150 becomes 150 -
		// 51 = 99.
		targetWidth = (int) (targetWidth - Math.floor(targetWidth * 0.34));
		// Tries sizes 1, 2, 3 and so on until the label is at least as wide as the target. A
		// target of 0, as in a view under 4 pixels wide, stops at size 1.
		while (tryNext) {
			tempPaint.setTextSize(textSize);
			tempPaint.getTextBounds("In progress", 0, "In progress".length(), textBound);
			if (textBound.width() >= targetWidth) {
				tryNext = false;
			} else
				textSize++;
		}
		return textSize;
	}
}
