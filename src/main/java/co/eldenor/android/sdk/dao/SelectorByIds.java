/*
 * Builds an SQL IN selection over a list of id strings, one chunk of ids at a time, optionally
 * ANDed with a caller selection. It also yields the matching argument array for each chunk.
 */
package co.eldenor.android.sdk.dao;

import android.database.DatabaseUtils;

import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.StringUtils;

import java.util.List;

public class SelectorByIds {
    private String column;
    private List<String> ids;
    private String selection;
    private String[] selectionArgs;

    public SelectorByIds(String column, List<String> ids, String selection, String[] selectionArgs) {
        this.column = column;
        this.ids = ids;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    /**
     * With selection "a = ?" and count 2, the result is "(a = ?) AND (" + column + " IN (" + two
     * placeholders + "))". A blank selection drops the wrapper. A count above 100 fails
     * ArgUtils.check.
     */
    public String getSelection(int count) {
        ArgUtils.check(count <= 100, "count must be <= 100");
        return getPrefix()
                + getColumn() + " IN (" + BaseEntityAccess.getQuestionMarks(count) + ")"
                + getSuffix();
    }

    public String getPrefix() {
        return StringUtils.isBlank(selection) ? "" : "(" + selection + ") AND (";
    }

    public String getSuffix() {
        return StringUtils.isBlank(selection) ? "" : ")";
    }

    public List<String> getIds() {
        return ids;
    }

    public String getColumn() {
        return column;
    }

    public int getUsedArguments() {
        return 10 + (selectionArgs == null ? 0 : selectionArgs.length);
    }

    /**
     * Caller args come first, then ids from start (inclusive) to end (exclusive), matching the
     * placeholder order of prefix then IN list. For example, two caller args with start 0 and end
     * 3 give five args.
     */
    public String[] getSelectionArgs(int start, int end) {
        String[] selectionArgsIn = ids.subList(start, end).toArray(new String[end - start]);
        return selectionArgs == null
            ? selectionArgsIn
            : DatabaseUtils.appendSelectionArgs(selectionArgs, selectionArgsIn);
    }
}
