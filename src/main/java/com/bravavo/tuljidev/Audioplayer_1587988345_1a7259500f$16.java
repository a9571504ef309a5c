package com.bravavo.tuljidev;

/**
 * Callback bound to one AudioItem, which is forwarded to the player along with the result.
 */
final class AudioResultCallback implements AudioResolver.AudioCallback {

    /** The enclosing Activity. */
    final Audioplayer_1587988345_1a7259500f audioPlayer;
    
    /** The current AudioItem. */
    final AudioItem audioItem;
    
    /**
     * Creates a new callback for the specified track.
     * 
     * @param item The AudioItem being resolved.
     */
    AudioResultCallback(Audioplayer_1587988345_1a7259500f audioplayer, AudioItem item) {
        this.audioPlayer = audioplayer;
        this.audioItem = item;
    }

    /**
     * Called with the result of resolving the AudioItem.
     */
    @Override
    public final void onResult(final AudioResult result) {

        audioPlayer.onTitleResult(audioItem, result);
    }

    /**
     * Called if the item could not be resolved (no network, or the download failed).
     */
    @Override
    public final void onError(String message, int code) {
        
        // Only these two codes keep the message in resolveError. Every other code is dropped
        // without effect.
        if (code == AudioResolver.ERROR_NO_NETWORK || code == AudioResolver.ERROR_DOWNLOAD) {
            audioPlayer.resolveError = message;
        }
    }
}
