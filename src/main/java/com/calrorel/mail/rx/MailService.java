/*
 * Runs mail work inside a queue-backed Android service and offers static helpers that build work
 * tickets for it. A helper puts an action name and argument values into a WorkTicket and queues it
 * for this service. The overridden getObservableForWorkTicket then maps each ticket to the handler
 * for its action. Each handler gets the one shared RxMail instance from getRXMail, runs storage or
 * network calls on the io scheduler, moves results to the Android main thread, and publishes
 * update events on the ticket as data changes. The static stream methods turn those ticket events,
 * or the queued result, into typed RxJava values, while the ChangedStream methods listen to events
 * from every ticket.
 */
package com.calrorel.mail.rx;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.calrorel.rxandroid.Result;
import com.calrorel.rxandroid.SubjectHelper;
import com.calrorel.rxandroid.WorkQueueService;
import com.calrorel.rxandroid.WorkQueueService.WorkTicket.WorkTicketEvent;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Its only instance state is the cached mail stream, so every ticket this service handles shares
 * one RxMail instance and its database.
 */
public class MailService extends WorkQueueService {
    // Actions
    public static final String ACTION_ACCOUNTS = "ACTION_ACCOUNTS";
    /**
     * Action names carried in WorkTicket.action. getObservableForWorkTicket compares them with
     * contentEquals, and a ticket whose action matches none of them yields an empty Observable.
     */
    public static final String ACTION_ADD_ACCOUNT = "ACTION_ADD_ACCOUNT";
    public static final String ACTION_DELETE_ACCOUNTS = "ACTION_DELETE_ACCOUNTS";
    public static final String ACTION_SYNC_ACCOUNTS = "ACTION_SYNC_ACCOUNTS";
    public static final String ACTION_FOLDERS = "ACTION_FOLDERS";
    public static final String ACTION_ADD_FOLDERS = "ACTION_ADD_FOLDERS";
    public static final String ACTION_DELETE_FOLDERS = "ACTION_DELETE_FOLDERS";
    public static final String ACTION_RENAME_FOLDER = "ACTION_RENAME_FOLDER";
    public static final String ACTION_MESSAGES = "ACTION_MESSAGES";
    public static final String ACTION_MESSAGE = "ACTION_MESSAGE";
    public static final String ACTION_FLAG_MESSAGES = "ACTION_FLAG_MESSAGES";
    // Args
    public static final String ARG_FLAGS = "ARG_FLAGS";
    /**
     * ARG_NEW_VALUE holds a String name for a rename but a boolean for flagging, so its type
     * depends on the action that reads it.
     */
    public static final String ARG_NEW_VALUE = "ARG_NEW_VALUE";
    public static final String ARG_SYNC = "ARG_SYNC";
    /**
     * ARG_ACCOUNT holds one RxMail.Auth.UserPass, while ARG_ACCOUNTS holds a UserPass array and is
     * read only by the delete-accounts handler.
     */
    public static final String ARG_ACCOUNT = "ARG_ACCOUNT";
    public static final String ARG_ACCOUNTS = "ARG_ACCOUNTS";
    public static final String ARG_USERNAME = "ARG_USERNAME";
    public static final String ARG_PASSWORD = "ARG_PASSWORD";
    public static final String ARG_IMAP = "ARG_IMAP";
    public static final String ARG_SMTP = "ARG_SMTP";
    public static final String ARG_FOLDER = "ARG_FOLDER";
    public static final String ARG_FOLDERS = "ARG_FOLDERS";
    public static final String ARG_MESSAGES = "ARG_MESSAGES";
    public static final String ARG_MESSAGE = "ARG_MESSAGE";
    // Events
    public static final String EVENT_ACCOUNTS_UPDATED = "EVENT_ACCOUNTS_UPDATED";
    /**
     * Handlers publish EVENT_FOLDERS_UPDATED with the account as its data and
     * EVENT_MESSAGES_UPDATED with a Message array. The static filters below depend on those data
     * types.
     */
    public static final String EVENT_FOLDERS_UPDATED = "EVENT_FOLDERS_UPDATED";
    public static final String EVENT_MESSAGES_UPDATED = "EVENT_MESSAGES_UPDATED";

    /**
     * Storage name passed to RxMail.createWithStorage when getRXMail builds the shared instance.
     */
    private static final String DB_NAME = "mail.db";
    private static final int FETCHSIZE_SMALL = 16384; // 16 KB
    private static final int FETCHSIZE_MID = 1048576; // 1 MB
    /**
     * Derived as 1048576 * 4 = 4194304 bytes, which stays well inside int range.
     */
    private static final int FETCHSIZE_LARGE = (FETCHSIZE_MID * 4); // 4 MB
    /**
     * Fallbacks used by getMailConfig when the service's manifest meta-data lacks
     * sync_max_messages or envelope_page_size.
     */
    private static final int DEFAULT_SYNC_MAX_MESSAGES = 1000;
    private static final int DEFAULT_ENVELOPE_PAGE_SIZE = 100;

    /**
     * Built lazily by getRXMail and reused for every ticket. It stays null until the first ticket
     * needs mail access.
     */
    private Single<RxMail> mRxMailStream;

    /**
     * Each branch converts the handler's Single into an Observable. ACTION_FOLDERS is split: a
     * ticket with ARG_SYNC set to true syncs with the server first, while a missing or false
     * ARG_SYNC reads only stored folders.
     */
    @Override
    protected Observable getObservableForWorkTicket(WorkTicketAction ticketAction) {
        // Accounts
        if (ACTION_ADD_ACCOUNT.contentEquals(ticketAction.ticket.action)) {
            return addAccount(ticketAction.ticket).toObservable();
        } else if (ACTION_ACCOUNTS.contentEquals(ticketAction.ticket.action)) {
            return accounts(ticketAction.ticket).toObservable();
        } else if (ACTION_DELETE_ACCOUNTS.contentEquals(ticketAction.ticket.action)) {
            return deleteAccounts(ticketAction.ticket).toObservable();
        } else if (ACTION_SYNC_ACCOUNTS.contentEquals(ticketAction.ticket.action)) {
            return syncAccounts(ticketAction.ticket).toObservable();
            // Folders
        } else if (ACTION_FOLDERS.contentEquals(ticketAction.ticket.action)) {
            // contains is checked before the cast so a ticket without ARG_SYNC takes the plain
            // read instead of unboxing a missing value.
            if (ticketAction.ticket.contains(ARG_SYNC) && (boolean) ticketAction.ticket.get(ARG_SYNC)) {
                return syncFolders(ticketAction.ticket).toObservable();
            } else {
                return folders(ticketAction.ticket).toObservable();
            }
        } else if (ACTION_ADD_FOLDERS.contentEquals(ticketAction.ticket.action)) {
            return addFolders(ticketAction.ticket).toObservable();
        } else if (ACTION_DELETE_FOLDERS.contentEquals(ticketAction.ticket.action)) {
            return deleteFolders(ticketAction.ticket).toObservable();
        } else if (ACTION_RENAME_FOLDER.contentEquals(ticketAction.ticket.action)) {
            return renameFolder(ticketAction.ticket).toObservable();
            // Messages
        } else if (ACTION_MESSAGES.contentEquals(ticketAction.ticket.action)) {
            return messages(ticketAction.ticket).toObservable();
        } else if (ACTION_FLAG_MESSAGES.contentEquals(ticketAction.ticket.action)) {
            return flagMessages(ticketAction.ticket).toObservable();
        } else if (ACTION_MESSAGE.contentEquals(ticketAction.ticket.action)) {
            return message(ticketAction.ticket).toObservable();
        }

        // An unknown action completes at once without emitting anything.
        return Observable.empty();
    }

    /**
     * Accepts either a ready UserPass under ARG_ACCOUNT, which wins when both forms are present,
     * or username and password strings plus IMAP and SMTP host strings from which a UserPass is
     * built. The filter turns a ticket lacking both forms into an empty Maybe, which flatMapSingle
     * reports as a NoSuchElementException in RxJava 2. EVENT_ACCOUNTS_UPDATED is published only
     * after rxMail.account succeeds.
     */
    private Single addAccount(final WorkTicket ticket) {
        return getRXMail()
                .flatMap(rxMail -> Single.just(ticket)
                        .filter(t -> t.contains(ARG_ACCOUNT) || (t.contains(ARG_USERNAME) && t.contains(ARG_PASSWORD)))
                        .flatMapSingle(t -> Single.just(t.contains(ARG_ACCOUNT) ? (RxMail.Auth.UserPass) t.get(ARG_ACCOUNT) : new RxMail.Auth.UserPass(
                                ticket.get(ARG_USERNAME).toString(),
                                ticket.get(ARG_PASSWORD).toString(),
                                new RxMail.IMAP(ticket.get(ARG_IMAP).toString()),
                                new RxMail.SMTP(ticket.get(ARG_SMTP).toString())))
                                .flatMap(a -> rxMail.account(a))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()))
                        .doOnSuccess(o -> ticket.publish(MailService.this, new WorkTicketEvent(EVENT_ACCOUNTS_UPDATED))));
    }

    /**
     * Reads the stored accounts and publishes no event, so only the queued result reaches the
     * caller.
     */
    private Single accounts(final WorkTicket ticket) {
        return getRXMail()
                .flatMap(rxMail -> {
                    return rxMail.accounts()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread());
                });
    }

    /**
     * ARG_ACCOUNTS must hold a UserPass array; any other type fails the Single with a
     * ClassCastException from cast. The accounts update event goes out only after rxMail.delete
     * succeeds.
     */
    private Single deleteAccounts(final WorkTicket ticket) {
        return getRXMail()
                .flatMap(rxMail -> Single.just(ticket.get(ARG_ACCOUNTS))
                        .cast(RxMail.Auth.UserPass[].class)
                        .flatMap(a -> rxMail.delete(a))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()))
                        .doOnSuccess(success -> ticket.publish(MailService.this, new WorkTicketEvent(EVENT_ACCOUNTS_UPDATED)));
    }

    /**
     * Loads all accounts, then syncs them one at a time: concatMap waits for each sync to finish
     * before starting the next. The Single's value is the list of every sync result in account
     * order. A failed sync ends the chain with that error and skips the remaining accounts.
     */
    private Single syncAccounts(final WorkTicket ticket) {
        return getRXMail()
                .flatMap(rxMail -> rxMail.accounts()
                    .flatMapObservable(accounts -> {
                        return Observable.fromArray(accounts)
                                .concatMap(a -> rxMail.sync(a)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnSuccess(folderChanged -> {
                                            // If the sync reported changes, publish an accounts update
                                            if (folderChanged.changed()) {
                                                // One event per changed account, so three accounts
                                                // of which two report changes yield two events.
                                                ticket.publish(MailService.this, new WorkTicketEvent(EVENT_ACCOUNTS_UPDATED));
                                            }
                                        })
                                        .toObservable());
                    })
                    .collectInto(new ArrayList<>(), (list, object) -> list.add(object))
                );

    }

    /**
     * Returns the stored folders for ARG_ACCOUNT without a server sync. A ticket without an
     * account fails at once with a RuntimeException and no RxMail call is made.
     */
    private Single folders(final WorkTicket ticket) {
        if (ticket.contains(ARG_ACCOUNT)) {
            return Single.just(ticket.get(ARG_ACCOUNT))
                    .cast(RxMail.Auth.UserPass.class)
                    .flatMap(account -> getRXMail()
                            .flatMap(rxMail -> {
                                return rxMail.folders(account)
                                        .subscribeOn(Schedulers.io());
                            })
                            .observeOn(AndroidSchedulers.mainThread()));
        }

        return Single.error(new RuntimeException("No Account supplied"));
    }

    /**
     * Syncs the account with the server, ignores the sync result, and then rereads folders from
     * storage, so the value is the folder array as it stands after the sync.
     */
    private Single syncFolders(final WorkTicket ticket) {
        if (ticket.contains(ARG_ACCOUNT)) {
            return Single.just(ticket.get(ARG_ACCOUNT))
                    .cast(RxMail.Auth.UserPass.class)
                    .flatMap(account -> getRXMail()
                            .flatMap(rxMail ->
                                    rxMail.sync(account)
                                            .subscribeOn(Schedulers.io())
                                            .flatMap(syncDiff -> rxMail.folders(account))
                            )
                            .observeOn(AndroidSchedulers.mainThread()));
        }

        return Single.error(new RuntimeException("No Account supplied"));
    }

    /**
     * Creates each folder in ARG_FOLDERS through rxMail.newFolder. flatMapSingle subscribes to all
     * creations at once on io threads, so the returned array may follow completion order rather
     * than input order. One EVENT_FOLDERS_UPDATED carrying the account is published after every
     * creation succeeds; any failure fails the whole Single.
     */
    private Single addFolders(final WorkTicket ticket) {
        if (ticket.contains(ARG_ACCOUNT) && ticket.contains(ARG_FOLDERS)) {
            return Single.just(ticket.get(ARG_ACCOUNT))
                    .cast(RxMail.Auth.UserPass.class)
                    .flatMap(account -> getRXMail()
                            .flatMap(rxMail -> Single.just(ticket.get(ARG_FOLDERS))
                                        .cast(RxMailStorage.Folder[].class)
                                        .flatMap(folders -> Observable.fromArray(folders)
                                                        // Create each of our folders
                                                        .flatMapSingle(f -> rxMail.newFolder(account, f)
                                                                .subscribeOn(Schedulers.io())
                                                                .observeOn(AndroidSchedulers.mainThread()))
                                                        .collectInto(new ArrayList<>(), (list, object) -> list.add(object))
                                                        .map(folderList -> folderList.toArray(new RxMailStorage.Folder[folderList.size()]))
                                                        .doOnSuccess(f -> ticket.publish(MailService.this, new WorkTicketEvent(EVENT_FOLDERS_UPDATED, account))))));
        }

        return Single.error(new RuntimeException("No Account or Folders supplied"));
    }

    /**
     * rxMail.delete is consumed as an Observable. EVENT_FOLDERS_UPDATED with the account is
     * published for each item it emits, and lastOrError makes the Single's value the final item,
     * or a NoSuchElementException if it emits none.
     */
    private Single deleteFolders(final WorkTicket ticket) {
        if (ticket.contains(ARG_ACCOUNT) && ticket.contains(ARG_FOLDERS)) {
            return Single.just(ticket.get(ARG_ACCOUNT))
                    .cast(RxMail.Auth.UserPass.class)
                    .flatMap(account -> getRXMail()
                            .flatMapObservable(rxMail -> rxMail.delete(account, (RxMailStorage.Folder[]) ticket.get(ARG_FOLDERS))
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread()))
                            .doOnNext(result -> ticket.publish(MailService.this, new WorkTicketEvent(EVENT_FOLDERS_UPDATED, account)))
                            .lastOrError());
        }

        return Single.error(new RuntimeException("No Account or Folders supplied"));
    }

    /**
     * Works like deleteFolders, taking the folder from ARG_FOLDER and the new name from
     * ARG_NEW_VALUE and publishing a folders update per emitted item. Only the account and folder
     * are checked before the call.
     */
    private Single renameFolder(final WorkTicket ticket) {
        if (ticket.contains(ARG_ACCOUNT) && ticket.contains(ARG_FOLDER)) {
            return Single.just(ticket.get(ARG_ACCOUNT))
                    .cast(RxMail.Auth.UserPass.class)
                    .flatMap(account -> getRXMail()
                            .flatMapObservable(rxMail -> rxMail.renameFolder(account, (RxMailStorage.Folder) ticket.get(ARG_FOLDER), (String) ticket.get(ARG_NEW_VALUE))
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread()))
                            .doOnNext(result -> ticket.publish(MailService.this, new WorkTicketEvent(EVENT_FOLDERS_UPDATED, account)))
                            .lastOrError());
        }

        return Single.error(new RuntimeException("No Account or Folders supplied"));
    }

    /**
     * Reads stored messages first and publishes them, so observers get a list before any network
     * work. Whichever branch runs, the Single's value is a fresh read taken after all syncing.
     * Only that final value is moved to the main thread, so the intermediate publishes run on io
     * threads.
     */
    private Single messages(final WorkTicket ticket) {
        if (ticket.contains(ARG_ACCOUNT) && ticket.contains(ARG_FOLDER)) {
            // Get our account and folder
            final RxMail.Auth.UserPass account = (RxMail.Auth.UserPass) ticket.get(ARG_ACCOUNT);
            final RxMailStorage.Folder folder = (RxMailStorage.Folder) ticket.get(ARG_FOLDER);
            // Unboxed without a contains check, so callers must put ARG_SYNC; getMessagesStream
            // always does.
            boolean doSync = (boolean) ticket.get(ARG_SYNC);

            return getRXMail()
                .flatMap(rxMail -> rxMail.messages(account, folder)
                        .subscribeOn(Schedulers.io())
                        // Publish our initial message list to our ticket observers
                        .doOnSuccess(msgs -> ticket.publish(MailService.this, new WorkTicketEvent(EVENT_MESSAGES_UPDATED, msgs)))
                        // Possibly sync messages
                        .flatMap(msgs -> {
                            // With sync on, the steps are: sync the folder, reread and publish,
                            // then page through envelopes, rereading and publishing after each
                            // page the populate stream emits. The collected list only waits for
                            // all pages to finish; its contents are thrown away by the flatMap
                            // that follows.
                            if (doSync) {
                                return rxMail.sync(account, folder)
                                    // Return a fresh copy of our "messages"
                                    .flatMap(syncDiff -> rxMail.messages(account, folder))
                                    // Publish our synced message list to our ticket observers
                                    .doOnSuccess(msgs1 -> ticket.publish(MailService.this, new WorkTicketEvent(EVENT_MESSAGES_UPDATED, msgs1)))
                                    // Populate all our message envelopes as a separate step
                                    .flatMapObservable(updatedMsgs -> rxMail.populateMessageEnvelopes(account, folder, null, rxMail.getConfig().envelopeRetrievePageSize))
                                    // Fetch a fresh copy of the full message list
                                    .flatMapSingle(envelopeMessages -> {
                                        // One reread and publish per emitted envelope page, so
                                        // observers see messages fill in as pages arrive.
                                        return rxMail.messages(account, folder)
                                            // Publish our full message list to our ticket observers
                                            .doOnSuccess(freshMsgs -> ticket.publish(MailService.this, new WorkTicketEvent(EVENT_MESSAGES_UPDATED, freshMsgs)));
                                    })
                                    // Collect our results into a list
                                    .map(ignored -> true)
                                    .collectInto(new ArrayList<>(), (list, object) -> list.add(object));
                            }

                            // Without sync the initial list is passed on, and the flatMap below
                            // still rereads it once more.
                            return Single.just(msgs);
                        })
                        // At this point, anything after this should be rebroadcast as a full message list
                        .flatMap(ignored -> rxMail.messages(account, folder))
                        .observeOn(AndroidSchedulers.mainThread())
                );
        }

        return Single.error(new RuntimeException("No Account supplied"));
    }

    /**
     * Also reads ARG_MESSAGES, ARG_FLAGS and a boolean ARG_NEW_VALUE that the guard does not
     * check, so callers must supply all three, as the static flagMessages helper does. Each item
     * from rxMail.flag publishes EVENT_MESSAGES_UPDATED with the array the caller sent, not a
     * reread from storage. The Single ends with the last item.
     */
    private Single flagMessages(final WorkTicket ticket) {
        if (ticket.contains(ARG_ACCOUNT) && ticket.contains(ARG_FOLDER)) {
            // Get our account, folder, messages and flags
            final RxMail.Auth.UserPass account = (RxMail.Auth.UserPass) ticket.get(ARG_ACCOUNT);
            final RxMailStorage.Folder folder = (RxMailStorage.Folder) ticket.get(ARG_FOLDER);
            final RxMailStorage.Message[] messages = (RxMailStorage.Message[]) ticket.get(ARG_MESSAGES);
            final String[] flags = (String[]) ticket.get(ARG_FLAGS);
            final boolean value = (boolean) ticket.get(ARG_NEW_VALUE);

            return getRXMail()
                .flatMap(rxMail -> rxMail.flag(account, folder, messages, flags, value)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(result -> ticket.publish(MailService.this, new WorkTicketEvent(EVENT_MESSAGES_UPDATED, messages)))
                        .lastOrError());
        }

        return Single.error(new RuntimeException("No Account supplied"));
    }

    /**
     * Wraps the single ARG_MESSAGE in a one-element array for populateFullMessages and returns
     * whatever that call yields. No event is published.
     */
    private Single message(final WorkTicket ticket) {
        if (ticket.contains(ARG_ACCOUNT) && ticket.contains(ARG_FOLDER) && ticket.contains(ARG_MESSAGE)) {
            // Get our account, folder and message
            final RxMail.Auth.UserPass account = (RxMail.Auth.UserPass) ticket.get(ARG_ACCOUNT);
            final RxMailStorage.Folder folder = (RxMailStorage.Folder) ticket.get(ARG_FOLDER);
            final RxMailStorage.Message message = (RxMailStorage.Message) ticket.get(ARG_MESSAGE);

            return getRXMail()
                    .flatMap(rxMail -> rxMail.populateFullMessages(account, folder, new RxMailStorage.Message[] { message })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()));
        }

        return Single.error(new RuntimeException("No Account, Folder or Message supplied"));
    }

    /**
     * Only defers to the base class. Mail setup waits until the first ticket calls getRXMail.
     */
    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Listens to events from every queued ticket, not just one, and keeps only account updates.
     */
    public static Observable<WorkTicketEvent> getAccountsChangedStream(Context context) {
        return WorkQueueService.WorkTicket.observeAll(context)
                .filter(event -> event.isType(EVENT_ACCOUNTS_UPDATED));
    }

    /**
     * Queues an ACTION_ACCOUNTS ticket and casts the result event's data to a UserPass array. Data
     * of another type fails the Single with a ClassCastException.
     */
    public static Single<RxMail.Auth.UserPass[]> getAccountsStream(Context context) {
        return Single.just(new WorkTicket(ACTION_ACCOUNTS))
                .flatMap(ticket -> WorkQueueService.<WorkTicketEvent, WorkTicket>queueForResult(context, MailService.class, ticket)
                        .map(event -> event.data).cast(RxMail.Auth.UserPass[].class));
    }

    /**
     * The account goes under ARG_ACCOUNT, so addAccount uses it as given instead of building one
     * from separate strings.
     */
    public static Single<RxMail.Auth.UserPass> addAccountStream(Context context, RxMail.Auth.UserPass account) {
        return Single.just(new WorkTicket(ACTION_ADD_ACCOUNT).put(ARG_ACCOUNT, account))
                .flatMap(ticket -> WorkQueueService.<WorkTicketEvent, WorkTicket>queueForResult(context, MailService.class, ticket)
                        .map(event -> event.data).cast(RxMail.Auth.UserPass.class));
    }

    /**
     * Maps any successful result to true and ignores its data.
     */
    public static Single<Boolean> deleteAccountStream(Context context, RxMail.Auth.UserPass... accounts) {
        return Single.just(new WorkTicket(ACTION_DELETE_ACCOUNTS).put(ARG_ACCOUNTS, accounts))
                .flatMap(ticket -> WorkQueueService.<WorkTicketEvent, WorkTicket>queueForResult(context, MailService.class, ticket))
                .map(result -> true);
    }

    /**
     * Unlike the queueForResult helpers, this observes the ticket's own events and keeps only
     * EVENT_COMPLETE, then casts its data to a Folder array. Any error, including a cast failure
     * or a missing account, is replaced with one empty Folder array, so subscribers never see
     * onError from this chain.
     */
    public static Observable<RxMailStorage.Folder[]> getFoldersStream(Context context, RxMail.Auth.UserPass account, boolean sync) {
        return Single.just(new WorkTicket(ACTION_FOLDERS)
                    .put(ARG_ACCOUNT, account)
                    .put(ARG_SYNC, sync))
                .flatMapObservable(ticket -> WorkQueueService.queue(context, MailService.class, ticket)
                        .flatMapObservable(t -> t.observe(context))
                        .filter(e -> e.isType(EVENT_COMPLETE)))
                .map(result -> result.data)
                // If the call fails, use an empty set
                .cast(RxMailStorage.Folder[].class)
                .onErrorResumeNext((Throwable t) -> Observable.just(new RxMailStorage.Folder[0]));
    }

    /**
     * Matches folder updates for one account by comparing usernames with contentEquals, so a
     * different UserPass object with the same username still matches. Events with null or
     * non-UserPass data are dropped before the cast.
     */
    public static Observable<WorkTicketEvent> getFoldersChangedStream(Context context, RxMail.Auth.UserPass account) {
        return WorkQueueService.WorkTicket.observeAll(context)
                .filter(event -> event.isType(EVENT_FOLDERS_UPDATED) && event.data != null && RxMail.Auth.UserPass.class.isInstance(event.data) && ((RxMail.Auth.UserPass) event.data).username.contentEquals(account.username));
    }

    /**
     * Resolves to the folder array addFolders assembled from the created folders.
     */
    public static Single<RxMailStorage.Folder[]> addFoldersStream(Context context, RxMail.Auth.UserPass account, RxMailStorage.Folder... folders) {
        return Single.just(new WorkTicket(ACTION_ADD_FOLDERS)
                        .put(ARG_ACCOUNT, account)
                        .put(ARG_FOLDERS, folders))
                .flatMap(ticket -> WorkQueueService.<WorkTicketEvent, WorkTicket>queueForResult(context, MailService.class, ticket)
                        .map(event -> event.data).cast(RxMailStorage.Folder[].class));
    }

    /**
     * Casts the result data to Boolean, so the value is whatever the last item from rxMail.delete
     * was.
     */
    public static Single<Boolean> deleteFoldersStream(Context context, RxMail.Auth.UserPass account, RxMailStorage.Folder... folders) {
        return Single.just(new WorkTicket(ACTION_DELETE_FOLDERS)
                    .put(ARG_ACCOUNT, account)
                    .put(ARG_FOLDERS, folders))
                .flatMap(ticket -> WorkQueueService.<WorkTicketEvent, WorkTicket>queueForResult(context, MailService.class, ticket)
                        .map(result -> result.data).cast(Boolean.class));
    }

    /**
     * Emits true once the rename ticket yields a result, ignoring its data.
     */
    public static Single<Boolean> renameFolderStream(Context context, RxMail.Auth.UserPass account, RxMailStorage.Folder folder, String newName) {
        return Single.just(new WorkTicket(ACTION_RENAME_FOLDER)
                .put(ARG_ACCOUNT, account)
                .put(ARG_FOLDER, folder)
                .put(ARG_NEW_VALUE, newName))
            .flatMap(ticket -> WorkQueueService.<WorkTicketEvent, WorkTicket>queueForResult(context, MailService.class, ticket)
                    .map(result -> true));
    }

    /**
     * Emits the list from each EVENT_MESSAGES_UPDATED and the final EVENT_COMPLETE data, so with
     * sync on a subscriber may see several snapshots of the folder. Disposing the subscription
     * before the ticket finishes cancels the queued work. The chain ends by passing values through
     * the Result helpers and keeping only what Result.successes accepts.
     */
    public static Observable<RxMailStorage.Message[]> getMessagesStream(Context context, RxMail.Auth.UserPass account, RxMailStorage.Folder folder, boolean sync) {
        return Single.just(new WorkTicket(ACTION_MESSAGES)
                    .put(ARG_ACCOUNT, account)
                    .put(ARG_FOLDER, folder)
                    .put(ARG_SYNC, sync))
                .flatMapObservable(ticket -> WorkQueueService.queue(context, MailService.class, ticket)
                        .flatMapObservable(t -> t.observe(context))
                        // When our RX subscription is disposed, we want to cancel this ticket as well
                        .doOnDispose(() -> {
                            // Scans the events recorded on the ticket. If any of them is a
                            // completion event the work is already done, so the filter below skips
                            // the cancel.
                            Single.just(ticket.events)
                                    .map(events -> {
                                        boolean hasCompletionEvent = false;

                                        for (WorkTicketEvent event : events) {
                                            // Had a completion event (no need to cancel this ticket)
                                            if (WorkTicketEvent.isCompletionEvent(event)) {
                                                hasCompletionEvent = true;
                                                break;
                                            }
                                        }

                                        return hasCompletionEvent;
                                    })
                                    .filter(hasCompletionEvent -> !hasCompletionEvent)
                                    // If we didnt get a completed ticket, wipe our current ticket
                                    .flatMapSingle(didComplete -> WorkQueueService.cancel(context, MailService.class, ticket))
                                    .subscribe();
                        })
                        .filter(e -> e.isType(EVENT_COMPLETE) || e.isType(EVENT_MESSAGES_UPDATED)))
                .map(result -> result.data)
                .cast(RxMailStorage.Message[].class)
                .compose(Result.fromObservable())
                .filter(Result.successes())
                .map(Result.data());
    }

    /**
     * Emits true for each EVENT_MESSAGES_UPDATED the flag handler publishes and again for
     * EVENT_COMPLETE, so one call may emit true several times.
     */
    public static Observable<Boolean> flagMessages(Context context, RxMail.Auth.UserPass account, RxMailStorage.Folder folder, RxMailStorage.Message[] messages, String[] flags, boolean newValue) {
        return Single.just(new WorkTicket(ACTION_FLAG_MESSAGES)
                    .put(ARG_ACCOUNT, account)
                    .put(ARG_FOLDER, folder)
                    .put(ARG_MESSAGES, messages)
                    .put(ARG_FLAGS, flags)
                    .put(ARG_NEW_VALUE, newValue))
                .flatMapObservable(ticket -> WorkQueueService.queue(context, MailService.class, ticket)
                        .flatMapObservable(t -> t.observe(context))
                        .filter(e -> e.isType(EVENT_COMPLETE) || e.isType(EVENT_MESSAGES_UPDATED)))
                .map(result -> true);
    }

    /**
     * Builds the RxMail configuration from meta-data declared on this service's component, falling
     * back to the defaults above.
     */
    private RxMail.Config getMailConfig() {
        /**
         * Read in the settings for our service to fetch any meta-data settings we might need
         */
        int syncMaxMessages = DEFAULT_SYNC_MAX_MESSAGES;
        int maxEnvelopeSize = DEFAULT_ENVELOPE_PAGE_SIZE;

        // Any failure here leaves both defaults in place. A service with no meta-data elements has
        // a null metaData bundle, and the resulting exception is caught. When one key is present
        // and the other absent, getInt returns the passed fallback, so each key defaults on its
        // own.
        try {
            // Grab our service info, and get the amount of max messages we should sync
            final ServiceInfo serviceInfo = getPackageManager().getServiceInfo(new ComponentName(this, MailService.class), PackageManager.GET_META_DATA);
            syncMaxMessages = serviceInfo.metaData.getInt("sync_max_messages", syncMaxMessages);
            maxEnvelopeSize = serviceInfo.metaData.getInt("envelope_page_size", maxEnvelopeSize);
        } catch (Exception e) {
        }

        // SMTP and IMAP both use STARTTLS pinned to TLSv1.2. With starttls.required, a server
        // that cannot upgrade fails the connection instead of falling back to plain text.
        return new RxMail.Config()
                .syncMaxMessages(syncMaxMessages)
                .envelopeRetrievePageSize(maxEnvelopeSize)
                .put("mail.smtp.auth", "true")
                .put("mail.smtp.starttls.enable", "true")
                .put("mail.smtp.starttls.required", "true")
                .put("mail.smtp.ssl.protocols", "TLSv1.2")
                .put("mail.imap.starttls.enable", true)
                .put("mail.imap.starttls.required", true)
                .put("mail.imap.ssl.protocols", "TLSv1.2")
                .put("mail.imaps.partialfetch", true)
                .put("mail.imap.fetchsize", FETCHSIZE_MID);
    }

    /**
     * Creates the stream on first use, so getMailConfig and createWithStorage run once per service
     * instance. Manifest settings are read only at that moment.
     */
    private Single<RxMail> getRXMail() {
        if (mRxMailStream == null) {
            // Make sure we get the same exact mail stream everytime
            mRxMailStream = SubjectHelper.maintainLatest(
                    RxMail.createWithStorage(MailService.this, getMailConfig(), DB_NAME));
        }

        return mRxMailStream;
    }
}
