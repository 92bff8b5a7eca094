package lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * Moves its owner's Lifecycle through the events handed to it.
 */
public final class LifecycleDispatcher {

    public final LifecycleRegistry registry;

    public LifecycleDispatcher(LifecycleOwner owner) {
        // By default LifecycleRegistry checks that it is used on the main thread.
        registry = new LifecycleRegistry(owner);
    }

    public void handleLifecycleEvent(Lifecycle.Event event) {
        registry.handleLifecycleEvent(event);
    }
}
