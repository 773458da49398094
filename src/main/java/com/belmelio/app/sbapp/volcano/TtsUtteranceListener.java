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
        // Every finished utterance opens speech input again. Progress is reported on a background
        // thread, and a toast needs the main thread.
        activity.runOnUiThread(() -> activity.promptSpeechInput(2));
    }

    @Override
    public void onError(String utteranceId) {
        // Any utterance failure shows this same message, whatever the utterance id.
        activity.runOnUiThread(() -> activity.toastError("Sorry, could not initialize text to speech."));
    }


}
