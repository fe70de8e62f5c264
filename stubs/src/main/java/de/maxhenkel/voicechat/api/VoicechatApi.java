/* Stand-in for the voice chat API's VoicechatApi, not the real one: holds only what this mod calls. */
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
}
