/*
 * Opens the support database, copied from the support.jpg asset on first use, and reads and writes
 * its favourites, currency and isoCodes tables. The constructor upgrades the favourites table when
 * it lacks an experience column and fills a static currency cache keyed by code. Favourites are
 * cached in a static list. getFavourites rebuilds that list, with salaries from SalariesDB,
 * whenever addFavourite or removeFavourite has set the update flag. getRate divides stored
 * currency values, which UpdateExchangeRateTask keeps current through connection().
 */
package com.seltetia.rwsc.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seltetia.rwsc.SalaryChecker.SalaryBaseObject;
import com.seltetia.rwsc.currency.Currency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SupportDB extends DataBase {

    /**
     * Null after close or a failed open; the query methods expect it to be open.
     */
    private SQLiteDatabase m_database;

    /**
     * Shared by all instances. The flag starts true, so the first getFavourites call reads the
     * table.
     */
    private static ArrayList<Favourite> m_favourites;
    private static boolean m_needUpdateFavourites = true;

    @Override
    public String dbName() {
        return "support.db";
    }

    @Override
    public String dbResName() {
        return "support.jpg";
    }

    /**
     * Static and filled once by the first successful constructor; later rate updates in the table
     * do not refresh these Currency objects.
     */
    private static Map<String, Currency> m_currencyCache;

    public static final String BROADCAST_ACTION_FAVOURITE_ADDED = "com.seltetia.rwsc.database.fav.added";
    public static final String BROADCAST_ACTION_FAVOURITE_REMOVED = "com.seltetia.rwsc.database.fav.removed";

    /**
     * The same interned string object as the literal that UpdateExchangeRateTask synchronizes on.
     */
    public static final String lock = "lock";

    /**
     * Can be called more than once; afterwards connection() returns null.
     */
    public void close() {
        if ((m_database != null) && (m_database.isOpen())) {
            m_database.close();
        }

        m_database = null;
    }

    public SupportDB(Context context) {
        if (m_database == null) {
            try {
                // The asset copy must happen before opening, since OPEN_READWRITE does not create
                // the file.
                createDBIfNotExist(context);
                m_database = SQLiteDatabase.openDatabase(DB_PATH + this.dbName(), null, SQLiteDatabase.OPEN_READWRITE);


                /**
                 * Check database structure
                 */
                try {
                    // Older files lack the experience column. Their favourites are deleted, the
                    // column is added with '' as the default, and the unique index is rebuilt on
                    // roleID, type and experience. addFavourite's replace-on-conflict relies on
                    // that key. Any error here is logged and opening goes on.
                    String query = "SELECT * FROM favourites ORDER BY _ID DESC;" ;
                    Cursor c = m_database.rawQuery(query, null);
                    int experienceColumn = c.getColumnIndex("experience");
                    c.close();

                    if (experienceColumn == -1) {
                        // Needs m_context, which createDBIfNotExist has just set, because it
                        // broadcasts a removal.
                        removeAllFavourites();

                        m_database.execSQL("ALTER TABLE favourites ADD COLUMN experience VARCHAR(50) NOT NULL DEFAULT '';");
                        m_database.execSQL("DROP INDEX IF EXISTS favourites_ids;");
                        m_database.execSQL("CREATE UNIQUE INDEX favourites_ids ON favourites(roleID, type, experience);");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (m_currencyCache == null) {
                    m_currencyCache = new HashMap<String, Currency>();
                    ArrayList<Currency> curs = this.getCurrencies();
                    for (Currency cur: curs) {
                        m_currencyCache.put(cur.code, cur);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Map<String, Currency> getCurrencyCache() {
        return m_currencyCache;
    }

    /**
     * Returns null when the cache was never built, the code is null or no currency has that code.
     */
    public Currency getCurrencyFastWithCode(String code) {
        return ((m_currencyCache == null)||(code == null))? null:m_currencyCache.get(code);
    }

    /**
     * Returns the _ID of the first isoCodes row whose code matches by LIKE, which ignores ASCII
     * case, so de finds DE. A null country, no match (reading from an empty cursor throws and is
     * caught) or any other error gives 0.
     */
    public Integer getNumberForCountry(String country) {
        Integer r = 0;

        if (country != null) {
            try {
                String[] params = {country};
                String query = "SELECT * FROM isoCodes WHERE `code` LIKE ?;";
                Cursor c = this.m_database.rawQuery(query, params);

                try {
                    c.moveToFirst();
                    r = c.getInt(c.getColumnIndex("_ID"));
                } finally {
                    c.close();
                }

            } catch (Exception e) {
                r = 0;
            }
        }

        return r;
    }

    public SQLiteDatabase connection() {
        return m_database;
    }

    /**
     * Changes isActive only in the table. The update flag is not set, so a list cached by
     * getFavourites keeps the old isActive until an add or remove.
     */
    public void markFavourite(Favourite fav, boolean isActive) {
        if (fav != null) {
            String []args = new String[] {
                    isActive?"1":"0",
                    String.valueOf(fav.id)
            };
            this.m_database.execSQL("UPDATE favourites SET isActive = ? WHERE _ID = ?;", args);
        }
    }

    /**
     * The cached list is replaced by an empty one, and listeners get
     * BROADCAST_ACTION_FAVOURITE_REMOVED.
     */
    public void removeAllFavourites() {
        try {
            this.m_database.execSQL("DELETE FROM favourites;");
            m_favourites = new ArrayList<Favourite>();
            m_context.sendBroadcast(new Intent(BROADCAST_ACTION_FAVOURITE_REMOVED));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts rows with the same roleID, type and experience, which is the unique index key. Any
     * exception, such as a null favourite or a null field, gives false.
     */
    public boolean checkFav(Favourite fav) {
        try {
            String[] params = new String[3];
            params[0] = String.valueOf(fav.roleID);
            params[1] = fav.roleType;
            params[2] = fav.exp;

            String query = "SELECT COUNT(*) total FROM favourites WHERE roleID = ? AND type = ? AND experience=?;";
            Cursor c = this.m_database.rawQuery(query, params);

            boolean favExist = false;
            if (c.moveToFirst()) {
                favExist = c.getInt(c.getColumnIndex("total")) > 0;
            }
            c.close();

            return favExist;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * A null favourite or any null text field throws into the catch, which returns false.
     */
    public boolean addFavourite(Favourite fav) {
        boolean isOK = true;

        try {
            if ((fav == null) ||
                    (fav.exp == null) ||
                    (fav.roleType == null) ||
                    (fav.roleName == null) ||
                    (fav.city == null) ||
                    (fav.country == null)) {
                throw new Exception("Favourite object is null or incomplete");
            }

            ContentValues newValues = new ContentValues();
            newValues.put("roleID", fav.roleID);
            newValues.put("type", fav.roleType);
            newValues.put("roleName", fav.roleName);
            newValues.put("city", fav.city);
            newValues.put("country", fav.country);
            newValues.put("experience", fav.exp);
            newValues.put("isActive", 1);

            // With CONFLICT_REPLACE, an existing row with the same roleID, type and experience is
            // deleted and a new one inserted. The favourite therefore gets a fresh _ID, and
            // isActive is reset to 1. On failure the insert returns -1, which is stored as the id.
            long id = m_database.insertWithOnConflict("favourites", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
            fav.id = (int)id;
            m_needUpdateFavourites = true;

        } catch (Exception e) {
            e.printStackTrace();
            isOK = false;
        }

        return isOK;
    }

    /**
     * Deletes by _ID only and sends no broadcast; the next getFavourites call reloads the list.
     */
    public void removeFavourite(Favourite fav) {
        if (fav != null) {
            String []args = new String[] {
                    String.valueOf(fav.id)
            };
            this.m_database.execSQL("DELETE FROM favourites WHERE _ID = ?;", args);
            m_needUpdateFavourites = true;
        }
    }

    public ArrayList<Favourite> getFavourites() {
        // Reloads only when nothing is cached or the flag is set; otherwise every caller gets the
        // same shared list object.
        if ((m_favourites == null) || (m_needUpdateFavourites)) {
            m_needUpdateFavourites = false;

            ArrayList<Favourite> favourites = new ArrayList<Favourite>();
            String query = "SELECT * FROM favourites ORDER BY _ID DESC;" ;
            Cursor c = this.m_database.rawQuery(query, null);
            // Starting before the first row lets the moveToNext loop visit every row, newest _ID
            // first.
            c.moveToPosition(-1);
            SalariesDB salDB = new SalariesDB(m_context);

            int idColumn             = c.getColumnIndex("_ID");
            int roleIDColumn         = c.getColumnIndex("roleID");
            int typeColumn           = c.getColumnIndex("type");
            int roleNameColumn       = c.getColumnIndex("roleName");
            int cityNameColumn       = c.getColumnIndex("city");
            int countryColumn        = c.getColumnIndex("country");
            int favActiveColumn      = c.getColumnIndex("isActive");
            int expColumn            = c.getColumnIndex("experience");

            while (c.moveToNext()) {
                Favourite fav = new Favourite();
                fav.id = c.getInt(idColumn);
                fav.roleID = c.getInt(roleIDColumn);
                fav.roleType = c.getString(typeColumn);
                fav.roleName = c.getString(roleNameColumn);
                fav.city = c.getString(cityNameColumn);
                fav.exp = c.getString(expColumn);
                fav.country = c.getString(countryColumn);
                fav.isActive = c.getInt(favActiveColumn) == 1;

                // Each favourite gets its salaries from the salaries database; an empty result
                // reaches setSalaries as an empty array.
                ArrayList<SalaryBaseObject> sal = salDB.getSalariesForRoleAndJobType(fav.roleID, fav.exp, fav.roleType);
                fav.setSalaries(sal.toArray(new SalaryBaseObject[sal.size()]));

                favourites.add(fav);
            }

            c.close();
            salDB.close();
            m_favourites = favourites;
        }

        return m_favourites;
    }


    /**
     * Reads the table directly and ignores the cached list.
     */
    public ArrayList<Integer> getFavouritesIDs() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        String query = "SELECT _ID FROM favourites;" ;
        Cursor c = this.m_database.rawQuery(query, null);
        c.moveToPosition(-1);

        int idColumn = c.getColumnIndex("_ID");

        while (c.moveToNext()) {
            ids.add(c.getInt(idColumn));
        }
        c.close();

        return ids;
    }

    /**
     * Returns one Currency per row, ordered by name, with value read as a float.
     */
    public ArrayList<Currency> getCurrencies() {
        // Init "indexed" array...
        ArrayList<Currency> currList = new ArrayList<Currency>();
         // construct sql request for currency list
        String req = "SELECT * FROM `currency` ORDER BY name;";

        // create cursor from sql request
        Cursor cursorCur = this.m_database.rawQuery(req, null);
        int colIndex_id        = cursorCur.getColumnIndex("_ID");
        int colIndex_name      = cursorCur.getColumnIndex("name");
        int colIndex_code      = cursorCur.getColumnIndex("code");
        int colIndex_symbol      = cursorCur.getColumnIndex("symbol");
        int colIndex_value      = cursorCur.getColumnIndex("value");

        cursorCur.moveToPosition(-1);
        // go through the cursor
        while (cursorCur.moveToNext()) {
                Currency currCurrency = new Currency();
                // getting some info from cursor
                currCurrency.id = cursorCur.getInt(colIndex_id);
                currCurrency.name = cursorCur.getString(colIndex_name);
                currCurrency.code = cursorCur.getString(colIndex_code);
                currCurrency.symbol = cursorCur.getString(colIndex_symbol);
                currCurrency.value = cursorCur.getFloat(colIndex_value);
                // placing it to "indexed" array
                currList.add(currCurrency);
            
        }
        cursorCur.close();
        return currList;
    }

    /**
     * The rate is src.value divided by dst.value, computed in SQL, e.g. 0.9 and 1.35 give about
     * 0.667. It stays 1 when either currency or its code is null or no row pair matches. With
     * several matching pairs, the last one wins.
     */
    public float getRate(Currency src, Currency dst) {
        float rate = 1;

        if ((src != null) && (src.code != null) && (dst != null) && (dst.code != null)) {
            String[] params = new String[2];
            params[0] = src.code;
            params[1] = dst.code;

            String req = "SELECT cur1.value / cur2.value rate FROM `currency` `cur1`, `currency` `cur2` WHERE cur1.code = ? and cur2.code = ?;";
            Cursor c1_2 = this.m_database.rawQuery(req, params);

            c1_2.moveToPosition(-1);
            int idxRate = c1_2.getColumnIndex("rate");

            while (c1_2.moveToNext()) {
                rate = c1_2.getFloat(idxRate);
            }
            c1_2.close();
        }

        return rate;
    }
}
