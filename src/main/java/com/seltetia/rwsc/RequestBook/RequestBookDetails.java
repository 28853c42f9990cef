/*
 * Holds the fields of a book request form and turns them into a JSON request body. The constructor
 * builds one Detail per field, each with a label, and gives some of them an array of choices: the
 * static titles, disciplines and sources, country names read from the salaries database, or
 * country names taken from the platform's locales. Building the two country lists also fills two
 * static name-to-ISO-code maps the first time each runs, and getEntity reads the locale map for
 * the chosen country. canBeSended checks the required fields, and getEntity writes every field
 * into one JSON object.
 */
package com.seltetia.rwsc.RequestBook;

import android.database.Cursor;

import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.database.SalariesDB;
import com.seltetia.rwsc.database.SupportDB;
import com.seltetia.rwsc.popup.Detail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class RequestBookDetails {
	/**
	 * Choices for discipline; the chosen string is sent unchanged under "specialisation" in
	 * getEntity.
	 */
	public static String[] disciplines =
	{
		   "Accounting & Finance (Banking/Brokerage)",
	        "Accounting & Finance (Commerce)",
	        "Accounting & Finance (Insurance)",
	        "Accounting & Finance (Investment management)",
	        "Engineering",
	        "Call Centre/Customer Service",
	        "General Management/Consultancy",
	        "HR",
	        "IT & Technology",
	        "Legal",
	        "Operations (Banking/Brokerage)",
	        "Operations (Investment management)",
	        "Public Sector",
	        "Risk & Quant",
	        "Sales, Marketing & Comms",
	        "Secretarial & Support",
	        "Senior Interim Management",
	        "Supply Chain & Logistics",
	        "Tax/Treasury"

		
	};
	
	/**
	 * Choices for title, sent under "title".
	 */
	public static String[] titles=
		{
		
        "Dr",
        "Miss",
        "Mr",
        "Mrs",
        "Ms",
        "Other"
		};
	/**
	 * Choices for heardFrom, sent under "hearaboutrw".
	 */
	public static String[] sources=
		{
		 "Email",
	        "Job Board",
	        "Letter",
	        "Newspaper/Magazine",
	        "Acme Staffing Consultant",
	        "Acme Staffing Website",
	        "Search Engine",
	        "Social Media",
	        "Word of Mouth"
		};
	/**
	 * Sent as "Yes" or "No" under "optincheck"; the constructor starts it as true.
	 */
	public boolean optincheck; 
	/**
	 * Chosen from the database country list and sent under "interestedCountry" with no ""
	 * fallback, so a null value leaves that key out of the JSON, since org.json drops keys put
	 * with null.
	 */
	public Detail intrCountry;
	public  Detail title;
	public Detail firstName;
	public Detail lastName;
	public Detail jobTitle;
	public Detail  companyName;
	public Detail   address1;
	public Detail   address2;
	public Detail   city;
	/**
	 * Chosen from the locale country list; its display name is also the key getEntity uses in
	 * m_allCountriesCache.
	 */
	public Detail   country;
	public Detail   postcode;
	public Detail   phone;
	public Detail   email;
	public Detail   discipline;
	public Detail   heardFrom;

    public RequestBookDetails()
    {
    	 this.optincheck=true;
    	intrCountry 
    = new Detail("Country",null,true, this.countriesFromDB());
    	title 
    = new Detail("Title",null,true, this.titles);
    	firstName 
    = new Detail("First name",null,false, null);
    	lastName 
    = new Detail("Last name",null,false, null);
    	jobTitle 
    = new Detail("Job title",null,false, null);
    	companyName 
    = new Detail("Company name",null,false, null);
    	address1 
    = new Detail("Address 1",null,false,null );
    	address2 
    = new Detail("Address 2",null,false, null);
    	city 
    = new Detail("City",null,false, null);
    	// countries() has to run here, before any getEntity call, because it is the only code that
    	// creates m_allCountriesCache, which getEntity reads.
    	country 
    = new Detail("Country",null,true, this.countries());
    	postcode 
    = new Detail("Postcode",null,false, null);
    	phone 
    = new Detail("Phone number",null,false,null);
    	email 
    = new Detail("Email",null,false,null);
    	discipline
    = new Detail("Discipline",null,true, this.disciplines);
    	heardFrom 
    = new Detail("Heard from ",null,true, this.sources);
    }
    /**
     * True only when every field except address2 is non-null, so address2 is the one optional
     * field; an empty string passes because only null is checked.
     */
    public boolean canBeSended()
    {
        return this.intrCountry.value != null &&
        this.title.value != null &&  
        this.firstName.value != null &&  
        this.lastName.value != null &&  
        this.jobTitle.value != null &&  
        this.companyName.value != null &&  
        this.address1.value != null && 
        this.city.value != null && 
        this.country.value != null && 
        this.postcode.value != null && 
        this.phone.value != null && 
        this.email.value != null &&
        this.discipline.value != null && 
        this.heardFrom.value != null;
    }
    /**
     * Returns null when any step throws, because the exception is only printed and entity is never
     * assigned.
     */
    public StringEntity getEntity()
    {   StringEntity entity =null;
        try
        {
            JSONObject bodyJSON = new JSONObject();
            String countryVal = this.country.value;
            // Java interns string literals, so every synchronized("lock") block in the app uses
            // the same monitor, and SupportDB here and in SalaryBaseObject is never opened by two
            // of these blocks at once.
            synchronized("lock")
            {
                SupportDB supportDB = new SupportDB(RootController.getAppContext());
                // The chosen display name is mapped back to the ISO code of the first locale that
                // gave it, e.g. "France" to "FR", before the lookup.
                supportDB.getNumberForCountry(m_allCountriesCache.get(countryVal));
                supportDB.close();
            }
            // Null values become "" so these keys are always written; only country and
            // interestedCountry are put without that fallback.
            bodyJSON.put("address1", this.address1 .value!= null ? this.address1 .value : "");
            bodyJSON.put("address2", this.address2 .value!= null ? this.address2 .value : "");
            bodyJSON.put("city", this.city .value!= null ? this.city.value : "");
            bodyJSON.put("companyname", this.companyName .value!= null ? this.companyName .value : "");
            bodyJSON.put("country", countryVal);
            bodyJSON.put("email", this.email.value!= null ? this.email.value : "");
            bodyJSON.put("firstname", this.firstName.value!= null ? this.firstName.value : "");
            bodyJSON.put("hearaboutrw", this.heardFrom.value!= null ? this.heardFrom.value : "");
bodyJSON.put("interestedCountry",this.intrCountry.value);
            bodyJSON.put("jobtitle", this.jobTitle.value!= null ? this.jobTitle.value : "");
            bodyJSON.put("lastname", this.lastName.value!= null ? this.lastName.value : "");
            bodyJSON.put("postcode", this.postcode.value!= null ? this.postcode.value : "");
            bodyJSON.put("phonenumber", this.phone.value!= null ? this .phone.value : "");
            bodyJSON.put("specialisation", this.discipline.value!= null ? this.discipline.value : "");
            bodyJSON.put("title", this.title.value!= null ? this.title.value : "");
            bodyJSON.put("optincheck", optincheck ? "Yes" : "No");

            entity = new StringEntity(bodyJSON.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace(); 
        }
        return entity;
    }
    /**
     * Display name to ISO code for each country the locales name, filled only by the call to
     * countries() that creates it.
     */
    private static Map<String, String> m_allCountriesCache;
    /**
     * Country name to ISO code from the database country table, filled only by the call to
     * countriesFromDB() that creates it.
     */
    private static Map<String, String> m_countriesCache;
    /**
     * Returns the names of all rows in the country table, in the order the query sorts them; the
     * ISO codes go only into the static cache.
     */
    public String[] countriesFromDB()
    {
        
    	SalariesDB salariesDB = new SalariesDB(RootController.getAppContext());
    	
        String sql = "SELECT countryid _ID, countryname, isocode FROM country ORDER BY countryname;";
        Cursor cursor = salariesDB.connection().rawQuery(sql, null);
        // Places the cursor before the first row so the loop's first moveToNext lands on row one.
        cursor.moveToPosition(-1);
        ArrayList<String> names = new ArrayList<String>();
        int nameid = cursor.getColumnIndex("countryname");
        int isocodeid = cursor.getColumnIndex("isocode");
        
        // Later calls read the names again but leave the existing map as it is.
        boolean buildCache = false;
        if(m_countriesCache == null)
        {
            buildCache = true;
            m_countriesCache = new HashMap<String, String>();
        }
        
        while (cursor.moveToNext()) 
        {
        	String name = cursor.getString(nameid);
        	String code = cursor.getString(isocodeid);
        	names.add(name);
        	if(buildCache)
        	{
        	    m_countriesCache.put(name, code);
        	}
        }
        cursor.close();
         salariesDB.close();
        return names.toArray(new String[names.size()]);
    }
    /**
     * Builds a sorted list of distinct country names in US English from all available locales,
     * skipping locales that have no country.
     */
    public String[] countries()
    {
        boolean needCache = false;
        if(m_allCountriesCache == null)
        {
            needCache = true;
            m_allCountriesCache = new HashMap<String, String>();
        }
        
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<String>();
        for (Locale locale : locales)
        {
            // Several locales can share a country, e.g. en_US and es_US both give "United States";
            // the contains check keeps the first one, so the first locale's code goes into the
            // cache.
            String country = locale.getDisplayCountry(Locale.US);
            if (country.trim().length()>0 && !countries.contains(country)) 
            {
                countries.add(country);
                if(needCache)
                {
                    String isoCountry = locale.getCountry();
                    m_allCountriesCache.put(country, isoCountry);
                }
            }
        }
        // Sorting runs after caching, so list order does not affect which code was stored.
        Collections.sort(countries);
        return countries.toArray(new String[countries.size()]);
    }
}
