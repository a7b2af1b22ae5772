/*
 * Runs queued units of work inside an Android Service and reports how each one ended through
 * per-ticket event streams. Tickets live in a static map, so an intent carries only the id, and
 * the caller and the service share the same ticket object within one process. onStartCommand
 * either cancels the ticket's running work or asks the subclass for an Observable, subscribes to
 * it, and keeps its Disposable so a later cancel intent can stop it. When the work ends, the
 * ticket is dropped from both maps, and its event goes to the ticket's ReplaySubject and to the
 * process-wide PublishSubject.
 */
package com.calrorel.rxandroid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A Service that runs queued work tickets. A ticket is kept in a process-wide map by its id, the
 * service is started with that id, and the service subscribes to the ticket's work, publishing
 * EVENT_COMPLETE with the work's last item, or EVENT_ERROR with its Throwable.
 */
public abstract class WorkQueueService extends Service {
    /**
     * EVENT_COMPLETE and EVENT_ERROR are the only events this class publishes, and observe treats
     * either one as the end of the ticket's stream.
     */
    public static final String EVENT_COMPLETE = "EVENT_COMPLETE";
    public static final String EVENT_ERROR = "EVENT_ERROR";
    private static final String EXTRA_TICKET_ID = "EXTRA_TICKET_ID";
    private static final String EXTRA_CANCEL = "EXTRA_CANCEL";

    /**
     * Holds a ticket from queue until its work ends or it is cancelled. onStartCommand ignores any
     * id that is not in this map.
     */
    private static final Map<String, WorkTicket> TICKETS = new ConcurrentHashMap<>();
    /**
     * toSerialized serializes onNext calls that arrive at the same time from different tickets'
     * work threads. As a PublishSubject, it passes on only events published after a subscriber
     * joins.
     */
    private static final Subject<WorkTicket.WorkTicketEvent> ALL_EVENTS = PublishSubject.<WorkTicket.WorkTicketEvent>create().toSerialized();

    /**
     * Running work of this service instance, keyed by ticket id, so a cancel intent can find the
     * work and dispose it.
     */
    private final Map<String, Disposable> work = new ConcurrentHashMap<>();

    protected abstract Observable getObservableForWorkTicket(WorkTicketAction ticketAction);

    /**
     * Starts the service on the ticket and emits the ticket.
     */
    public static <T extends WorkTicket> Single<T> queue(Context context, Class<? extends WorkQueueService> service, T ticket) {
        return Single.fromCallable(() -> {
            // The ticket goes into the map before startService, so onStartCommand can find it by
            // id. Nothing happens until the Single is subscribed.
            TICKETS.put(ticket.id, ticket);
            context.startService(new Intent(context, service).putExtra(EXTRA_TICKET_ID, ticket.id));
            return ticket;
        });
    }

    /**
     * Queues the ticket and emits its EVENT_COMPLETE event; the work's error fails the Single.
     */
    @SuppressWarnings("unchecked")
    public static <E extends WorkTicket.WorkTicketEvent, T extends WorkTicket> Single<E> queueForResult(Context context, Class<? extends WorkQueueService> service, T ticket) {
        // Because observe replays the ticket's events, a subscription made after the work has
        // already finished still sees its final event. EVENT_ERROR reaches this Single as an error
        // through observe.
        return queue(context, service, ticket)
                .flatMapObservable(t -> t.observe(context))
                .filter(event -> event.isType(EVENT_COMPLETE))
                .map(event -> (E) event)
                .lastOrError();
    }

    /**
     * Tells the service to dispose the ticket's work.
     */
    public static <T extends WorkTicket> Single<T> cancel(Context context, Class<? extends WorkQueueService> service, T ticket) {
        return Single.fromCallable(() -> {
            // The cancel flag makes onStartCommand dispose the work instead of starting it. The
            // ticket must still be in TICKETS, or the intent is ignored.
            context.startService(new Intent(context, service)
                    .putExtra(EXTRA_TICKET_ID, ticket.id)
                    .putExtra(EXTRA_CANCEL, true));
            return ticket;
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown id leaves nothing to do.
        final WorkTicket ticket = intent == null ? null : TICKETS.get(intent.getStringExtra(EXTRA_TICKET_ID));
        if (ticket == null) {
            return START_NOT_STICKY;
        }
        if (intent.getBooleanExtra(EXTRA_CANCEL, false)) {
            // Disposing calls neither onError nor onComplete, so a cancelled ticket publishes no
            // event.
            TICKETS.remove(ticket.id);
            final Disposable running = work.remove(ticket.id);
            if (running != null) {
                running.dispose();
            }
            return START_NOT_STICKY;
        }
        // Holds the latest item for EVENT_COMPLETE, and stays null if the work completes without
        // emitting.
        final AtomicReference<Object> last = new AtomicReference<>();
        final Observable<Object> observable = getObservableForWorkTicket(new WorkTicketAction(ticket));
        final Disposable disposable = observable
                .doFinally(() -> {
                    // doFinally runs on completion, on error and on dispose, so every way the work
                    // can end clears both maps.
                    TICKETS.remove(ticket.id);
                    work.remove(ticket.id);
                })
                .subscribe(
                        last::set,
                        error -> ticket.publish(this, new WorkTicket.WorkTicketEvent(EVENT_ERROR, error)),
                        () -> ticket.publish(this, new WorkTicket.WorkTicketEvent(EVENT_COMPLETE, last.get())));
        work.put(ticket.id, disposable);
        // If the work finished during subscribe, doFinally has already run and removed the entry,
        // so the put above would leave a stale entry, which is removed here.
        if (disposable.isDisposed()) {
            work.remove(ticket.id);
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means this service cannot be bound and is only driven through
        // startService.
        return null;
    }

    public static class WorkTicketAction {
        public final WorkTicket ticket;

        public WorkTicketAction(WorkTicket ticket) {
            this.ticket = ticket;
        }
    }

    public static class WorkTicket {
        /**
         * Each ticket object gets a random UUID, and this is the key used in TICKETS, in work and
         * in the intents.
         */
        public final String id = UUID.randomUUID().toString();
        public final String action;
        /**
         * Every event published to this ticket so far.
         */
        public final List<WorkTicketEvent> events = new CopyOnWriteArrayList<>();
        private final Map<String, Object> args = new HashMap<>();
        /**
         * A ReplaySubject keeps every event, so observers that subscribe late still receive the
         * whole history.
         */
        private final Subject<WorkTicketEvent> subject = ReplaySubject.create();

        public WorkTicket(String action) {
            this.action = action;
        }

        public WorkTicket put(String key, Object value) {
            args.put(key, value);
            return this;
        }

        public Object get(String key) {
            return args.get(key);
        }

        public boolean contains(String key) {
            return args.containsKey(key);
        }

        /**
         * synchronized keeps the events list and the subject in the same order when two threads
         * publish to the same ticket.
         */
        public synchronized void publish(Context context, WorkTicketEvent event) {
            events.add(event);
            subject.onNext(event);
            ALL_EVENTS.onNext(event);
        }

        /**
         * This ticket's events, earlier ones first. Completes after EVENT_COMPLETE, and fails with
         * the work's Throwable after EVENT_ERROR.
         */
        public Observable<WorkTicketEvent> observe(Context context) {
            // takeUntil passes the completion event itself on and then completes. concatMap then
            // turns EVENT_ERROR into onError with its Throwable, so for example COMPLETE is
            // emitted before completion, while ERROR is never emitted as an item.
            return subject
                    .takeUntil(WorkTicketEvent::isCompletionEvent)
                    .concatMap(event -> event.isType(EVENT_ERROR)
                            ? Observable.<WorkTicketEvent>error((Throwable) event.data)
                            : Observable.just(event));
        }

        /**
         * Every ticket's events, from now on.
         */
        public static Observable<WorkTicketEvent> observeAll(Context context) {
            return ALL_EVENTS;
        }

        public static class WorkTicketEvent {
            public final String type;
            public final Object data;

            public WorkTicketEvent(String type) {
                this(type, null);
            }

            public WorkTicketEvent(String type, Object data) {
                this.type = type;
                this.data = data;
            }

            public boolean isType(String type) {
                return this.type.contentEquals(type);
            }

            /**
             * True for the event that ends a ticket's work, whether it completed or failed.
             */
            public static boolean isCompletionEvent(WorkTicketEvent event) {
                return event.isType(EVENT_COMPLETE) || event.isType(EVENT_ERROR);
            }
        }
    }
}
