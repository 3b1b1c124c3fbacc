/*
 * Draws a one-month calendar on a canvas and lets the user page between months and pick a day. The
 * year and month feed calculateDates, which works out where day 1 sits and which part of the
 * availability JSON belongs to the month, then asks for a redraw. onDraw paints the title, the
 * arrows, the day-name row and the day numbers, each colored by its availability. On ACTION_UP, a
 * touch either changes the month or is mapped back to a day; a day with positive availability
 * becomes the selected date, which is highlighted only while its month is shown.
 */
package nl.jalsatia.social.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;

import org.json.JSONObject;

public class CalendarView extends View {

    /**
     * Seven grid rows: row 0 holds the day names and rows 1 to 6 hold the weeks. That is enough
     * for a 31-day month whose day 1 sits in column 6, since (6 + 30) / 7 + 1 = 6.
     */
    private static final int ROW_COUNT = 7;
    private static final int COL_COUNT = 7;

    /**
     * Column labels, indexed by the Monday-first column number used for firstDayCol.
     */
    private static final String[] dayNames = new String[] { "M", "D", "W", "D", "V", "Z", "Z" };
    /**
     * Shared formatter for the month title; its locale is fixed when the class loads.
     */
    private static final SimpleDateFormat headerDateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    /**
     * Day-number colors, indexed directly by a day's "a" value of 0, 1 or 2.
     */
    private static final int[] availabilityColors = new int[] { Color.DKGRAY, Color.parseColor("#FF9900"), Color.GREEN };

    private int width, height;

    private Paint paint = new Paint();

    /**
     * Layout sizes are recomputed on every draw and reused by the touch handling, so touches are
     * measured against the size of the last draw.
     */
    private float cellWidth;
    private float cellHeight;
    private Calendar startDate;
    private int dayOfWeekStart;
    private int daysInMonth;
    private float headerHeight;
    private int firstDayCol;

    /**
     * The month shown. month is zero-based like Calendar.MONTH, and prevMonth and nextMonth keep
     * it in 0..11.
     */
    private int year;
    private int month;

    /**
     * Availability keyed by year, then 1-based month, then day of month, each key a decimal
     * string; each day object carries an int "a".
     */
    private JSONObject availabilityJson;
    /**
     * The shown month's object from availabilityJson, or null when there is no data for it.
     */
    private JSONObject monthAvailabilityJson;
    /**
     * Set only by tapping a day with positive availability, and kept when the month changes.
     */
    private Calendar selectedDate;

    public CalendarView(final Context context) {
        super(context);

        init();
    }

    public CalendarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public Calendar getSelectedDate() {
        return selectedDate;
    }

    /**
     * Stores the data and works out the month's part again, so the new availability appears on the
     * next draw.
     */
    public void setAvailability(JSONObject json) {
        availabilityJson = json;

        calculateDates();
    }

    /**
     * Starts the view on the current year and month.
     */
    private void init() {
        final Calendar cal = Calendar.getInstance();

        cal.set(Calendar.DAY_OF_MONTH, 1);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);

        calculateDates();
    }

    /**
     * Must run after every change of year, month or availabilityJson, because drawing and
     * hit-testing read the fields it fills.
     */
    private void calculateDates() {
        startDate = Calendar.getInstance();
        startDate.set(year, month, 1);

        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7. A month starting on a Wednesday gives
        // 4, so firstDayCol becomes 2, and a Sunday start maps to column 6.
        dayOfWeekStart = startDate.get(Calendar.DAY_OF_WEEK);
        daysInMonth = startDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Weeks start on Monday
        firstDayCol = dayOfWeekStart == Calendar.SUNDAY ? 6 : dayOfWeekStart - 2;

        // Reset first, so a month without data shows every day at availability 0 instead of
        // keeping the previous month's data.
        monthAvailabilityJson = null;
        if (availabilityJson != null) {
            JSONObject yearJson = availabilityJson.optJSONObject("" + year);
            if (yearJson != null) {
                // Calendar months are zero-based, so month 0 is looked up under key "1".
                monthAvailabilityJson = yearJson.optJSONObject("" + (month + 1));
            }
        }

        invalidate();
    }

    /**
     * Steps back one month, wrapping from month 0 to month 11 of the previous year.
     */
    private void prevMonth() {
        month--;
        if (month < 0) {
            month = 11;
            year--;
        }

        calculateDates();
    }

    /**
     * Steps forward one month, wrapping from month 11 to month 0 of the next year.
     */
    private void nextMonth() {
        month++;
        if (month >= 12) {
            month = 0;
            year++;
        }

        calculateDates();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        drawGraphOnCanvas(canvas);
    }

    /**
     * Each section sets the color, style and text size it needs, because every section shares the
     * same Paint.
     */
    protected synchronized void drawGraphOnCanvas(Canvas canvas) {
        Rect txtBounds = new Rect();

        width = getWidth();
        height = getHeight();

        // height is an int, so this division drops the fraction: a 500 px view gives a 62 px
        // header and cells of (500 - 62) / 7 ≈ 62.6 px.
        headerHeight = height / 8;
        cellWidth = width / (float)COL_COUNT;
        cellHeight = (height - headerHeight) / (float)ROW_COUNT;

        // anti aliasing is a good thing
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // fill the background
        canvas.drawRGB(255, 255, 255);

        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(ViewHelper.scaleSPtoPixel(getContext(), 15));

        String headerText = headerDateFormat.format(startDate.getTime());
        // Upper-cases only the first character, since the locale's month name may start in
        // lowercase.
        headerText = headerText.substring(0, 1).toUpperCase(Locale.getDefault()) + headerText.substring(1);
        paint.getTextBounds(headerText, 0, headerText.length(), txtBounds);
        // Putting the baseline at half the header plus half the text height centers the title
        // vertically.
        canvas.drawText(headerText, width / 2, headerHeight / 2f + txtBounds.height() / 2, paint);

        // Grid
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, width, height, paint);
        // Line under the day-name row, separating it from the weeks.
        canvas.drawLine(0, headerHeight + cellHeight, width, headerHeight + cellHeight, paint);

        // Previous and next month buttons
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);

        float buttonSize = ViewHelper.scaleDPtoPixel(getContext(), 18);
        Path prevArrow = new Path();
        // A left-pointing triangle, buttonSize wide, centered at (cellWidth / 2, cellHeight / 2).
        prevArrow.moveTo(cellWidth / 2f + buttonSize / 2, cellHeight / 2f - buttonSize / 2);
        prevArrow.lineTo(cellWidth / 2f + buttonSize / 2, cellHeight / 2f + buttonSize / 2);
        prevArrow.lineTo(cellWidth / 2f - buttonSize / 2, cellHeight / 2f);
        prevArrow.close();
        canvas.drawPath(prevArrow, paint);

        Path nextArrow = new Path();
        // The same triangle mirrored at the right edge, pointing right.
        nextArrow.moveTo(width - cellWidth / 2f - buttonSize / 2f, cellHeight / 2f - buttonSize / 2f);
        nextArrow.lineTo(width - cellWidth / 2f - buttonSize / 2f, cellHeight / 2f + buttonSize / 2f);
        nextArrow.lineTo(width - cellWidth / 2f + buttonSize / 2f, cellHeight / 2f);
        nextArrow.close();
        canvas.drawPath(nextArrow, paint);

        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(ViewHelper.scaleSPtoPixel(getContext(), 18));

        for (int i = 0; i < dayNames.length; i++) {
            paint.getTextBounds(dayNames[i], 0, dayNames[i].length(), txtBounds); // txtBounds now contains the text bounds for this paint
            // Column i's label, centered in row 0 just below the header.
            canvas.drawText(dayNames[i], i*cellWidth + cellWidth / 2, headerHeight + cellHeight / 2f + txtBounds.height() / 2, paint);
        }

        // Null unless the selected date lies in the month shown.
        Cell selectedCell = getCellForSelectedDate();
        if (selectedCell != null) {
            L.i("Selected cell " + selectedCell.col + "x" + selectedCell.row);
        }

        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(ViewHelper.scaleSPtoPixel(getContext(), 18));
        // The bounds of a single digit give one text height for centering every day number.
        paint.getTextBounds("1", 0, 1, txtBounds);

        for (int day = 1; day <= daysInMonth; day++) {
            // With firstDayCol 2, day 1 has index 2 and sits at col 2, row 1; day 6 has index 7
            // and sits at col 0, row 2.
            int col = (firstDayCol + day - 1) % COL_COUNT;
            int row = ((firstDayCol + day - 1) / COL_COUNT) + 1;

            float cx = col * cellWidth + cellWidth / 2f;
            float cy = headerHeight + row * cellHeight + cellHeight / 2f;

            JSONObject dayJson = monthAvailabilityJson != null ? monthAvailabilityJson.optJSONObject("" + day) : null;
            // Days missing from the data count as availability 0.
            int dayAvailability = dayJson != null ? dayJson.optInt("a", 0) : 0;

            paint.setColor(availabilityColors[dayAvailability]);

            // The selected cell gets a gray fill and white text instead of its availability color.
            if (selectedCell != null && selectedCell.col == col && selectedCell.row == row) {
                L.i("Setting selected colors and fill rect");
                paint.setColor(Color.GRAY);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(cx - cellWidth / 2, cy - cellHeight / 2, cx + cellWidth / 2, cy + cellHeight / 2, paint);
                paint.setColor(Color.WHITE);
            }

            canvas.drawText("" + day, cx, txtBounds.height() / 2 + cy, paint);
        }
    }

    /**
     * Returns null for points in the header. Otherwise the floored coordinates give col and row,
     * where row 0 is the day-name row.
     */
    private Cell getCellForPosition(float x, float y) {
        Cell cell = null;

        if (y > headerHeight) {
            int col = (int)Math.floor(x / cellWidth);
            int row = (int)Math.floor((y - headerHeight) / cellHeight);
            cell = new Cell(col, row);
        }

        return cell;
    }

    private int getDayForCell(int col, int row) {
        // Reverses the drawing formula: with firstDayCol 2, col 0 and row 2 give 1 + 7 - 2 = 6.
        // Row 0 and the empty cells around the month fall outside 1..daysInMonth and return 0.
        int day = (col + 1) + ((row - 1) * COL_COUNT) - firstDayCol;
        if (day < 1 || day > daysInMonth) {
            day = 0;
        }

        return day;
    }

    /**
     * Returns null when nothing is selected or when the selection lies in another month.
     */
    private Cell getCellForSelectedDate() {
        Cell cell = null;

        if (selectedDate != null) {
            int selYear = selectedDate.get(Calendar.YEAR);
            int selMonth = selectedDate.get(Calendar.MONTH);
            int selDay = selectedDate.get(Calendar.DAY_OF_MONTH);

            if (selYear == year && selMonth == month) {
                return getCellForDayOfSelectedMonth(selDay);
            }
        }

        return cell;
    }

    /**
     * Uses the same index-to-cell mapping as the drawing loop, so the highlight lands on the drawn
     * day.
     */
    private Cell getCellForDayOfSelectedMonth(int day) {
        int row = ((firstDayCol + day - 1) / COL_COUNT) + 1;
        int col = (firstDayCol + day - 1) % COL_COUNT;

        return new Cell(col, row);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returning true, including for ACTION_DOWN, keeps the view receiving the rest of the
        // gesture; without it, ACTION_UP would not arrive.
        final boolean receiveEventUpdates = true;
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // The arrow tap zones are the first and last cell widths of the header band.
                if (x < cellWidth && y < headerHeight) {
                    prevMonth();
                } else if (x > width - cellWidth && y < headerHeight) {
                    nextMonth();
                } else if (y > headerHeight) {
                    Cell cell = getCellForPosition(x, y);
                    if (cell != null) {
                        int day = getDayForCell(cell.col, cell.row);
                        if (day > 0) {
                            JSONObject dayJson = monthAvailabilityJson != null ? monthAvailabilityJson.optJSONObject("" + day) : null;
                            if (dayJson != null) {
                                int availability = dayJson.optInt("a", 0);
                                // A day with availability 0 or no entry cannot be selected, and
                                // the earlier selection stays.
                                if (availability > 0) {
                                    selectedDate = Calendar.getInstance();
                                    selectedDate.set(year, month, day);
                                }
                            }

                            // Redraws after any tap on a real day, even when the selection did not
                            // change.
                            invalidate();
                        }
                    }
                }

                break;
        }

        return receiveEventUpdates;
    }

    /**
     * Grid position, where row 0 is the day-name row; the constructor takes col before row.
     */
    private class Cell {
        public int row, col;

        public Cell(int col, int row) {
            this.row = row;
            this.col = col;
        }
    }

}
