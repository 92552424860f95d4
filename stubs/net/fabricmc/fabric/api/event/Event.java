// Stand-in for Fabric's event (net.fabricmc.fabric.api.event.Event): listeners called in registration order through invoker().
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
