package app.core

/**
 * The game screen's scheduler.
 */
class Scheduler
