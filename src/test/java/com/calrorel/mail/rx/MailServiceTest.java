/*
 * Runs each MailService job end to end: a test seeds the IMAP server through the Mail helpers,
 * calls MailService's static stream methods or queues a WorkTicket with the MailHost context, then
 * checks both the server and what the service stored. MailHost passes each started Intent straight
 * to one MailService's onStartCommand, so every start reaches the service without Android
 * scheduling it. setUp gives each test a new host and a new account from Mail.newAccount, and
 * makes main-thread work run inline; tearDown undoes that. Mail's await, awaitAll and last turn
 * the streams into plain values for the assertions.
 */
package com.calrorel.mail.rx;

import static com.calrorel.mail.rx.Mail.await;
import static com.calrorel.mail.rx.Mail.awaitAll;
import static com.calrorel.mail.rx.Mail.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calrorel.mail.rx.RxMailStorage.Folder;
import com.calrorel.mail.rx.RxMailStorage.FolderSync;
import com.calrorel.mail.rx.RxMailStorage.Message;
import com.calrorel.mail.rx.RxMailStorage.Message.MimePart;
import com.calrorel.rxandroid.WorkQueueService;
import com.calrorel.rxandroid.WorkQueueService.WorkTicket;
import com.calrorel.rxandroid.WorkQueueService.WorkTicket.WorkTicketEvent;

import io.reactivex.Observable;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;

/**
 * Each job through MailService's own static calls, started by the test-side host, against the
 * project's IMAP server (bin/imap-server); then the error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MailServiceTest {
    /**
     * Built from the name alone, with null as its second argument; tests pass it wherever INBOX is
     * meant, and compare folders by name through names().
     */
    private final Folder inbox = new Folder("INBOX", null);
    private MailHost host;
    private RxMail.Auth.UserPass account;

    @Before
    public void setUp() {
        // Must run before any stream is built: anything observed on the Android main thread then
        // runs on the calling thread instead of waiting for a Looper.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        host = new MailHost();
        account = Mail.newAccount();
    }

    @After
    public void tearDown() {
        // Undoes the handler from setUp so the inline scheduler does not leak into other test
        // classes.
        RxAndroidPlugins.reset();
    }

    /**
     * Blocks through Mail.await until the ticket's result event arrives; callers read its data
     * field and cast it to the type their action produces.
     */
    private WorkTicketEvent queueForResult(WorkTicket ticket) throws Exception {
        return await(WorkQueueService.queueForResult(host, MailService.class, ticket));
    }

    /**
     * The stream can emit more than one list, so last keeps the final one; sync true reaches the
     * server (syncFolders sees a folder created there), false reads only storage
     * (listFoldersFromStorage does not).
     */
    private Folder[] folders(boolean sync) throws Exception {
        return last(MailService.getFoldersStream(host, account, sync));
    }

    /**
     * As with folders(), only the final list is kept, which after a sync is the one carrying every
     * page of envelopes.
     */
    private Message[] messages(Folder folder, boolean sync) throws Exception {
        return last(MailService.getMessagesStream(host, account, folder, sync));
    }

    /**
     * A TreeSet makes comparisons ignore order and collapse duplicate names.
     */
    private static TreeSet<String> names(Folder[] folders) {
        final TreeSet<String> names = new TreeSet<>();
        for (Folder folder : folders) {
            names.add(folder.name);
        }
        return names;
    }

    /**
     * Each message needs an envelope or message.envelope.subject throws NullPointerException; the
     * lists passed in are final synced lists, which carry envelopes.
     */
    private static TreeSet<String> subjects(Message[] messages) {
        final TreeSet<String> subjects = new TreeSet<>();
        for (Message message : messages) {
            subjects.add(message.envelope.subject);
        }
        return subjects;
    }

    @Test
    public void addAccount() throws Exception {
        // The stream emits the same account instance it was given.
        assertSame(account, await(MailService.addAccountStream(host, account)));
        // Goes through the raw ticket path instead: an IMAP address without a port gets 143, while
        // "mail.example.com:2525" keeps 2525.
        final RxMail.Auth.UserPass added = (RxMail.Auth.UserPass) queueForResult(new WorkTicket(MailService.ACTION_ADD_ACCOUNT)
                .put(MailService.ARG_USERNAME, "other")
                .put(MailService.ARG_PASSWORD, "secret")
                .put(MailService.ARG_IMAP, "mail.example.com")
                .put(MailService.ARG_SMTP, "mail.example.com:2525")).data;
        assertEquals("other", added.username);
        assertEquals(143, added.imap.port);
        assertEquals(2525, added.smtp.port);
    }

    @Test
    public void listAccounts() throws Exception {
        assertEquals(0, await(MailService.getAccountsStream(host)).length);
        await(MailService.addAccountStream(host, account));
        final RxMail.Auth.UserPass[] accounts = await(MailService.getAccountsStream(host));
        assertEquals(1, accounts.length);
        assertEquals(account.username, accounts[0].username);
        assertEquals(account.password, accounts[0].password);
        // The stored IMAP address reads back as the same string as Mail.IMAP.
        assertEquals(Mail.IMAP, accounts[0].imap.toString());
        assertEquals(account.imap.port, accounts[0].imap.port);
    }

    @Test
    public void deleteAccountWithItsFoldersAndMessages() throws Exception {
        // The message goes to the server first; the syncs on the next lines copy INBOX and this
        // message into storage, so the delete has stored rows to remove.
        Mail.append(account, "INBOX", Mail.plain("Plain"));
        await(MailService.addAccountStream(host, account));
        assertEquals(1, folders(true).length);
        assertEquals(1, messages(inbox, true).length);

        // The later reads use sync false, since the server still holds INBOX and its message; only
        // storage is checked.
        assertTrue(await(MailService.deleteAccountStream(host, account)));
        assertEquals(0, await(MailService.getAccountsStream(host)).length);
        assertEquals(0, folders(false).length);
        assertEquals(0, messages(inbox, false).length);
    }

    @Test
    public void syncAccounts() throws Exception {
        await(MailService.addAccountStream(host, account));
        // The result data is a list of FolderSync.Diff, one for the single account, whose added
        // folders start with INBOX, the only folder the server has.
        final List<?> diffs = (List<?>) queueForResult(new WorkTicket(MailService.ACTION_SYNC_ACCOUNTS)).data;
        assertEquals(1, diffs.size());
        assertEquals("INBOX", ((FolderSync.Diff) diffs.get(0)).added[0].name);
        assertEquals(names(new Folder[]{inbox}), names(folders(false)));
    }

    @Test
    public void listFoldersFromStorage() throws Exception {
        // Nothing is stored before the first sync; the sync on the next line stores INBOX only.
        assertEquals(0, folders(false).length);
        folders(true);
        // Created on the server after the sync, so a read from storage without syncing still sees
        // INBOX alone.
        Mail.folder(account, "Direct").create(javax.mail.Folder.HOLDS_MESSAGES);
        assertEquals(names(new Folder[]{inbox}), names(folders(false)));
    }

    @Test
    public void syncFolders() throws Exception {
        // Created before the sync, so the sync lists both Direct and INBOX.
        Mail.folder(account, "Direct").create(javax.mail.Folder.HOLDS_MESSAGES);
        final Folder[] synced = folders(true);
        assertEquals(new TreeSet<>(Arrays.asList("Direct", "INBOX")), names(synced));
        // Folder attributes from the server listing are kept on the synced folder.
        assertTrue(synced[0].hasFlags("\\HasNoChildren"));

        // After a delete on the server, a second sync drops Direct from the result.
        Mail.folder(account, "Direct").delete(false);
        assertEquals(names(new Folder[]{inbox}), names(folders(true)));
    }

    @Test
    public void addFolders() throws Exception {
        // Creates both folders on the server and stores them; the emitted array holds the added
        // folders.
        final Folder[] added = await(MailService.addFoldersStream(host, account, new Folder("Work", null), new Folder("Play", null)));
        assertEquals(new TreeSet<>(Arrays.asList("Play", "Work")), names(added));
        assertTrue(Mail.exists(account, "Work"));
        assertTrue(Mail.exists(account, "Play"));
        assertEquals(names(added), names(folders(false)));
    }

    @Test
    public void deleteFoldersWithTheirMessages() throws Exception {
        final Folder work = await(MailService.addFoldersStream(host, account, new Folder("Work", null)))[0];
        Mail.append(account, "Work", Mail.plain("Plain"));
        // Syncing stores the message under Work, so the delete below has a stored message to
        // remove.
        assertEquals(1, messages(work, true).length);

        assertTrue(await(MailService.deleteFoldersStream(host, account, work)));
        assertFalse(Mail.exists(account, "Work"));
        assertEquals(0, folders(false).length);
        assertEquals(0, messages(work, false).length);
    }

    @Test
    public void renameFolderMovesItsMessages() throws Exception {
        final Folder old = await(MailService.addFoldersStream(host, account, new Folder("Old", null)))[0];
        Mail.append(account, "Old", Mail.plain("Plain"));
        // Syncs so storage holds the message under Old before the rename.
        messages(old, true);

        // The renamed folder's stored message shows up under New without a sync, and none remain
        // under Old.
        assertTrue(await(MailService.renameFolderStream(host, account, old, "New")));
        assertFalse(Mail.exists(account, "Old"));
        assertTrue(Mail.exists(account, "New"));
        assertEquals(names(new Folder[]{new Folder("New", null)}), names(folders(false)));
        assertEquals("Plain", messages(new Folder("New", null), false)[0].envelope.subject);
        assertEquals(0, messages(old, false).length);
    }

    @Test
    public void listMessagesWithSync() throws Exception {
        // One plain, one alternative and one attachment message, each with its own subject.
        Mail.append(account, "INBOX", Mail.plain("Plain"), Mail.alternative("Alternative"), Mail.attachment("Attachment"));
        final Message[] synced = messages(inbox, true);
        assertEquals(new TreeSet<>(Arrays.asList("Alternative", "Attachment", "Plain")), subjects(synced));
        assertEquals("sender@example.com", synced[0].envelope.from);
        assertEquals("reader@example.com", synced[0].envelope.to);
        // The stored list after the sync holds the same subjects as the synced result.
        assertEquals(subjects(synced), subjects(messages(inbox, false)));
    }

    @Test
    public void envelopesArriveInPages() throws Exception {
        // 101 messages, one more than a page of 100 envelopes, so envelopes arrive in two pages.
        final javax.mail.Message[] mail = new javax.mail.Message[101];
        for (int i = 0; i < mail.length; i++) {
            mail[i] = Mail.plain("Message " + i);
        }
        Mail.append(account, "INBOX", mail);
        // awaitAll keeps every emitted list, not only the last.
        final List<Message[]> lists = awaitAll(MailService.getMessagesStream(host, account, inbox, true));
        final List<Integer> sizes = new ArrayList<>();
        final List<Integer> withEnvelope = new ArrayList<>();
        for (Message[] list : lists) {
            sizes.add(list.length);
            withEnvelope.add((int) Arrays.stream(list).filter(message -> message.envelope != null).count());
        }
        // The stored list, the synced one, one a page of 100, and the final one.
        assertEquals(Arrays.asList(0, 101, 101, 101, 101), sizes);
        // Traced per list: the stored list has 0 messages; the synced list has all 101 without
        // envelopes; the first page fills 100; the second fills the 101st; the final list repeats
        // 101.
        assertEquals(Arrays.asList(0, 0, 100, 101, 101), withEnvelope);
    }

    @Test
    public void flagMessages() throws Exception {
        Mail.append(account, "INBOX", Mail.plain("Plain"));
        final Message[] messages = messages(inbox, true);
        // SEEN is a system flag and NOT_JUNK a keyword, so the server check uses Flags.Flag.SEEN
        // for one and a string contains for the other.
        final String[] flags = {Message.Flag.SEEN, Message.Flag.NOT_JUNK};

        // awaitAll waits for the stream to complete, so server and storage are both updated before
        // the checks.
        awaitAll(MailService.flagMessages(host, account, inbox, messages, flags, true));
        Flags onServer = Mail.flagsOfFirst(account, "INBOX");
        assertTrue(onServer.contains(Flags.Flag.SEEN) && onServer.contains(Message.Flag.NOT_JUNK));
        assertTrue(messages(inbox, false)[0].hasFlags(flags));

        // Takes fresh stored messages and clears only SEEN; NOT_JUNK must survive on both the
        // server and in storage.
        awaitAll(MailService.flagMessages(host, account, inbox, messages(inbox, false), new String[]{Message.Flag.SEEN}, false));
        onServer = Mail.flagsOfFirst(account, "INBOX");
        assertFalse(onServer.contains(Flags.Flag.SEEN));
        assertTrue(onServer.contains(Message.Flag.NOT_JUNK));
        assertFalse(messages(inbox, false)[0].hasFlag(Message.Flag.SEEN));
        assertTrue(messages(inbox, false)[0].hasFlag(Message.Flag.NOT_JUNK));
    }

    @Test
    public void fetchWholeMessage() throws Exception {
        // Appended as alternative, attachment, plain; the loop below reads messages[i] in this
        // same order.
        Mail.append(account, "INBOX", Mail.alternative("Alternative"), Mail.attachment("Attachment"), Mail.plain("Plain"));
        final Message[] messages = messages(inbox, true);
        final MimePart[] trees = new MimePart[3];
        for (int i = 0; i < 3; i++) {
            // An ACTION_MESSAGE ticket for one message returns an array whose first element
            // carries the parsed MIME tree.
            final Message[] fetched = (Message[]) queueForResult(new WorkTicket(MailService.ACTION_MESSAGE)
                    .put(MailService.ARG_ACCOUNT, account)
                    .put(MailService.ARG_FOLDER, inbox)
                    .put(MailService.ARG_MESSAGE, messages[i])).data;
            trees[i] = fetched[0].mimePart;
            // The fetched tree is also written to storage, so a read without syncing returns it.
            assertNotNull(messages(inbox, false)[i].mimePart);
        }
        assertEquals(MimePart.ContentType.ALTERNATIVE, trees[0].contentType);
        assertEquals("plain text", trees[0].getMimePartForBody(MimePart.ContentType.TEXT).content);
        assertEquals("<b>html</b>", trees[0].getMimePartForBody(MimePart.ContentType.HTML).content);

        // The attachment is flagged, not kept; a missing html body falls back to the last body.
        assertEquals(MimePart.ContentType.MIXED, trees[1].contentType);
        final MimePart file = trees[1].getMimePartsByFlag(MimePart.Flag.IS_ATTACHMENT, true, null).get(0);
        assertEquals("data.bin", file.fileName);
        assertNull(file.content);
        assertEquals("see attached", trees[1].getMimePartForBody(MimePart.ContentType.HTML).content);

        // A single-part message is its own body, whatever type is asked for.
        assertEquals(MimePart.ContentType.TEXT, trees[2].contentType);
        assertEquals("plain text", trees[2].content);
        assertSame(trees[2], trees[2].getMimePartForBody(MimePart.ContentType.TEXT));
        assertSame(trees[2], trees[2].getMimePartForBody(MimePart.ContentType.HTML));
    }

    @Test
    public void changeStreams() throws Exception {
        // Lists that tolerate appends from another thread while the test goes on.
        final List<WorkTicketEvent> accountEvents = new CopyOnWriteArrayList<>();
        final List<WorkTicketEvent> folderEvents = new CopyOnWriteArrayList<>();
        // Subscribed before any change, so every event of the steps below is recorded.
        final Disposable accounts = MailService.getAccountsChangedStream(host).subscribe(accountEvents::add);
        final Disposable folders = MailService.getFoldersChangedStream(host, account).subscribe(folderEvents::add);
        final RxMail.Auth.UserPass other = Mail.newAccount();
        await(MailService.addAccountStream(host, account));
        await(MailService.addAccountStream(host, other));
        await(MailService.addFoldersStream(host, other, new Folder("Theirs", null)));
        await(MailService.addFoldersStream(host, account, new Folder("Mine", null)));
        // Disposed before the counts, so no later event can change them.
        accounts.dispose();
        folders.dispose();

        // Two accounts added gives two account events; only the folder added for account counts,
        // since Theirs belongs to other.
        assertEquals(2, accountEvents.size());
        assertEquals(1, folderEvents.size());
        assertSame(account, folderEvents.get(0).data);
    }

    @Test
    public void failedTicketsEndInErrors() throws Exception {
        // Right user, wrong password; the folder sync below fails at login.
        final RxMail.Auth.UserPass wrong = new RxMail.Auth.UserPass(account.username, "wrong", Mail.IMAP, "127.0.0.1:587");
        // On the raw ticket path the login failure reaches the caller as an
        // AuthenticationFailedException.
        assertTrue(Mail.error(WorkQueueService.queueForResult(host, MailService.class, new WorkTicket(MailService.ACTION_FOLDERS)
                .put(MailService.ARG_ACCOUNT, wrong)
                .put(MailService.ARG_SYNC, true))) instanceof AuthenticationFailedException);
        // The streams that swallow errors: an empty folder list, and only the stored messages.
        assertEquals(0, last(MailService.getFoldersStream(host, wrong, true)).length);
        // One emission, the stored list; the failed sync adds none.
        assertEquals(1, awaitAll(MailService.getMessagesStream(host, wrong, inbox, true)).size());

        // No ARG_PASSWORD is put, so the add fails with NoSuchElementException and nothing is
        // stored.
        assertTrue(Mail.error(WorkQueueService.queueForResult(host, MailService.class, new WorkTicket(MailService.ACTION_ADD_ACCOUNT)
                .put(MailService.ARG_USERNAME, "nopassword")
                .put(MailService.ARG_IMAP, Mail.IMAP)
                .put(MailService.ARG_SMTP, "127.0.0.1:587"))) instanceof NoSuchElementException);
        assertEquals(0, await(MailService.getAccountsStream(host)).length);
    }

    @Test
    public void disposingMessagesEarlyCancelsTheTicket() throws Exception {
        Mail.append(account, "INBOX", Mail.plain("Plain"));
        final List<WorkTicketEvent> completions = new CopyOnWriteArrayList<>();
        // Records ticket completions from every ticket run through this host.
        final Disposable events = WorkTicket.observeAll(host).filter(WorkTicketEvent::isCompletionEvent).subscribe(completions::add);
        // take(1) disposes the stream at the stored list, before the sync.
        assertEquals(0, awaitAll(MailService.getMessagesStream(host, account, inbox, true).take(1)).get(0).length);
        // Gives a ticket still running after the dispose time to complete, so that a missing
        // completion means it was cancelled.
        Thread.sleep(1500);
        events.dispose();

        assertEquals(0, completions.size());
        // The cancelled sync stored nothing.
        assertEquals(0, messages(inbox, false).length);
    }
}
