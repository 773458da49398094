package com.belmelio.app.sbapp.volcano;

import android.speech.tts.UtteranceProgressListener;

class TtsUtteranceListener extends UtteranceProgressListener {
    final VolcanoMainActivity activity;

    TtsUtteranceListener(VolcanoMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart(String utteranceId) {

    }

    @Override
    public void onDone(String utteranceId) {
        // Every finished utterance opens speech input again.
        activity.promptSpeechInput(2);
    }

    @Override
    public void onError(String utteranceId) {
        // Any utterance failure shows this same message, whatever the utterance id.
        activity.toastError("Sorry, could not initialize text to speech.");
    }


}
