/*
 * Holds a SQL string and its bound arguments in plain arrays, so a query can be described now and
 * bound later to a real SQLite program through bindTo. Instances are reused through a static pool
 * keyed by capacity: obtain takes the smallest pooled instance that can hold the requested
 * argument count, or builds a new one, and release puts it back and trims the pool. Argument
 * indexes are 1-based, as in SQLite, so every array has capacity plus one slots and slot 0 is
 * never used. All pool access happens while holding the pool's own lock.
 */
package app.db;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PooledStatement implements SupportSQLiteQuery, SupportSQLiteProgram {
    static final TreeMap<Integer, PooledStatement> pool = new TreeMap<>();
    private volatile String sql;
    int argCount;
    /**
     * Type code per index: 1 null, 2 long, 3 double, 4 string, 5 blob; 0 means unbound, and bindTo
     * skips any index still at 0.
     */
    final int[] bindTypes;
    final double[] doubleArgs;
    final long[] longArgs;
    final String[] stringArgs;
    final byte[][] blobArgs;
    final int capacity;

    private PooledStatement(int capacity) {
        this.capacity = capacity;
        this.bindTypes = new int[capacity + 1];
        this.longArgs = new long[capacity + 1];
        this.doubleArgs = new double[capacity + 1];
        this.stringArgs = new String[capacity + 1];
        this.blobArgs = new byte[capacity + 1][];
    }

    public static PooledStatement obtain(String sql, int argCount) {
        synchronized (PooledStatement.pool) {
            // ceilingEntry picks the smallest capacity that is at least argCount; e.g. with
            // capacities 3 and 8 pooled, a request for 5 arguments gets the 8-slot instance.
            Map.Entry<Integer, PooledStatement> entry = pool.ceilingEntry(argCount);
            if (entry != null) {
                pool.remove(entry.getKey());
                PooledStatement statement = entry.getValue();
                statement.init(sql, argCount);
                return statement;
            }
        }
        // Built outside the lock when nothing pooled fits; a new instance's capacity is exactly
        // argCount.
        PooledStatement result = new PooledStatement(argCount);
        result.init(sql, argCount);
        return result;
    }

    private static void trimPool() {
        final TreeMap<Integer, PooledStatement> pool = PooledStatement.pool;
        int excessStatement = pool.size() - 10;

        // Trimming starts only above 15 entries, then drops the largest capacities until 10
        // remain; e.g. 16 pooled entries lose the 6 biggest.
        if (pool.size() > 15) {
            final Iterator<Integer> iterator = pool.descendingKeySet().iterator();
            while (excessStatement-- > 0) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    @Override
    public void bindLong(int index, long value) {
        this.bindTypes[index] = 2;
        this.longArgs[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        this.bindTypes[index] = 5;
        this.blobArgs[index] = value;
    }

    @Override
    public void bindString(int index, String value) {
        this.bindTypes[index] = 4;
        this.stringArgs[index] = value;
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        for (int index = 1; index <= this.argCount; index++) {
            switch (this.bindTypes[index]) {
                case 2:
                    statement.bindLong(index, this.longArgs[index]);
                    break;
                case 3:
                    statement.bindDouble(index, this.doubleArgs[index]);
                    break;
                case 4:
                    statement.bindString(index, this.stringArgs[index]);
                    break;
                case 5:
                    statement.bindBlob(index, this.blobArgs[index]);
                    break;
                case 1:
                    statement.bindNull(index);
            }
        }
    }

    @Override
    public int getArgCount() {
        return this.argCount;
    }

    @Override
    public void clearBindings() {
        // doubleArgs and longArgs keep their old values, but the reset type codes stop bindTo from
        // reading them.
        Arrays.fill(this.bindTypes, 0);
        Arrays.fill(this.stringArgs, null);
        Arrays.fill(this.blobArgs, null);
    }

    @Override
    public String getSql() {
        return this.sql;
    }

    @Override
    public void close() {
    }

    void init(String sql, int argCount) {
        this.sql = sql;
        this.argCount = argCount;
    }

    @Override
    public void bindDouble(int index, double value) {
        this.bindTypes[index] = 3;
        this.doubleArgs[index] = value;
    }

    @Override
    public void bindNull(int index) {
        this.bindTypes[index] = 1;
    }

    public void release() {
        synchronized (pool) {
            // put replaces any pooled instance with the same capacity, so the pool holds at most
            // one per capacity.
            pool.put(this.capacity, this);
            trimPool();
        }
    }
}
