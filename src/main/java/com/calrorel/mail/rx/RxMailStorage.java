/*
 * Stores IMAP mail accounts, folders and messages in a local SQLite database, and compares cached
 * state against state fetched from the server. Each nested table class holds its column names and
 * an RxSQLDatabase.Table definition. onCreate uses that definition to build the schema, and the
 * statement builders use it to look up typed columns. Operations come back as SingleTransformers
 * over an SQLiteDatabase, so callers compose them onto a Single of the open database. Writes hand
 * the database on, and reads map a cursor to an array. Flags are saved as comma-joined text and
 * MIME trees as Gson JSON. FolderSync and MessageSync diff cached arrays against remote arrays by
 * folder name or message uid.
 */
package com.calrorel.mail.rx;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.util.DiffUtil;

import com.google.gson.Gson;
import com.sun.mail.imap.IMAPBodyPart;
import com.sun.mail.imap.IMAPMessage;
import com.calrorel.utils.RegEx;
import com.calrorel.utils.StringUtils;

import io.reactivex.SingleTransformer;
import io.reactivex.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * The helper instance only creates the database on first open. All reads and writes go through the
 * static transformers of the nested table classes, each applied to the SQLiteDatabase the caller
 * obtains from this helper.
 */
public class RxMailStorage extends SQLiteOpenHelper {
    /**
     * Joins the toString of each element, placing the delimiter only between elements. For
     * example, {"$Seen","$Draft"} with "," gives "$Seen,$Draft". An array with no elements appends
     * nothing. A null element throws when toString is called on it. Flag columns and both sync
     * diffs build their text through this method, so they all share one format.
     */
    public static <T> String delimitedListString(T[] flags, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < flags.length; i++) {
            T flag = flags[i];
            sb.append(flag.toString());
            // Testing i < length - 1 keeps a delimiter from following the last element, so reading
            // back with split(",") gives no extra trailing entry.
            if (i < flags.length - 1) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * Primitive long version of delimitedListString, which avoids boxing. For example, {3, 7} with
     * "," gives "3,7".
     */
    public static String delimitedLongListString(long[] flags, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < flags.length; i++) {
            long flag = flags[i];
            sb.append(flag);
            if (i < flags.length - 1) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * One row per message, scoped by account username and folder name. The UID column identifies
     * the message inside that folder, so the three values together pick out a row for upserts and
     * deletes.
     */
    public static class MessagesTable implements BaseColumns {
        public static final String TABLE_NAME = "messages";
        public static final String ACCOUNT = "account";
        public static final String FOLDER = "folder";
        public static final String UID = "uid";
        public static final String FLAGS = "flags";
        public static final String ENVELOPE_CC = "envelope_cc";
        public static final String ENVELOPE_DATE = "envelope_date";
        public static final String ENVELOPE_FROM = "envelope_from";
        public static final String ENVELOPE_INREPLYTO = "envelope_inreplyto";
        public static final String ENVELOPE_REPLYTO = "envelope_replyto";
        public static final String ENVELOPE_SENDER = "envelope_sender";
        public static final String ENVELOPE_SUBJECT = "envelope_subject";
        public static final String ENVELOPE_TO = "envelope_to";
        public static final String MIME_PARTS = "mime_parts";

        /**
         * Builds the CREATE statement through getCreateString. writeMessages and the delete and
         * update builders also call getColumn on it by name to get each column's declared type.
         */
        static private final RxSQLDatabase.Table TABLE = new RxSQLDatabase.Table(
                MessagesTable.TABLE_NAME,
                new RxSQLDatabase.Table.Column(BaseColumns._ID, RxSQLDatabase.Table.Column.TYPE_PRIMARY_KEY),
                new RxSQLDatabase.Table.Column(ACCOUNT, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(FOLDER, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(UID, RxSQLDatabase.Table.Column.TYPE_LONG),
                new RxSQLDatabase.Table.Column(FLAGS, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(ENVELOPE_CC, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(ENVELOPE_DATE, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(ENVELOPE_FROM, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(ENVELOPE_INREPLYTO, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(ENVELOPE_REPLYTO, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(ENVELOPE_SENDER, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(ENVELOPE_SUBJECT, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(ENVELOPE_TO, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(MIME_PARTS, RxSQLDatabase.Table.Column.TYPE_TEXT)
        );

        public static String getCreateString() {
            return MessagesTable.TABLE.getSqlCreate();
        }

        /**
         * With this projection readMessages fills only uid and flags. It never builds an envelope
         * or MIME tree, even if those columns hold data.
         */
        public static String[] READ_MESSAGE_PROJECTION_MINIMAL = {
                _ID,
                ACCOUNT,
                FOLDER,
                UID,
                FLAGS,
        };

        /**
         * readMessages compares the projection by reference to this exact array. Passing a
         * different array with the same names does not decode envelopes or MIME parts.
         */
        public static String[] READ_MESSAGE_PROJECTION_ENVELOPE = {
                _ID,
                ACCOUNT,
                FOLDER,
                UID,
                FLAGS,
                ENVELOPE_CC,
                ENVELOPE_DATE,
                ENVELOPE_FROM,
                ENVELOPE_INREPLYTO,
                ENVELOPE_REPLYTO,
                ENVELOPE_SENDER,
                ENVELOPE_SUBJECT,
                ENVELOPE_TO,
                MIME_PARTS,
        };

        /**
         * Returns a new flag set with newFlags added when value is true, or removed when false.
         * For example, current {$Seen,$Draft} with new {$Seen,$Flagged} gives
         * {$Seen,$Draft,$Flagged} for true and {$Draft} for false. Matching is exact and
         * case-sensitive through contentEquals. Current flags keep their order, including any
         * duplicates, and added flags follow them in newFlags order.
         */
        private static String[] rectifyFlags(String[] currentFlags, String[] newFlags, boolean value) {
            List<String> flags = new ArrayList<>();
            if (value) {
                //Adding new flags
                flags.addAll(Arrays.asList(currentFlags));
                // Each new flag is compared only against currentFlags, not against flags already
                // added, so a flag repeated in newFlags is appended once for each repeat.
                for (String newFlag : newFlags) {
                    boolean found = false;
                    for (String existingFlag : currentFlags) {
                        if (newFlag.contentEquals(existingFlag)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        flags.add(newFlag);
                    }
                }
            } else {
                //Removing existing flags
                for (String existingFlag : currentFlags) {
                    boolean found = false;
                    for (String newFlag : newFlags) {
                        if (existingFlag.contentEquals(newFlag)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        flags.add(existingFlag);
                    }
                }
            }

            return flags.toArray(new String[flags.size()]);
        }

        /**
         * Builds, for every input message in order, a fresh Message with the same uid and flags
         * recomputed by rectifyFlags. The returned messages carry no envelope or MIME tree,
         * because the new Message is built from uid and flags alone. Writing them through
         * writeMessages therefore updates only the flag columns.
         */
        public static Message[] getFlagsUpdateMessagesForCache(Message[] messages, String[] flags, boolean flagValue) {
            List<Message> cacheUpdateMessage = new ArrayList<>();
            for (Message message : messages) {
                Message newCacheMessage = new Message(message.uid, rectifyFlags(
                        message.flags,
                        flags,
                        flagValue
                ));
                cacheUpdateMessage.add(newCacheMessage);
            }
            return cacheUpdateMessage.toArray(new Message[cacheUpdateMessage.size()]);
        }

        /**
         * Returns a transformer that upserts every message row for one account and folder. The
         * account username and folder name are bound into each row beside the message uid and
         * flags.
         */
        public static SingleTransformer<SQLiteDatabase, SQLiteDatabase> writeMessages(
                final RxMail.Auth.UserPass account,
                final Folder folder,
                final Message[] messages
        ) {
            // With no messages the identity transformer is returned, so no statement is built and
            // the database passes through untouched.
            if (messages == null || messages.length == 0) return upstream -> upstream;
            // The column set is decided from messages[0] only. Envelope columns are added for the
            // whole batch if the first message has an envelope, and the MIME column if it has a
            // MIME tree. Batches that mix both kinds keep the first message's column set.
            boolean useEnvelope = messages[0].envelope != null;
            boolean useMime = messages[0].mimePart != null;
            // ACCOUNT, FOLDER and UID are passed to where. These are the same three columns
            // deleteMessages matches on to identify one stored message.
            RxSQLDatabase.Upsert upsert = new RxSQLDatabase.Upsert(TABLE_NAME)
                    .column(TABLE.getColumn(ACCOUNT))
                    .column(TABLE.getColumn(FOLDER))
                    .column(TABLE.getColumn(UID))
                    .column(TABLE.getColumn(FLAGS))
                    .where(ACCOUNT, FOLDER, UID);
            if (useEnvelope) {
                upsert.column(TABLE.getColumn(ENVELOPE_CC))
                        .column(TABLE.getColumn(ENVELOPE_DATE))
                        .column(TABLE.getColumn(ENVELOPE_FROM))
                        .column(TABLE.getColumn(ENVELOPE_INREPLYTO))
                        .column(TABLE.getColumn(ENVELOPE_REPLYTO))
                        .column(TABLE.getColumn(ENVELOPE_SENDER))
                        .column(TABLE.getColumn(ENVELOPE_SUBJECT))
                        .column(TABLE.getColumn(ENVELOPE_TO));
            }
            if (useMime) {
                upsert.column(TABLE.getColumn(MIME_PARTS));
            }
            // The Upsert is configured once, before the lambda is returned, and is reused each
            // time the transformer is applied. The binder lambda runs once per message.
            return upstream -> upstream.compose(RxSQLDatabase.upsert(
                    upsert,
                    messages,
                    (binder, message) -> {

                        // Flags are stored joined with ",". readMessages splits on the same
                        // character, so a flag containing a comma would come back as two flags.
                        binder.bind(ACCOUNT, account.username)
                                .bind(FOLDER, folder.name)
                                .bind(UID, message.uid)
                                .bind(FLAGS, RxMailStorage.delimitedListString(message.flags, ","));
                        // Only non-null envelope fields are bound, and null fields are skipped.
                        // The envelope's bcc has no column here, so it is never written.
                        if (message.envelope != null) {
                            if (message.envelope.cc != null) {
                                binder.bind(ENVELOPE_CC, message.envelope.cc);
                            }
                            if (message.envelope.date != null) {
                                binder.bind(ENVELOPE_DATE, message.envelope.date);
                            }
                            if (message.envelope.from != null) {
                                binder.bind(ENVELOPE_FROM, message.envelope.from);
                            }
                            if (message.envelope.inReplyTo != null) {
                                binder.bind(ENVELOPE_INREPLYTO, message.envelope.inReplyTo);
                            }
                            if (message.envelope.replyTo != null) {
                                binder.bind(ENVELOPE_REPLYTO, message.envelope.replyTo);
                            }
                            if (message.envelope.sender != null) {
                                binder.bind(ENVELOPE_SENDER, message.envelope.sender);
                            }
                            if (message.envelope.subject != null) {
                                binder.bind(ENVELOPE_SUBJECT, message.envelope.subject);
                            }
                            if (message.envelope.to != null) {
                                binder.bind(ENVELOPE_TO, message.envelope.to);
                            }
                        }
                        if (message.mimePart != null) {
                            // Gson serializes the whole MimePart tree, including its nested parts
                            // list, into one JSON string. readMessages parses that string back
                            // into a MimePart.
                            final Gson gson = new Gson();
                            String mimePartsSerialized = gson.toJson(message.mimePart);
                            binder.bind(MIME_PARTS, mimePartsSerialized);
                        }
                    }
            ));
        }

        /**
         * Returns a transformer that runs one DELETE per given account, removing every cached
         * message for that username. This covers all of the account's folders.
         */
        public static SingleTransformer<SQLiteDatabase, SQLiteDatabase> deleteMessages(RxMail.Auth.UserPass... accounts) {
            return upstream -> upstream.compose(RxSQLDatabase.statement(
                    new RxSQLDatabase.StatementBuilder(stmtBuilder -> {
                        // = matches the account exactly: one differing in case or holding _ is another.
                        return new StringBuilder()
                                .append("DELETE FROM ").append(TABLE_NAME)
                                .append(" WHERE ").append(ACCOUNT)
                                .append(" = ").append(stmtBuilder.bindingFor(TABLE.getColumn(ACCOUNT)))
                                .toString();
                    }),
                    accounts,
                    (sqlStatementBinder, account) -> {
                        sqlStatementBinder.bind(ACCOUNT, account.username);
                    }
            )
            );
        }

        /**
         * Deletes one row per message, matched on account, folder and uid. The account and folder
         * are the same for every row, and only the uid changes between executions.
         */
        public static SingleTransformer<SQLiteDatabase, SQLiteDatabase> deleteMessages(RxMail.Auth.UserPass account, Folder folder, final Message[] messages) {
            return upstream -> upstream.compose(RxSQLDatabase.statement(
                    new RxSQLDatabase.StatementBuilder(stmtBuilder -> {
                        return new StringBuilder()
                                .append("DELETE FROM ").append(TABLE_NAME)
                                .append(" WHERE ").append(ACCOUNT)
                                .append(" = ").append(stmtBuilder.bindingFor(TABLE.getColumn(ACCOUNT)))
                                .append(" AND ").append(FOLDER)
                                .append(" = ").append(stmtBuilder.bindingFor(TABLE.getColumn(FOLDER)))
                                .append(" AND ").append(UID)
                                .append(" = ").append(stmtBuilder.bindingFor(TABLE.getColumn(UID)))
                                .toString();
                    }),
                    messages,
                    (sqlStatementBinder, message) -> {
                        sqlStatementBinder.bind(ACCOUNT, account.username);
                        sqlStatementBinder.bind(FOLDER, folder.name);
                        sqlStatementBinder.bind(UID, message.uid);
                    }
            )
            );
        }

        /**
         * Returns a transformer that moves every cached message of the account from sourceFolder
         * to destinationFolder with a single UPDATE. Rows keep their uid, so the new location
         * keeps the uids held before the move.
         */
        public static SingleTransformer<SQLiteDatabase, SQLiteDatabase> updateMessagesForMove(
                @Nullable final RxMail.Auth.UserPass account,
                final Folder sourceFolder,
                final Folder destinationFolder
        ) {
            return upstream -> upstream.compose(RxSQLDatabase.statement(
                    new RxSQLDatabase.StatementBuilder(stmtBuilder -> {
                        return new StringBuilder()
                                .append("UPDATE ").append(TABLE_NAME)
                                .append(" SET ").append(MessagesTable.FOLDER)
                                .append(" = ").append(stmtBuilder.bindingFor("DEST_FOLDER", RxSQLDatabase.Table.Column.TYPE_TEXT))
                                .append(" WHERE ").append(ACCOUNT)
                                .append(" = ").append(stmtBuilder.bindingFor(TABLE.getColumn(ACCOUNT)))
                                .append(" AND ").append(FOLDER)
                                .append(" = ").append(stmtBuilder.bindingFor(TABLE.getColumn(FOLDER)))
                                .toString();
                    }),
                    new Object[]{destinationFolder},
                    (stmtBinder, objectArg) -> {
                        stmtBinder.bind("DEST_FOLDER", destinationFolder.name);
                        stmtBinder.bind(ACCOUNT, account.username);
                        stmtBinder.bind(FOLDER, sourceFolder.name);
                    })
            );
        }

        /**
         * Reads with the full envelope projection and no extra criteria, so envelopes and MIME
         * trees are decoded when stored.
         */
        public static SingleTransformer<SQLiteDatabase, Message[]> readMessages(@Nullable RxMail.Auth.UserPass account, Folder folder) {
            return readMessages(account, folder, RxMailStorage.MessagesTable.READ_MESSAGE_PROJECTION_ENVELOPE, null);
        }

        /**
         * Passing READ_MESSAGE_PROJECTION_MINIMAL here skips envelope and MIME decoding.
         */
        public static SingleTransformer<SQLiteDatabase, Message[]> readMessages(@Nullable RxMail.Auth.UserPass account, Folder folder, String[] projection) {
            return readMessages(account, folder, projection, null);
        }

        /**
         * Returns a transformer that queries the messages of one account and folder and maps the
         * cursor to Message objects in cursor order. The selection filters only when both account
         * and folder are non-null. When either is null, a null selection string is passed to the
         * query builder.
         */
        public static SingleTransformer<SQLiteDatabase, Message[]> readMessages(@Nullable RxMail.Auth.UserPass account, Folder folder, final String[] projection, String additionalSelectCriteria) {
            // The two ? placeholders are filled in order by account.username and then folder.name,
            // which are the two values passed to where.
            StringBuilder queryBuilder = new StringBuilder()
                    .append(ACCOUNT)
                    .append(" = ?")
                    .append(" AND ")
                    .append(FOLDER)
                    .append(" = ?");
            // The extra criteria are appended as raw SQL text after an AND. They take effect only
            // when account and folder are both non-null, because otherwise the whole selection
            // string is replaced by null.
            if (additionalSelectCriteria != null) {
                queryBuilder.append(" AND ");
                queryBuilder.append(additionalSelectCriteria);
            }
            return upstream -> upstream.compose(RxSQLDatabase.query(
                    new RxSQLDatabase.Query(MessagesTable.TABLE_NAME)
                            .projection(projection)
                            .where(
                                    account == null || folder == null ? null : queryBuilder.toString(),
                                    account == null ? null : account.username,
                                    folder == null ? null : folder.name
                            )
            ))
                    .map(cursor -> {
                        final List<Message> r = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            // Both UID and FLAGS are looked up by name, so they must appear in the
                            // projection. Both predefined projections include them.
                            final long uid = cursor.getLong(cursor.getColumnIndex(UID));
                            final String flags = cursor.getString(cursor.getColumnIndex(FLAGS));
                            Message message = new Message(
                                    uid,
                                    flags == null ? new String[0] : flags.split(",")
                            );
                            // This is a reference comparison against the shared array, not a
                            // comparison of contents.
                            if (projection == MessagesTable.READ_MESSAGE_PROJECTION_ENVELOPE) {
                                // The envelope is built only when a subject is stored. A row with
                                // other envelope fields but a null subject reads back with no
                                // envelope. Any exception in this block leaves envelope null, and
                                // the row is still returned.
                                try {
                                    String subject = cursor.getString(cursor.getColumnIndex(ENVELOPE_SUBJECT));
                                    if (subject != null) {
                                        Message.Envelope envelope = new Message.Envelope();
                                        envelope.subject = subject;
                                        envelope.cc = cursor.getString(cursor.getColumnIndex(ENVELOPE_CC));
                                        envelope.date = cursor.getString(cursor.getColumnIndex(ENVELOPE_DATE));
                                        envelope.from = cursor.getString(cursor.getColumnIndex(ENVELOPE_FROM));
                                        envelope.inReplyTo = cursor.getString(cursor.getColumnIndex(ENVELOPE_INREPLYTO));
                                        envelope.replyTo = cursor.getString(cursor.getColumnIndex(ENVELOPE_REPLYTO));
                                        envelope.sender = cursor.getString(cursor.getColumnIndex(ENVELOPE_SENDER));
                                        envelope.to = cursor.getString(cursor.getColumnIndex(ENVELOPE_TO));
                                        message.envelope = envelope;
                                    }
                                } catch (Exception ignored) {

                                }
                                // A blank or null MIME column leaves mimePart null. A JSON parse
                                // failure is swallowed the same way, so the message is still added
                                // without a MIME tree.
                                try {
                                    String mimePartsSerialized = cursor.getString(cursor.getColumnIndex(MIME_PARTS));
                                    if (StringUtils.isNotBlank(mimePartsSerialized)) {
                                        final Gson gson = new Gson();
                                        message.mimePart = gson.fromJson(mimePartsSerialized, Message.MimePart.class);
                                    }
                                } catch (Exception ignored) {

                                }
                            }
                            r.add(message);
                        }
                        // The cursor is closed only after every row has been turned into a
                        // Message, and the mapped array is then the single emitted value.
                        cursor.close();
                        return r.toArray(new Message[r.size()]);
                    });
        }

    }

    /**
     * One row per folder of an account. Account and name together identify a folder for the upsert
     * and the per-folder delete. Flags are stored as comma-joined text.
     */
    public static class FolderTable implements BaseColumns {
        public static final String TABLE_NAME = "folder";
        public static final String ACCOUNT = "account";
        public static final String NAME = "name";
        public static final String FLAGS = "flags";
        public static RxSQLDatabase.Table TABLE = new RxSQLDatabase.Table(
                FolderTable.TABLE_NAME,
                new RxSQLDatabase.Table.Column(BaseColumns._ID, RxSQLDatabase.Table.Column.TYPE_PRIMARY_KEY),
                new RxSQLDatabase.Table.Column(ACCOUNT, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(NAME, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(FLAGS, RxSQLDatabase.Table.Column.TYPE_TEXT)
        );

        /**
         * Runs one DELETE per account, removing all of that username's cached folder rows. Message
         * rows are not touched here.
         */
        public static SingleTransformer<SQLiteDatabase, SQLiteDatabase> deleteFolders(RxMail.Auth.UserPass... accounts) {
            return upstream -> upstream.compose(RxSQLDatabase.statement(
                    new RxSQLDatabase.StatementBuilder(sqlStatementBuilder -> {
                        return new StringBuilder()
                                .append("DELETE FROM ").append(TABLE_NAME)
                                .append(" WHERE ").append(ACCOUNT)
                                .append(" = ").append(sqlStatementBuilder.bindingFor(TABLE.getColumn(ACCOUNT)))
                                .toString();
                    }),
                    accounts,
                    (sqlStatementBinder, account) -> {
                        sqlStatementBinder.bind(ACCOUNT, account.username);
                    }
            )
            );
        }

        /**
         * Deletes one folder row per entry, matched on the account's username and the folder name.
         * Messages cached for those folders stay in the messages table.
         */
        public static SingleTransformer<SQLiteDatabase, SQLiteDatabase> deleteFolders(RxMail.Auth.UserPass account, final Folder[] folders) {
            return upstream -> upstream.compose(RxSQLDatabase.statement(
                    new RxSQLDatabase.StatementBuilder(sqlStatementBuilder -> {
                        return new StringBuilder()
                                .append("DELETE FROM ").append(TABLE_NAME)
                                .append(" WHERE ").append(ACCOUNT)
                                .append(" = ").append(sqlStatementBuilder.bindingFor(TABLE.getColumn(ACCOUNT)))
                                .append(" AND ").append(NAME)
                                .append(" = ").append(sqlStatementBuilder.bindingFor(TABLE.getColumn(NAME)))
                                .toString();
                    }),
                    folders,
                    (sqlStatementBinder, folder) -> {
                        sqlStatementBinder.bind(ACCOUNT, account.username);
                        sqlStatementBinder.bind(NAME, folder.name);
                    }
            )
            );
        }


        /**
         * Upserts every folder for the account, passing ACCOUNT and NAME to where. Writing the
         * same folder again reaches the same account and name pair.
         */
        public static SingleTransformer<SQLiteDatabase, SQLiteDatabase> writeFolders(
                final RxMail.Auth.UserPass account,
                final Folder[] folders
        ) {
            return upstream -> upstream.compose(RxSQLDatabase.upsert(
                    new RxSQLDatabase.Upsert(TABLE_NAME)
                            .column(TABLE.getColumn(ACCOUNT))
                            .column(TABLE.getColumn(NAME))
                            .column(TABLE.getColumn(FLAGS))
                            .where(ACCOUNT, NAME),
                    folders,
                    (binder, folder) -> {
                        // Flags are joined with ",", which Folder.stringToFlags reverses when
                        // reading with the same delimiter.
                        binder.bind(ACCOUNT, account.username)
                                .bind(NAME, folder.name)
                                .bind(FLAGS, RxMailStorage.delimitedListString(folder.flags, ","));
                    }
            ));
        }

        /**
         * The null account removes the selection, so folders of every account are returned.
         */
        public static SingleTransformer<SQLiteDatabase, Folder[]> readFolders() {
            return readFolders(null);
        }

        /**
         * Filters by username when an account is given. The returned Folders are rebuilt from name
         * and flags only, and the account of each row is not carried into the result.
         */
        public static SingleTransformer<SQLiteDatabase, Folder[]> readFolders(@Nullable RxMail.Auth.UserPass account) {
            return upstream -> upstream.compose(RxSQLDatabase.query(
                    new RxSQLDatabase.Query(FolderTable.TABLE_NAME)
                            .projection(
                                    FolderTable._ID,
                                    FolderTable.ACCOUNT,
                                    FolderTable.NAME,
                                    FolderTable.FLAGS
                            )
                            .where(
                                    account == null ? null : ACCOUNT + " = ?",
                                    account == null ? null : account.username
                            )
            ))
                    .map(cursor -> {
                        final List<Folder> r = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            final String name = cursor.getString(cursor.getColumnIndex(NAME));
                            final String flags = cursor.getString(cursor.getColumnIndex(FLAGS));
                            // stringToFlags splits the stored text on ",". A row whose flags
                            // column is null would reach split with a null receiver.
                            r.add(Folder.stringToFlags(name, flags, ","));
                        }
                        cursor.close();
                        return r.toArray(new Folder[r.size()]);
                    });
        }

        public static String getCreateString() {
            return TABLE.getSqlCreate();
        }
    }

    /**
     * One row per account, keyed by username. The IMAP and SMTP settings are stored as the text
     * their toString produces.
     */
    public static class AccountTable implements BaseColumns {
        public static final String TABLE_NAME = "account";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String IMAP = "imap";
        public static final String SMTP = "smtp";
        public static final RxSQLDatabase.Table TABLE = new RxSQLDatabase.Table(
                AccountTable.TABLE_NAME,
                new RxSQLDatabase.Table.Column(BaseColumns._ID, RxSQLDatabase.Table.Column.TYPE_PRIMARY_KEY),
                new RxSQLDatabase.Table.Column(USERNAME, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(PASSWORD, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(IMAP, RxSQLDatabase.Table.Column.TYPE_TEXT),
                new RxSQLDatabase.Table.Column(SMTP, RxSQLDatabase.Table.Column.TYPE_TEXT)
        );

        public static String getCreateString() {
            return AccountTable.TABLE.getSqlCreate();
        }

        /**
         * Runs one DELETE per account matched by username. Unlike the other deletes it goes
         * through RxSQLDatabase.delete, and it removes only the account row, not the account's
         * folders or messages.
         */
        public static SingleTransformer<SQLiteDatabase, SQLiteDatabase> deleteAccounts(RxMail.Auth.UserPass... accounts) {
            return upstream -> upstream.compose(RxSQLDatabase.delete(
                    new RxSQLDatabase.StatementBuilder(sqlStatementBuilder -> {
                        return new StringBuilder()
                                .append("DELETE FROM ").append(TABLE_NAME)
                                .append(" WHERE ").append(USERNAME)
                                .append(" = ").append(sqlStatementBuilder.bindingFor(AccountTable.TABLE.getColumn(USERNAME)))
                                .toString();
                    }),
                    accounts,
                    (binder, account) -> {
                        binder.bind(USERNAME, account.username);
                    }
            )
            );
        }

        /**
         * Upserts each account with USERNAME passed to where. The imap and smtp values are saved
         * through toString, and readAccounts hands those same strings back to the UserPass
         * constructor, so the two forms must agree.
         */
        public static SingleTransformer<SQLiteDatabase, SQLiteDatabase> writeAccounts(RxMail.Auth.UserPass... accounts) {
            return upstream -> upstream.compose(RxSQLDatabase.upsert(
                    new RxSQLDatabase.Upsert(AccountTable.TABLE_NAME)
                            .column(AccountTable.TABLE.getColumn(USERNAME))
                            .column(AccountTable.TABLE.getColumn(PASSWORD))
                            .column(AccountTable.TABLE.getColumn(IMAP))
                            .column(AccountTable.TABLE.getColumn(SMTP))
                            .where(USERNAME),
                    accounts,
                    (binder, account) -> {
                        binder.bind(USERNAME, account.username);
                        binder.bind(PASSWORD, account.password);
                        binder.bind(IMAP, account.imap.toString());
                        binder.bind(SMTP, account.smtp.toString());
                    }
            ));
        }

        /**
         * The query has no projection and no selection, so every account row is read. Columns are
         * located by name through getColumnIndex.
         */
        public static SingleTransformer<SQLiteDatabase, RxMail.Auth.UserPass[]> readAccounts() {
            return upstream -> upstream.compose(RxSQLDatabase.query(
                    new RxSQLDatabase.Query(AccountTable.TABLE_NAME)
            ))
                    .map(cursor -> {
                        final List<RxMail.Auth.UserPass> r = new ArrayList<>();
                        while (cursor.moveToNext()) {

                            String username = cursor.getString(cursor.getColumnIndex(USERNAME));
                            String password = cursor.getString(cursor.getColumnIndex(PASSWORD));
                            String imap = cursor.getString(cursor.getColumnIndex(IMAP));
                            String smtp = cursor.getString(cursor.getColumnIndex(SMTP));
                            r.add(new RxMail.Auth.UserPass(
                                    username,
                                    password,
                                    imap,
                                    smtp
                            ));
                        }
                        cursor.close();
                        return r.toArray(new RxMail.Auth.UserPass[r.size()]);
                    });
        }
    }

    /**
     * Holds a cached and a remote folder array. cachedResult and remoteResult return new instances
     * and leave this one unchanged. Both arrays must be set before diff is called, because the
     * no-argument constructor leaves them null and diff iterates both.
     */
    public static class FolderSync {

        /**
         * Folders partitioned by what the server has compared with the cache. The boolean methods
         * report whether each array is non-empty.
         */
        public static final class Diff {
            public final Folder[] added;
            public final Folder[] removed;
            public final Folder[] updated;

            public Diff(Folder[] added, Folder[] removed, Folder[] updated) {
                this.added = added;
                this.removed = removed;
                this.updated = updated;
            }

            public boolean added() {
                return this.added.length > 0;
            }

            public boolean removed() {
                return this.removed.length > 0;
            }

            public boolean updated() {
                return this.updated.length > 0;
            }

            /**
             * True when any of the three arrays holds at least one folder.
             */
            public boolean changed() {
                return this.added.length > 0 || this.removed.length > 0 || this.updated.length > 0;
            }
        }

        public final Folder[] cached;
        public final Folder[] remote;

        public FolderSync(Folder[] cached, Folder[] remote) {
            this.cached = cached;
            this.remote = remote;
        }

        public FolderSync() {
            this(null, null);
        }

        public FolderSync cachedResult(Folder[] folders) {
            return new FolderSync(folders, this.remote);
        }

        public FolderSync remoteResult(Folder[] folders) {
            return new FolderSync(this.cached, folders);
        }

        /**
         * Classifies remote folders missing from the cache as added, and those present in both but
         * with a different flag text as updated. Cached folders missing remotely are removed. For
         * example, cached {Inbox[a], Old[]} and remote {Inbox[a,b], New[]} give added={New},
         * updated={Inbox} and removed={Old}. Updated entries are the remote versions.
         */
        public Diff diff() {
            final List<Folder> added = new ArrayList<>();
            final List<Folder> removed = new ArrayList<>();
            final List<Folder> updated = new ArrayList<>();
            HashMap<String, Folder> hash = toHash(this.cached);
            for (Folder m : this.remote) {
                if (!hash.containsKey(m.name)) {
                    added.add(m);
                } else {
                    // Flags are compared as comma-joined text, so the order matters: [a,b] against
                    // [b,a] counts as updated.
                    if (!RxMailStorage.delimitedListString(m.flags, ",").contentEquals(RxMailStorage.delimitedListString(hash.get(m.name).flags, ","))) {
                        updated.add(m);
                    }
                }
            }
            // The map is rebuilt over the remote folders so that each cached folder can be checked
            // for presence on the server.
            hash = toHash(this.remote);
            for (Folder m : this.cached) {
                if (!hash.containsKey(m.name)) {
                    removed.add(m);
                }
            }
            return new Diff(
                    added.toArray(new Folder[added.size()]),
                    removed.toArray(new Folder[removed.size()]),
                    updated.toArray(new Folder[updated.size()])
            );
        }

        /**
         * Maps folder name to folder. A repeated name keeps the last folder in the array.
         */
        private HashMap<String, Folder> toHash(Folder[] folders) {
            final HashMap<String, Folder> h = new HashMap<>();
            for (Folder m : folders) {
                h.put(m.name, m);
            }
            return h;
        }
    }

    public static class Folder implements Serializable {
        public final String name;
        public final String[] flags;

        public Folder(String name, String[] flags) {
            this.name = name;
            // A null flags argument becomes an empty array, so hasFlags and FolderSync.diff can
            // iterate without a null check.
            this.flags = flags != null ? flags : new String[0];
        }

        /**
         * Splits the flag text with String.split, which treats the delimiter as a regular
         * expression. For example, "a,b" with "," gives {"a","b"}. The flags text must be
         * non-null.
         */
        public static Folder stringToFlags(String name, String flags, String delimiter) {
            return new Folder(name, flags.split(delimiter));
        }

        /**
         * True only when every requested flag is present, compared exactly with contentEquals.
         * Calling it with no arguments returns true.
         */
        public boolean hasFlags(String... flags) {
            for (String flag : flags) {
                boolean hasFlag = false;
                for (String ownedFlag : this.flags) {
                    if (flag.contentEquals(ownedFlag)) {
                        hasFlag = true;
                        break;
                    }
                }
                if (!hasFlag) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Same cached and remote pairing as FolderSync, but messages are matched by uid instead of
     * name. Both arrays must be set before diff.
     */
    public static class MessageSync {
        public static final class Diff {
            public final Message[] added;
            public final Message[] removed;
            public final Message[] updated;

            public Diff(Message[] added, Message[] removed, Message[] updated) {
                this.added = added;
                this.removed = removed;
                this.updated = updated;
            }

            public boolean added() {
                return this.added.length > 0;
            }

            public boolean removed() {
                return this.removed.length > 0;
            }

            public boolean updated() {
                return this.updated.length > 0;
            }

            public boolean changed() {
                return this.added.length > 0 || this.removed.length > 0 || this.updated.length > 0;
            }
        }

        public final Message[] cached;
        public final Message[] remote;

        public MessageSync(Message[] cached, Message[] remote) {
            this.cached = cached;
            this.remote = remote;
        }

        public MessageSync() {
            this(null, null);
        }

        public MessageSync cachedResult(Message[] messages) {
            return new MessageSync(messages, this.remote);
        }

        public MessageSync remoteResult(Message[] messages) {
            return new MessageSync(this.cached, messages);
        }

        /**
         * Classifies messages by uid. For example, cached uids {1,2} and remote {2,3} give
         * added={3} and removed={1}. Uid 2 is updated only if its comma-joined flags differ in
         * content or order. Envelope and MIME differences are not compared here.
         */
        public Diff diff() {
            final List<Message> added = new ArrayList<>();
            final List<Message> removed = new ArrayList<>();
            final List<Message> updated = new ArrayList<>();
            HashMap<Long, Message> hash = toUIDHash(this.cached);
            for (Message m : this.remote) {
                if (!hash.containsKey(m.uid)) {
                    added.add(m);
                } else {
                    if (!RxMailStorage.delimitedListString(m.flags, ",").contentEquals(RxMailStorage.delimitedListString(hash.get(m.uid).flags, ","))) {
                        updated.add(m);
                    }
                }
            }
            hash = toUIDHash(this.remote);
            for (Message m : this.cached) {
                if (!hash.containsKey(m.uid)) {
                    removed.add(m);
                }
            }
            return new Diff(
                    added.toArray(new Message[added.size()]),
                    removed.toArray(new Message[removed.size()]),
                    updated.toArray(new Message[updated.size()])
            );
        }

        /**
         * Keys are boxed uids. A repeated uid keeps the last message in the array.
         */
        private HashMap<Long, Message> toUIDHash(Message[] messages) {
            final HashMap<Long, Message> h = new HashMap<>();
            for (Message m : messages) {
                h.put(m.uid, m);
            }
            return h;
        }
    }

    public static class Message implements Serializable {
        /**
         * Flag names stored in the flags array and written comma-joined by writeMessages.
         */
        public static class Flag {
            public static final String NOT_JUNK = "$NotJunk";
            public static final String ANSWERED = "$Answered";
            public static final String SEEN = "$Seen";
            public static final String DRAFT = "$Draft";
            public static final String RECENT = "$Recent";
            public static final String DELETED = "$Deleted";
            public static final String FLAGGED = "$Flagged";
        }

        /**
         * Lets DiffUtil compare two message lists, matching by uid and reporting what changed
         * through a Bundle payload. The constructor takes the new list first and the old list
         * second.
         */
        public static class DiffUtilCallback extends DiffUtil.Callback {
            List<Message> oldMessages;
            List<Message> newMessages;

            public DiffUtilCallback(List<Message> newMessages, List<Message> oldMessages) {
                this.newMessages = newMessages;
                this.oldMessages = oldMessages;
            }

            @Override
            public int getOldListSize() {
                return oldMessages.size();
            }

            @Override
            public int getNewListSize() {
                return newMessages.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Two positions refer to the same message when their uids are equal.
                return this.oldMessages.get(oldItemPosition).uid == this.newMessages.get(newItemPosition).uid;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                final Message oldMessage = this.oldMessages.get(oldItemPosition);
                final Message newMessage = this.newMessages.get(newItemPosition);
                // A null old entry is reported as unchanged. Otherwise messageContentsAreSame
                // decides.
                return (oldMessage == null || oldMessage.messageContentsAreSame(newMessage));
            }

            @Override
            public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                final Message oldMessage = this.oldMessages.get(oldItemPosition);
                final Message newMessage = this.newMessages.get(newItemPosition);
                // The payload is the Bundle from messageDiffPayload, or null when the old entry is
                // null.
                return oldMessage == null ? null : oldMessage.messageDiffPayload(newMessage);
            }
        }

        /**
         * Holds the header strings stored in the envelope columns. Bcc has no column in
         * MessagesTable, so it is not written, and readMessages leaves it null.
         */
        public static class Envelope implements Serializable {
            public String subject;
            public String cc;
            public String date;
            public String from;
            public String inReplyTo;
            public String replyTo;
            public String sender;
            public String to;
            public String bcc;
        }

        /**
         * A node in the MIME tree built from a JavaMail message. Multipart nodes hold children in
         * parts. Leaves are flagged as body text, with content, or as attachments, with name and
         * size but no content.
         */
        public static class MimePart implements Serializable {
            public static final class Flag {
                public static final String IS_ATTACHMENT = "isAttachment";
                public static final String IS_BODY = "isBody";
            }

            static public final class ContentType {
                public static final String TEXT = "text/plain";
                public static final String HTML = "text/html";
                public static final String ALTERNATIVE = "multipart/alternative";
                public static final String MIXED = "multipart/mixed";
                public static final String RELATED = "multipart/related";
            }

            /**
             * Maps a raw Content-Type header to one of the ContentType constants by substring,
             * case-insensitively. For example, "Multipart/Mixed; boundary=x" gives
             * "multipart/mixed", and "text/plain; charset=utf-8" gives "text/plain". The checks
             * run in the order written and the first match wins.
             */
            public static String cleanContentType(String submittedContentType) {
                String loweredContentTypeString = submittedContentType.toLowerCase();
                if (loweredContentTypeString.contains(MimePart.ContentType.MIXED.toLowerCase())) {
                    return MimePart.ContentType.MIXED;
                } else if (loweredContentTypeString.contains(MimePart.ContentType.ALTERNATIVE.toLowerCase())) {
                    return MimePart.ContentType.ALTERNATIVE;
                } else if (loweredContentTypeString.contains(MimePart.ContentType.RELATED.toLowerCase())) {
                    return MimePart.ContentType.RELATED;
                } else if (loweredContentTypeString.contains(MimePart.ContentType.TEXT.toLowerCase())) {
                    return MimePart.ContentType.TEXT;
                } else if (loweredContentTypeString.contains(MimePart.ContentType.HTML.toLowerCase())) {
                    return MimePart.ContentType.HTML;
                }
                // When no known type is found, the argument comes back exactly as passed, with
                // parameters and original case kept.
                return submittedContentType;
            }

            /**
             * Converts JavaMail content into a MimePart tree recursively. A multipart becomes a
             * node with one child per body part. A body part keeps its headers and recurses into
             * nested multipart content. A plain String, meaning a single-part message, becomes one
             * body leaf. Null input, or any other type, returns null.
             */
            static public MimePart from(IMAPMessage imapMessage, Object imapMimePart) throws Exception {
                if (imapMimePart == null) return null;
                MimePart r = null;
                if (MimeMultipart.class.isInstance(imapMimePart)) {
                    r = new MimePart();
                    MimeMultipart rootImapMimePart = (MimeMultipart) imapMimePart;
                    // The header is lowercased before cleaning, so an unrecognised multipart type
                    // is stored lowercased, unlike the body-part branch.
                    r.contentType(
                            cleanContentType(
                                    rootImapMimePart.getContentType().toLowerCase()
                            )
                    );
                    int partCount = rootImapMimePart.getCount();
                    for (int i = 0; i < partCount; i++) {
                        MimePart child = from(imapMessage, rootImapMimePart.getBodyPart(i));
                        // Children that convert to null are left out, so parts holds only
                        // converted nodes.
                        if (child != null) {
                            r.addPart(child);
                        }
                    }
                } else if (BodyPart.class.isInstance(imapMimePart)) {
                    r = new MimePart();
                    BodyPart childPart = (BodyPart) imapMimePart;
                    r.contentType(cleanContentType(childPart.getContentType()))
                            .contentDisposition(childPart.getDisposition())
                            .fileName(childPart.getFileName())
                            .size(childPart.getSize());
                    if (IMAPBodyPart.class.isInstance(childPart)) {
                        IMAPBodyPart imapChildPart = (IMAPBodyPart) childPart;
                        // The pattern takes the text between the angle brackets of the Content-ID
                        // header, so "<img1@host>" gives "img1@host". Only IMAP body parts get a
                        // content id.
                        r.contentId(RegEx.firstMatch("(?<=<).+(?=>)", imapChildPart.getContentID()));
                    }
                    // Branches on the JavaMail content object. Nested multipart or IMAP body
                    // content becomes one child node. A String becomes body text. Any other
                    // object, such as a stream, marks the part as an attachment, and its content
                    // is not stored.
                    Object childPartContent = childPart.getContent();
                    if (MimeMultipart.class.isInstance(childPartContent) || IMAPBodyPart.class.isInstance(childPartContent)) {
                        r.addPart(
                                from(imapMessage, childPartContent)
                        );
                    } else if (String.class.isInstance(childPartContent)) {
                        r.flags(Flag.IS_BODY)
                                .content((String) childPartContent);
                    } else {
                        r.flags(Flag.IS_ATTACHMENT);
                    }
                } else if (String.class.isInstance(imapMimePart)) {
                    r = new MimePart();
                    r.flags(Flag.IS_BODY)
                            .content((String) imapMimePart);
                    String contentType = imapMessage.getContentType();
                    // HTML is checked before plain text. Any other type falls through to
                    // "text/html".
                    if (contentType.contains("text/html")) {
                        r.contentType("text/html");
                    } else if (contentType.contains("text/plain")) {
                        r.contentType("text/plain");
                    } else {
                        r.contentType("text/html");
                    }
                }
                return r;
            }

            public String contentType;
            public String contentDisposition;
            public String fileName;
            public int size;
            public String content;
            public String contentId;
            /**
             * Final and initialised at declaration, so addPart never needs a null check on its own
             * list.
             */
            public final List<MimePart> parts = new ArrayList<>();
            /**
             * Null until flags is called. hasFlag treats null as no flags.
             */
            public String[] flags;

            public MimePart contentType(String val) {
                this.contentType = val;
                return this;
            }

            public MimePart contentDisposition(String val) {
                this.contentDisposition = val;
                return this;
            }

            public MimePart fileName(String val) {
                this.fileName = val;
                return this;
            }

            public MimePart size(int val) {
                this.size = val;
                return this;
            }

            /**
             * Replaces the whole flag array rather than adding to it.
             */
            public MimePart flags(String... val) {
                this.flags = val;
                return this;
            }

            /**
             * Exact, case-sensitive match. A null flag array returns false.
             */
            public boolean hasFlag(String flag) {
                if (this.flags != null) {
                    for (String checkFlag : this.flags) {
                        boolean flagExists = flag.contentEquals(checkFlag);
                        if (flagExists) return true;
                    }
                }
                return false;
            }

            public MimePart content(String val) {
                this.content = val;
                return this;
            }

            public MimePart contentId(String val) {
                this.contentId = val;
                return this;
            }

            public MimePart addPart(MimePart val) {
                this.parts.add(val);
                return this;
            }

            /**
             * Walks the tree depth-first in child order and returns the parent of the first node
             * carrying the flag. If this node carries it at the top call, this node itself is
             * returned. For example, an alternative node with text and html children, both flagged
             * body, returns the alternative node. Returns null when no node carries the flag.
             */
            private MimePart getParentForFlagBearer(String flag, MimePart parent) {
                // At the top call no parent exists, so this node stands in for it. A flagged root
                // is then returned as its own container.
                parent = parent == null ? this : parent;
                if (this.hasFlag(flag)) return parent;
                if (this.parts != null) {
                    for (MimePart mimePart : this.parts) {
                        MimePart childFlagBearer = mimePart.getParentForFlagBearer(flag, this);
                        if (childFlagBearer != null) return childFlagBearer;
                    }
                }
                return null;
            }

            /**
             * Collects this node and its descendants that carry the flag, parent before children,
             * into addToList, creating the list when null. With checkChildren false, only this
             * node is checked.
             */
            public List<MimePart> getMimePartsByFlag(String flag, boolean checkChildren, List<MimePart> addToList) {
                if (addToList == null) {
                    addToList = new ArrayList<>();
                }
                if (this.hasFlag(flag)) addToList.add(this);
                if (checkChildren && this.parts != null) {
                    for (MimePart mimePart : this.parts) {
                        mimePart.getMimePartsByFlag(flag, checkChildren, addToList);
                    }
                }
                return addToList;
            }

            /**
             * Picks the body part matching contentType. It first finds the container of the first
             * body-flagged node, then scans that container's children in order and returns the
             * first body part whose contentType equals the request exactly. If none matches, it
             * returns the last body part seen. For example, under an alternative node with
             * text/plain and text/html bodies, asking for "text/html" returns the html child, and
             * asking for "text/csv" also returns the html child, because it came last. Returns
             * null when no body exists or contentType is null.
             */
            public MimePart getMimePartForBody(String contentType) {
                if (contentType == null) return null;
                MimePart r = null;
                MimePart bodyPart = getParentForFlagBearer(Flag.IS_BODY, null);
                if (bodyPart != null) {
                    // An empty parts list means the container is itself the body leaf, so it is
                    // returned whatever its content type.
                    if (!bodyPart.parts.isEmpty()) {
                        MimePart lastFoundPart = null;
                        for (MimePart childPart : bodyPart.parts) {
                            if (childPart.hasFlag(Flag.IS_BODY)) {
                                lastFoundPart = childPart;
                            } else {
                                // For a child that is not a body leaf, the first body part in its
                                // subtree stands in for it. childPart is reassigned, so the
                                // content-type test below applies to that descendant.
                                List<MimePart> childSearch = childPart.getMimePartsByFlag(Flag.IS_BODY, true, null);
                                if (childSearch.size() > 0) {
                                    if (childSearch.get(0).hasFlag(Flag.IS_BODY)) {
                                        lastFoundPart = childPart = childSearch.get(0);
                                    }
                                }
                            }
                            // The comparison is exact and case-sensitive, so callers pass the
                            // ContentType constants that cleanContentType produces.
                            if (StringUtils.isNotBlank(childPart.contentType) &&
                                    childPart.contentType.contentEquals(contentType)) {
                                return childPart;
                            }
                        }
                        // The last body part found is the fallback when no child has the requested
                        // type.
                        if (lastFoundPart != null) {
                            return lastFoundPart;
                        }
                    } else {
                        return bodyPart;
                    }
                }
                return r;
            }
        }

        public final long uid;
        /**
         * Not replaced when null, unlike Folder. hasFlag, the sync diffs and writeMessages all
         * iterate or join this array, so it must be non-null.
         */
        public final String[] flags;
        public Envelope envelope;
        public MimePart mimePart;

        public Message(long uid, String[] flags) {
            this.uid = uid;
            this.flags = flags;
        }

        /**
         * True only if every given flag is present. No arguments gives true.
         */
        public boolean hasFlags(String... flags) {
            for (String flag : flags) {
                boolean flagExists = this.hasFlag(flag);
                if (!flagExists) return false;
            }
            return true;
        }

        public boolean hasFlag(String flag) {
            for (String checkFlag : this.flags) {
                boolean flagExists = flag.contentEquals(checkFlag);
                if (flagExists) return true;
            }
            return false;
        }

        /**
         * The copy takes a new uid but shares this message's flags array, envelope and MIME tree
         * objects. Changing a field of the envelope through one message shows in both.
         */
        public Message copy(long newUId) {
            final Message r = new Message(newUId, flags);
            r.envelope = this.envelope;
            r.mimePart = this.mimePart;
            return r;
        }

        /**
         * Treats two messages as equal when envelope presence, MIME presence and the flags,
         * compared position by position, all match. For example, flags [a,b] against [b,a] differ.
         * Envelope and MIME contents are not compared, only whether each is null.
         */
        public boolean messageContentsAreSame(Message compareTo) {
            if (
                    (compareTo.envelope == null && this.envelope != null) ||
                            (compareTo.envelope != null && this.envelope == null) ||
                            (compareTo.mimePart == null && this.mimePart != null) ||
                            (compareTo.mimePart != null && this.mimePart == null) ||
                            (compareTo.flags.length != this.flags.length)
                    ) return false;
            for (int i = 0; i < this.flags.length; i++) {
                if (!this.flags[i].contentEquals(compareTo.flags[i])) return false;
            }
            return true;
        }

        /**
         * Builds a Bundle whose keys name the changed aspects: "flags" when length or any position
         * differs, and "envelope" or "mimepart" when only one side has one. An empty Bundle means
         * none of these differ.
         */
        public Bundle messageDiffPayload(Message compareTo) {
            final Bundle r = new Bundle();
            if (compareTo.flags.length != this.flags.length) {
                r.putString("flags", "flags");
            } else {
                for (int i = 0; i < this.flags.length; i++) {
                    if (!this.flags[i].contentEquals(compareTo.flags[i])) {
                        r.putString("flags", "flags");
                        break;
                    }
                }
            }
            if (
                    (compareTo.envelope == null && this.envelope != null) ||
                            (compareTo.envelope != null && this.envelope == null)
                    ) {
                r.putString("envelope", "envelope");
            }
            if (
                    (compareTo.mimePart == null && this.mimePart != null) ||
                            (compareTo.mimePart != null && this.mimePart == null)
                    ) {
                r.putString("mimepart", "mimepart");
            }
            return r;
        }

        /**
         * Returns the uids in the same order as the messages. For example, messages with uids 5
         * and 9 give {5, 9}.
         */
        public static long[] getUidsForMessages(Message[] messages) {
            long[] uids = new long[messages.length];
            for (int i = 0; i < messages.length; i++) {
                uids[i] = messages[i].uid;
            }
            return uids;
        }
    }

    // When you change the database, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    private static final int VERSION_1 = 1;

    /**
     * Passes a null cursor factory, so SQLiteOpenHelper uses its default cursors. The database
     * file is named by the caller.
     */
    public RxMailStorage(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this when the database is first created. It creates the account,
     * folder and message tables from the same Table definitions the statement builders use.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(AccountTable.getCreateString());
        db.execSQL(FolderTable.getCreateString());
        db.execSQL(MessagesTable.getCreateString());
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
