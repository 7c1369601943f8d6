package com.welbebex.android.qbook.events;

/**
 * Posted on the event bus when a recording has to end on its own (the recorder reached its
 * maximum length). RecordActivity then stops, processes and saves it as if Finish was pressed.
 */
public class RecordingFinishedEvent {
}
