package app.db;

import androidx.room.RoomDatabase;

import sqlite.CompiledStatement;

public abstract class InsertionAdapter<T> extends SharedStatement {
    public InsertionAdapter(RoomDatabase database) {
        super(database);
    }

    protected abstract void bind(CompiledStatement statement, T entity);

    /**
     * The statement is released in finally, so it goes back even when bind or executeInsert
     * throws.
     */
    public final void insert(T entity) {
        CompiledStatement statement = acquire();
        try {
            bind(statement, entity);
            statement.executeInsert();
        } finally {
            release(statement);
        }
    }
}
