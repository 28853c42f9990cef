/*
 * Opens a packaged SQLite database of salary reference data and answers the app's lookup queries
 * against it. The constructor deletes the on-disk copy when the stored app version differs, lets
 * the base class create the file if it is absent, and opens it read-write into m_database, which
 * every instance query uses. The data forms a chain country, city, specialism, expertise,
 * industry, role, salary, and most lookups step one level down that chain by the parent's id. Each
 * instance query builds SQL, runs rawQuery, finds column indexes by alias and maps rows to
 * BaseObject subclasses; exceptions are printed and whatever was collected so far (an empty list
 * or null) is returned. The static side throttles a DataBaseCheckRequest to one start per ten
 * minutes and swaps in a downloaded database file, then broadcasts BROADCAST_ACTION.
 */
package com.seltetia.rwsc.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.RootControllerTablet;
import com.seltetia.rwsc.SalaryChecker.BaseObject;
import com.seltetia.rwsc.SalaryChecker.CityBaseObject;
import com.seltetia.rwsc.SalaryChecker.CountryBaseObject;
import com.seltetia.rwsc.SalaryChecker.DisciplineBaseObject;
import com.seltetia.rwsc.SalaryChecker.IndustryBaseObject;
import com.seltetia.rwsc.SalaryChecker.JobTypeBaseObject;
import com.seltetia.rwsc.SalaryChecker.RoleBaseObject;
import com.seltetia.rwsc.SalaryChecker.SalaryBaseObject;
import com.seltetia.rwsc.SalaryChecker.SectorBaseObject;
import com.seltetia.rwsc.common.CommonTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SalariesDB extends DataBase
{
	/**
	 * File name under the inherited DB_PATH; the static updateDBFile uses it directly, so it must
	 * stay equal to what dbName() returns.
	 */
	private static final String DB_NAME = "database.db";
	
	/**
	 * The one connection all instance queries use; it stays null if opening failed and is reset by
	 * close(), after which queries throw inside their try blocks and return an empty list or null.
	 */
	private SQLiteDatabase m_database;
	
	private static String INDUSTRY_TABLE = "industry";
	private static String INDUSTRY_ID = "industryid";
	private static String INDUSTRY_NAME = "industryname";
	/**
	 * Same column name as EXPERTISE_ID, which is what lets industry rows be joined to expertise
	 * rows on i.expertiseid.
	 */
	private static String INDUSTRY_EXP_ID = "expertiseid";
	
	private static String COUNTRY_TABLE = "country";
	private static String COUNTRY_ID = "countryid";
	private static String COUNTRY_NAME = "countryname";
	private static String COUNTRY_ISO = "isocode";

    private static String SPECIALISM_TABLE = "specialism";
    private static String SPECIALISM_ID = "specialismid";
    private static String SPECIALISM_NAME = "specialismname";

    private static String EXPERTISE_TABLE = "expertise";
    private static String EXPERTISE_ID = "expertiseid";
    private static String EXPERTISE_NAME = "expertisename";

    private static String ROLE_TABLE = "roles";
    private static String ROLE_ID = "roleid";
    private static String ROLE_NAME = "rolename";

    private static String CITY_TABLE = "city";
    /**
     * Also a column of the specialism table: getDisciplinesForCity selects and filters specialism
     * rows by it.
     */
    private static String CITY_ID = "cityid";

    private static String SALARY_TABLE = "salary";
    private static String SALARY_ID = "salaryid";
    private static String SALARY_JOBTYPE = "jobtype";
    private static String SALARY_TYPE = "salarytype";
    private static String SALARY_RANGE = "salaryrange";
    /**
     * Integer year compared in getRolesForSectorAndType to keep the latest salary, and used for
     * grouping and ordering in getSalariesForRoleAndJobType.
     */
    private static String SALARY_YEAR = "year";
    private static String SALARY_EXP = "experience";


	/**
	 * SharedPreferences key in "MyPreferences" under which updateDatabaseIfNeeded stores the time,
	 * in milliseconds, of the last check it started.
	 */
	private static final String SalariesDBLastUpdateKey = "SalariesDBLastUpdateKey"; 
	/**
	 * 600000 ms, that is ten minutes between update checks.
	 */
	private static final long SalariesDBExpirationTime = 600000; 
	
	/**
	 * Sent by updateDBFile only after the new file has replaced the old one.
	 */
	public static final String BROADCAST_ACTION = "com.seltetia.rwsc.database.salariesdb.updated";
	
	@Override
	public String dbName()
	{		
		return DB_NAME;
	}
	
	/**
	 * Resource name handed to the base class through this override; it is separate from the
	 * on-disk name returned by dbName().
	 */
	@Override
    public String dbResName()
	{
        return "database.jpg";
	}
	
	/**
	 * Closes only a connection that is still open and always clears the field, so a second call
	 * does nothing.
	 */
	public void close()
	{
		if(m_database!=null && m_database.isOpen())
			m_database.close();
		m_database = null;
	}
	
	public SalariesDB(Context context)
	{		
		// A new instance always has a null field here, so this block runs on every construction.
		if(m_database == null)
		{
		    try
            {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Combines versionName and versionCode, e.g. "2.1" and 14 give "2.1.14", so a
                // change in either counts as a new version.
                String ver = pInfo.versionName + "." + pInfo.versionCode;
                
                String key = "AppVersion";
                SharedPreferences preferences = RootController.getAppContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                String appVersion = preferences.getString(key, null);
                // A missing value (first run) or a different version removes the existing file, so
                // createDBIfNotExist below finds no file for this version.
                if(appVersion == null || !ver.equalsIgnoreCase(appVersion))
                {
                    //It is new version and old database is obsolete
                    File dbFile = new File(DB_PATH + dbName());
                    if(dbFile.exists())
                        dbFile.delete();
                    
                    // The version is stored only after the delete, so the wipe happens once per
                    // version; commit writes synchronously before the database is opened.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(key, ver);
                    editor.commit();
                }
                
            }
		    catch(Exception exc)
		    {
		        // A failure here skips the version check but does not stop the open below.
		        exc.printStackTrace();
		    }
		    
		    // Kept in its own try so the open is attempted even when the version check failed.
		    try
            {
		        createDBIfNotExist(context);
                // If this throws, m_database stays null and the query methods return empty
                // results.
                m_database = SQLiteDatabase.openDatabase(DB_PATH + dbName(), null, SQLiteDatabase.OPEN_READWRITE);
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
            }
		}
	}
	
	/**
	 * Hands out the shared handle; it is null when opening failed or after close().
	 */
	public SQLiteDatabase connection()
	{
		return m_database;
	}
    
    /**
     * Returns every country sorted by name, or an empty list if the query fails.
     */
    public ArrayList<BaseObject> getCountries()
    {
        ArrayList<BaseObject> objects = new ArrayList<BaseObject>();
        try
        {            
            String query = "SELECT " + COUNTRY_ID + " _ID, " + COUNTRY_NAME + " name, " + COUNTRY_ISO + " code FROM " + COUNTRY_TABLE + " ORDER BY name;";
            Cursor cursor = m_database.rawQuery(query, null);
            
            int _id = cursor.getColumnIndex("_ID");
            int _name = cursor.getColumnIndex("name");
            int _code = cursor.getColumnIndex("code");
            
            // Puts the cursor before the first row so that moveToNext starts at row 0.
            cursor.moveToPosition(-1);
            
            while (cursor.moveToNext())
            {            	
            	CountryBaseObject baseObject = new CountryBaseObject();
            	baseObject.id = cursor.getInt(_id);
                baseObject.name = cursor.getString(_name);
                baseObject.isoCode = cursor.getString(_code);
                
                objects.add(baseObject);
            }
            cursor.close();
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
        
        return objects;
    }
    
    /**
     * The name matches as a substring through LIKE with % on both sides, which SQLite compares
     * case-insensitively for ASCII; e.g. "york" matches both "York" and "New York". Each matching
     * row overwrites result, so the last row returned wins, and null means no match or a failed
     * query.
     */
    public BaseObject getCity(String cityName, int countryID)
    {
        BaseObject result =  null;
        try
        {            
            String[] name = new String[] { "%"+cityName+"%", String.valueOf(countryID)};
            
            String query = "SELECT cityid _ID, cityname, countryid FROM " + CITY_TABLE + " AS ss_city WHERE cityname LIKE ? AND countryid = ?;";
            Cursor cursor = m_database.rawQuery(query, name);
            
            int _id = cursor.getColumnIndex("_ID");
            int _name = cursor.getColumnIndex("cityname");
            int _countryid = cursor.getColumnIndex("countryid");
            
            cursor.moveToPosition(-1);
            
            while (cursor.moveToNext())
            {
                CityBaseObject baseObject = new CityBaseObject();
                baseObject.id = cursor.getInt(_id);
                baseObject.name = cursor.getString(_name);
                baseObject.countryID = cursor.getInt(_countryid);
                result = baseObject;
            }
            cursor.close();
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * The argument is matched against the ISO code column, not the country name, as a substring,
     * and the last matching row wins; null comes back when nothing matches. The WHERE clause uses
     * the result alias "code", which SQLite permits.
     */
    public BaseObject getCountry(String name)
    {
        CountryBaseObject result =  null;
        try
        {            
            String[] code = new String[] { "%"+name+"%"};
            
            
            String query = "SELECT " + COUNTRY_ID + " _ID, " +  COUNTRY_NAME + " name, " + COUNTRY_ISO + " code FROM " + COUNTRY_TABLE + " WHERE code LIKE ?;";
            Cursor cursor = m_database.rawQuery(query, code);
            
            int _id = cursor.getColumnIndex("_ID");
            int _name = cursor.getColumnIndex("name");
            int _code = cursor.getColumnIndex("code");
            
            cursor.moveToPosition(-1);
            while (cursor.moveToNext())
            {            	
            	CountryBaseObject baseObject = new CountryBaseObject();
            	baseObject.id = cursor.getInt(_id);
                baseObject.name = cursor.getString(_name);
                baseObject.isoCode = cursor.getString(_code);
                
                result = baseObject;
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Only baseObject.id is used; a null argument throws inside the try and yields an empty list.
     */
    public ArrayList<BaseObject> getCitiesForCountry(BaseObject baseObject)
    {
        ArrayList<BaseObject> object = new ArrayList<BaseObject>();
        try
        {            
            String[] idName = new String[] { ""+baseObject.id };
            
            String query = "SELECT cityid _ID, cityname, countryid FROM " + CITY_TABLE + " AS ss_city WHERE countryid = ? ORDER BY cityname;";
            
            Cursor cursor = m_database.rawQuery(query, idName);
            
            int _id = cursor.getColumnIndex("_ID");
            int _name = cursor.getColumnIndex("cityname");
            int _countryID = cursor.getColumnIndex("countryid");
            
            cursor.moveToPosition(-1); 
            while (cursor.moveToNext())
            {
                CityBaseObject baseCity = new CityBaseObject();
                baseCity.id = cursor.getInt(_id);
                baseCity.name = cursor.getString(_name);
                baseCity.countryID = cursor.getInt(_countryID);

                object.add(baseCity);
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
        
        return object;
    }

    /**
     * Reads specialism rows for the city id and returns them as DisciplineBaseObject, sorted by
     * name.
     */
    public ArrayList<BaseObject> getDisciplinesForCity(BaseObject baseObject)
    {
        ArrayList<BaseObject> objects = new ArrayList<BaseObject>();
        try
        {
            String[] idName = new String[] { ""+baseObject.id };

            String query = "SELECT " + SPECIALISM_ID + " _ID, " + SPECIALISM_NAME + " name, "+ CITY_ID + " cityid FROM "
                    + SPECIALISM_TABLE
                    + " WHERE cityid = ? ORDER BY name;";
            Cursor cursor = m_database.rawQuery(query, idName);

            int _id = cursor.getColumnIndex("_ID");
            int _name = cursor.getColumnIndex("name");
            int _citiID = cursor.getColumnIndex("cityid");

            cursor.moveToPosition(-1);
            while (cursor.moveToNext())
            {
                DisciplineBaseObject disciplineobject = new DisciplineBaseObject();
                disciplineobject.id = cursor.getInt(_id);
                disciplineobject.name = cursor.getString(_name);
                disciplineobject.cityID = cursor.getInt(_citiID);

                objects.add(disciplineobject);
            }

        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }

        return objects;
    }

    /**
     * Returns industries under one expertise id. GROUP BY name folds industries sharing a name
     * into one row, and SQLite does not define which row's industryid that row carries.
     */
    public ArrayList<BaseObject> getIndustryForExpretise(BaseObject baseObject)
    {
        ArrayList<BaseObject> objects = new ArrayList<BaseObject>();
        try
        {
            String[] idName = new String[] { ""+baseObject.id };

            String query = "SELECT " + INDUSTRY_ID + " _ID, " + INDUSTRY_NAME + " name, "+ INDUSTRY_EXP_ID
                        + " expID"
                        + "  FROM " + INDUSTRY_TABLE
                        + " WHERE expID = ? GROUP BY name ORDER BY name;";

            Cursor cursor = m_database.rawQuery(query, idName);

            int _id = cursor.getColumnIndex("_ID");
            int _name = cursor.getColumnIndex("name");
            int _expID = cursor.getColumnIndex("expID");

            cursor.moveToPosition(-1);
            while (cursor.moveToNext())
            {
                IndustryBaseObject industryobject = new IndustryBaseObject();
                industryobject.id = cursor.getInt(_id);
                industryobject.name = cursor.getString(_name);
                industryobject.expertiseID = cursor.getInt(_expID);
                objects.add(industryobject);
            }

        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }

        return objects;
    }
    
    /**
     * Reads expertise rows whose specialismid equals the given id and returns them as
     * SectorBaseObject, with disciplineID holding that specialism id.
     */
    public ArrayList<BaseObject> getExpertiseForSpecialism(BaseObject baseObject)
    {
        ArrayList<BaseObject> objects = new ArrayList<BaseObject>();
        try
        {
            String[] idName = new String[] { ""+baseObject.id };

            String query = "SELECT " +  EXPERTISE_ID + " _ID, " + EXPERTISE_NAME + " name, "+
                    SPECIALISM_ID + " parentID FROM " + EXPERTISE_TABLE + " WHERE parentID = ? ORDER BY name;";

            Cursor cursor = m_database.rawQuery(query, idName);
            
            int _id = cursor.getColumnIndex("_ID");
            int _name = cursor.getColumnIndex("name");
            int _dscplid = cursor.getColumnIndex("parentID");

            cursor.moveToPosition(-1);
            while (cursor.moveToNext())
            {
            	SectorBaseObject sectorObject = new SectorBaseObject();
            	sectorObject.id = cursor.getInt(_id);
            	sectorObject.name = cursor.getString(_name);
            	sectorObject.disciplineID = cursor.getInt(_dscplid);

                objects.add(sectorObject);
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
        
        return objects;
    }

    /**
     * The separator goes before every element but the first: {"a","b","c"} with ", " gives "a, b,
     * c", and an empty array gives "".
     */
    public static String concatStringsWSep(String[] strings, String separator)
    {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for(String s: strings)
        {
            sb.append(sep).append(s);
            sep = separator;
        }
        return sb.toString();
    }

    /**
     * Same joining for integers: [3, 7] with ", " gives "3, 7"; a null element is written as
     * "null".
     */
    public static String concatStringsWSep(List<Integer> strings, String separator)
    {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for(Integer s: strings)
        {
            sb.append(sep).append(String.valueOf(s));
            sep = separator;
        }
        return sb.toString();
    }

    /**
     * Loads full role details for the given role ids, sorted by role name.
     */
    public ArrayList<BaseObject> getRolesForFavIDs(ArrayList<Integer> favIDs)
    {
        ArrayList<BaseObject> result = new ArrayList<BaseObject>();
        try
        {
            // The ids are placed straight into the IN list; an empty list gives "IN ()", which
            // SQLite accepts and which matches no row.
            String idsStr = concatStringsWSep(favIDs, ", ");

            // The joins walk roles to industry, expertise, specialism, city and country, so a role
            // missing any link in that chain is left out.
            String query = 	"SELECT" +
                            " roleid _ID," +
                            " rolename name," +
                            " r.industryid," +
                            " e.expertisename sectorname," +
                            " e.specialismid," +
                            "s.specialismname," +
                            "i." + INDUSTRY_NAME + "," +
                            " c.cityname," +
                            "country.countryname" +
                            " FROM roles AS r" +
                            " JOIN industry AS i ON (r.industryid = i.industryid)" +
                            " JOIN expertise AS e ON (i.expertiseid = e.expertiseid)" +
                            " JOIN specialism AS s ON (s.specialismid = e.specialismid)" +
                            " INNER JOIN city AS c ON (c.cityid = s.cityid)" +
                            " INNER JOIN country AS country ON (country.countryid = c.countryid)" +
                            " WHERE _ID IN (" + idsStr + ") ORDER BY name;";
            Cursor cursor = m_database.rawQuery(query, null);

            int _id = cursor.getColumnIndex("_ID");
            int _name = cursor.getColumnIndex("name");
            // Resolves to r.industryid; sectorID below gets the industry id, while sectorname gets
            // the expertise name aliased in the query.
            int _sectorID = cursor.getColumnIndex(INDUSTRY_ID);
            int _industryname = cursor.getColumnIndex(INDUSTRY_NAME);
            int _sectorname = cursor.getColumnIndex("sectorname");
            int _disciplinename = cursor.getColumnIndex(SPECIALISM_NAME);
            int _cityname = cursor.getColumnIndex("cityname");
            int _countryname = cursor.getColumnIndex("countryname");

            cursor.moveToPosition(-1);
            while (cursor.moveToNext())
            {
                RoleBaseObject baseObject = new RoleBaseObject();
                baseObject.id = cursor.getInt(_id);
                baseObject.name = cursor.getString(_name);
                baseObject.city = cursor.getString(_cityname);
                baseObject.country = cursor.getString(_countryname);
                baseObject.sectorID = cursor.getInt(_sectorID);
                baseObject.sectorname = cursor.getString(_sectorname);
                baseObject.disciplinename = cursor.getString(_disciplinename);
                baseObject.industryname = cursor.getString(_industryname);
                result.add(baseObject);
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the distinct experience labels found in the role's salary rows, each as a plain
     * BaseObject with only name set; no ORDER BY is given, so the order is whatever SQLite
     * returns.
     */
    public ArrayList<BaseObject> getExperiencesForJobTitles(BaseObject baseObject)
    {
        ArrayList<BaseObject> objects = new ArrayList<BaseObject>();
        try
        {
            String[] idName = new String[] { "" + baseObject.id };

            String query = "SELECT DISTINCT(" + SALARY_EXP
                    + ") exp FROM " + SALARY_TABLE + " WHERE "+ROLE_ID+"=?;";

            Cursor cursor = m_database.rawQuery(query, idName);

            int _exp = cursor.getColumnIndex("exp");

            cursor.moveToPosition(-1);
            while (cursor.moveToNext())
            {
                BaseObject salaryobject = new BaseObject();
                salaryobject.name = cursor.getString(_exp);
                objects.add(salaryobject);
            }

        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }

        return objects;
    }

    /**
     * Returns the roles belonging to one industry id, ordered by role id.
     */
    public ArrayList<BaseObject> getJobTitlesForSector(BaseObject baseObject)
    {
        ArrayList<BaseObject> objects = new ArrayList<BaseObject>();
        try
        {
            String[] idName = new String[] { ""+baseObject.id };

            String query = "SELECT " + ROLE_ID + " _ID, " + ROLE_NAME + " name, "+ INDUSTRY_ID
                    + " FROM " + ROLE_TABLE
                    + " WHERE "+ INDUSTRY_ID +" = ? ORDER BY _ID;";

            Cursor cursor = m_database.rawQuery(query, idName);

            int _id = cursor.getColumnIndex("_ID");
            int _name = cursor.getColumnIndex("name");
            int _sectorID = cursor.getColumnIndex(INDUSTRY_ID);
            cursor.moveToPosition(-1);
            while (cursor.moveToNext())
            {
                RoleBaseObject roleObject = new RoleBaseObject();
                roleObject.id = cursor.getInt(_id);
                roleObject.name = cursor.getString(_name);
                roleObject.sectorID = cursor.getInt(_sectorID);
                objects.add(roleObject);
            }

        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }

        return objects;
    }

    /**
     * Builds one role entry per role and experience level for an industry, limited to salaries of
     * the given job type, each carrying its most recent salary.
     */
    public ArrayList<BaseObject> getRolesForSectorAndType(BaseObject baseObject, BaseObject type)
    {
        ArrayList<BaseObject> objects = new ArrayList<BaseObject>();
        try
        {
            // Placeholder order matters: the job type fills the ? in the salary join and the
            // industry id fills the ? in WHERE.
            String[] idName = new String[] { type.name, ""+baseObject.id };

            String query = "SELECT r." + ROLE_ID + " _ID, r." + ROLE_NAME + " name, r." + INDUSTRY_ID
                    + ", s." + SALARY_ID + ", s." + SALARY_RANGE + ", s." + SALARY_EXP + " , s." + SALARY_YEAR
                    + ", s." + SALARY_TYPE
                    + ", s." + SALARY_JOBTYPE + ", e." + EXPERTISE_NAME
                    + " sectorname, e." + SPECIALISM_ID + ", i."+ EXPERTISE_ID + ", i." + INDUSTRY_NAME
                    + ", city.cityname, spec.specialismname, country.countryname"
                    + " FROM roles AS r"
                    + " INNER JOIN salary AS s ON (r.roleid = s.roleid and s.jobtype = ?)"
                    + " INNER JOIN industry AS i ON (r.industryid = i.industryid)"
                    + " INNER JOIN expertise AS e ON (i.expertiseid = e.expertiseid)"
                    + " INNER JOIN specialism AS spec ON (spec.specialismid = e.specialismid)"
                    + " INNER JOIN city AS city ON (city.cityid = spec.cityid)"
                    + " INNER JOIN country AS country ON (country.countryid = city.countryid)"
                    + " WHERE r.industryid = ?"
                    + " ORDER BY r.roleid ASC;";

            // The query yields one row per matching salary, so a role with several salaries
            // appears several times and is merged below.
            Cursor cursor = m_database.rawQuery(query, idName);

            int _id = cursor.getColumnIndex("_ID");
            int _name = cursor.getColumnIndex("name");
            int _sectorID = cursor.getColumnIndex(INDUSTRY_ID);
            int _salaryID = cursor.getColumnIndex(SALARY_ID);
            int _salaryRange = cursor.getColumnIndex(SALARY_RANGE);
            int _salaryYear = cursor.getColumnIndex("year");
            int _salaryType = cursor.getColumnIndex(SALARY_TYPE);
            int _exp = cursor.getColumnIndex(SALARY_EXP);
            int _salaryJobType = cursor.getColumnIndex(SALARY_JOBTYPE);
            int _sectorname = cursor.getColumnIndex("sectorname");
            int _disciplinename = cursor.getColumnIndex(SPECIALISM_NAME);
            int _industryname = cursor.getColumnIndex(INDUSTRY_NAME);
            int _cityname = cursor.getColumnIndex("cityname");
            int _countryname = cursor.getColumnIndex("countryname");

            cursor.moveToPosition(-1);
            // LinkedHashMap keeps first-seen order, which is ascending role id from the ORDER BY.
            Map<String, RoleBaseObject> rolesCache = new LinkedHashMap<String, RoleBaseObject>();

            while (cursor.moveToNext())
            {
                // Role 12 with salaries at "Junior" and "Senior" gives keys "12 Junior" and "12
                // Senior", and so two entries named e.g. "Analyst Junior" and "Analyst Senior".
                String key = cursor.getInt(_id) + " " + cursor.getString(_exp);

                RoleBaseObject roleObject = rolesCache.get(key);
                if (roleObject == null) {
                    roleObject = new RoleBaseObject();
                    roleObject.id = cursor.getInt(_id);
                    roleObject.exp = cursor.getString(_exp);
                    roleObject.name = cursor.getString(_name) + " " + roleObject.exp;
                    roleObject.city = cursor.getString(_cityname);
                    roleObject.country = cursor.getString(_countryname);
                    roleObject.sectorID = cursor.getInt(_sectorID);
                    roleObject.sectorname = cursor.getString(_sectorname);
                    roleObject.disciplinename = cursor.getString(_disciplinename);
                    roleObject.industryname = cursor.getString(_industryname);
                    rolesCache.put(key, roleObject);
                }

                // Keep only the most recent salary per role and experience
                SalaryBaseObject salary = roleObject.maxSalary;
                // Only a strictly later year replaces the kept salary; for years 2019, 2021, 2021
                // the first 2021 row stays.
                if (salary == null || salary.year < cursor.getInt(_salaryYear)) {
                    // After the first row the same SalaryBaseObject is overwritten in place rather
                    // than replaced.
                    if(salary == null)
                        salary = new SalaryBaseObject();
                    salary.id = cursor.getInt(_salaryID);
                    salary.name = cursor.getString(_salaryRange);
                    salary.year = cursor.getInt(_salaryYear);
                    salary.jobType = cursor.getString(_salaryJobType);
                    salary.roleID = roleObject.id;
                    salary.salaryType = cursor.getString(_salaryType);
                    roleObject.maxSalary = salary;
                }
            }
            cursor.close();

            // The returned list holds the merged entries in map order.
            objects.addAll(rolesCache.values());
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }

        return objects;
    }

    /**
     * Lists the job types used by salaries of roles in one industry; GROUP BY name gives one row
     * per job type, with _ID taken from one of that type's salary rows.
     */
    public ArrayList<BaseObject> getTypesForSector(BaseObject baseObject)
    {
        ArrayList<BaseObject> objects = new ArrayList<BaseObject>();
        try
        {
            String[] idName = new String[] { ""+baseObject.id };

            String query = "SELECT " + SALARY_ID + " _ID, "+SALARY_JOBTYPE+" name FROM "+ SALARY_TABLE + " AS ss_salary"
                    + " JOIN " + ROLE_TABLE + " AS ss_role"
                    + " ON ss_role."+ ROLE_ID +" = ss_salary."+ ROLE_ID
                    + " WHERE ss_role."+ INDUSTRY_ID +" = ?"
                    + " GROUP BY name"
                    + " ORDER BY name;";

            Cursor cursor = m_database.rawQuery(query, idName);

            int _id = cursor.getColumnIndex("_ID");
            int _name = cursor.getColumnIndex("name");
            cursor.moveToPosition(-1);

            while (cursor.moveToNext())
            {
                JobTypeBaseObject jobtypeObject = new JobTypeBaseObject();
                jobtypeObject.id = cursor.getInt(_id);
                jobtypeObject.name = cursor.getString(_name);

                objects.add(jobtypeObject);
            }

        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }

        return objects;
    }

    /**
     * Lists the job types recorded for a role, optionally limited to one experience label.
     */
    public ArrayList<BaseObject> getTypesForRole(BaseObject baseObject, String experience)
    {
        ArrayList<BaseObject> objects = new ArrayList<BaseObject>();
        try
        {
            String[] idName = new String[] { ""+baseObject.id };

            Cursor cursor;

            // Null or empty experience means no experience filter.
            if (TextUtils.isEmpty(experience)) {
                String query = "SELECT " + SALARY_ID + " _ID, "+SALARY_JOBTYPE+" name, "+ROLE_ID+" FROM "+ SALARY_TABLE +
                        " WHERE "+ROLE_ID+" = ?"
                        + " GROUP BY name"
                        + " ORDER BY name;";

                cursor = m_database.rawQuery(query, idName);
            } else {
                // The experience is written into the SQL with single quotes doubled, so "O'Neil"
                // becomes 'O''Neil'.
                String query = "SELECT " + SALARY_ID + " _ID, "
                        + SALARY_JOBTYPE+" name, "+ROLE_ID+" FROM "+ SALARY_TABLE +
                                " WHERE " + ROLE_ID + " = ? AND experience = '"
                                + experience.replaceAll("\'", "''") + "'"
                                + " GROUP BY name"
                                + " ORDER BY name;";

                cursor = m_database.rawQuery(query, idName);
            }

            int _id = cursor.getColumnIndex("_ID");
            int _name = cursor.getColumnIndex("name");
            cursor.moveToPosition(-1);

            while (cursor.moveToNext())
            {
                JobTypeBaseObject jobtypeObject = new JobTypeBaseObject();
                jobtypeObject.id = cursor.getInt(_id);
                jobtypeObject.name = cursor.getString(_name);

                objects.add(jobtypeObject);
            }

        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }

        return objects;
    }

    /**
     * Returns the role's salaries for one job type and experience label, one per year in ascending
     * year order.
     */
    public ArrayList<SalaryBaseObject> getSalariesForRoleAndJobType(int roleID, String expName, String jobName)
    {
        ArrayList<SalaryBaseObject> objects = new ArrayList<SalaryBaseObject>();
        try
        {
            // The array follows the placeholders (role, job type, experience), not the parameter
            // order, where experience comes before job type.
            String[] idName = new String[] { String.valueOf(roleID), jobName, expName };

            // GROUP BY year keeps one row per year: salaries for 2020, 2020 and 2022 give two
            // entries, and SQLite does not define which 2020 row is kept.
            String query = "SELECT " + SALARY_ID + " _ID, " + SALARY_RANGE + " name, " + SALARY_TYPE + ", " + SALARY_YEAR + ", "+SALARY_JOBTYPE+", "+ROLE_ID+" FROM " + SALARY_TABLE
                    + " WHERE "+ ROLE_ID +" = ? AND "+ SALARY_JOBTYPE +" = ? AND "+ SALARY_EXP +" = ? GROUP BY "+SALARY_YEAR+" ORDER BY "+SALARY_YEAR+";";

            Cursor cursor = m_database.rawQuery(query, idName);

            int _id = cursor.getColumnIndex("_ID");
            int _name = cursor.getColumnIndex("name");
            int _type = cursor.getColumnIndex(SALARY_TYPE);
            int _year = cursor.getColumnIndex(SALARY_YEAR);
            int _jobtype = cursor.getColumnIndex(SALARY_JOBTYPE);
            int _roleid = cursor.getColumnIndex(ROLE_ID);

            cursor.moveToPosition(-1);

            while (cursor.moveToNext())
            {
                SalaryBaseObject salaryobject = new SalaryBaseObject();
                salaryobject.id = cursor.getInt(_id);
                salaryobject.name = cursor.getString(_name);
                salaryobject.year = cursor.getInt(_year);
                salaryobject.jobType = cursor.getString(_jobtype);
                salaryobject.roleID = cursor.getInt(_roleid);
                salaryobject.salaryType = cursor.getString(_type);
                objects.add(salaryobject);
            }
            cursor.close();

        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }

        return objects;
    }

    /**
     * Returns an empty list unless the role, the type and both names are present. expObject itself
     * must not be null: it is dereferenced without a check, and no catch surrounds this call.
     */
    public ArrayList<SalaryBaseObject> getSalariesForRoleAndExperienceAndJobType(BaseObject baseObject, BaseObject expObject, BaseObject typeObject)
    {
        ArrayList<SalaryBaseObject> objects = new ArrayList<SalaryBaseObject>();

        if(baseObject!=null && typeObject!=null && typeObject.name!=null && expObject.name!=null)
        {
            objects = getSalariesForRoleAndJobType(baseObject.id, expObject.name, typeObject.name);
        }

        return objects;
    }
	
	/**
	 * Replaces the database file with the downloaded stream and then announces it through
	 * BROADCAST_ACTION. The stream goes to a file beside the database first, which replaces it
	 * only once complete; a failed copy leaves the database as it was and is thrown.
	 */
	public static void updateDBFile(InputStream input) throws IOException
	{
		File partFile = null;
		try
		{
			File dbDir = new File(DB_PATH);
			
            // mkdir creates only the last directory level of DB_PATH.
            if(!dbDir.exists())
                dbDir.mkdir();
            
			File dbFile = new File(DB_PATH + DB_NAME);
			// Writing to a ".part" file beside the database keeps a half-written download from
			// ever sitting under the real name.
			partFile = new File(dbFile.getPath() + ".part");
			OutputStream output = new FileOutputStream(partFile);
			CommonTask.copyStream(input, output);
			// renameTo signals failure by returning false, so it is turned into an IOException to
			// reach the cleanup below.
			if (!partFile.renameTo(dbFile))
				throw new IOException("Can't replace " + dbFile);
		    	
			RootControllerTablet.getAppContext().sendBroadcast(new Intent(BROADCAST_ACTION));				    	
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			// Removes the incomplete file so the next download starts fresh.
			if (partFile != null)
				partFile.delete();
			// Rethrown so the caller learns the update failed.
			throw ex;
		}			
	}
		
	/**
	 * Starts a database check when more than ten minutes have passed since the last one started.
	 */
	public static void updateDatabaseIfNeeded()
	{
		SharedPreferences preferences = RootController.getAppContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		Calendar c = Calendar.getInstance(); 
		long currenTime = c.getTimeInMillis();		
		// Defaults to 0, so the first call ever always starts a check.
		long lastTime = preferences.getLong(SalariesDBLastUpdateKey, 0);
		// If the last check started at t, a call at t plus five minutes (300000 ms) is skipped and
		// one at t plus eleven minutes runs; a clock set backwards makes the difference negative
		// and skips the check.
		if(currenTime - lastTime > SalariesDBExpirationTime)
		{
			DataBaseCheckRequest request = new DataBaseCheckRequest();
			request.execute();
			
			// The time is saved as soon as the request is started, whatever its outcome, so a
			// failed check still waits the full ten minutes before the next one.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(SalariesDBLastUpdateKey, currenTime);
			editor.commit();
		}
	}
}
