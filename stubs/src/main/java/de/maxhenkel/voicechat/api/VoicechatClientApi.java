/* Stand-in for the voice chat API's VoicechatClientApi, not the real one: holds only what this mod calls. */
package de.maxhenkel.voicechat.api;

public interface VoicechatClientApi extends VoicechatApi {
    boolean isMuted();

    boolean isDisabled();

    boolean isDisconnected();
}
