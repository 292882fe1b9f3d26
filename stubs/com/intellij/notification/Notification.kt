// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.notification

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

enum class NotificationType { INFORMATION, WARNING, ERROR }

/** Notifications print to the console and are published on [Notifications.TOPIC]. */
class Notification(val title: String, val content: String, val type: NotificationType) {
    fun notify(project: Project?) {
        println("notification [$type] $title: $content")
        ApplicationManager.getApplication().messageBus.syncPublisher(Notifications.TOPIC).notify(this)
    }
}

interface Notifications {
    fun notify(notification: Notification)

    companion object {
        @JvmField
        val TOPIC = Topic("notifications", Notifications::class.java)
    }
}

class NotificationGroup internal constructor() {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(title, content, type)
}

class NotificationGroupManager private constructor() {
    fun getNotificationGroup(@Suppress("UNUSED_PARAMETER") groupId: String) = NotificationGroup()

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
