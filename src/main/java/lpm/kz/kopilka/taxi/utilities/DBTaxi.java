/*
 * Keeps the app's local SQLite data in three tables: tariffs with an active flag, wishes with a
 * sum and percent, and saved addresses keyed by their coordinates. getInstance creates the helper
 * and calls openConnection, which stores the opened database in a field that every read, insert
 * and clear method uses. A helper built with the plain constructor must call openConnection before
 * any data method, or that field is still null. Each table has an add method, one or more read
 * methods that turn cursor rows back into Tariff, Wish or Address objects, and a clear method that
 * deletes every row.
 */
package lpm.kz.kopilka.taxi.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lpm.kz.kopilka.taxi.objects.Address;
import lpm.kz.kopilka.taxi.objects.Coords;
import lpm.kz.kopilka.taxi.objects.Tariff;
import lpm.kz.kopilka.taxi.objects.Wish;

/**
 * Класс отвечает за создание, изменение и взаимодействие с базой данных
 */
public class DBTaxi extends SQLiteOpenHelper {

    // DB params
    public static final String DBTaxi_NAME = "DATA_BASE_TAXI";
    /**
     * Raising this number makes Android call onUpgrade on existing installs, which drops all three
     * tables and recreates them empty, so stored tariffs, wishes and addresses are lost.
     */
    private static final int DBTaxi_VERSION = 1;

    // DB table params
    public static final String TABLE_TARIFF = "TABLE_TARIFF";
    public static final String TARIFF_ID = "TARIFF_ID";
    public static final String TARIFF_NAME = "TARIFF_NAME";
    public static final String TARIFF_IS_ACTIVE = "TARIFF_IS_ACTIVE";

    public static final String TABLE_WISHES = "TABLE_WISHES";
    public static final String WISH_ID = "WISH_ID";
    public static final String WISH_NAME = "WISH_NAME";
    public static final String WISH_SUM = "WISH_SUM";
    public static final String WISH_PERCENT = "WISH_PERCENT";

    public static final String TABLE_ADDRESS = "TABLE_ADDRESS";
    public static final String ADDRESS_STREET = "ADDRESS_STREET";
    public static final String ADDRESS_HOUSE = "ADDRESS_HOUSE";
    public static final String ADDRESS_KIND = "ADDRESS_KIND";
    public static final String ADDRESS_COMMENT = "ADDRESS_COMMENT";
    public static final String ADDRESS_LAT = "ADDRESS_LAT";
    public static final String ADDRESS_LON = "ADDRESS_LON";

    // other
    private Context context;
    /**
     * Set only by openConnection; it stays null until then, and also if opening threw, since that
     * exception is only printed.
     */
    private SQLiteDatabase sqLiteDatabase;

    /**
     * returns attached to DB instance of Taxi database
     * @param context зависимый контекст, обычно this
     * @return экземпляр присоединенной к контексту класса для методов бд
     */
    public static DBTaxi getInstance(Context context) {
        // Each call builds a new helper with its own connection, so callers that want to release
        // it must call closeConnection on the instance they got.
        DBTaxi db = new DBTaxi(context);
        db.openConnection();
        return db;
    }

    public DBTaxi(Context context) {
        super(context, DBTaxi_NAME, null, DBTaxi_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // WISH_ID is an integer primary key, so SQLite allows at most one row per id and the id
        // doubles as the rowid.
        String create_TABLE_WISHES =
                "create table " + TABLE_WISHES +
                        "(" +
                        WISH_ID + " integer primary key," +
                        WISH_NAME + " text," +
                        WISH_SUM + " real," +
                        WISH_PERCENT + " real" +
                        ");";
        sqLiteDatabase.execSQL(create_TABLE_WISHES);

        String create_TABLE_TARIFF =
                "create table " + TABLE_TARIFF +
                        "(" +
                        TARIFF_ID + " integer primary key," +
                        TARIFF_NAME + " text," +
                        TARIFF_IS_ACTIVE + " integer" +
                        ");";
        sqLiteDatabase.execSQL(create_TABLE_TARIFF);

        // The address table has no id column; the composite key on latitude and longitude is what
        // lets addAddress replace a saved address at the same point.
        String create_TABLE_ADDRESS =
                "create table " + TABLE_ADDRESS +
                        "(" +
                        ADDRESS_STREET + " text," +
                        ADDRESS_HOUSE + " text," +
                        ADDRESS_KIND + " text," +
                        ADDRESS_COMMENT + " text," +
                        ADDRESS_LAT + " real," +
                        ADDRESS_LON + " real," +
                        "primary key(" + ADDRESS_LAT + ", " + ADDRESS_LON + ")" +
                        ");";
        sqLiteDatabase.execSQL(create_TABLE_ADDRESS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int i, int i1) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_WISHES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TARIFF);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDRESS);
        onCreate(database);
    }

    /**
     * Считывает из базы и выводит в logCat все элементы таблицы
     * @param table таблица, в которой нужно прочитать данные
     */
    public void printTableToLog(String table) {
        // Debug dump: each row becomes one log line with every column read through getString, so
        // numbers appear in their text form and NULL cells appear as "null".
        Cursor cursor = sqLiteDatabase.rawQuery("select * from " + table, new String[] {});
        // moveToFirst returns false when the query has no rows, which is how the empty-table
        // message is chosen.
        if(cursor.moveToFirst()) {
            do {
                String str = table + ": ";

                for (String cn : cursor.getColumnNames()) {
                    str += (cursor.getString(cursor.getColumnIndex(cn)) + " ");
                }

                Log.d("TAG", str);
            } while (cursor.moveToNext());
        } else {
            Log.d("TAG", "Table " + table + " is empty.");
        }
        cursor.close();
    }

    /**
     * Функция соединяет self с бд
     */
    public void openConnection() {
        try {
            // Any data method run after an exception here fails on the null field, because the
            // error is only printed and not rethrown.
            sqLiteDatabase = this.getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Функция разрывает соединение self c бд
     */
    public void closeConnection() {
        try {
            // After this the field still holds the closed database, so data calls on this instance
            // fail until openConnection is called again.
            sqLiteDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Добавляет тариф в бд
     * @param tariff тариф
     */
    public void addTariff(Tariff tariff) {
        ContentValues cv = new ContentValues();

        cv.put(TARIFF_ID, tariff.getId());
        cv.put(TARIFF_NAME, tariff.getName());
        // SQLite has no boolean type, so the flag is stored as 1 or 0, and getTariff and
        // getAllTariffs treat only 1 as active.
        cv.put(TARIFF_IS_ACTIVE, tariff.isActive() ? 1 : 0);

        // insert reports a failure, such as a TARIFF_ID that already exists, by returning -1
        // rather than throwing; the result is ignored here, so the older row stays as it was.
        sqLiteDatabase.insert(TABLE_TARIFF, null, cv);
        cv.clear();
    }

    /**
     * Получить тариф из бд по его id
     * @param id id тарифа
     * @return тариф или null если он не найден
     */
    public Tariff getTariff(int id) {
        // The id is an int, so it is placed straight into the SQL as a number. TARIFF_ID is the
        // primary key, so at most one row can match.
        Cursor cursor = sqLiteDatabase.rawQuery("select * from " +
                TABLE_TARIFF +
                " where " +
                TARIFF_ID +
                " = " +
                id +
                ";", null);

        Tariff tariff = null;
        if (cursor.moveToFirst()) {
            tariff = new Tariff(id,
                        cursor.getString(cursor.getColumnIndex(TARIFF_NAME)),
                        cursor.getInt(cursor.getColumnIndex(TARIFF_IS_ACTIVE)) == 1);
        }

        cursor.close();
        return tariff;
    }

    /**
     * Получить таблицу из бд с активными тарифами
     * @return таблица тарифов
     */
    public List<Tariff> getAllTariffs() {
        List<Tariff> tariffList = new ArrayList<>();

        Cursor cursor = sqLiteDatabase.rawQuery("select * from " + TABLE_TARIFF + ";", null);
        if (cursor.moveToFirst()) {
            do {

                // Inactive tariffs are filtered here in Java rather than in the query, so every
                // Tariff in the list is built with active set to true. No ORDER BY is used, so the
                // list follows SQLite's row order.
                if (cursor.getInt(cursor.getColumnIndex(TARIFF_IS_ACTIVE)) == 1) {
                    Tariff t = new Tariff(
                            cursor.getInt(cursor.getColumnIndex(TARIFF_ID)),
                            cursor.getString(cursor.getColumnIndex(TARIFF_NAME)),
                            cursor.getInt(cursor.getColumnIndex(TARIFF_IS_ACTIVE)) == 1);
                    tariffList.add(t);
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
        return tariffList;
    }

    /**
     * Очистить таблицу тарифов
     */
    public void clearTariffsTable() {
        // A null where clause deletes every row, while the table itself stays in place.
        sqLiteDatabase.delete(TABLE_TARIFF, null, null);
    }

    /**
     * Положить желание в таблицу желаний
     * @param wish желание
     */
    public void addWish(Wish wish) {
        ContentValues cv = new ContentValues();

        cv.put(WISH_ID, wish.getId());
        cv.put(WISH_NAME, wish.getName());
        cv.put(WISH_SUM, wish.getSum());
        cv.put(WISH_PERCENT, wish.getPercent());

        sqLiteDatabase.insert(TABLE_WISHES, null, cv);
        cv.clear();
    }

    /**
     * Получить желание из бд по его id
     * @param id id желания
     * @return желание или null если его нет в бд
     */
    public Wish getWish(int id) {

        Cursor cursor = sqLiteDatabase.rawQuery("select * from " +
                TABLE_WISHES +
                " where " +
                WISH_ID +
                " = " +
                id +
                ";", null);

        Wish wish = null;
        if (cursor.moveToFirst()) {
            // The sum and percent columns are declared real but are read back with getFloat.
            wish = new Wish(id,
                    cursor.getString(cursor.getColumnIndex(WISH_NAME)),
                    cursor.getFloat(cursor.getColumnIndex(WISH_SUM)),
                    cursor.getFloat(cursor.getColumnIndex(WISH_PERCENT)));
        }

        cursor.close();
        return wish;
    }

    /**
     * Получить таблицу из бд с желаниями
     * @return таблица желаний
     */
    public List<Wish> getAllWishes() {
        List<Wish> wishList = new ArrayList<>();

        Cursor cursor = sqLiteDatabase.rawQuery("select * from " + TABLE_WISHES + ";", null);
        if (cursor.moveToFirst()) {
            do {

                // Unlike getAllTariffs, every wish row is returned, with no filter.
                Wish w = new Wish(
                        cursor.getInt(cursor.getColumnIndex(WISH_ID)),
                        cursor.getString(cursor.getColumnIndex(WISH_NAME)),
                        cursor.getFloat(cursor.getColumnIndex(WISH_SUM)),
                        cursor.getFloat(cursor.getColumnIndex(WISH_PERCENT)));
                wishList.add(w);

            } while (cursor.moveToNext());
        }

        cursor.close();
        return wishList;
    }

    /**
     * Очистить таблицу желаний
     */
    public void clearWishesTable() {
        sqLiteDatabase.delete(TABLE_WISHES, null, null);
    }

    /**
     * Сохранить адрес пользователя
     * При условии того, что lat lon уникальны в таблице
     * иначе произойдет обновление
     * @param address новый или старый адрес
     */
    public void addAddress(Address address) {

        // Coordinates form the primary key, so an address without them cannot be stored and the
        // call quietly returns.
        if (address == null || address.getCoords() == null) return;

        ContentValues cv = new ContentValues();

        cv.put(ADDRESS_STREET, address.getStreet());
        cv.put(ADDRESS_HOUSE, address.getHouse());
        cv.put(ADDRESS_KIND, address.getKind());
        cv.put(ADDRESS_COMMENT, address.getComment());
        cv.put(ADDRESS_LAT, address.getCoords().getLat());
        cv.put(ADDRESS_LON, address.getCoords().getLon());

        // CONFLICT_REPLACE removes any row with the same latitude and longitude and inserts this
        // one. For example, saving a point at 43.25, 76.90 twice leaves one row that holds the
        // second call's street, house, kind and comment.
        sqLiteDatabase.insertWithOnConflict(TABLE_ADDRESS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        cv.clear();
    }

    /**
     * Получить таблицу из бд с адресами
     * @return таблица адресов
     */
    public ArrayList<Address> getAllAddresses() {
        ArrayList<Address> addressList = new ArrayList<>();

        // Returns saved addresses in SQLite's row order; an empty table gives an empty list, not
        // null.
        Cursor cursor = sqLiteDatabase.rawQuery("select * from " + TABLE_ADDRESS + ";", null);
        if (cursor.moveToFirst()) {
            do {

                Address a = new Address(
                        cursor.getString(cursor.getColumnIndex(ADDRESS_STREET)),
                        cursor.getString(cursor.getColumnIndex(ADDRESS_HOUSE)),
                        cursor.getString(cursor.getColumnIndex(ADDRESS_KIND)),
                        cursor.getString(cursor.getColumnIndex(ADDRESS_COMMENT)),
                        new Coords(cursor.getFloat(cursor.getColumnIndex(ADDRESS_LAT)),
                                cursor.getFloat(cursor.getColumnIndex(ADDRESS_LON))));

                addressList.add(a);

            } while (cursor.moveToNext());
        }

        cursor.close();
        return addressList;
    }

    /**
     * очистить таблицу адресов
     */
    public void clearAddressTable() {
        // Removes every saved address, for example before a full reload.
        sqLiteDatabase.delete(TABLE_ADDRESS, null, null);
    }
}
