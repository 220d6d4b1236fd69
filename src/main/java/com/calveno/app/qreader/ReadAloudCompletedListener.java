package com.calveno.app.qreader;

import android.speech.tts.TextToSpeech;

/**
 * Keeps read-aloud going by calling the fragment's ReadAloud again after each completed utterance
 * while tts_mode is set.
 */
class ReadAloudCompletedListener implements TextToSpeech.OnUtteranceCompletedListener{
    final DocumentReaderFragment fragment;
    ReadAloudCompletedListener(DocumentReaderFragment fragment){this.fragment=fragment;}
    @Override
    public void onUtteranceCompleted(String uttId) {
        if (fragment.tts_mode)
            fragment.ReadAloud();
    }
}
