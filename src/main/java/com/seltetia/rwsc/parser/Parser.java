/*
 * Picks rounded axis bounds, a step size and a line count for a chart from a raw min/max pair.
 * Three candidate step bases (1, 3, 5) are each scaled by the range's order of magnitude, the
 * data's min is rounded down and its max rounded up to multiples of the step, and the candidate
 * with the fewest lines is kept, with preference in the order 1, 3, 5.
 */
package com.seltetia.rwsc.parser;

public class Parser {
    private final static int RWParserBorderTypeMin = 0;
    private final static int RWParserBorderTypeMax = 1;
    /**
     * Results come back through the arrays: minMax is overwritten with the new bounds, div[0] gets
     * the step and count[0] the line count. Example with min 7, max 37: the counts are 2, 3 and 5
     * for bases 5, 3 and 1. Base 1 loses (5 lines), and base 3 wins because 3 ≤ 4. That gives
     * bounds 0..60, a step of 30 and 3 lines.
     */
    public static void scaleMinMaxValuesWithShiftAndLinesCount(float[] minMax, float[] div, int[] count) {
        float m_min = minMax[0];
        float m_max = minMax[1];
        
        float maxMinDiv = m_max - m_min;

        long[] div50_1 = new long[1];
        long[] div50_2 = new long[1];
        long min50 = getBorder(RWParserBorderTypeMin, 5.0f, m_min, div50_1, maxMinDiv);
        long max50 = getBorder(RWParserBorderTypeMax, 5.0f, m_max, div50_2, maxMinDiv);
        long count50 = (max50 - min50) / Math.max(div50_1[0], div50_2[0]) + 1;
        
        long[] div25_1 = new long[1];
        long[] div25_2 = new long[1];
        long min25 = getBorder(RWParserBorderTypeMin, 3.0f, m_min, div25_1, maxMinDiv);
        long max25 = getBorder(RWParserBorderTypeMax, 3.0f, m_max, div25_2, maxMinDiv);
        long count25 = (max25 - min25) / Math.max(div25_1[0], div25_2[0]) + 1;
        
        long[] div10_1 = new long[1];
        long[] div10_2 = new long[1];
        long min10 = getBorder(RWParserBorderTypeMin, 1.0f, m_min, div10_1, maxMinDiv);
        long max10 = getBorder(RWParserBorderTypeMax, 1.0f, m_max, div10_2, maxMinDiv);
        long count10 = (max10 - min10) / Math.max(div10_1[0], div10_2[0]) + 1;
        
        long div1;
        long div2;
        // A candidate wins if its count is the smallest or is at most 4, tested in the order base
        // 1, base 3, base 5.
        if ((count10 <= count25 && count10 <= count50) || count10 <= 4) {
            m_min = min10;
            m_max = max10;
            div1 = div10_1[0];
            div2 = div10_2[0];
        }
        else if ((count25 <= count10 && count25 <= count50) || count25 <= 4) {
            m_min = min25;
            m_max = max25;
            div1 = div25_1[0];
            div2 = div25_2[0];
        }
        else {
            m_min = min50;
            m_max = max50;
            div1 = div50_1[0];
            div2 = div50_2[0];
        }
        
        float startMin = minMax[0];
        float tempMin = m_max;
        float i_div = Math.max((float) div1, (float) div2);
        // Rebuilds the minimum by stepping down from the chosen maximum until it reaches or passes
        // the original minimum. This keeps the minimum on the same step grid as the maximum.
        while (tempMin > startMin) {
            tempMin -= i_div;
        }
        m_min = tempMin;
        int lineCount = (int)((m_max - m_min) / i_div) + 1;
        // A chart with 3 lines or fewer gets one extra step below, but only when that step keeps
        // the minimum at or above zero.
        if (m_min >= i_div && lineCount <= 3) {
            m_min -= i_div;
            lineCount = (int)((m_max - m_min) / i_div) + 1;
        }
         minMax[0] =m_min;
         minMax[1] =m_max;
         count[0]=lineCount;
         div[0]=i_div;
    }
    
    /**
     * The step is divNumber times a power of ten set by the data range. For ranges under 10, the
     * power comes from the value's own digit count: for 7 it is 1, so base 3 gives step 3. div[0]
     * receives the step. The border is computed with integer-truncated values.
     */
    private static long getBorder(int type, float divNumber, float value, long[] div, float maxMinDif) {
        int count = 1;
        float number = value;
        while (number > 9.0f) {
            number = number / 10.0f;
            count++;
        }
        
        float shift = divNumber;
        if (maxMinDif >= 1000000000.0f)
            shift = shift * 1000000000.0f;
        else if (maxMinDif >= 100000000.0f)
            shift = shift * 100000000.0f;
        else if (maxMinDif >= 10000000.0f)
            shift = shift * 10000000.0f;
        else if (maxMinDif >= 1000000.0f)
            shift = shift * 1000000.0f;
        else if (maxMinDif >= 100000.0f)
            shift = shift * 100000.0f;
        else if (maxMinDif >= 10000.0f)
            shift = shift * 10000.0f;
        else if (maxMinDif >= 1000.0f)
            shift = shift * 1000.0f;
        else if (maxMinDif >= 100.0f)
            shift = shift * 100.0f;
        else if (maxMinDif >= 10.0f)
            shift = shift * 10.0f;
        else
            shift = (float)((shift * Math.pow(10, count - 1)));
        div[0] = (long)shift;
        // Now need to be nearest shift multiple of the value
        long result = 0;
        if (type == RWParserBorderTypeMax) {
            // Rounds up to the next multiple of the step. A value already on a multiple still
            // moves one full step up: with step 10, both 37 and 40 give 40 and 50.
            result = (long)value + (((long)shift - ((long)value % (long)shift)));
        }
        else {
            // Rounds down to a multiple of the step. A value already on a multiple drops one full
            // step: with step 10, 40 gives 30 and 37 gives 30.
            if (((long)value % (long)shift) == 0) {
                result = (long)value - (long)shift;
            }
            else {
                result = (long)value - ((long)value % (long)shift);
            }
        }
        return result;
    }
}
