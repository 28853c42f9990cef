/*
 * Saved salary search (role, type, experience, place) together with derived chart bounds.
 * setSalaries takes the largest value of each salary entry and finds the lowest and highest of
 * those, keeping them as raw bounds. It then lets parser.Parser rescale them into min, max and a
 * line count; shift is the scaled range.
 */
package com.seltetia.rwsc.database;

import com.seltetia.rwsc.SalaryChecker.SalaryBaseObject;

public class Favourite {
    public int id;
    public int roleID;
    public String roleType;
    public String roleName;
    public String exp;
    public String city;
    public String country;
    public boolean isActive;
    public boolean isHighlighted = false;

    private SalaryBaseObject[] m_salaries;
    private float m_shift;
    private float m_min;
    private float m_max;
    private int m_resectionCount = 0;

    public float getShift() {
        return this.m_shift;
    }

    public float getMin() {
        return this.m_min;
    }

    public float getMax() {
        return this.m_max;
    }

    public float getRawMax() {
        return this.m_raw_max;
    }

    public float getRawMin() {
        return this.m_raw_min;
    }

    private float m_raw_max = 0.0f;
    private float m_raw_min = 0.0f;

    public SalaryBaseObject[] getSalaries() {
        return this.m_salaries;
    }

    public void setSalaries(SalaryBaseObject[] salaries) {
        this.m_salaries = salaries;

        if (this.m_salaries == null) {
            // With no salaries, shift is -1 and the bounds are 0, while the raw bounds keep their
            // earlier values.
            this.m_shift = -1.0f;
            this.m_min = 0.0f;
            this.m_max = 0.0f;
        } else {
            // -1 marks no value yet. For maxima 300, 500 and 450 the raw min is 300 and the raw
            // max is 500, while an empty array leaves both at -1.
            int max = -1;
            int min = -1;
            for (SalaryBaseObject o: this.m_salaries) {
                int val = o.getMax();

                min = (min == -1) ? val:Math.min(min, val);
                max = (max == -1) ? val:Math.max(max, val);
            }

            m_raw_max = max;
            m_raw_min = min;

            float minMax[] = new float[2];
            minMax[0] = min;
            minMax[1] = max;
            float [] percent = new float[1];
            int [] count  = new int[1];

            // minMax is read and overwritten in place. percent and count are one-slot output
            // arrays, and only count is used.
            com.seltetia.rwsc.parser.Parser.scaleMinMaxValuesWithShiftAndLinesCount(minMax, percent, count);

            this.m_resectionCount = count[0];

            this.m_min = minMax[0];
            this.m_max = minMax[1];
            this.m_shift = this.m_max - this.m_min;
        }
    }

    public int getResectionCount() {
        return this.m_resectionCount;
    }
}
