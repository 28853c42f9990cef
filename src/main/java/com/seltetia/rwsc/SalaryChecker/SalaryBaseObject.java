/*
 * Parses a salary range text into integer minimum and maximum amounts and converts them between
 * time units and currencies. The range text is name, parsed lazily into m_min and m_max, while
 * salaryType supplies the currency code and the "PER ..." unit. setCurrency calls reload, which
 * parses again, scales to a yearly figure and multiplies by a SupportDB exchange rate, leaving the
 * amounts per annum. setRangeType then rescales from the current unit by a ratio of working hours.
 * parseValue formats amounts for display with k, m or M suffixes.
 */
package com.seltetia.rwsc.SalaryChecker;

import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.currency.Currency;
import com.seltetia.rwsc.database.SupportDB;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SalaryBaseObject extends BaseObject
{
    public static final String kRWSalaryAnnum = "annum";
    public static final String kRWSalaryMonth = "month";
    public static final String kRWSalaryWeek = "week";
    public static final String kRWSalaryDay = "day";
    public static final String kRWSalaryHour = "hour";
    /**
     * Month is the fallback when salaryType names no recognised unit.
     */
    public static final String kRWSalaryDefault = kRWSalaryMonth;
    public static final String kThousandExp = "k";
    public static final String kMillionExp = "m";
    public static final String kBillionExp = "M";
    public static final String kNormalExp = "";
    /**
     * Multipliers for the k, m and M suffixes; all fit in an int.
     */
    public static final int kBillion = 1000000000;
    public static final int kMillion = 1000000;
    public static final int kThousand = 1000;
    
    public int year;
	/**
	 * The last space-separated token, cut at "/", gives the currency code, and the word after "PER
	 * " gives the unit; it must be non-null before either detect method runs.
	 */
	public String salaryType;
	public String jobType;
	public int roleID;
	
    /**
     * Unit that m_min and m_max are currently expressed in; reload resets it to annum because
     * scaleMaxMin leaves yearly values.
     */
    private String m_currentTimeRange = kRWSalaryAnnum;
    private String m_originalType;
    /**
     * -1 marks an amount not yet parsed or not found in name.
     */
    private int m_max = -1;
    private int m_min = -1;
    private Currency m_cur = null; 
    /**
     * Stays null until a lookup succeeds, so each call to detectOriginalCurrency tries again.
     */
    private Currency m_originCur;
    
    public Currency getCurrency()
    {
        return m_cur;
    }
    
    /**
     * Recomputes both amounts from the text, so any earlier setRangeType conversion is dropped and
     * the amounts end up per annum.
     */
    public void setCurrency(Currency cur)
    {
        m_cur = cur;
        this.reload();
    }
    
    private void detectOriginalCurrency()
    {
        if(m_originCur == null)
        {
            String pair = this.salaryType.trim();
            String[] splitResult = pair.split(" ");
            // Needs at least two space-separated tokens; a last token "ABC/DEF" gives the code
            // "ABC".
            if(splitResult.length >= 2)
            {
                String def = splitResult[splitResult.length-1];
                splitResult = def.split("/");
                if(splitResult.length > 0)
                    def = splitResult[0];
                
                // Uses the shared currency cache when it exists; otherwise makes one database
                // lookup under the app-wide "lock" monitor.
                Map<String, Currency> cache = SupportDB.getCurrencyCache();
                if(cache == null)
                {
                    synchronized("lock")
                    {
                        SupportDB supportDB = new SupportDB(RootController.getAppContext());
                        m_originCur = supportDB.getCurrencyFastWithCode(def);
                        supportDB.close();
                    }
                }
                else
                {
                    m_originCur = cache.get(def);
                }
            }
        }
    }
    
    public Currency getOriginalCurrency()
    {
        this.detectOriginalCurrency();
        return m_originCur;
    }
    
    private void detectOriginalTimeType()
    {
    	if(m_originalType == null)
    	{
            String type = this.salaryType;
            // "ABC PER MONTH" splits to "MONTH", which is lowercased to "month"; text before "PER
            // " is ignored.
            String[] splitResult = type.split("PER ");
            if(splitResult.length >= 2)
            {
                splitResult = splitResult[1].split(" ");
                type = splitResult[0].toLowerCase(Locale.getDefault());
                
                // The matching constant is stored, not the parsed string, so the reference
                // comparisons in hoursInType recognise it.
                if(type.equals(kRWSalaryAnnum))
                    m_originalType = kRWSalaryAnnum;
                else if(type.equals(kRWSalaryMonth))
                    m_originalType = kRWSalaryMonth;
                else if(type.equals(kRWSalaryWeek))
                    m_originalType = kRWSalaryWeek;
                else if(type.equals(kRWSalaryDay))
                    m_originalType = kRWSalaryDay;
                else if(type.equals(kRWSalaryHour))
                    m_originalType = kRWSalaryHour;
            }
            
            if(m_originalType == null)
                m_originalType = kRWSalaryDefault;
    	}
    }
    
    /**
     * Compared by reference, so pass the k constants themselves. Any other string, hour included,
     * counts as 1 hour. Annum is 2000, month 166.67, week 38.46 and day 8.
     */
    private float hoursInType(String type)
    {
        float result = 1.0f;
        
        if(type == kRWSalaryAnnum)
            result = 2000.0f;
        else if(type == kRWSalaryMonth)
            result = 2000.0f / 12.0f;
        else if(type == kRWSalaryWeek)
            result = 2000.0f / 52.0f;
        else if(type == kRWSalaryDay)
            result = 2000.0f / 250.0f;
        
        return result;
    }
    
    /**
     * Hours in the new unit divided by hours in the current one: annum to month is 166.67 / 2000,
     * about 0.0833, so 60000 becomes 5000.
     */
    private float factorForTypes(String newType, String currentType)
    {
        float newTypeHours = this.hoursInType(newType);
        float currentTypeHours = this.hoursInType(currentType);
        
        return newTypeHours / currentTypeHours;
    }
    
    /**
     * Callers must pass one of the unit constants; each call rounds both amounts toward zero
     * through the int cast.
     */
    public void setRangeType(String type)
    {
        if(m_originalType == null)
            m_originalType = kRWSalaryDefault;
        
        if(m_currentTimeRange == null)
            m_currentTimeRange = m_originalType;
        
    	float convertFactor = this.factorForTypes(type, m_currentTimeRange);
        m_max = (int)(m_max * convertFactor);
        m_min = (int)(m_min * convertFactor);
        m_currentTimeRange = type;
    }
    
    public String getOriginalTimeType()
    {
        this.detectOriginalTimeType();
        return m_originalType != null ? m_originalType : kRWSalaryDefault;
    }

    /**
     * Order matters: parsing fills the raw amounts, the unit must be known before scaleMaxMin can
     * make them yearly, and the rate is applied last. If either currency is unknown, the amounts
     * stay in the text's own currency.
     */
    private void reload()
    {
        m_max = -1;
        m_min = -1;
        m_currentTimeRange = kRWSalaryAnnum;
        
        this.parseMaxMinIfNeeded();
        this.detectOriginalCurrency();
        this.detectOriginalTimeType();
        this.scaleMaxMin();
        
        if(m_originCur != null && m_cur != null)
        {
            float rate;
            synchronized("lock")
            {
                SupportDB supportDB = new SupportDB(RootController.getAppContext());
                // The pair is passed as selected currency, then original currency, and both
                // amounts are multiplied by the result.
                rate = supportDB.getRate(m_cur, m_originCur);
                supportDB.close();
            }
            m_min = (int)(m_min * rate);
            m_max = (int)(m_max * rate);
        }        
    }
    
    /**
     * Uses the same 12, 52, 250 and 2000 figures as hoursInType, so 2.5k per day becomes 625000 a
     * year; per-annum values are left alone. The float-to-int cast saturates at Integer.MAX_VALUE
     * rather than wrapping.
     */
    private void scaleMaxMin()
    {
        if(m_originalType == null)
            m_originalType = kRWSalaryDefault;
        
        if(m_originalType.equals(kRWSalaryMonth))
        {
            m_min = (int)(m_min * 12f);
            m_max = (int)(m_max * 12f);
        }
        else if(m_originalType.equals(kRWSalaryWeek))
        {
            m_min = (int)(m_min * 52f);
            m_max = (int)(m_max * 52f);   
        }
        else if(m_originalType.equals(kRWSalaryDay))
        {
            m_min = (int)(m_min * 250f);
            m_max = (int)(m_max * 250f);   
        }
        else if(m_originalType.equals(kRWSalaryHour))
        {
            m_min = (int)(m_min * 2000f);
            m_max = (int)(m_max * 2000f);
        }
        
    }
    
    /**
     * Leaves the amounts at -1 when name is empty or holds no number.
     */
    private void parseMaxMinIfNeeded()
    {
        if (m_max >= 0 && m_max >= 0) 
            return;
        
        if(name == null || name.length() <= 0) 
            return;
        
        // After lowercasing, an m suffix is read as million.
        String rangeString = name.toLowerCase(Locale.US);
        
        // Digits and dots ending in a digit, plus at most one k/m/M suffix. "£30k - 45k." yields
        // "30k" and "45k".
        String pattern = "[0-9\\.]*[0-9][kmM]{0,1}";
 
        Pattern p = Pattern.compile(pattern);
 
        Matcher m = p.matcher(rangeString);
        
        ArrayList<String> matches = new ArrayList<String>();
        
        while (m.find()) 
        {
            matches.add(m.group());
        }
        
        // A single number sets both ends of the range.
        if(matches.size() == 1)
        {
            String temp = matches.get(0);

            String expo = this.exponent(temp);
            
            int tempVal = this.convertToAbs(temp,expo);
            m_min = tempVal;
            m_max = tempVal;
        }
        else if(matches.size() > 1)
        {
            // Only the first and last numbers count: with "30 - 45k", min parses to 30 and max to
            // 45000, and the rule below raises min to 30000.
            String temp = matches.get(0);
            String expoMin = this.exponent(temp);
            m_min = this.convertToAbs(temp, expoMin);
            
            temp = matches.get(matches.size() - 1);
            String expo = this.exponent(temp);
            m_max = this.convertToAbs(temp, expo);
            // A minimum without its own suffix takes the maximum's magnitude
            if(expo == kBillionExp && expoMin == kNormalExp)
            {
                m_min *= kBillion;
            }
            else if(expo == kMillionExp && expoMin == kNormalExp)
            {
                m_min *= kMillion;
            }
            else if(expo == kThousandExp && expoMin == kNormalExp)
            {
                m_min *= kThousand;
            }
        }
    }
    
    /**
     * Returns the suffix constant itself, which convertToAbs compares by reference; input of one
     * character is always treated as having no suffix.
     */
    private String exponent(String temp)
    {
        String expo = kNormalExp;
        
        if(temp != null && temp.length() > 1)
        {
            String lastChar = String.valueOf(temp.charAt(temp.length()-1));
        
            if(lastChar.equals(kThousandExp))
            {
                expo = kThousandExp;
            }
            else if(lastChar.equals(kMillionExp))
            {
                expo = kMillionExp;
            }
            else if(lastChar.equals(kBillionExp))
            {
                expo = kBillionExp;
            }
        }
        
        return expo;
    }
    
    /**
     * "2.5m" with the million suffix gives 2.5 × 1000000 = 2500000. A one-character match such as
     * "7" returns -1. A match with two dots, such as "1.2.3", makes Double.valueOf throw
     * NumberFormatException, which nothing here catches.
     */
    private int convertToAbs(String temp, String exp)
    {
        int result = -1;
        
        if(temp != null && temp.length() > 1)
        {
            Double tempVal;
            if(exp == kThousandExp)
            {
                tempVal = Double.valueOf(temp.substring(0, temp.length()-1)) * kThousand;
            }
            else if(exp == kMillionExp)
            {
                tempVal = Double.valueOf(temp.substring(0, temp.length()-1)) * kMillion;
            }
            else if(exp == kBillionExp)
            {
                tempVal = Double.valueOf(temp.substring(0, temp.length()-1)) * kBillion;
            }
            else
            {
                tempVal = Double.valueOf(temp);
            }
            result = tempVal.intValue();
        }
        
        return result;
    }
    
    /**
     * Parses on first use; the result includes any currency or unit conversion done since, or is
     * -1 if no number was found.
     */
    public int getMax()
    {
        this.parseMaxMinIfNeeded();
        return m_max;
    }
    
    public int getMin()
    {
        this.parseMaxMinIfNeeded();
        return m_min;
    }
    
    /**
     * Uses the largest of billion, million and thousand that is not above val; smaller values are
     * floored and printed as plain integers.
     */
    public static String parseValue(float val)
    {
        String result = "";
        
        if(val >= kBillion)
        {
            result = determine(val, kBillion, kBillionExp);
        }
        else if(val >= kMillion)
        {
            result = determine(val, kMillion, kMillionExp);
        }
        else if(val >= kThousand)
        {
            result = determine(val, kThousand, kThousandExp);
        }
        else
        {
            int tempv = (int)Math.floor(val);
            result = String.format(Locale.getDefault(),"%d", tempv);
        }
        
        return result;
    }
    
    /**
     * Prints a whole number when the fraction of val / exp is below 0.1 and one decimal otherwise:
     * 45050 gives "45k", 45500 gives "45.5k" and 45960 gives "46.0k" because %.1f rounds. Both
     * formats use the default locale, so the decimal separator follows it.
     */
    private static String determine(double val, double exp, String postfix)
    {
    	if(postfix == null) 
    		postfix="";
        double divres = val / exp; 
        double diff = divres - Math.floor(divres);
        String result = "";
        if(diff < .1)
        {
            result = String.format(Locale.getDefault(),"%d" + postfix, (int)divres);
        }
        else
        {
        	result = String.format(Locale.getDefault(),"%.1f" + postfix, divres);
        }
        
        return result;
    }
}
