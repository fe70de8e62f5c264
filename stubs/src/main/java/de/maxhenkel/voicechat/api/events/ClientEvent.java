/* Stand-in for the voice chat API's ClientEvent, not the real one: holds only what this mod calls. */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

public interface ClientEvent extends Event {
    VoicechatClientApi getVoicechat();
}
