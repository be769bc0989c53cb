/*
 * Gives contract code a sparse table of string cells addressed by row, column family and column,
 * with every read and write passed to native calls keyed by the contract address and the table
 * name. Row and ColumnFamily fix the leading coordinates and forward to the table's get, put,
 * remove and containsKey. The set classes hand out iterators that walk rows, families or columns
 * through a named native cursor, prefetching one name ahead and treating an empty name as the end.
 * Each write bumps modCount, so an iterator created before a write throws on its next next(); once
 * onCommited is set, writes and removals are refused.
 */
package cn.dralatia.core;

import cn.dralatia.common.exception.HvmException;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class HyperTable {
    /**
     * Joins row and family names into the prefix that containsColFam probes, and marks seek
     * results in RowsItr(String).
     */
    private static final String SEPARATOR = "@";
    private String name;
    private byte[] contractAddress;
    /**
     * Counts writes made through this table; each iterator captures it at creation and compares it
     * on every next().
     */
    private int modCount;
    /**
     * When true, put, remove and removeRow throw; reads remain allowed.
     */
    private boolean onCommited;

    /**
     * Iterator kinds passed to next0 to pick the level the cursor walks; they are also passed to
     * check, with put using COLFAMITERTYPE and the other methods ROWITERTYPE.
     */
    private static final int ROWITERTYPE = 1;
    private static final int COLFAMITERTYPE = 2;
    private static final int COLITERTYPE = 3;

    public HyperTable() {
        this.name = "";
        this.onCommited = false;
        modCount = 0;
    }

    void setContractAddress(byte[] contractAddress) {
        this.contractAddress = contractAddress;
    }

    void setOnCommited(boolean commited) {
        this.onCommited = commited;
    }

    public String getName() {
        return this.name;
    }

    void setName(String name) {
        this.name = name;
    }


    private native static void check(int type, String... strings);

    /**
     * Throws on the first string that contains the separator.
     */
    private void checkSeparator(String... strings) {
        for (String string : strings) {
            if (string.contains(SEPARATOR)) {
                throw new RuntimeException("the field can not contains @");
            }
        }
    }

    /**
     * Throws when any string is null or empty.
     */
    private void checkBlank(String... strings) {
        for (String string : strings) {
            if (string == null || string.equals("")) {
                throw new RuntimeException("HyperTable can only be initialized " +
                        "when it is declared as a field of contract with @Storefield, " +
                        "and the field can not be null or \"\"");
            }
        }
    }

    /**
     * An empty string from the native read becomes null, so callers cannot tell an empty cell from
     * a missing one.
     */
    public String get(String rowName, String colFamName, String colName) {
        check(ROWITERTYPE, name, rowName, colFamName, colName);
        String value = get0(contractAddress, name, rowName, colFamName, colName);
        if (value.length() == 0) {
            value = null;
        }
        return value;
    }

    /**
     * The arguments, value included, pass through check before the commit-phase test.
     */
    public void put(String rowName, String colFamName, String colName, String value) {
        check(COLFAMITERTYPE, name, value, rowName, colFamName, colName);
        if (onCommited) {
            throw new UnsupportedOperationException("can't put data in method onCommitted()");
        }
        put0(contractAddress, name, rowName, colFamName, colName, value);
        // Incrementing after the native write invalidates every open iterator of this table,
        // whether or not the write changed anything.
        modCount++;
    }

    public void remove(String rowName, String colFamName, String colName) {
        check(ROWITERTYPE, name, rowName, colFamName, colName);
        if (onCommited) {
            throw new UnsupportedOperationException("can't remove data in method onCommitted()");
        }
        delete0(contractAddress, name, rowName, colFamName, colName);
        modCount++;
    }

    /**
     * Removes the row with a single native call, which counts as one modification.
     */
    public void removeRow(String rowName) {
        check(ROWITERTYPE, name, rowName);
        if (onCommited) {
            throw new UnsupportedOperationException("can't remove data in method onCommitted()");
        }
        deleteRow0(contractAddress, name, rowName);
        modCount++;
    }

    /**
     * A cell is present only when its stored string is non-null and non-empty, consistent with get
     * returning null for empty.
     */
    public boolean containsKey(String rowName, String colFamName, String colName) {
        check(ROWITERTYPE, name, rowName, colFamName, colName);
        String value = get0(contractAddress, name, rowName, colFamName, colName);
        return value != null && value.length() != 0;
    }

    /**
     * Looks the row name up as a key prefix in the native store.
     */
    public boolean containsRow(String rowName) {
        check(ROWITERTYPE, name, rowName);
        return containsKeyPrefix0(contractAddress, name, rowName);
    }

    /**
     * Builds a handle without touching storage, so the row need not exist yet.
     */
    public Row getRow(String rowName) {
        check(ROWITERTYPE, name, rowName);
        return new Row(rowName, this);
    }

    /**
     * Returns a reusable Iterable; each iterator() call opens a fresh native cursor.
     */
    public RowSet rows() {
        check(ROWITERTYPE, name);
        return new RowSet();
    }

    public ColFamSet colFams(String rowName) {
        check(ROWITERTYPE, name, rowName);
        return new ColFamSet(rowName);
    }

    public ColSet cols(String rowName, String colFamName) {
        check(ROWITERTYPE, name, rowName, colFamName);
        return new ColSet(rowName, colFamName);
    }

    /**
     * Rows from startRowName on; RowsItr(String) decides whether the start row itself comes first.
     */
    public RowSet seekRows(String startRowName) {
        check(ROWITERTYPE, name, startRowName);
        return new RowSet(startRowName);
    }

    private native String get0(byte[] contractAddress, String hyperTableName, String rowName, String colFamName, String colName);

    private native void put0(byte[] contractAddress, String hyperTableName, String rowName, String colFamName, String colName, String value);

    private native boolean containsKeyPrefix0(byte[] contractAddress, String hyperTableName, String prefix);

    private native void delete0(byte[] contractAddress, String hyperTableName, String rowName, String colFamName, String colName);

    private native void deleteRow0(byte[] contractAddress, String hyperTableName, String rowName);

    private native String create0(byte[] contractAddress, String hyperTableName);

    private native String next0(byte[] contractAddress, String hyperTableName, String iterName, int iterType);

    private native String createColFams0(byte[] contractAddress, String hyperTableName, String rowName);

    private native String createCols0(byte[] contractAddress, String hyperTableName, String rowName, String colFamName);

    private native String seekRowItr0(byte[] contractAddress, String hyperTableName, String rowName);

    /**
     * Handle that fixes the row name and forwards cell operations to its table, so they share the
     * table's checks, commit guard and modCount.
     */
    public class Row {
        private HyperTable table;
        private String name;

        private Row(String name, HyperTable table) {
            this.name = name;
            this.table = table;
        }

        public void put(String colFamName, String colName, String value) {
            table.put(name, colFamName, colName, value);
        }

        public String get(String colFamName, String colName) {
            return table.get(name, colFamName, colName);
        }

        public void remove(String colFamName, String colName) {
            table.remove(name, colFamName, colName);
        }

        public boolean containsKey(String colFamName, String colName) {
            return table.containsKey(name, colFamName, colName);
        }

        public HyperTable getTable() {
            return table;
        }

        /**
         * Validates the family name through check with type 0; the returned handle is bound to
         * this row.
         */
        public ColumnFamily getColFam(String colFamName) {
            check(0, colFamName);
            return new ColumnFamily(colFamName, table, this);
        }

        public String getName() {
            return name;
        }

        /**
         * Probes the key prefix formed from the row name, the separator and the family name.
         */
        public boolean containsColFam(String colFamName) {
            check(0, colFamName);
            return containsKeyPrefix0(contractAddress, table.getName(), name + SEPARATOR + colFamName);
        }
    }

    /**
     * Handle fixing a row and a family; every call goes through its current Row, so setRow
     * redirects later operations to another row.
     */
    public class ColumnFamily {
        private HyperTable table;
        private Row row;
        private String name;

        private ColumnFamily(String name, HyperTable table, Row row) {
            this.table = table;
            this.name = name;
            this.row = row;
        }

        public void put(String colName, String value) {
            row.put(name, colName, value);
        }

        public String get(String colName) {
            return row.get(name, colName);
        }

        public void remove(String colName) {
            row.remove(name, colName);
        }

        public boolean containsKey(String colName) {
            return row.containsKey(name, colName);
        }

        public Row getRow() {
            return row;
        }

        /**
         * Accepts only a non-null row belonging to the same table object, compared by reference.
         */
        public void setRow(Row row) {
            if (row == null) {
                throw new NullPointerException();
            }
            if (row.getTable() != table) {
                throw new RuntimeException("can only set the row in the same table\n");
            }
            this.row = row;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * iter holds the start row for a seek, or null for a full scan.
     */
    public class RowSet
            implements Iterable<String> {
        private String iter = null;

        private RowSet() {
        }

        private RowSet(String iter) {
            this.iter = iter;
        }

        @Override
        public Iterator<String> iterator() {
            if (iter == null) {
                return new RowsItr();
            } else {
                return new RowsItr(iter);
            }
        }
    }

    /**
     * Family names of one row; each iterator opens its own cursor.
     */
    public class ColFamSet
            implements Iterable<String> {
        private String row;

        private ColFamSet(String row) {
            this.row = row;
        }

        @Override
        public Iterator<String> iterator() {
            return new ColFamsIterator(row);
        }
    }

    /**
     * Column names of one family in one row; each iterator opens its own cursor.
     */
    public class ColSet
            implements Iterable<String> {
        private String row;
        private String colFam;

        private ColSet(String row, String colFam) {
            this.row = row;
            this.colFam = colFam;
        }

        @Override
        public Iterator<String> iterator() {
            return new ColsIterator(row, colFam);
        }
    }

    /**
     * Walks row names through the native cursor named iterName; next always holds the upcoming
     * name, and an empty string marks the end.
     */
    class RowsItr
            implements Iterator<String> {
        int expectedModCount;
        String iterName;
        String current;
        String next;

        /**
         * Throws NullPointerException when no cursor name comes back, then prefetches the first
         * row.
         */
        public RowsItr() {
            expectedModCount = modCount;
            iterName = create0(contractAddress, name);
            if (iterName.length() == 0) {
                throw new NullPointerException("create iterator failed, please try again!");
            }
            next = next0(contractAddress, name, iterName, ROWITERTYPE);
        }

        /**
         * If the seek result starts with the separator, the cursor name is what follows it and the
         * first row is read from the cursor. Any other non-empty result is used as the cursor name
         * as is, with pos itself returned as the first row.
         */
        public RowsItr(String pos) {
            expectedModCount = modCount;
            iterName = seekRowItr0(contractAddress, name, pos);
            if (iterName.length() == 0) {
                throw new NullPointerException("create iterator failed, please try again!");
            } else if (iterName.charAt(0) == SEPARATOR.charAt(0)) {
                iterName = iterName.substring(1);
                next = next0(contractAddress, name, iterName, ROWITERTYPE);
            } else {
                next = pos;
            }
        }

        /**
         * hasNext does not compare modCount; only next does.
         */
        @Override
        public boolean hasNext() {
            return next.length() != 0;
        }

        @Override
        public String next() {
            // Checked first, so a write after the iterator was created makes this throw even if
            // rows remain. Example: open rows(), put a cell, and the following next() throws
            // ConcurrentModificationException.
            if (expectedModCount != modCount) {
                throw new ConcurrentModificationException();
            }
            if (next.length() == 0) {
                throw new NoSuchElementException();
            }
            current = next;
            // Prefetching one name ahead lets hasNext answer without a native call.
            next = next0(contractAddress, name, iterName, ROWITERTYPE);
            return current;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("can't remove with iterator");
        }
    }

    /**
     * Same scheme as RowsItr for the families of one row, except that failures throw HvmException
     * and a null name also ends the walk.
     */
    class ColFamsIterator
            implements Iterator<String> {
        private int expectedModCount;
        private String iterName;
        private String row;
        private String current;
        private String next;

        public ColFamsIterator(String row) {
            this.row = row;
            expectedModCount = modCount;
            iterName = createColFams0(contractAddress, name, this.row);
            if (iterName.length() == 0) {
                throw new HvmException("create iterator failed, please try again!");
            }
            next = next0(contractAddress, name, iterName, COLFAMITERTYPE);
        }

        @Override
        public boolean hasNext() {
            return next != null && next.length() != 0;
        }

        @Override
        public String next() {
            if (expectedModCount != modCount) {
                throw new ConcurrentModificationException();
            }
            if (next != null && next.length() != 0) {
                current = next;
                next = next0(contractAddress, name, iterName, COLFAMITERTYPE);
                return current;
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new HvmException("can't remove with iterator");
        }
    }

    /**
     * Same scheme as ColFamsIterator for the columns of one family in one row.
     */
    class ColsIterator
            implements Iterator<String> {
        private int expectedModCount;
        private String iterName;
        private String row;
        private String colFam;
        private String current;
        private String next;

        public ColsIterator(String row, String colFam) {
            this.row = row;
            this.colFam = colFam;
            expectedModCount = modCount;
            iterName = createCols0(contractAddress, name, this.row, this.colFam);
            if (iterName.length() == 0) {
                throw new HvmException("create iterator failed, please try again!");
            }
            next = next0(contractAddress, name, iterName, COLITERTYPE);
        }

        @Override
        public boolean hasNext() {
            return next != null && next.length() != 0;
        }

        @Override
        public String next() {
            if (expectedModCount != modCount) {
                throw new ConcurrentModificationException();
            }
            if (next != null && next.length() != 0) {
                current = next;
                next = next0(contractAddress, name, iterName, COLITERTYPE);
                return current;
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new HvmException("can't remove with iterator");
        }
    }
}
