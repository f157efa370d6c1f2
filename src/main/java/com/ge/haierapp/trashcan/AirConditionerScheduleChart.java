/*
 * Draws a weekly schedule chart: seven day columns, each with up to eight vertical colored lines,
 * one per schedule slot. setScheduleInfo stores the list, clears dirty and requests a redraw;
 * onDraw sees dirty false and calls rebuildSchedule, which maps each entry's time to a fraction of
 * the day and places it in its slot on every day it is checked. layoutDay then orders a day's
 * cells from latest to earliest start and makes each line run down to the start of the next later
 * one, with a minimum length. onDraw grows animatedLength toward length and keeps posting redraws
 * until each line settles.
 */
package com.ge.haierapp.trashcan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.ge.haierapp.R;
import com.ge.haierapp.schedule.ScheduleInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AirConditionerScheduleChart extends View {
    private final int slotCount = 8;
    private final int dayCount = 7;
    /**
     * One paint per slot; a schedule's getSlotIndex picks both its cell column and its color.
     */
    private Paint[] slotPaints = new TextPaint[slotCount];

    /**
     * Indexed [day][slot], with day 0 Monday through 6 Sunday as filled by rebuildSchedule.
     */
    private ScheduleCell cells[][] = new ScheduleCell[dayCount][slotCount];

    private int chartHeight;

    private final int lineInset = 15;
    /**
     * Shortest line as a fraction of chartHeight, enough for both insets plus one pixel, e.g.
     * chartHeight 400 gives 31/400 = 0.0775.
     */
    private float minSegment;
    private static float minStepPx = 0.5f;

    private ArrayList<ScheduleInfo> scheduleItems = new ArrayList<ScheduleInfo>();

    /**
     * False means the list changed and the cells must be rebuilt at the next draw; rebuildSchedule
     * sets it back to true.
     */
    private boolean dirty;

    public AirConditionerScheduleChart(Context context) {
        super(context);
        init(null, 0);
    }

    public AirConditionerScheduleChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AirConditionerScheduleChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private float parseTimeFraction(String timeFraction){
        float time, hour, min;

        hour = Integer.parseInt(timeFraction.split(":")[0]);
        min  = Integer.parseInt(timeFraction.split(":")[1]);

        // Maps "HH:mm" to a day fraction, e.g. "18:30" gives (18 + 0.5) / 24 ≈ 0.771.
        time = (hour + min/60.0f)/24.0f;

        return time;
    }

    /**
     * Sorts keys ascending by their map values and then reverses them; the values must be
     * Comparable.
     */
    public static List sortKeysByValueDesc(final Map map) {
        List keys = new ArrayList();
        keys.addAll(map.keySet());

        Collections.sort(keys, new Comparator<Object>() {

            public int compare(Object key1, Object key2) {
                Object value1 = map.get(key1);
                Object value2 = map.get(key2);
                return ((Comparable)value1).compareTo(value2);
            }
        });

        Collections.reverse(keys);

        return keys;
    }

    private void layoutDay(int day){
        final HashMap<Integer, Float> layoutMap = new HashMap();

        ScheduleCell cellsOfTheDay[] = cells[day];

        // sort the order by start of segments
        for(int i=0; i < slotCount; i++){
            layoutMap.put(i, cellsOfTheDay[i].fraction);
        }

        // Starting at 1.0, the bottom of the chart, so the latest entry of the day runs to the
        // bottom.
        Float previousSlotTop = 1.0f;
        Float previousFraction = 1.0f;

        List desc = sortKeysByValueDesc(layoutMap);

        for(Object i : desc){
            int k = ((Integer)i).intValue();

            // Empty cells (-1) sort last, and a start equal to the previous one gets zero length,
            // so onDraw skips them.
            if(cellsOfTheDay[k].fraction != -1.0f && cellsOfTheDay[k].fraction != previousFraction){
                float deltaFromPrev = (previousSlotTop - cellsOfTheDay[k].fraction);
                // With minSegment 0.0775: an entry at 0.75 gets top 0.75 and length 0.25; a next
                // entry at 0.72 is only 0.03 above, so it gets top 0.6725 and length 0.0775, and
                // later entries measure from 0.6725.
                if(deltaFromPrev < minSegment){
                    // layout to minimum length
                    cellsOfTheDay[k].top = previousSlotTop - minSegment;
                    cellsOfTheDay[k].length = minSegment;
                }else {
                    cellsOfTheDay[k].top = cellsOfTheDay[k].fraction;
                    cellsOfTheDay[k].length = deltaFromPrev;
                }
                previousSlotTop = cellsOfTheDay[k].top;
                previousFraction = cellsOfTheDay[k].fraction;
            }else{
                cellsOfTheDay[k].length = 0;
            }
        }
    }

    private void init(AttributeSet attrs, int defStyle) {
        if (Build.VERSION.SDK_INT <= 18) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        for(int i=0; i < dayCount; i++) {
            for (int j=0; j < slotCount; j++){
                cells[i][j] = new ScheduleCell();
            }
        }

        for(int i=0; i < slotCount; i++) {
            slotPaints[i] = new TextPaint();
            slotPaints[i].setStrokeWidth(30);
            slotPaints[i].setStrokeCap(Paint.Cap.ROUND);
        }

        slotPaints[0].setColor(getResources().getColor(R.color.colorWACSchedule1));
        slotPaints[1].setColor(getResources().getColor(R.color.colorWACSchedule2));
        slotPaints[2].setColor(getResources().getColor(R.color.colorWACSchedule3));
        slotPaints[3].setColor(getResources().getColor(R.color.colorWACSchedule4));
        slotPaints[4].setColor(getResources().getColor(R.color.colorWACSchedule5));
        slotPaints[5].setColor(getResources().getColor(R.color.colorWACSchedule6));
        slotPaints[6].setColor(getResources().getColor(R.color.colorWACSchedule7));
        slotPaints[7].setColor(getResources().getColor(R.color.colorWACSchedule8));

        // A view usually has no size yet when constructed, so onSizeChanged sets these two again
        // once it is laid out.
        chartHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        minSegment = (2f * lineInset + 1)/chartHeight;
    }

    /**
     * A later schedule in the same slot overwrites earlier ones day by day, including clearing
     * days it leaves unchecked.
     */
    private void setCellValue(boolean enabled, int day, int slot, float fraction){
        if(enabled) {
            cells[day][slot].fraction = fraction;
        }else{
            cells[day][slot].fraction = -1;
            // Zeroed so the line grows from nothing when the cell is enabled again.
            cells[day][slot].animatedLength = 0;
        }
    }

    private void resetCells(){
        for(int i=0; i < dayCount; i++ ) {
            for(int j=0; j < slotCount; j++){
               cells[i][j].reset();
            }
        }
    }

    /**
     * Cell reset leaves animatedLength alone, so lines that stay enabled animate from their
     * current length to the new one.
     */
    public void rebuildSchedule(){
        dirty = true;
        resetCells();

        if(!scheduleItems.isEmpty()){
            for(ScheduleInfo schedule : scheduleItems){
                float fraction = parseTimeFraction(schedule.time);
                int slot = schedule.getSlotIndex();
                setCellValue(schedule.monday, 0, slot, fraction);
                setCellValue(schedule.tuesday, 1, slot, fraction);
                setCellValue(schedule.wednesday, 2, slot, fraction);
                setCellValue(schedule.thursday, 3, slot, fraction);
                setCellValue(schedule.friday, 4, slot, fraction);
                setCellValue(schedule.saturday, 5, slot, fraction);
                setCellValue(schedule.sunday, 6, slot, fraction);
            }

            for(int i=0; i < dayCount; i++) {
                layoutDay(i);
            }
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(!dirty){
            // schedule data changed since the last layout, rebuild it
            rebuildSchedule();
        }

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();

        // Each day gets an equal column with its lines at the center, e.g. a width of 700 without
        // padding gives x = 50, 150, and so on.
        float dayWidth = (getWidth() - paddingLeft - paddingRight) / (float)dayCount;

        int x = 0, y = 0, segment;
        // This local shadows the field and only records whether any line is still moving this
        // frame.
        boolean dirty = false;
        float lenResider;

        for(int i =0; i < dayCount; i++){
            x = (int) (i*dayWidth + dayWidth/2);
            for(int j=0; j < slotCount; j++){
                if(cells[i][j].length == 0) continue;

                // compute vertical
                y = (int) (cells[i][j].top * chartHeight) + paddingTop;
                segment = (int) (cells[i][j].animatedLength * chartHeight);
                // animate the drawn length towards the target length
                lenResider = (cells[i][j].length - cells[i][j].animatedLength) * 0.2f;

                if(lenResider * chartHeight > minStepPx) {
                    cells[i][j].animatedLength += lenResider;
                }else{
                    cells[i][j].animatedLength = cells[i][j].length;
                }

                if(lenResider != 0) dirty = true;

                // Draws the length from before this frame's step, shortened by lineInset at each
                // end.
                canvas.drawLine(x, y + lineInset, x, y + segment - lineInset, slotPaints[j]);
            }
        }

        if(dirty){
            // Requests another frame until every line has reached its length.
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // E.g. h 430 with 15 px top and bottom padding gives 400.
        chartHeight = h - getPaddingTop() - getPaddingBottom();
        minSegment = (2f * lineInset + 1)/chartHeight;
    }

    public void setScheduleInfo(ArrayList<ScheduleInfo> schedules){
        // Keeps the caller's list object; the cells are rebuilt from it at the next draw.
        scheduleItems = schedules;

        dirty = false;
        postInvalidate();
    }

    /**
     * fraction is -1 for an empty cell; top and length are fractions of chartHeight set by
     * layoutDay.
     */
    class ScheduleCell{
        public float fraction;
        public float top;
        public float length;

        public float animatedLength;

        public ScheduleCell(){
            reset();

            animatedLength = 0;
        }

        public void reset(){
            fraction = -1;
            top = 0;
            length = 0;
        }
    }
}
