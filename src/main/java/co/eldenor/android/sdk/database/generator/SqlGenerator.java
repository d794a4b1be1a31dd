/*
 * Contract for appending create or drop SQL statements to a caller's list, optionally
 * schema-qualified.
 */
package co.eldenor.android.sdk.database.generator;

import java.util.List;

public interface SqlGenerator {
    public void generateCreateSql(List<String> sql, String dbName);

    public void generateDropSql(List<String> sql, String dbName);
}
