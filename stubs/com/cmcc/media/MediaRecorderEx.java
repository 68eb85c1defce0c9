package com.cmcc.media;

import android.media.MediaRecorder;

/** Stand-in for the box's extended recorder: pause and resume are MediaRecorder's own. */
public class MediaRecorderEx extends MediaRecorder {
}
