/*
 * Wraps a publish subject, serialized so that posts from several threads reach listeners one at a
 * time; a listener gets only events posted after it subscribes.
 */
package flipboard.toolbox;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

/** Hands each posted event to whoever listens to {@link #events()} at that moment. */
public class EventBus<T> {
    private final Subject<T> subject = PublishSubject.<T>create().toSerialized();

    public Observable<T> events() {
        return subject;
    }

    public void post(T event) {
        subject.onNext(event);
    }
}
