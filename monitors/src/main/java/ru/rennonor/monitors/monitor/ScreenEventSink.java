package ru.rennonor.monitors.monitor;

/** Приёмник событий экрана. */
public interface ScreenEventSink {
    /**
     * A call with no extra arguments passes an empty args array.
     */
    void queueEvent(String name, Object... args);
}
