package com.renvozo.library.account.widget.date.wheel;

/**
 * Serves the consecutive integers minValue..maxValue, both ends inclusive, as wheel labels.
 */
public class IntRangeWheelAdapter implements WheelAdapter {
    // items range
    private int minValue;
    private int maxValue;

    // format
    private String labelFormat;

    /**
     * Default
     */
    public IntRangeWheelAdapter() {
        this(0, 9);
    }

    /**
     * Constructor
     *
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    public IntRangeWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    /**
     * Constructor
     *
     * @param minValue    the wheel min value
     * @param maxValue    the wheel max value
     * @param labelFormat format
     */
    public IntRangeWheelAdapter(int minValue, int maxValue, String labelFormat) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.labelFormat = labelFormat;

    }

    @Override
    public int getItemCount() {
        // Both bounds count, so 0..9 gives 10 items. A maxValue below minValue gives zero or a
        // negative count.
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        // Indexes outside the range return null instead of throwing.
        if (index >= 0 && index < getItemCount()) {
            int value = minValue + index;
            return labelFormat != null ? String.format(labelFormat, value) : Integer.toString(value);
        }
        return null;
    }

    @Override
    public int getMaxTextLength() {
        // Digits of the larger magnitude, plus one for a minus sign. For -12..5 that is
        // "12".length() = 2, then 3.
        int max = Integer.toString(Math.max(Math.abs(maxValue), Math.abs(minValue))).length();
        if(minValue < 0)
            max++;
        return max;
    }
}
