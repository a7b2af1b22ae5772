package com.calrorel.mail.rx;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part under Robolectric, which records startService and runs nothing: hands each
 * started Intent to one MailService.
 */
public class MailHost extends ContextWrapper {
    private final MailService service = Robolectric.buildService(MailService.class).create().get();

    public MailHost() {
        super(RuntimeEnvironment.getApplication());
    }

    @Override
    public ComponentName startService(Intent intent) {
        service.onStartCommand(intent, 0, 0);
        return intent.getComponent();
    }
}
