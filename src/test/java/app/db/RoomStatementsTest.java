/*
 * Each test gets a fresh in-memory Room database with a small reading table, and the tests check
 * how InsertionAdapter and PooledStatement behave against it. Two insertion tests check that one
 * compiled statement is reused across inserts and that it goes back to Room even when binding
 * throws. The pool test checks how PooledStatement.obtain picks a statement by capacity and how
 * many statements the static pool keeps after release.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.Query;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoomStatementsTest {
    @Entity(tableName = "reading")
    public static class Reading {
        @PrimaryKey
        public long id;
        @NonNull
        public String mother = "";
        public double bpm;
    }

    @Dao
    public interface ReadingDao {
        @Query("SELECT COUNT(*) FROM reading")
        int count();
    }

    @Database(entities = Reading.class, version = 1, exportSchema = false)
    public abstract static class ReadingDatabase extends RoomDatabase {
        public abstract ReadingDao readings();
    }

    /**
     * An InsertionAdapter for Reading that records every statement it is given to bind, so the
     * tests can compare those statements by identity.
     */
    static class ReadingInsertion extends InsertionAdapter<Reading> {
        final List<SupportSQLiteStatement> bound = new ArrayList<>();

        ReadingInsertion(RoomDatabase database) {
            super(database);
        }

        @Override
        protected String createQuery() {
            return "INSERT INTO reading (id, mother, bpm) VALUES (?, ?, ?)";
        }

        @Override
        protected void bind(SupportSQLiteStatement statement, Reading entity) {
            // Recorded before binding, so the statement is kept even when a bind below throws.
            bound.add(statement);
            statement.bindLong(1, entity.id);
            statement.bindString(2, entity.mother);
            statement.bindDouble(3, entity.bpm);
        }
    }

    private ReadingDatabase db;

    @Before
    public void open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ReadingDatabase.class)
                .allowMainThreadQueries().build();
        // The pool is static and outlives each test, so it is emptied here to keep the capacity
        // checks independent.
        PooledStatement.pool.clear();
    }

    @After
    public void close() {
        db.close();
    }

    private static Reading reading(long id, String mother, double bpm) {
        Reading reading = new Reading();
        reading.id = id;
        reading.mother = mother;
        reading.bpm = bpm;
        return reading;
    }

    @Test
    public void insertedEntitiesAreReadBackThroughAPooledQuery() {
        ReadingInsertion insertion = new ReadingInsertion(db);
        insertion.insert(reading(1, "Asha", 141.5));
        insertion.insert(reading(2, "Asha", 139));
        insertion.insert(reading(3, "Mira", 150));
        // The first and third inserts bound the same statement object, so the adapter reuses one
        // compiled statement.
        assertSame(insertion.bound.get(0), insertion.bound.get(2));

        // There are three placeholders with a capacity of 3, and binding null to the third makes
        // "? IS NULL" true. Only mother and bpm then filter: Asha's readings are 141.5 and 139, so
        // only id 1 passes bpm > 140.
        PooledStatement query = PooledStatement.obtain("SELECT id, bpm FROM reading WHERE mother = ? AND bpm > ? AND ? IS NULL ORDER BY id", 3);
        query.bindString(1, "Asha");
        query.bindDouble(2, 140);
        query.bindNull(3);
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.query(query)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getLong(0) + ":" + cursor.getDouble(1));
            }
        }
        query.release();
        assertEquals(List.of("1:141.5"), rows);
        assertEquals(3, db.readings().count());
    }

    @Test
    public void statementGoesBackToRoomWhenBindThrows() {
        ReadingInsertion insertion = new ReadingInsertion(db);
        try {
            insertion.insert(reading(1, null, 0));
            fail("a null mother cannot be bound");
        } catch (NullPointerException expected) {
        }
        // acquire returns the very statement the failed bind received, so it was handed back
        // despite the exception. The count of 0 shows no row was written.
        assertSame(insertion.bound.get(0), insertion.acquire());
        assertEquals(0, db.readings().count());
    }

    @Test
    public void poolGivesTheSmallestLargeEnoughStatementAndKeepsTenOfMoreThanFifteen() {
        for (int capacity : new int[]{3, 7, 9}) {
            PooledStatement.obtain("SELECT 1", capacity).release();
        }
        // Worked case: the pool holds capacities 3, 7 and 9, and a request for 5 skips 3 as too
        // small and takes 7, the smallest that fits. The arg count is the requested 5, not the
        // capacity.
        PooledStatement statement = PooledStatement.obtain("SELECT ?", 5);
        assertEquals(7, statement.capacity);
        assertEquals(5, statement.getArgCount());
        // The taken statement leaves the pool, so only 3 and 9 remain, and they are expected in
        // ascending order.
        assertEquals(List.of(3, 9), new ArrayList<>(PooledStatement.pool.keySet()));

        PooledStatement.pool.clear();
        for (int capacity = 1; capacity <= 15; capacity++) {
            PooledStatement.obtain("SELECT 1", capacity).release();
        }
        assertEquals(15, PooledStatement.pool.size());
        PooledStatement.obtain("SELECT 1", 16).release();
        // Releasing a sixteenth statement pushes the pool past fifteen, and it is expected to
        // shrink to the ten smallest capacities, 1 to 10.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), new ArrayList<>(PooledStatement.pool.keySet()));
        // No pooled statement of 11 or more remains, so a new one is made with exactly the
        // requested capacity.
        assertEquals(11, PooledStatement.obtain("SELECT 1", 11).capacity);
    }
}
