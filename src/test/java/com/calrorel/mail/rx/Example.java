package com.calrorel.mail.rx;

import com.calrorel.mail.rx.RxMailStorage.Folder;
import com.calrorel.mail.rx.RxMailStorage.Message;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Starts MailService under Robolectric as a host app would, adds an account, syncs its folders and
 * lists INBOX's messages with sync on, printing each result. Not part of the test run:
 * bin/imap-server run mvn -q test -Dtest=Example [-Dmail.user=NAME] [-Dmail.password=...] [-Dmail.imap=HOST:PORT]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        final MailHost host = new MailHost();
        final RxMail.Auth.UserPass account = new RxMail.Auth.UserPass(
                System.getProperty("mail.user", "demo"),
                System.getProperty("mail.password", "secret"),
                System.getProperty("mail.imap", "127.0.0.1:3143"),
                System.getProperty("mail.smtp", "127.0.0.1:587"));

        final RxMail.Auth.UserPass added = Mail.await(MailService.addAccountStream(host, account));
        System.out.println("Account: " + added.username + " at " + added.imap);
        for (Folder folder : Mail.last(MailService.getFoldersStream(host, account, true))) {
            System.out.println("Folder: " + folder.name + " " + Arrays.toString(folder.flags));
        }
        final Message[] messages = Mail.last(MailService.getMessagesStream(host, account, new Folder("INBOX", null), true));
        System.out.println("INBOX: " + messages.length + " messages");
        for (Message message : messages) {
            System.out.println("  " + message.uid + " " + Arrays.toString(message.flags) + " from " + message.envelope.from
                    + ", " + message.envelope.date + ": " + message.envelope.subject);
        }
    }
}
