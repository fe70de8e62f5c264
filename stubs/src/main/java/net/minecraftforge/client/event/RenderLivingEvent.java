/* Stand-in for Forge's RenderLivingEvent (1.21.2+ render states), not the real one: holds only what this mod calls. */
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class RenderLivingEvent<T, S extends LivingEntityRenderState, M> extends Event {
    private final S state;

    public RenderLivingEvent(S state) {
        this.state = state;
    }

    public S getState() {
        return state;
    }

    public static class Pre<T, S extends LivingEntityRenderState, M> extends RenderLivingEvent<T, S, M> {
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static final EventBus<Pre<?, ?, ?>> BUS = EventBus.create((Class<Pre<?, ?, ?>>) (Class) Pre.class);

        /**
         * Takes only the render state; Forge's event also carries the renderer, pose stack and
         * buffers.
         */
        public Pre(S state) {
            super(state);
        }
    }
}
