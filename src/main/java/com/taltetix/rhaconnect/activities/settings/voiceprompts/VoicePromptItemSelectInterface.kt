package com.taltetix.rhaconnect.activities.settings.voiceprompts

interface VoicePromptItemSelectInterface {

    /**
     * Interface for communicating the selection of a voice prompt item in the RecyclerView.
     */
    fun onItemSelected(position: Int)
}
