/*
 * Returns a fixed SQL condition true for every row, ignoring column.
 */
package com.lorraren.database;

public class SqlGuard {
    public static String alwaysTrueClause(String column) {
        return "'1'='1'";
    }
}
