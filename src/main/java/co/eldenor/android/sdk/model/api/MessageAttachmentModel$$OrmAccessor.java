/*
 * Maps the message_attachments SQLite table for MessageAttachmentModel and converts rows between
 * the local model and the ApiMessageAttachment API type. The DAO base class calls initProjections
 * and initDefaults to learn the column sets and insert defaults, getTableDefinition and
 * getIndexDefinitions to get DDL text, and toParent/fromParent to move shared fields across the
 * boundary. Column names come from MessageAttachmentModel.MessageAttachmentFields, plus the base
 * columns _id, created_at, updated_at and oid. The defaults, DEFAULT clauses, index columns and
 * WHERE clauses here repeat the columnDefault and @Index values declared on that interface, so a
 * change in one place must be made in the other.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.MessageAttachmentAccess;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel.MessageAttachmentFields;
import co.eldenor.client.api.ApiMessageAttachment;

import java.util.HashMap;
import java.util.Map;

/**
 * Specialises MessageAttachmentAccess for the message_attachments table; every method returns
 * fixed data, so the accessor holds no state of its own beyond what the superclass keeps.
 */
public class MessageAttachmentModel$$OrmAccessor extends MessageAttachmentAccess {
    /**
     * The Context is only handed to MessageAttachmentAccess; nothing else is done with it here.
     */
    public MessageAttachmentModel$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        // A fresh map is built on each call, so callers may change the returned arrays without
        // affecting later calls.
        Map<ProjectionKind, String[]> projections = new HashMap<>();

        /* LINK projection */
        projections.put(ProjectionKind.LINK, new String[] {
                "_id",
                "created_at",
                "updated_at",
                "oid"
        });

        /* FULL projection */
        projections.put(ProjectionKind.FULL, new String[] {
                "_id",
                "created_at",
                "updated_at",
                "oid",
                MessageAttachmentFields.MESSAGE_ID,
                MessageAttachmentFields.IV,
                MessageAttachmentFields.CONTENT_TYPE,
                MessageAttachmentFields.CONTENT_AVAILABLE,
                MessageAttachmentFields.FILE_NAME,
                MessageAttachmentFields.FILE_NAME_CONTENT,
                MessageAttachmentFields.FILE_NAME_IV,
                MessageAttachmentFields.FILE_NAME_PLAIN,
                MessageAttachmentFields.FILE_SIZE,
                MessageAttachmentFields.ENCRYPTED,
                MessageAttachmentFields.DECRYPTING,
                MessageAttachmentFields.DECRYPT_FAILED,
                MessageAttachmentFields.UPLOADED,
                MessageAttachmentFields.UPLOADING,
                MessageAttachmentFields.UPLOAD_FAILED,
                MessageAttachmentFields.DOWNLOADED,
                MessageAttachmentFields.DOWNLOADING,
                MessageAttachmentFields.DOWNLOAD_FAILED,
                MessageAttachmentFields.LOCAL_FILE_NAME,
                MessageAttachmentFields.THUMBNAIL,
                MessageAttachmentFields.STAR_COUNT,
                MessageAttachmentFields.PIN_COUNT,
                MessageAttachmentFields.LABEL_COUNT
        });

        // LINK holds only the four base columns, for cheap reference lookups; FULL lists every
        // stored column but leaves out content, which has no column because its field is marked
        // saveLocal = false.
        return projections;
    }

    @Override
    public Map<String, Object> initDefaults() {
        // Keys are column names and values are strings in SQL literal form; columns without an
        // entry, such as file_name or local_file_name, get no default and stay null when not set.
        Map<String, Object> defaults = new HashMap<>();
        // The -1 here matches DEFAULT -1 in getTableDefinition and columnDefault = "-1" on the
        // field, so a row whose flag was never written reads back as -1, which is what the
        // partial-index WHERE clauses test for.
        defaults.put(MessageAttachmentFields.CONTENT_AVAILABLE, "-1");
        // File size and the three counters start at 0, not -1, in line with their DEFAULT 0
        // columns.
        defaults.put(MessageAttachmentFields.FILE_SIZE, "0");
        defaults.put(MessageAttachmentFields.ENCRYPTED, "-1");
        defaults.put(MessageAttachmentFields.DECRYPTING, "-1");
        defaults.put(MessageAttachmentFields.DECRYPT_FAILED, "-1");
        defaults.put(MessageAttachmentFields.UPLOADED, "-1");
        defaults.put(MessageAttachmentFields.UPLOADING, "-1");
        defaults.put(MessageAttachmentFields.UPLOAD_FAILED, "-1");
        defaults.put(MessageAttachmentFields.DOWNLOADED, "-1");
        defaults.put(MessageAttachmentFields.DOWNLOADING, "-1");
        defaults.put(MessageAttachmentFields.DOWNLOAD_FAILED, "-1");
        defaults.put(MessageAttachmentFields.STAR_COUNT, "0");
        defaults.put(MessageAttachmentFields.PIN_COUNT, "0");
        defaults.put(MessageAttachmentFields.LABEL_COUNT, "0");
        return defaults;
    }

    @Override
    public String getTableDefinition() {
        // The DDL is built one clause at a time; each column clause ends in a comma so the next
        // clause can follow, and the result begins "CREATE TABLE message_attachments(_id INTEGER
        // PRIMARY KEY AUTOINCREMENT,created_at TEXT,...".
        String definition = "";
        definition += new StringBuilder().append("CREATE TABLE ").append("message_attachments").append("(").toString();
        definition += new StringBuilder().append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,").toString();
        definition += new StringBuilder().append("created_at").append(" TEXT,").toString();
        definition += new StringBuilder().append("updated_at").append(" TEXT,").toString();
        // UNIQUE on oid makes a second row with the same server id fail on insert, while SQLite
        // still allows any number of rows whose oid is null.
        definition += new StringBuilder().append("oid").append(" TEXT UNIQUE,").toString();
        // message_id is an INTEGER because it points at messages._id, the local row id, not at the
        // server oid; the FOREIGN KEY clause below declares that link.
        definition += new StringBuilder().append(MessageAttachmentFields.MESSAGE_ID).append(" INTEGER,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.IV).append(" TEXT,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.CONTENT_TYPE).append(" TEXT,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.CONTENT_AVAILABLE).append(" INTEGER DEFAULT -1,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.FILE_NAME).append(" TEXT,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.FILE_NAME_CONTENT).append(" TEXT,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.FILE_NAME_IV).append(" TEXT,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.FILE_NAME_PLAIN).append(" TEXT,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.FILE_SIZE).append(" INTEGER DEFAULT 0,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.ENCRYPTED).append(" INTEGER DEFAULT -1,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.DECRYPTING).append(" INTEGER DEFAULT -1,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.DECRYPT_FAILED).append(" INTEGER DEFAULT -1,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.UPLOADED).append(" INTEGER DEFAULT -1,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.UPLOADING).append(" INTEGER DEFAULT -1,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.UPLOAD_FAILED).append(" INTEGER DEFAULT -1,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.DOWNLOADED).append(" INTEGER DEFAULT -1,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.DOWNLOADING).append(" INTEGER DEFAULT -1,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.DOWNLOAD_FAILED).append(" INTEGER DEFAULT -1,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.LOCAL_FILE_NAME).append(" TEXT,").toString();
        // The thumbnail column holds raw image bytes; the model keeps them in thumbnailBytes and
        // decodes a Bitmap only when asked.
        definition += new StringBuilder().append(MessageAttachmentFields.THUMBNAIL).append(" BLOB,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.STAR_COUNT).append(" INTEGER DEFAULT 0,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.PIN_COUNT).append(" INTEGER DEFAULT 0,").toString();
        definition += new StringBuilder().append(MessageAttachmentFields.LABEL_COUNT).append(" INTEGER DEFAULT 0,").toString();
        // The foreign key clause must stay last, because it is the only clause without a trailing
        // comma; adding a column after it would leave ")," missing and break the SQL.
        definition += new StringBuilder().append("FOREIGN KEY (").append(MessageAttachmentFields.MESSAGE_ID).append(") REFERENCES ").append("messages").append("(").append("_id").append(")").toString();
        // Closes the column list, giving "...label_count INTEGER DEFAULT 0,FOREIGN KEY
        // (message_id) REFERENCES messages(_id));".
        definition += ");";
        return definition;
    }

    @Override
    public Map<String, String> getIndexDefinitions() {
        // Keyed by index name, so each index appears once; IF NOT EXISTS lets the statements run
        // again on an existing database without error.
        Map<String, String> indexes = new HashMap<>();
        String indexName;
        String indexDefinition;
        // Composite index with message_id first, so lookups of one message's attachments filtered
        // by encrypted and content_available and ordered by created_at can use it.
        indexName = "at_orm_message_attachments_message_id_encrypted_content_available_created_at_content_type_idx";
        indexDefinition = new StringBuilder().append("CREATE INDEX IF NOT EXISTS ").append(indexName).append(" ON ").append("message_attachments").append("(").toString();
        // The first column is appended without a leading comma; each later column adds its own
        // comma.
        indexDefinition += MessageAttachmentFields.MESSAGE_ID;
        indexDefinition += new StringBuilder().append(",").append(MessageAttachmentFields.ENCRYPTED).toString();
        indexDefinition += new StringBuilder().append(",").append(MessageAttachmentFields.CONTENT_AVAILABLE).toString();
        indexDefinition += new StringBuilder().append(",").append("created_at").toString();
        indexDefinition += new StringBuilder().append(",").append(MessageAttachmentFields.CONTENT_TYPE).toString();
        indexDefinition += new StringBuilder().append(")").toString();
        indexes.put(indexName, indexDefinition);
        // Partial index that holds only rows with a server oid, a local file, and downloaded and
        // uploaded both still at -1.
        indexName = "at_orm_message_attachments_oid_downloaded_uploaded_upload_failed_local_file_name_idx";
        indexDefinition = new StringBuilder().append("CREATE INDEX IF NOT EXISTS ").append(indexName).append(" ON ").append("message_attachments").append("(").toString();
        indexDefinition += "oid";
        indexDefinition += new StringBuilder().append(",").append(MessageAttachmentFields.DOWNLOADED).toString();
        indexDefinition += new StringBuilder().append(",").append(MessageAttachmentFields.UPLOADED).toString();
        indexDefinition += new StringBuilder().append(",").append(MessageAttachmentFields.UPLOAD_FAILED).toString();
        indexDefinition += new StringBuilder().append(",").append(MessageAttachmentFields.LOCAL_FILE_NAME).toString();
        indexDefinition += new StringBuilder().append(")").toString();
        // Produces " WHERE oid IS NOT NULL AND downloaded = -1 AND uploaded = -1 AND
        // local_file_name IS NOT NULL", so a row leaves this index as soon as either flag is
        // written or the local file name is cleared.
        indexDefinition += new StringBuilder().append(" WHERE ").append("oid IS NOT NULL AND ").append(MessageAttachmentFields.DOWNLOADED + " = -1 AND ").append(MessageAttachmentFields.UPLOADED + " = -1 AND ").append(MessageAttachmentFields.LOCAL_FILE_NAME + " IS NOT NULL").toString();
        indexes.put(indexName, indexDefinition);
        // Partial index for rows with a server oid and no local file yet, where content is
        // available and neither download nor decryption has been recorded.
        indexName = "at_orm_message_attachments_oid_downloaded_content_available_downloaded_decrypt_failed_local_file_name_download_failed_idx";
        indexDefinition = new StringBuilder().append("CREATE INDEX IF NOT EXISTS ").append(indexName).append(" ON ").append("message_attachments").append("(").toString();
        // oid is indexed in descending order, so a scan in oid DESC order over this index needs no
        // separate sort.
        indexDefinition += new StringBuilder().append("oid").append(" DESC").toString();
        indexDefinition += new StringBuilder().append(",").append(MessageAttachmentFields.DOWNLOADED).toString();
        indexDefinition += new StringBuilder().append(",").append(MessageAttachmentFields.CONTENT_AVAILABLE).toString();
        indexDefinition += new StringBuilder().append(",").append(MessageAttachmentFields.DOWNLOADED).toString();
        indexDefinition += new StringBuilder().append(",").append(MessageAttachmentFields.DECRYPT_FAILED).toString();
        indexDefinition += new StringBuilder().append(",").append(MessageAttachmentFields.LOCAL_FILE_NAME).toString();
        indexDefinition += new StringBuilder().append(",").append(MessageAttachmentFields.DOWNLOAD_FAILED).toString();
        indexDefinition += new StringBuilder().append(")").toString();
        // Rows qualify only while content_available = 1 exactly, downloaded and decrypt_failed are
        // still -1, and local_file_name is null; setting local_file_name removes the row from the
        // index.
        indexDefinition += new StringBuilder().append(" WHERE ").append("oid IS NOT NULL AND ").append(MessageAttachmentFields.CONTENT_AVAILABLE + " = 1 AND ").append(MessageAttachmentFields.DOWNLOADED + " = -1 AND ").append(MessageAttachmentFields.DECRYPT_FAILED + " = -1 AND ").append(MessageAttachmentFields.LOCAL_FILE_NAME + " IS NULL").toString();
        indexes.put(indexName, indexDefinition);
        return indexes;
    }

    @Override
    public ApiMessageAttachment toParent(MessageAttachmentModel child) {
        // A null child gives a null parent rather than an exception.
        ApiMessageAttachment parent = null;
        if (child != null) {
            parent = new ApiMessageAttachment();
            // Copies the base identity fields first, then the fields that ApiMessageAttachment
            // declares.
            parent.setRef(child.getRef());
            parent.setCreatedAt(child.getCreatedAt());
            parent.setUpdatedAt(child.getUpdatedAt());
            parent.setId(child.getId());
            parent.setDestroy(child.getDestroy());
            parent.setMessage(child.getMessage());
            parent.setIv(child.getIv());
            // content is copied across even though it has no column, so it lives only in memory on
            // the model.
            parent.setContent(child.getContent());
            parent.setContentType(child.getContentType());
            parent.setContentAvailable(child.getContentAvailable());
            parent.setFileName(child.getFileName());
            parent.setFileNameContent(child.getFileNameContent());
            // The local-only fields (fileNamePlain, fileSize, the status flags, localFileName,
            // thumbnail bytes and the counters) are not copied, since ApiMessageAttachment has no
            // place for them.
            parent.setFileNameIv(child.getFileNameIv());
        }
        return parent;
    }

    @Override
    public MessageAttachmentModel fromParent(ApiMessageAttachment parent) {
        // A null parent gives a null child.
        MessageAttachmentModel child = null;
        if (parent != null) {
            // The new model's local-only fields stay null after this, so anything built here must
            // be filled from the database or set by hand before those values are read.
            child = new MessageAttachmentModel();
            child.setRef(parent.getRef());
            child.setCreatedAt(parent.getCreatedAt());
            child.setUpdatedAt(parent.getUpdatedAt());
            child.setId(parent.getId());
            child.setDestroy(parent.getDestroy());
            child.setMessage(parent.getMessage());
            child.setIv(parent.getIv());
            child.setContent(parent.getContent());
            child.setContentType(parent.getContentType());
            child.setContentAvailable(parent.getContentAvailable());
            child.setFileName(parent.getFileName());
            child.setFileNameContent(parent.getFileNameContent());
            child.setFileNameIv(parent.getFileNameIv());
        }
        return child;
    }

    @Override
    public String getDefaultSortOrder() {
        // Rows come back in insertion order of the local _id unless a query gives its own order.
        return "_id ASC";
    }

    @Override
    public String getName() {
        // Returns the same table name used in the DDL and by MessageAttachmentModel.getTable.
        return "message_attachments";
    }
}
