/*
 * Test helpers that work on the IMAP server through their own JavaMail Session rather than through
 * RxMail, so tests can seed mail and check server state without going through the cache. Each
 * server helper opens its own connection with folder and closes that store before returning.
 * await, awaitAll and last collect values through RxTest.subscribe and turn a stream error into an
 * AssertionError. error does the reverse, turning a value into an AssertionError.
 */
package com.calrorel.mail.rx;

import static org.junit.Assert.assertNotNull;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Test helpers: a fresh account on the project's IMAP server (bin/imap-server), mail put into it
 * directly through JavaMail, and waiting for a stream's result through RxTest.subscribe.
 */
final class Mail {
    /**
     * Falls back to the local server address when -Dmail.imap is not set.
     */
    static final String IMAP = System.getProperty("mail.imap", "127.0.0.1:3143");
    private static final Session SESSION = Session.getInstance(new Properties() {{
        // With starttls.required, connecting fails if the server does not offer STARTTLS.
        put("mail.imap.starttls.enable", true);
        put("mail.imap.starttls.required", true);
    }});

    static RxMail.Auth.UserPass newAccount() {
        // A random username gives each test its own mailbox, so tests do not see each other's
        // folders or messages.
        return new RxMail.Auth.UserPass("user-" + UUID.randomUUID(), "secret", IMAP, "127.0.0.1:587");
    }

    static <T> T await(Single<T> single) throws Exception {
        final List<T> result = new ArrayList<>();
        RxTest.subscribe(single, result::add, error -> { throw new AssertionError(error); });
        // Takes the first recorded value. If nothing was recorded, get(0) throws
        // IndexOutOfBoundsException.
        return result.get(0);
    }

    static <T> List<T> awaitAll(Observable<T> observable) throws Exception {
        final List<T> result = new ArrayList<>();
        RxTest.subscribe(observable, result::add, error -> { throw new AssertionError(error); });
        return result;
    }

    static <T> T last(Observable<T> observable) throws Exception {
        final List<T> all = awaitAll(observable);
        // An Observable that emitted nothing makes get(-1) throw.
        return all.get(all.size() - 1);
    }

    static Throwable error(Single<?> single) throws Exception {
        final List<Throwable> result = new ArrayList<>();
        RxTest.subscribe(single, value -> { throw new AssertionError("no error but " + value); }, result::add);
        assertNotNull(result.get(0));
        return result.get(0);
    }

    /**
     * The account's folder on the server, on a new connection.
     */
    static IMAPFolder folder(RxMail.Auth.UserPass account, String name) throws Exception {
        // Leaves the store connected. Callers close it through folder.getStore().close().
        final IMAPStore store = (IMAPStore) SESSION.getStore("imap");
        store.connect(account.imap.host, account.imap.port, account.username, account.password);
        return (IMAPFolder) store.getFolder(name);
    }

    static Flags flagsOfFirst(RxMail.Auth.UserPass account, String folderName) throws Exception {
        final IMAPFolder folder = folder(account, folderName);
        folder.open(Folder.READ_ONLY);
        // Message number 1 is the oldest message in the folder.
        final Flags flags = folder.getMessage(1).getFlags();
        folder.getStore().close();
        return flags;
    }

    static boolean exists(RxMail.Auth.UserPass account, String name) throws Exception {
        final IMAPFolder folder = folder(account, name);
        folder.getStore().close();
        return folder.exists();
    }

    static void append(RxMail.Auth.UserPass account, String folderName, Message... messages) throws Exception {
        final IMAPFolder folder = folder(account, folderName);
        folder.appendMessages(messages);
        folder.getStore().close();
    }

    static MimeMessage plain(String subject) throws Exception {
        final MimeMessage message = message(subject);
        message.setText("plain text");
        return message;
    }

    static MimeMessage alternative(String subject) throws Exception {
        return multipart(subject, "alternative", text("plain text", "plain"), text("<b>html</b>", "html"));
    }

    static MimeMessage attachment(String subject) throws Exception {
        final MimeBodyPart file = new MimeBodyPart();
        // A three-byte binary attachment, enough to give the message a second, non-text part.
        file.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[]{1, 2, 3}, "application/octet-stream")));
        file.setFileName("data.bin");
        return multipart(subject, "mixed", text("see attached", "plain"), file);
    }

    private static MimeMessage multipart(String subject, String subtype, BodyPart... parts) throws Exception {
        final MimeMultipart multipart = new MimeMultipart(subtype);
        for (BodyPart part : parts) {
            multipart.addBodyPart(part);
        }
        final MimeMessage message = message(subject);
        message.setContent(multipart);
        return message;
    }

    private static MimeBodyPart text(String text, String subtype) throws Exception {
        final MimeBodyPart part = new MimeBodyPart();
        // The subject argument picks the content type, so "plain" gives text/plain and "html"
        // gives text/html, both with the utf-8 charset.
        part.setText(text, "utf-8", subtype);
        return part;
    }

    private static MimeMessage message(String subject) throws Exception {
        final MimeMessage message = new MimeMessage(SESSION);
        message.setFrom("sender@example.com");
        message.setRecipients(Message.RecipientType.TO, "reader@example.com");
        message.setSubject(subject);
        return message;
    }
}
