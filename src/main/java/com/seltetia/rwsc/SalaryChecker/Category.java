/*
 * A category row with an icon id, a name, an expanded flag and an optional selected BaseObject
 * whose presence decides the state.
 */
package com.seltetia.rwsc.SalaryChecker;

public class Category
{
    public static final int CategoryFilled = 0;
    public static final int CategoryCleared = 1;
    
    private BaseObject m_value;
    private int m_state;
    public int iconID;
    public String name;
    public boolean expanded;

    public Category(int iconID, String name)
    {
        this.iconID = iconID;
        this.name = name;
        this.expanded = false;
        this.setValue(null);
    }
    
    public void setValue(BaseObject value)
    {
        m_value = value;
        // The state always follows the value: null gives CategoryCleared and anything else gives
        // CategoryFilled, which is why the constructor sets its initial state through setValue.
        m_state = value == null ? CategoryCleared: CategoryFilled;
    }

    public BaseObject getValue()
    {
        return m_value;
    }
    
    public int getState()
    {
        return m_state;
    }
}
