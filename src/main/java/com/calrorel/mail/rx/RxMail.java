/*
 * Wraps an IMAP account and a local SQLite cache behind RxJava Singles and Observables. Each
 * public operation does its server work through one of the two imap helpers and then hands the
 * result to write or storage. The imap helpers open a fresh connection on an io thread for each
 * subscription and close it afterwards. The storage helpers run database transforms one at a time
 * on the single scheduler. The sync methods fetch remote state, read the cached rows, diff the two
 * with FolderSync or MessageSync, then write the added and updated rows and delete the removed
 * ones in a single storage chain. The static helpers at the end convert flags, envelopes and
 * folders between JavaMail types and the stored shapes.
 */
package com.calrorel.mail.rx;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calrorel.mail.rx.RxMailStorage.Folder;
import com.calrorel.mail.rx.RxMailStorage.FolderSync;
import com.calrorel.mail.rx.RxMailStorage.FolderTable;
import com.calrorel.mail.rx.RxMailStorage.Message;
import com.calrorel.mail.rx.RxMailStorage.MessageSync;
import com.calrorel.mail.rx.RxMailStorage.MessagesTable;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleTransformer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;

/**
 * A mail client: talks IMAP through JavaMail and caches accounts, folders and messages in
 * RxMailStorage. Every call runs when subscribed.
 */
public class RxMail {
    /**
     * IMAP's system flags, and the names that they are kept under.
     */
    private static final Flags.Flag[] SYSTEM_FLAGS = {Flags.Flag.SEEN, Flags.Flag.ANSWERED, Flags.Flag.DRAFT,
            Flags.Flag.RECENT, Flags.Flag.DELETED, Flags.Flag.FLAGGED};
    /**
     * Parallel to SYSTEM_FLAGS: entry i of one array matches entry i of the other, and toFlagNames
     * and toFlags both rely on this, so the two arrays must keep the same order and length.
     */
    private static final String[] SYSTEM_FLAG_NAMES = {Message.Flag.SEEN, Message.Flag.ANSWERED, Message.Flag.DRAFT,
            Message.Flag.RECENT, Message.Flag.DELETED, Message.Flag.FLAGGED};

    private final RxMailStorage storage;
    /**
     * Read when an operation is subscribed, not when it is built: imap passes its properties to
     * Session.getInstance, and message sync reads syncMaxMessages inside the server call, so later
     * changes to this Config still take effect.
     */
    private final Config config;

    private RxMail(RxMailStorage storage, Config config) {
        this.storage = storage;
        this.config = config;
    }

    /**
     * The storage helper is built inside fromCallable, so nothing touches the database until the
     * Single is subscribed, and the work runs on the subscribing thread.
     */
    public static Single<RxMail> createWithStorage(Context context, Config config, String dbName) {
        return Single.fromCallable(() -> new RxMail(new RxMailStorage(context, dbName), config));
    }

    public Config getConfig() {
        return config;
    }

    // Accounts

    public Single<Auth.UserPass> account(Auth.UserPass account) {
        // Emits the object that was passed in, not a row read back from storage.
        return write(RxMailStorage.AccountTable.writeAccounts(account)).map(db -> account);
    }

    public Single<Auth.UserPass[]> accounts() {
        return storage(RxSQLDatabase.read(), RxMailStorage.AccountTable.readAccounts());
    }

    /**
     * Inside one write chain, deletes the accounts' messages, then their folders, then the account
     * rows, and emits true once the whole chain succeeds.
     */
    public Single<Boolean> delete(Auth.UserPass... accounts) {
        return write(db -> db
                .compose(MessagesTable.deleteMessages(accounts))
                .compose(FolderTable.deleteFolders(accounts))
                .compose(RxMailStorage.AccountTable.deleteAccounts(accounts)))
                .map(db -> true);
    }

    // Folders

    /**
     * Compares the server's folders with the stored ones, writes the added and updated, and
     * removes the removed.
     */
    public Single<FolderSync.Diff> sync(Auth.UserPass account) {
        // The pattern "*" lists folders at every depth below the default folder, and each one is
        // converted while the store is still open. The cached list is then read and diffed against
        // it.
        return imap(account, store -> {
            final List<Folder> remote = new ArrayList<>();
            for (javax.mail.Folder folder : store.getDefaultFolder().list("*")) {
                remote.add(toFolder(folder));
            }
            return remote.toArray(new Folder[remote.size()]);
        })
                .flatMap(remote -> folders(account).map(cached -> new FolderSync(cached, remote).diff()))
                .flatMap(diff -> write(db -> db
                        .compose(FolderTable.writeFolders(account, concat(diff.added, diff.updated)))
                        .compose(FolderTable.deleteFolders(account, diff.removed)))
                        .map(db -> diff));
    }

    /**
     * Reads the cache only and never contacts the server.
     */
    public Single<Folder[]> folders(Auth.UserPass account) {
        return storage(RxSQLDatabase.read(), FolderTable.readFolders(account));
    }

    public Single<Folder> newFolder(Auth.UserPass account, Folder folder) {
        return imap(account, store -> {
            final javax.mail.Folder created = store.getFolder(folder.name);
            // create returns false when the server refuses, which is turned into an error so the
            // Single fails before anything is written.
            if (!created.create(javax.mail.Folder.HOLDS_MESSAGES)) {
                throw new MessagingException("Could not create folder " + folder.name);
            }
            // The stored and emitted Folder is built from the server's view of the new folder,
            // with its full name and attributes, rather than from the argument.
            return toFolder(created);
        })
                .flatMap(created -> write(FolderTable.writeFolders(account, new Folder[]{created})).map(db -> created));
    }

    /**
     * Deletes the folders on the server, then their stored messages and rows.
     */
    public Observable<Boolean> delete(Auth.UserPass account, Folder[] folders) {
        // Every folder is deleted on the server before any storage change, and a refusal stops the
        // loop with an error. After that, the folders' cached messages are removed one folder at a
        // time, then the folder rows, and a single true is emitted.
        return imap(account, store -> {
            for (Folder folder : folders) {
                // Passing true also removes the folder's subfolders on the server.
                if (!store.getFolder(folder.name).delete(true)) {
                    throw new MessagingException("Could not delete folder " + folder.name);
                }
            }
            return folders;
        })
                .flatMapObservable(deleted -> Observable.fromArray(deleted))
                .concatMapSingle(folder -> messages(account, folder)
                        .flatMap(messages -> write(MessagesTable.deleteMessages(account, folder, messages))))
                .ignoreElements()
                .andThen(write(FolderTable.deleteFolders(account, folders)))
                .map(db -> true)
                .toObservable();
    }

    /**
     * Renames the folder on the server and in storage, and moves its stored messages along.
     */
    public Observable<Folder> renameFolder(Auth.UserPass account, Folder folder, String newName) {
        return imap(account, store -> {
            // getFolder only makes a handle, and the folder exists on the server only after
            // renameTo succeeds.
            final javax.mail.Folder renamed = store.getFolder(newName);
            // Storage is touched only after the server rename succeeds. The old row is then
            // deleted, the renamed one written and the messages repointed, all in one write chain.
            if (!store.getFolder(folder.name).renameTo(renamed)) {
                throw new MessagingException("Could not rename folder " + folder.name);
            }
            return toFolder(renamed);
        })
                .flatMap(renamed -> write(db -> db
                        .compose(FolderTable.deleteFolders(account, new Folder[]{folder}))
                        .compose(FolderTable.writeFolders(account, new Folder[]{renamed}))
                        .compose(MessagesTable.updateMessagesForMove(account, folder, renamed)))
                        .map(db -> renamed))
                .toObservable();
    }

    // Messages

    public Single<Message[]> messages(Auth.UserPass account, Folder folder) {
        // Reads the cache only.
        return storage(RxSQLDatabase.read(), MessagesTable.readMessages(account, folder));
    }

    /**
     * Compares the uids and flags of the folder's newest syncMaxMessages messages with the stored
     * ones, writes the added and updated, and deletes the removed.
     */
    public Single<MessageSync.Diff> sync(Auth.UserPass account, Folder folder) {
        // READ_ONLY is enough because only uids and flags are read, and fetch with no extra items
        // requests nothing more.
        return imap(account, folder, javax.mail.Folder.READ_ONLY, imapFolder -> {
            final int count = imapFolder.getMessageCount();
            // Message numbers run from 1 for the oldest up to count, so this takes the last
            // syncMaxMessages of them. For example, with count 250 and syncMaxMessages 100 it
            // fetches 151..250, and with count 30 it gets max(1, -69) = 1 and fetches 1..30.
            return fetch(imapFolder, imapFolder.getMessages(Math.max(1, count - config.syncMaxMessages + 1), count));
        })
                .flatMap(remote -> storage(RxSQLDatabase.read(), MessagesTable.readMessages(account, folder, MessagesTable.READ_MESSAGE_PROJECTION_MINIMAL))
                        .map(cached -> new MessageSync(cached, remote).diff()))
                .flatMap(diff -> write(db -> db
                        .compose(MessagesTable.writeMessages(account, folder, concat(diff.added, diff.updated)))
                        .compose(MessagesTable.deleteMessages(account, folder, diff.removed)))
                        .map(db -> diff));
    }

    /**
     * Fetches and stores the envelopes of messages (null: every stored message without one), one
     * emission per page of pageSize messages.
     */
    public Observable<Message[]> populateMessageEnvelopes(Auth.UserPass account, Folder folder, Message[] messages, int pageSize) {
        // With null, the stored messages are read and only those whose envelope is still null are
        // kept. A given array is used as it is.
        final Single<Message[]> pending = messages != null ? Single.just(messages) : messages(account, folder)
                .map(stored -> {
                    final List<Message> withoutEnvelope = new ArrayList<>();
                    for (Message message : stored) {
                        if (message.envelope == null) {
                            withoutEnvelope.add(message);
                        }
                    }
                    return withoutEnvelope.toArray(new Message[withoutEnvelope.size()]);
                });
        return pending.flatMapObservable(list -> {
            final List<Message[]> pages = new ArrayList<>();
            // Splits the list into pages of pageSize: 7 messages with pageSize 3 give slices
            // [0,3), [3,6) and [6,7), of sizes 3, 3 and 1. pageSize must be positive, because i +=
            // 0 never advances. An empty list gives no pages, so the Observable completes without
            // emitting.
            for (int i = 0; i < list.length; i += pageSize) {
                pages.add(Arrays.copyOfRange(list, i, Math.min(list.length, i + pageSize)));
            }
            // concatMapSingle handles the pages strictly one after another, and each page opens
            // its own connection, fetches, writes, and emits the converted messages.
            return Observable.fromIterable(pages);
        })
                .concatMapSingle(page -> imap(account, folder, javax.mail.Folder.READ_ONLY,
                        imapFolder -> fetch(imapFolder, byUid(imapFolder, page), FetchProfile.Item.ENVELOPE))
                        .flatMap(fetched -> write(MessagesTable.writeMessages(account, folder, fetched)).map(db -> fetched)));
    }

    /**
     * Fetches the envelope and the whole MIME tree of each message, stores and emits them.
     */
    public Single<Message[]> populateFullMessages(Auth.UserPass account, Folder folder, Message[] messages) {
        // byUid drops messages that are no longer on the server, so the stored and emitted array
        // can be shorter than messages.
        return imap(account, folder, javax.mail.Folder.READ_ONLY, imapFolder ->
                fetch(imapFolder, byUid(imapFolder, messages), FetchProfile.Item.ENVELOPE, FetchProfile.Item.CONTENT_INFO))
                .flatMap(fetched -> write(MessagesTable.writeMessages(account, folder, fetched)).map(db -> fetched));
    }

    /**
     * Sets or clears flags on the messages on the server, then in storage.
     */
    public Observable<Boolean> flag(Auth.UserPass account, Folder folder, Message[] messages, String[] flags, boolean value) {
        // READ_WRITE is needed because setFlags changes the messages on the server.
        return imap(account, folder, javax.mail.Folder.READ_WRITE, imapFolder -> {
            // byUid skips uids the server no longer has. Afterwards the cache is updated from the
            // given messages and flags, not read back from the server.
            imapFolder.setFlags(byUid(imapFolder, messages), toFlags(flags), value);
            return true;
        })
                .flatMap(done -> write(MessagesTable.writeMessages(account, folder,
                        MessagesTable.getFlagsUpdateMessagesForCache(messages, flags, value))).map(db -> done))
                .toObservable();
    }

    // Storage: chains run one at a time on the single scheduler, and go on from there on an io
    // thread.

    private <T> Single<T> storage(SingleTransformer<SQLiteOpenHelper, SQLiteDatabase> open, SingleTransformer<SQLiteDatabase, T> work) {
        // The open transformer turns the helper into a database, and work runs against it. Because
        // of observeOn(io), operators chained after a storage call run off the single thread, so
        // they do not hold up other storage chains.
        return Single.<SQLiteOpenHelper>just(storage)
                .compose(open)
                .compose(work)
                .subscribeOn(Schedulers.single())
                .observeOn(Schedulers.io());
    }

    /**
     * work receives a writable database and must pass it on. Callers map that database to their
     * own result.
     */
    private Single<SQLiteDatabase> write(SingleTransformer<SQLiteDatabase, SQLiteDatabase> work) {
        return storage(RxSQLDatabase.write(), work);
    }

    // IMAP

    private <T> Single<T> imap(Auth.UserPass account, Function<IMAPStore, T> work) {
        // Single.using creates and connects the store on each subscription, then calls work
        // synchronously inside Single.just. An exception from connect or from work becomes the
        // Single's error. With the default eager disposal, the store is closed before the result
        // reaches downstream operators, so work must return plain data and not live JavaMail
        // objects.
        return Single.using(() -> {
            // getInstance builds a new Session from the Config's properties on every call.
            final IMAPStore store = (IMAPStore) Session.getInstance(config.properties).getStore("imap");
            // The port comes from Server parsing, and defaults to 143 when the address has no
            // ":port".
            store.connect(account.imap.host, account.imap.port, account.username, account.password);
            return store;
        }, store -> Single.just(work.apply(store)), IMAPStore::close)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Opens the folder in the given mode and runs work on it. The finally block closes the folder
     * even when work throws, with expunge false so messages flagged DELETED are not expunged on
     * close.
     */
    private <T> Single<T> imap(Auth.UserPass account, Folder folder, int mode, Function<IMAPFolder, T> work) {
        return imap(account, store -> {
            final IMAPFolder imapFolder = (IMAPFolder) store.getFolder(folder.name);
            imapFolder.open(mode);
            try {
                return work.apply(imapFolder);
            } finally {
                imapFolder.close(false);
            }
        });
    }

    /**
     * The folder's messages with the uids of messages, leaving out those no longer on the server.
     */
    private static javax.mail.Message[] byUid(IMAPFolder imapFolder, Message[] messages) throws MessagingException {
        final List<javax.mail.Message> found = new ArrayList<>();
        for (javax.mail.Message imapMessage : imapFolder.getMessagesByUID(Message.getUidsForMessages(messages))) {
            // getMessagesByUID returns null in the place of each uid the folder no longer holds.
            if (imapMessage != null) {
                found.add(imapMessage);
            }
        }
        return found.toArray(new javax.mail.Message[found.size()]);
    }

    /**
     * The messages' uids and flags, and with ENVELOPE their envelope, with CONTENT_INFO their MIME
     * tree.
     */
    private static Message[] fetch(IMAPFolder imapFolder, javax.mail.Message[] imapMessages, FetchProfile.Item... items) throws Exception {
        final FetchProfile profile = new FetchProfile();
        // UID and FLAGS are always requested, so the loop below can read them from the fetched
        // data. The extra items are added to the same profile, so everything is fetched in one
        // request.
        profile.add(UIDFolder.FetchProfileItem.UID);
        profile.add(FetchProfile.Item.FLAGS);
        for (FetchProfile.Item item : items) {
            profile.add(item);
        }
        imapFolder.fetch(imapMessages, profile);
        final Message[] messages = new Message[imapMessages.length];
        for (int i = 0; i < imapMessages.length; i++) {
            final IMAPMessage imapMessage = (IMAPMessage) imapMessages[i];
            // The uid from getUID is paired with the flags turned into stored names.
            messages[i] = new Message(imapFolder.getUID(imapMessage), toFlagNames(imapMessage.getFlags()));
            if (profile.contains(FetchProfile.Item.ENVELOPE)) {
                messages[i].envelope = toEnvelope(imapMessage);
            }
            if (profile.contains(FetchProfile.Item.CONTENT_INFO)) {
                // getContent reads the message body, and MimePart.from builds the stored MIME tree
                // from the message and that content.
                messages[i].mimePart = Message.MimePart.from(imapMessage, imapMessage.getContent());
            }
        }
        return messages;
    }

    private static Folder toFolder(javax.mail.Folder folder) throws MessagingException {
        // The full name includes any parent path, and the attributes are the ones the server
        // reported for the folder in its list response.
        return new Folder(folder.getFullName(), ((IMAPFolder) folder).getAttributes());
    }

    /**
     * System flags come first in SYSTEM_FLAGS order, then user flags sorted, so the same set of
     * flags always gives the same array whatever order the server used. For example, \Flagged,
     * \Seen, "b" and "a" give Message.Flag.SEEN, Message.Flag.FLAGGED, "a", "b".
     */
    private static String[] toFlagNames(Flags flags) {
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < SYSTEM_FLAGS.length; i++) {
            if (flags.contains(SYSTEM_FLAGS[i])) {
                names.add(SYSTEM_FLAG_NAMES[i]);
            }
        }
        final String[] userFlags = flags.getUserFlags();
        Arrays.sort(userFlags);
        names.addAll(Arrays.asList(userFlags));
        return names.toArray(new String[names.size()]);
    }

    private static Flags toFlags(String[] names) {
        final Flags flags = new Flags();
        for (String name : names) {
            // Matching uses equals, so a name is a system flag only if it equals an entry of
            // SYSTEM_FLAG_NAMES exactly. Any other name is added as a user flag.
            final int system = Arrays.asList(SYSTEM_FLAG_NAMES).indexOf(name);
            if (system >= 0) {
                flags.add(SYSTEM_FLAGS[system]);
            } else {
                flags.add(name);
            }
        }
        return flags;
    }

    private static Message.Envelope toEnvelope(IMAPMessage imapMessage) throws MessagingException {
        final Message.Envelope envelope = new Message.Envelope();
        // A stored envelope is read back only with a subject, so a missing one is kept empty.
        envelope.subject = imapMessage.getSubject() == null ? "" : imapMessage.getSubject();
        // MailDateFormat writes the sent date in the RFC 822 date format. A message without a date
        // keeps null.
        envelope.date = imapMessage.getSentDate() == null ? null : new MailDateFormat().format(imapMessage.getSentDate());
        envelope.from = addresses(imapMessage.getFrom());
        envelope.to = addresses(imapMessage.getRecipients(javax.mail.Message.RecipientType.TO));
        envelope.cc = addresses(imapMessage.getRecipients(javax.mail.Message.RecipientType.CC));
        envelope.replyTo = addresses(imapMessage.getReplyTo());
        envelope.sender = imapMessage.getSender() == null ? null : imapMessage.getSender().toString();
        envelope.inReplyTo = imapMessage.getInReplyTo();
        return envelope;
    }

    private static String addresses(javax.mail.Address[] addresses) {
        // A missing header stays null. Otherwise the addresses are joined into one comma-separated
        // string.
        return addresses == null ? null : InternetAddress.toString(addresses);
    }

    private static <T> T[] concat(T[] first, T[] second) {
        // copyOf keeps the runtime element type of first. For example, with first of length 2 and
        // second of length 3, the result has length 5, first at 0..1 and second at 2..4.
        final T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    public static class Config {
        /**
         * Handed to Session.getInstance on every IMAP connection.
         */
        private final Properties properties = new Properties();
        public int syncMaxMessages;
        public int envelopeRetrievePageSize;

        public Config syncMaxMessages(int value) {
            this.syncMaxMessages = value;
            return this;
        }

        public Config envelopeRetrievePageSize(int value) {
            this.envelopeRetrievePageSize = value;
            return this;
        }

        /**
         * A javax.mail Session property, kept as given.
         */
        public Config put(String key, Object value) {
            this.properties.put(key, value);
            return this;
        }
    }

    public static class Auth {
        public static class UserPass {
            public final String username;
            public final String password;
            public final IMAP imap;
            public final SMTP smtp;

            public UserPass(String username, String password, IMAP imap, SMTP smtp) {
                this.username = username;
                this.password = password;
                this.imap = imap;
                this.smtp = smtp;
            }

            /**
             * Parses the address strings into IMAP and SMTP servers, which fill in the default
             * port when none is given.
             */
            public UserPass(String username, String password, String imap, String smtp) {
                this(username, password, new IMAP(imap), new SMTP(smtp));
            }
        }
    }

    /**
     * A server address, "host" or "host:port"; toString() gives back the same string.
     */
    public static class Server {
        public final String host;
        public final int port;
        private final String address;

        Server(String address, int defaultPort) {
            this.address = address;
            // lastIndexOf takes the last colon, so "host:993" gives host "host" and port 993,
            // while "host" alone gets defaultPort. A non-numeric port makes parseInt throw
            // NumberFormatException.
            final int colon = address.lastIndexOf(':');
            this.host = colon < 0 ? address : address.substring(0, colon);
            this.port = colon < 0 ? defaultPort : Integer.parseInt(address.substring(colon + 1));
        }

        @Override
        public String toString() {
            return address;
        }
    }

    public static class IMAP extends Server {
        public IMAP(String address) {
            // 143 is the standard IMAP port.
            super(address, 143);
        }
    }

    public static class SMTP extends Server {
        public SMTP(String address) {
            // 587 is the standard mail submission port.
            super(address, 587);
        }
    }
}
