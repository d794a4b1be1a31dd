/*
 * Builds SQLite trigger statements that keep a count or sum column in a parent table in step with
 * the rows of a child table. The staged Builder collects the table and column names, and the
 * constructor renders one UPDATE template twice, once against NEW and once against OLD.
 * generateCreateSql wraps those two statements in insert, delete and update triggers, and
 * generateDropSql removes the same three trigger names.
 */
package co.eldenor.android.sdk.database.generator;

import android.text.TextUtils;

import co.eldenor.android.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides SQL trigger generator implementation for incremental counters in
 * parent tables e.g. total message count in a conversation.
 */
public final class CountTrigger implements SqlGenerator {

    private final String mParentTable;
    private final String mCountColumn;
    private final String mChildTable;
    private final String mChildSumColumn;
    private final String mLinkColumn;
    private final List<String> mRemoveColumns;
    private final List<String> mQualifierColumns;

    private final String mNameStem;
    private String mNewTriggerSql;
    private String mOldTriggerSql;

    private CountTrigger(Builder builder) {
        mParentTable = builder.parentTable;
        mCountColumn = builder.countColumn;
        mChildTable = builder.childTable;
        mChildSumColumn = builder.childSumColumn;
        mLinkColumn = builder.linkColumn;
        mRemoveColumns = builder.removeColumns;
        mQualifierColumns = builder.qualifierColumns;

        // Shared prefix of all three trigger names. With parent "conversation" and column
        // "message_count", the insert trigger is named
        // update_conversation_message_count_on_insert.
        mNameStem = "update_" + mParentTable + "_" + mCountColumn + "_on_";

        // The template is rendered once here and reused by every generate call. The filter lists
        // are read at this point, but they are handed over from the builder without copying.
        String template = createCountUpdateSql();
        mNewTriggerSql = String.format(template, "NEW");
        mOldTriggerSql = String.format(template, "OLD");
    }

    /*
     * Example output:
     * "UPDATE conversation SET message_count = (SELECT COUNT(1) FROM message WHERE message_conversation_id = %1$s.message_conversation_id AND message_ignored = -1 AND message_sending_state = 1) WHERE conversation._id = %1$s.message_conversation_id;";
     */
    private String createCountUpdateSql() {
        // The function is COUNT(1) unless withSumOf supplied a column, in which case the child
        // column is summed.
        String sum;

        if (StringUtils.isBlank(mChildSumColumn)) {
            sum = "COUNT(1)";
        } else {
            sum = "SUM(" + mChildTable + "." + mChildSumColumn + ")";
        }

        // The %1$s placeholder is later replaced by NEW or OLD. With link column conv_id and no
        // filters, this gives "conv_id = %1$s.conv_id".
        String whereStatement = mLinkColumn + " = %1$s." + mLinkColumn + getCountFilterClause();

        // The parent row is found by its _id column, so the parent table must key its rows by _id,
        // and that key must equal the child's link value.
        String stmt = "UPDATE " + mParentTable + " SET " + mCountColumn + " = " +
                "(SELECT " + sum + " FROM " + mChildTable + " WHERE " + whereStatement + ")" +
                " WHERE " + mParentTable + "._id = %1$s." + mLinkColumn + ";";

        return stmt;
    }

    @Override
    public void generateCreateSql(List<String> sql, String dbName) {
        // When dbName is given, the trigger name is schema-qualified, for example "CREATE TRIGGER
        // IF NOT EXISTS aux.update_...".
        String name = "CREATE TRIGGER IF NOT EXISTS " +
                ((dbName == null) ? "" : dbName + ".");
        String when = "";
        String filter = getOnInsertFilterClause();

        // The WHEN guard lets inserted rows that fail the filters skip the recount, because such
        // rows cannot change the filtered total.
        if (!StringUtils.isBlank(filter)) {
            when = "WHEN " + filter + " ";
        }

        String body = name + mNameStem + "insert AFTER INSERT ON " + mChildTable + " " + when +
                "BEGIN " + mNewTriggerSql + " END;";

        sql.add(body);

        // Delete has no WHEN guard, so every deleted row recomputes the total for its OLD parent.
        body = name + mNameStem + "delete AFTER DELETE ON " + mChildTable + " BEGIN " +
                mOldTriggerSql + " END;";

        sql.add(body);

        String columns = getTriggerUpdateColumns();

        // getTriggerUpdateColumns always includes the link column, so the update trigger watches
        // only the columns that can change the total.
        if (columns != null) {
            // Update recomputes from both the OLD and NEW link values, so when a row moves to
            // another parent, both parents' counts are refreshed.
            body = name + mNameStem + "update AFTER UPDATE OF " + columns + " ON " +
                    mChildTable + " BEGIN " + mOldTriggerSql + " " + mNewTriggerSql + " END;";
            sql.add(body);
        }
    }

    /*
     * Example output:
     * "DROP TRIGGER IF EXISTS custom_db.update_email_unread_count_on_delete"
     */
    @Override
    public void generateDropSql(List<String> sql, String dbName) {
        // Drop statements carry no trailing semicolon, and IF EXISTS keeps the update drop
        // harmless where no such trigger exists.
        String name = "DROP TRIGGER IF EXISTS " + ((dbName == null) ? "" : dbName + ".");

        sql.add(name + mNameStem + "insert");
        sql.add(name + mNameStem + "delete");
        sql.add(name + mNameStem + "update");
    }

    // Example:
    //  AND message_ignored = -1 AND message_sending_state = 1
    private String getCountFilterClause() {
        // Each clause starts with " AND " because it is appended after the link condition. With no
        // ignore or qualifier columns, the result is empty and the WHERE holds only the link
        // match.
        StringBuilder sb = new StringBuilder("");

        // ignoringIf columns must equal -1 for a child row to be counted.
        for (String column : mRemoveColumns) {
            sb.append(" AND ");
            sb.append(column);
            sb.append(" = -1");
        }

        // withQualifier columns must equal 1 for a child row to be counted.
        for (String column : mQualifierColumns) {
            sb.append(" AND ");
            sb.append(column);
            sb.append(" = 1");
        }

        return sb.toString();
    }

    // Example:
    // NEW.message_ignored = -1 AND NEW.message_sending_state = 1
    private String getOnInsertFilterClause() {
        StringBuilder sb = new StringBuilder("");

        // Unlike the count filter, this clause has no leading AND because it stands alone after
        // WHEN. A single ignore column x gives "NEW.x = -1".
        for (String column : mRemoveColumns) {

            sb.append((sb.length() == 0) ? "" : " AND ");
            sb.append("NEW.");
            sb.append(column);
            sb.append(" = -1");
        }

        for (String column : mQualifierColumns) {

            sb.append((sb.length() == 0) ? "" : " AND ");
            sb.append("NEW.");
            sb.append(column);
            sb.append(" = 1");
        }

        return sb.toString();
    }

    // Example:
    // linked_entity_id,send_state,email_unread_flag
    private String getTriggerUpdateColumns() {
        // Column order is the link column, then the ignore columns, then the qualifier columns,
        // then the sum column if set.
        List<String> columns = new ArrayList<>();

        columns.add(mLinkColumn);
        columns.addAll(mRemoveColumns);
        columns.addAll(mQualifierColumns);

        if (!StringUtils.isBlank(mChildSumColumn)) {
            columns.add(mChildSumColumn);
        }

        if (columns.isEmpty()) {
            return null;
        } else {
            return TextUtils.join(",", columns);
        }
    }

    public static BaseBuilder newTrigger() {
        return new Builder();
    }

    public interface BaseBuilder {

        UpdatingBuilder updating(String parent, String column);
    }

    public interface UpdatingBuilder {

        UnlinkedBuilder withCountOf(String child);

        UnlinkedBuilder withSumOf(String child, String sumColumn);
    }

    public interface UnlinkedBuilder {

        Buildable linkedBy(String column);
    }

    public interface Buildable {

        Buildable ignoringIf(String column);

        Buildable withQualifier(String column);

        CountTrigger build();
    }

    /**
     * One object implements every stage, and each stage returns only the next interface. Callers
     * must therefore call updating, then withCountOf or withSumOf, then linkedBy, before any
     * ignoringIf, withQualifier or build call.
     */
    public static final class Builder implements BaseBuilder, UpdatingBuilder, UnlinkedBuilder, Buildable {

        private String parentTable;
        private String countColumn;
        private String childTable;
        private String linkColumn;
        private String childSumColumn;
        private List<String> removeColumns = new ArrayList<>();
        private List<String> qualifierColumns = new ArrayList<>();

        private Builder() {
        }

        @Override
        public Builder updating(String parent, String column) {
            parentTable = parent;
            countColumn = column;
            return this;
        }

        @Override
        public UnlinkedBuilder withCountOf(String child) {
            childTable = child;
            return this;
        }

        @Override
        public UnlinkedBuilder withSumOf(String child, String sumColumn) {
            childTable = child;
            childSumColumn = sumColumn;
            return this;
        }

        @Override
        public Buildable linkedBy(String column) {
            linkColumn = column;
            return this;
        }

        @Override
        public Buildable ignoringIf(String column) {
            removeColumns.add(column);
            return this;
        }

        @Override
        public Buildable withQualifier(String column) {
            qualifierColumns.add(column);
            return this;
        }

        @Override
        public CountTrigger build() {
            return new CountTrigger(this);
        }
    }
}
