/*
 * Runnable that asks the cleaner's listener to cancel the status-bar notification identified by
 * the key of the cleaner's StatusBarNotification, so the removal can be handed off as a task.
 */
package com.dalnonia.dalnonia;

/**
 * Removes the system UI notification that a SystemUiNotificationCleaner was created for.
 */
final class NotificationClearTask implements Runnable {
    final NotificationListener.SystemUiNotificationCleaner cleaner;

    NotificationClearTask(NotificationListener.SystemUiNotificationCleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    public void run() {
        cleaner.nl.cancelNotification(cleaner.sbn.getKey());
    }
}
