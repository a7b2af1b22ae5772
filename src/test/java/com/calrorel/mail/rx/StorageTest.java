/*
 * Checks storage rules directly on RxMailStorage, without the service: folder and message sync
 * diffs, the flag merge for the cache, message and account writes read back through RxSQLDatabase,
 * query limits, and the list diff callback. The read and write helpers open the database through
 * RxSQLDatabase.read or write, apply one transformer and block for its result. The message helper
 * builds messages with or without an envelope, so tests can mix full and flags-only rows.
 */
package com.calrorel.mail.rx;

import static com.calrorel.mail.rx.Mail.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.util.DiffUtil;
import android.support.v7.util.ListUpdateCallback;

import com.calrorel.mail.rx.RxMailStorage.Folder;
import com.calrorel.mail.rx.RxMailStorage.FolderSync;
import com.calrorel.mail.rx.RxMailStorage.Message;
import com.calrorel.mail.rx.RxMailStorage.MessageSync;
import com.calrorel.mail.rx.RxMailStorage.MessagesTable;

import io.reactivex.Single;
import io.reactivex.SingleTransformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules that the jobs rest on: sync diffs, flag updates, message and account writes through
 * RxSQLDatabase, and the list diff for a list view.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test builds its own
     * RxMailStorage.
     */
    private final RxMailStorage storage = new RxMailStorage(RuntimeEnvironment.getApplication(), "test.db");
    private final RxMail.Auth.UserPass account = new RxMail.Auth.UserPass("user", "secret", "127.0.0.1", "127.0.0.1");
    private final Folder inbox = new Folder("INBOX", null);

    /**
     * Opens the database for reading, runs the query transformer on it and returns its value.
     */
    private <T> T read(SingleTransformer<SQLiteDatabase, T> query) throws Exception {
        return await(Single.just(storage).compose(RxSQLDatabase.read()).compose(query));
    }

    /**
     * Opens the database for writing and runs the statement; the returned database itself is
     * dropped.
     */
    private void write(SingleTransformer<SQLiteDatabase, SQLiteDatabase> statement) throws Exception {
        await(Single.just(storage).compose(RxSQLDatabase.write()).compose(statement));
    }

    /**
     * A null subject leaves the envelope null, which stands for a message known only by uid and
     * flags.
     */
    private static Message message(long uid, String subject, String... flags) {
        final Message message = new Message(uid, flags);
        if (subject != null) {
            message.envelope = new Message.Envelope();
            message.envelope.subject = subject;
        }
        return message;
    }

    @Test
    public void syncDiffsFindAddedRemovedAndUpdated() {
        // Kept has the same flags on both sides and is in no list; Gone is only cached, New only
        // remote, and Changed differs in flags, a against b.
        final FolderSync.Diff folders = new FolderSync()
                .cachedResult(new Folder[]{new Folder("Kept", new String[]{"a"}), new Folder("Gone", null), new Folder("Changed", new String[]{"a"})})
                .remoteResult(new Folder[]{new Folder("Kept", new String[]{"a"}), new Folder("New", null), new Folder("Changed", new String[]{"b"})})
                .diff();
        assertEquals("New", folders.added[0].name);
        assertEquals("Gone", folders.removed[0].name);
        assertEquals("Changed", folders.updated[0].name);

        // Cached uids 1, 2, 3 and remote 1, 3, 4: 4 is added, 2 removed, 3 updated because its
        // $Seen flag is gone remotely, and 1 is unchanged.
        final MessageSync.Diff messages = new MessageSync(
                new Message[]{new Message(1, new String[0]), new Message(2, new String[0]), new Message(3, new String[]{"$Seen"})},
                new Message[]{new Message(1, new String[0]), new Message(3, new String[0]), new Message(4, new String[0])}).diff();
        assertEquals(4, messages.added[0].uid);
        assertEquals(2, messages.removed[0].uid);
        assertEquals(3, messages.updated[0].uid);
        // Each array already has at least one entry, so a total of 3 proves each has exactly one.
        assertEquals(1, messages.added.length + messages.removed.length + messages.updated.length - 2);
    }

    @Test
    public void flagsUpdateForCacheAddsAndRemoves() {
        final Message[] messages = {message(1, "Subject", "$Seen", "$Flagged")};
        // Adding $Seen and $Draft to $Seen and $Flagged keeps the existing order and appends only
        // the missing $Draft.
        assertArrayEquals(new String[]{"$Seen", "$Flagged", "$Draft"},
                MessagesTable.getFlagsUpdateMessagesForCache(messages, new String[]{"$Seen", "$Draft"}, true)[0].flags);
        // Removing leaves only $Flagged, and the result carries no envelope even though the input
        // had one.
        final Message[] removed = MessagesTable.getFlagsUpdateMessagesForCache(messages, new String[]{"$Seen", "$Draft"}, false);
        assertArrayEquals(new String[]{"$Flagged"}, removed[0].flags);
        assertNull(removed[0].envelope);
    }

    @Test
    public void writeMessagesTakesColumnsFromFirstMessage() throws Exception {
        // The batch's first message decides which columns are written: uid 2 is stored without an
        // envelope, and in the next batch uid 4 loses "Four" because uid 3, first there, has none.
        write(MessagesTable.writeMessages(account, inbox, new Message[]{message(1, "One"), message(2, null)}));
        write(MessagesTable.writeMessages(account, inbox, new Message[]{message(3, null), message(4, "Four")}));
        // A flags-only write keeps the stored envelope.
        write(MessagesTable.writeMessages(account, inbox, new Message[]{message(1, null, "$Seen")}));

        final Message[] stored = read(MessagesTable.readMessages(account, inbox));
        assertEquals(4, stored.length);
        assertEquals("One", stored[0].envelope.subject);
        // The flags-only write replaced the stored flags with $Seen alone.
        assertArrayEquals(new String[]{"$Seen"}, stored[0].flags);
        assertNull(stored[1].envelope);
        assertNull(stored[3].envelope);
    }

    @Test
    public void upsertUpdatesMatchedRowAndInsertsNew() throws Exception {
        // The second write updates the user row and inserts other; U_er must stay its own row,
        // since an underscore matches any one character in SQL LIKE.
        write(RxMailStorage.AccountTable.writeAccounts(account));
        write(RxMailStorage.AccountTable.writeAccounts(
                new RxMail.Auth.UserPass("user", "changed", "127.0.0.1", "127.0.0.1"),
                new RxMail.Auth.UserPass("other", "secret", "127.0.0.1:3143", "127.0.0.1"),
                new RxMail.Auth.UserPass("U_er", "secret", "127.0.0.1", "127.0.0.1")));
        final RxMail.Auth.UserPass[] accounts = read(RxMailStorage.AccountTable.readAccounts());
        assertEquals(3, accounts.length);
        assertEquals("changed", accounts[0].password);
        assertEquals(3143, accounts[1].imap.port);
    }

    @Test
    public void databaseStaysOpenAfterItsStream() throws Exception {
        // The write stream emits the database; it must still answer a query after that stream has
        // ended.
        final SQLiteDatabase db = await(Single.just(storage).compose(RxSQLDatabase.write()));
        assertEquals(0, await(Single.just(db).compose(MessagesTable.readMessages(account, inbox))).length);
    }

    @Test
    public void queryKeepsItsLimit() throws Exception {
        // Three rows stored, and the query limit of "2" must survive into the cursor, which is
        // closed after counting.
        write(MessagesTable.writeMessages(account, inbox, new Message[]{message(1, null), message(2, null), message(3, null)}));
        assertEquals(Integer.valueOf(2), read(db -> db
                .compose(RxSQLDatabase.query(new RxSQLDatabase.Query(MessagesTable.TABLE_NAME).limit("2")))
                .map(cursor -> {
                    final int count = cursor.getCount();
                    cursor.close();
                    return count;
                })));
    }

    @Test
    public void diffUtilCallbackFindsListChanges() {
        final List<String> updates = new ArrayList<>();
        // The expected updates fit only if the first list is the new one: old is uids 1, 2, new is
        // 2 with $Seen, 3, so 3 is inserted at 2, 2 changes its flags at 1, and 1 is removed at 0.
        DiffUtil.calculateDiff(new Message.DiffUtilCallback(
                Arrays.asList(message(2, "Two", "$Seen"), message(3, "Three")),
                Arrays.asList(message(1, "One"), message(2, "Two")))).dispatchUpdatesTo(new ListUpdateCallback() {
            @Override
            public void onInserted(int position, int count) {
                updates.add("inserted " + position);
            }

            @Override
            public void onRemoved(int position, int count) {
                updates.add("removed " + position);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                updates.add("moved " + fromPosition);
            }

            @Override
            public void onChanged(int position, int count, Object payload) {
                // The payload is a Bundle whose "flags" entry names the changed field.
                updates.add("changed " + position + " " + ((Bundle) payload).getString("flags"));
            }
        });
        assertEquals(Arrays.asList("inserted 2", "changed 1 flags", "removed 0"), updates);
    }
}
