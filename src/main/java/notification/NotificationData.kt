package notification

/**
 * Passed to the tracking notification builder; carries nothing yet.
 */
class NotificationData
