package com.calrorel.mail.rx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import io.reactivex.Single;
import io.reactivex.SingleTransformer;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RxSQLDatabase {

    /**
     * Opens a Database from a SQLiteOpenHelper for Write transactions
     */
    public static SingleTransformer<SQLiteOpenHelper, SQLiteDatabase> write() {
        // The database is opened once per subscription, and getWritableDatabase runs on whichever
        // thread subscribes. Each subscription's close releases only its own reference, so the
        // helper's shared database stays open for the work downstream and for other subscriptions.
        return upstream -> upstream.flatMap(helper -> {
            return Single.create(subscriber -> {
                SQLiteDatabase db = helper.getWritableDatabase();
                db.acquireReference();
                subscriber.onSuccess(db);
                subscriber.setCancellable(db::close);
            });
        });
    }

    /**
     * Opens a Database from a SQLiteOpenHelper for Read transactions
     */
    public static SingleTransformer<SQLiteOpenHelper, SQLiteDatabase> read() {
        // getReadableDatabase runs at subscription time, and each subscription opens it again,
        // holding its own reference as write() does.
        return upstream -> upstream.flatMap(helper -> {
            return Single.create(subscriber -> {
                SQLiteDatabase db = helper.getReadableDatabase();
                db.acquireReference();
                subscriber.onSuccess(db);
                subscriber.setCancellable(db::close);
            });
        });
    }


    /**
     * Execute a SQL Statement using a StatementBuilder and StatementBinder
     * @param sqlStatementBuilder A builder that inserts the bindings into your SQL statement
     * @param items an array of items to bind, or null to execute the statement once
     * @param stmtPopulator A function that maps from your object type to your statement binding
     */
    public static <T> SingleTransformer<SQLiteDatabase, SQLiteDatabase> statement(
            final StatementBuilder sqlStatementBuilder,
            final T[] items,
            final BiConsumer<StatementBinder, T> stmtPopulator)
    {
        return upstream -> {
            return upstream.map(db -> {
                // Create the prepared statement
                final StatementBinder sqlStatementBinder = sqlStatementBuilder.compile(db);
                // One transaction wraps every item, so either all executions commit together or,
                // if any step throws, endTransaction rolls all of them back.
                db.beginTransaction();
                try {
                    // A null items array means execute once; stmtPopulator may then be null, and
                    // if it is not it receives a null item. An empty array commits a transaction
                    // that executes nothing.
                    if (items != null) {
                        for (T item : items) {
                            // Reset the statement
                            sqlStatementBinder.reset();
                            // Map the items property to the prepared statement
                            stmtPopulator.accept(sqlStatementBinder, item);
                            // Commit the bindings to the sql statement
                            sqlStatementBinder.commitBindings();
                            // Execute the statement for the item
                            sqlStatementBinder.sqlStatement.execute();
                        }
                    } else {
                        // Reset the statement
                        sqlStatementBinder.reset();
                        if (stmtPopulator != null) {
                            // Map the items property to the prepared statement
                            stmtPopulator.accept(sqlStatementBinder, null);
                            // Commit the bindings to the sql statement
                            sqlStatementBinder.commitBindings();
                        }
                        // Execute the statement
                        sqlStatementBinder.sqlStatement.execute();
                    }



                    // This is reached only after every item has executed; an exception skips it,
                    // and the finally block then rolls back.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    throw e;
                } finally {
                    db.endTransaction();
                    sqlStatementBinder.sqlStatement.close();
                }
                return db;
            });
        };
    }

    /**
     * Quick insert a record if one with 'where' columns does not exist or update if one does exist
     * @param upsert the upsert description
     * @param items is a list of T objects to insert
     * @param binderPopulator A function that maps from your object type ot the statement binding
     */
    public static <T> SingleTransformer<SQLiteDatabase, SQLiteDatabase> upsert(final
                                                                               Upsert upsert,
                                                                               final T[] items,
                                                                               final BiConsumer<StatementBinder, T> binderPopulator)
    {
        // Upsert runs in two phases, each in its own transaction: first an UPDATE per item, then
        // an INSERT for each item the UPDATE missed. The update phase commits before any insert
        // runs, so a failing insert leaves the updates applied.
        return upstream -> upstream.map(db -> {
            // Update if exists already; else Insert
            final StatementBinder updateBinder = upsert.buildUpdate(db);

            // Update everything we can update; gather into list items for insert that do not yet exist
            final List<T> itemsToInsert = new ArrayList<>();
            db.beginTransaction();
            try {
                for (T item : items) {
                    // Reset the statement
                    updateBinder.reset();
                    // Map the items property to the prepared statement
                    binderPopulator.accept(updateBinder, item);
                    // Commit the bindings to the sql statement
                    updateBinder.commitBindings();
                    // Update the item in the db
                    final int rows = updateBinder.sqlStatement.executeUpdateDelete();
                    // Zero affected rows means no row matched the where columns, so the item is
                    // queued for insert.
                    if (rows == 0) {
                        itemsToInsert.add(item);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw e;
            } finally {
                db.endTransaction();
                updateBinder.sqlStatement.close();
            }

            // Insert only what does not already exist
            if (itemsToInsert.size() > 0) {
                // The insert statement is compiled only when at least one item needs inserting.
                final StatementBinder insertBinder = upsert.buildInsert(db);
                db.beginTransaction();
                try {
                    for (T item : itemsToInsert) {
                        // Reset the statement
                        insertBinder.reset();
                        // Map the items property to the prepared statement
                        binderPopulator.accept(insertBinder, item);
                        // Commit the bindings to the sql statement
                        insertBinder.commitBindings();
                        // Insert the item into the db
                        insertBinder.sqlStatement.execute();
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    throw e;
                } finally {
                    db.endTransaction();
                    insertBinder.sqlStatement.close();
                }
            }
            return db;
        });
    }

    /**
     * Query a Database using a Query object and return a Cursor
     */
    public static <T> SingleTransformer<SQLiteDatabase, Cursor> query(final Query query)
    {
        // The returned Cursor is open; the subscriber owns it and must close it.
        return upstream -> upstream.map(db -> {
            return db.query(
                    query.table,
                    query.projection,
                    query.selectionSql,
                    query.selectionArgs,
                    query.groupBy,
                    query.having,
                    query.orderBy,
                    query.limit
            );
        });
    }

    /**
     * Delete rows in database using a Query and return the number of deleted rows
     */
    public static <T> SingleTransformer<SQLiteDatabase, Integer> delete(final Query query)
    {
        return upstream -> upstream.map(db -> {
            // A null selectionSql deletes every row in the table. The result is the number of rows
            // removed.
            return db.delete(
                    query.table,
                    query.selectionSql,
                    query.selectionArgs
            );
        });
    }

    /**
     * Delete from a table by binding each item to statment and executeUpdateDelete().
     * Normal use would require a Table.getColumn()
     */
    public static <T> SingleTransformer<SQLiteDatabase, SQLiteDatabase> delete(
            final StatementBuilder sqlStatementBuilder,
            final T[] items,
            final BiConsumer<StatementBinder, T> stmtPopulator)
    {
        // Unlike statement(), items must not be null here. The per-item row counts from
        // executeUpdateDelete are not reported; the database is passed on.
        return upstream -> {
            return upstream.map(db -> {
                // Create the prepared statement
                final StatementBinder sqlStatementBinder = sqlStatementBuilder.compile(db);
                db.beginTransaction();
                try {
                    for (T item : items) {
                        // Reset the statement
                        sqlStatementBinder.reset();
                        // Map the items property to the prepared statement
                        stmtPopulator.accept(sqlStatementBinder, item);
                        // Commit the bindings to the sql statement
                        sqlStatementBinder.commitBindings();
                        // Delete the item from the db
                        sqlStatementBinder.sqlStatement.executeUpdateDelete();
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    throw e;
                } finally {
                    db.endTransaction();
                    sqlStatementBinder.sqlStatement.close();
                }
                return db;
            });
        };
    }

    /**
     * A record of a Database Table Name
     */
    public static class Table {
        public final String name;
        public final Column[] columns;

        public static class Column {
            /**
             * Each type string starts with a space. commitBindings compares types against these
             * exact constants, so only TYPE_TEXT, TYPE_INTEGER and TYPE_LONG columns ever get
             * values bound.
             */
            public static final String TYPE_PRIMARY_KEY = " INTEGER PRIMARY KEY";
            public static final String TYPE_TEXT = " TEXT";
            public static final String TYPE_INTEGER = " INTEGER";
            public static final String TYPE_LONG = " LONG";
            public static final String COMMA_SEP = ", ";
            public final String name;
            public final String type;

            public Column(String name, String type) {
                this.name = name;
                this.type = type;
            }
        }

        public Table(String name, Column... columns) {
            this.name = name;
            this.columns = columns;
        }

        /**
         * Exact, case-sensitive name match; returns null when no column has that name.
         */
        public Column getColumn(String name) {
            for(final Column column : this.columns) {
                if (name.contentEquals(column.name)) {
                    return column;
                }
            }
            return null;
        }

        /**
         * Example: Table("m", new Column("id", TYPE_PRIMARY_KEY), new Column("s", TYPE_TEXT))
         * gives "CREATE TABLE m (id  INTEGER PRIMARY KEY, s  TEXT )", with a double space because
         * the type carries its own leading space.
         */
        public String getSqlCreate() {
            final StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ").append(this.name).append(" (");
            for(int i = 0; i < this.columns.length; i++) {
                final Column column = this.columns[i];
                sb.append(column.name).append(" ");
                sb.append(column.type);
                if (i < this.columns.length - 1) {
                    sb.append(Column.COMMA_SEP);
                }
            }
            sb.append(" )");
            return sb.toString();
        }

        /**
         * Only drops the table. The caller must run getSqlCreate afterwards, and all rows are
         * lost.
         */
        public String getSqlUpdate() {
            return "DROP TABLE IF EXISTS "  + this.name;
        }
    }

    /**
     * A Dynamic Query representation
     */
    public static final class Query {
        private final String table;
        private String[] projection;
        private String selectionSql;
        private String[] selectionArgs;
        private String groupBy;
        private String having;
        private String orderBy;
        private String limit;

        /**
         * Unset parts stay null, which db.query treats as all columns, no filter, no grouping and
         * no ordering.
         */
        public Query(final String tableName)
        {
            this.table = tableName;
        }
        public Query projection(String...columns) {
            this.projection = columns;
            return this;
        }
        public Query where(final String sql, final String...varValues) {
            this.selectionSql = sql;
            this.selectionArgs = varValues;
            return this;
        }
        public Query groupBy(final String value) {
            this.groupBy = value;
            return this;
        }
        public Query having(final String value) {
            this.having = value;
            return this;
        }
        public Query orderBy(final String value) {
            this.orderBy = value;
            return this;
        }
        public Query limit(final String value) {
            this.limit = value;
            return this;
        }
    }

    /**
     * Builds a SQL statement template and records the columns bound to its placeholders,
     * so the compiled statement can be reused for many items in a loop.
     */
    public static class StatementBuilder {
        private final List<Table.Column> bindings = new ArrayList<>();
        private String sqlTemplate;

        /**
         * The function receives this builder so that each bindingFor call inside it records a
         * column in the same order its "?" appears in the template.
         */
        public StatementBuilder(final Function<StatementBuilder, String> buildStatementFunction) {
            try {
                this.sqlTemplate = buildStatementFunction.apply(this);
            } catch(Exception e) {
                throw Exceptions.propagate(e);
            }
        }

        /**
         * Call order matters: commitBindings binds the column at list index i to parameter i + 1,
         * so calls must follow the placeholder order in the SQL.
         */
        protected String bindingFor(final Table.Column column) {
            this.bindings.add(column);
            return "?";
        }

        /**
         * The type should be one of the Column type constants, or commitBindings will never bind a
         * value here.
         */
        protected String bindingFor(final String varName, final String type) {
            this.bindings.add(new Table.Column(varName, type));
            return "?";
        }

        /**
         * The bindings list is copied so that each binder keeps its own list.
         */
        private StatementBinder compile(SQLiteDatabase db) {
            return new StatementBinder(
                    db.compileStatement(this.sqlTemplate),
                    new ArrayList<>(this.bindings)
            );
        }
    }

    /**
     * Represents a SQLiteStatement and bindings list and is response for committing binding data to
     * The statement for executeUpdateDelete or execute
     */
   public static class StatementBinder {
        private final SQLiteStatement sqlStatement;
        private final List<Table.Column> bindings;
        /**
         * Values are keyed by column name, so a column bound at two placeholders gets the same
         * value at both; Upsert relies on this for where columns that also appear in SET.
         */
        private final HashMap<String, Object> boundValues = new HashMap<>();

        private StatementBinder(final SQLiteStatement sqlStatement, final List<Table.Column> bindings) {
            this.sqlStatement = sqlStatement;
            this.bindings = bindings;
        }

        /**
         * A null value counts as unbound; binding the same name again replaces the earlier value.
         */
        public StatementBinder bind(final String varName, final Object value) {
            boundValues.put(varName, value);
            return this;
        }

        /**
         * Binds the stored values to the statement in the order the columns were bound;
         * columns without a value are left unbound.
         */
        private StatementBinder commitBindings() {

            for(int i = 0; i < this.bindings.size(); i++) {
                final Table.Column binding = this.bindings.get(i);
                // A missing or null value is skipped. reset cleared the statement first, so that
                // parameter runs as SQL NULL.
                if (this.boundValues.get(binding.name) == null) {
                    continue;
                }
                if (binding.type.contentEquals(Table.Column.TYPE_LONG) || binding.type.contentEquals(Table.Column.TYPE_INTEGER)) {
                    // SQLite parameters are 1-based. Values for INTEGER and LONG columns must be
                    // boxed Longs, because an Integer fails this cast.
                    sqlStatement.bindLong(i + 1, (Long) this.boundValues.get(binding.name));
                } else if (binding.type.contentEquals(Table.Column.TYPE_TEXT)) {
                    sqlStatement.bindString(i + 1, (String) this.boundValues.get(binding.name));
                }
            }
            return this;
        }

        /**
         * Both the stored values and the statement's parameters are cleared, so one item's values
         * cannot carry over into the next execution.
         */
        private StatementBinder reset() {
            this.boundValues.clear();
            this.sqlStatement.clearBindings();
            return this;
        }
    }

    /**
     * Builds the UPDATE and INSERT statements used to upsert rows into a table
     */
    public static class Upsert {
        private final List<Table.Column> columns = new ArrayList<>();
        private final List<String> where = new ArrayList<>();
        private String tableName;
        public Upsert(final String table) {
            this.tableName = table;
        }
        public Upsert column(final Table.Column column) {
            this.columns.add(column);
            return this;
        }
        /**
         * Every name passed to where() must also have been added with column(), because the null
         * returned here is dereferenced when building the WHERE clause.
         */
        private Table.Column getColumnByName(final String name) {
            for(final Table.Column column : this.columns) {
                if (column.name.contentEquals(name)) {
                    return column;
                }
            }
            return null;
        }
        public Upsert where(final String... columns) {
            for(String column : columns) {
                where.add(column);
            }
            return this;
        }

        /**
         * TEXT keys are matched with =, exactly, so keys that differ only in case or hold % or _
         * stay apart.
         */
        private String getComparatorForColumnType(final String type) {
            if (type.contentEquals(Table.Column.TYPE_TEXT)) {
                return "=";
            }
            return "=";
        }

        /**
         * Example: Upsert("t").column(a TEXT).column(b INTEGER).where("a") gives "UPDATE t SET a =
         * ?, b = ? WHERE a = ?;" with bindings a, b, a. With no where columns, every row is
         * updated.
         */
        public StatementBinder buildUpdate(SQLiteDatabase db) {
            final StatementBuilder builder = new StatementBuilder(sqlStatementBuilder -> {
                final StringBuilder sb = new StringBuilder();

                // Update Table
                sb.append("UPDATE " + this.tableName + " SET ");

                // Update Set
                for (int i = 0; i < this.columns.size(); i++) {
                    final Table.Column column = this.columns.get(i);
                    sb.append(column.name + " = " + sqlStatementBuilder.bindingFor(column));
                    if (i < this.columns.size() - 1) {
                        sb.append(",");
                    }
                    sb.append(" ");
                }

                // Update Where
                if (where.size() > 0) {
                    sb.append("WHERE ");
                    for (int i = 0; i < where.size(); i++) {
                        final Table.Column column = getColumnByName(where.get(i));
                        sb.append(column.name + " " + getComparatorForColumnType(column.type) + " " + sqlStatementBuilder.bindingFor(column));
                        if (i < where.size() - 1) {
                            sb.append(" AND ");
                        }
                    }
                }
                sb.append(";");
                return sb.toString();
            });
            return builder.compile(db);
        }

        /**
         * Example: the same Upsert gives "INSERT INTO t (a, b) VALUES (?, ?);", with one binding
         * per column in column() order.
         */
        public StatementBinder buildInsert(SQLiteDatabase db) {
            final StatementBuilder builder = new StatementBuilder(sqlStatementBuilder -> {
                final StringBuilder sb = new StringBuilder();
                sb.append("INSERT INTO " + this.tableName);
                sb.append(" (");
                for(int i = 0; i < this.columns.size(); i++) {
                    final Table.Column column = this.columns.get(i);
                    sb.append(column.name);
                    if (i < this.columns.size() - 1) {
                        sb.append(Table.Column.COMMA_SEP);
                    }
                }
                sb.append(") ");
                sb.append("VALUES");
                sb.append(" (");
                for(int i = 0; i < this.columns.size(); i++) {
                    final Table.Column column = this.columns.get(i);
                    sb.append(sqlStatementBuilder.bindingFor(column));
                    if (i < this.columns.size() - 1) {
                        sb.append(Table.Column.COMMA_SEP);
                    }
                }
                sb.append(")");
                sb.append(";");
                return sb.toString();
            });
            return builder.compile(db);
        }
    }

}
