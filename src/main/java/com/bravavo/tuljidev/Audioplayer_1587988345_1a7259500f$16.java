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
     * @param item The currently playing AudioItem.
     */
    AudioResultCallback(Audioplayer_1587988345_1a7259500f audioplayer, AudioItem item) {
        this.audioPlayer = audioplayer;
        this.audioItem = item;
    }

    /**
     * Called when the result for the currently playing AudioItem is received.
     */
    @Override
    public final void onResult(final AudioResult result) {

        audioPlayer.onTitleResult(audioItem, result);
    }

    /**
     * Called if an error occurred retrieving the title text for the currently playing AudioItem.
     */
    @Override
    public final void onError(String title, int error) {
        
        // Only error codes -3 and -1 keep the title as pendingTitle. Every other code is dropped
        // without effect.
        if (error == -3 || error == -1) {
            audioPlayer.pendingTitle = title;
        }
    }
}
